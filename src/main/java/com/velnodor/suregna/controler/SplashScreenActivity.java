/*
 * Launch screen that stands between app start and the home screen. It asks for privacy consent
 * until the user agrees, then may check the server version, validates the saved user's token and
 * synchronizes local data before opening home. Control moves through a chain of asynchronous
 * callbacks: doMain starts verifyVersion or verifyUser, and VersionCallBack may divert through the
 * storage-permission, update and download dialogs. TokenCallBack either runs the sync chain or
 * falls back to reLogin, and LoginCallBack ends by entering home. The static callbacks reach the
 * activity through weak references and read its user, userService and synchronizeService fields,
 * so initView must run before any request is sent.
 */
package com.velnodor.suregna.controler;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.LoginReqBean;
import com.selledor.service.api.home.resbean.VersionResponse;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.db.DataBaseHelper;
import com.velnodor.suregna.db.entity.User;
import com.velnodor.suregna.framework.bean.ServerSetting;
import com.velnodor.suregna.framework.ui.dialog.DialogPrivacy;
import com.velnodor.suregna.framework.unicorn.UnicornUtil;
import com.velnodor.suregna.framework.utils.FileUtil;
import com.velnodor.suregna.framework.utils.GlobalThreadPoolUtil;
import com.velnodor.suregna.framework.utils.SpUtil;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.main.ReportService;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.manager.MoreService;
import com.velnodor.suregna.process.manager.UserService;
import com.velnodor.suregna.util.AppConfig;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.SystemManagerUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.xutils.common.Callback;

public class SplashScreenActivity extends BaseActivity {

    /**
     * Status text that blinks during the checks; verifyVersion and verifyUser overwrite it to show
     * which step is running.
     */
    private TextView tip;
    private TextView splashVersion;
    /**
     * Stored user loaded by verifyUser; TokenCallBack and LoginCallBack later read it and change
     * its token through the activity reference, so it must be set before buildCheckToken or login
     * is called.
     */
    private User user;
    private UserService userService;
    private SynchronizeService synchronizeService;
    /**
     * Set when doMain starts the verification chain.
     */
    private long startTime;
    private ApiRest apiRest;

    /**
     * Each of the three request callbacks is built once in initView and reused for every request
     * of its kind; each gets an error listener that backs out of the screen.
     */
    private VersionCallBack versionCallBack;
    private TokenCallBack tokenCallBack;
    private LoginCallBack loginCallBack;

    /**
     * 同步系统配置信息
     */
    private void updateSetting() {
        // Without a network none of the server requests here are sent, and the error dialog's OK
        // button leaves the screen through buildExceptionListener; doMain still goes on to the
        // version or user check afterwards.
        boolean isNetWorkState = SystemManagerUtil.isNetworkAvailable(SplashScreenActivity.this);
        if (isNetWorkState) {
            // Base data sync starts first, then two config requests run asynchronously and store
            // their results in static fields of BaseApplication, so other code sees the new values
            // only after each callback has fired.
            BaseApplication.syncBaseData(getApplicationContext());
            HttpClient4Server.getUiConfig(new Callback.CommonCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    // Overwrites the shared UI config; on error or cancel the earlier value stays
                    // in place.
                    BaseApplication.serverUiConfig = FileUtil.getUiConfig(result);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });

            HttpClient4Server.getSetting(new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    // A body that cannot be parsed into ServerSetting is ignored, which leaves the
                    // earlier setting untouched.
                    try {
                        BaseApplication.serverSetting = JSON.parseObject(result, ServerSetting.class);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });

        } else {
            ToolUtil.buildAlertDialog(SplashScreenActivity.this,
                    getString(R.string.dialog_title_error),
                    getString(R.string.network_exception),
                    getString(R.string.dialog_ok),
                    buildExceptionListener()).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        initView();

        // Fades the tip from full to 10% opacity and back; each pass lasts 2 s, and 60 repeats in
        // REVERSE mode give 61 passes, about 122 s of blinking while the checks run.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.1f);
        alphaAnimation.setRepeatMode(AlphaAnimation.REVERSE);
        alphaAnimation.setDuration(2 * 1000);
        alphaAnimation.setRepeatCount(60);
        tip.startAnimation(alphaAnimation);

        // Stored consent goes straight into the main flow; otherwise the privacy dialog must be
        // confirmed first, and confirming saves the flag so later launches skip the dialog.
        if (SpUtil.isAgreePrivacy()) {
            checkPermission();
        } else {
            showDialogPrivacy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The cancel button here and the second button of showExitApp send the user back and forth
     * between the two dialogs until the user agrees or confirms leaving the app.
     */
    private void showDialogPrivacy() {
        DialogPrivacy dialogPrivacy = new DialogPrivacy(this);
        dialogPrivacy.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitApp();
            }
        });
        dialogPrivacy.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpUtil.setAgreePrivacy(true);
                checkPermission();
            }
        });
        dialogPrivacy.show();
    }

    /**
     * Warns that refusing the privacy policy and the user agreement means the app cannot be used
     * and will close; the first button exits, the second reopens the privacy dialog.
     */
    void showExitApp() {
        ToolUtil.buildAlertDialog(this,
                getString(R.string.dialog_title_warning),
                "若您不同意《塑孕隐私政策》和《塑孕用户协议》将无法使用我们的产品和服务，并会退出APP",
                "仍不同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        exitAPP();
                    }
                }, "我再想想", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        showDialogPrivacy();
                    }
                }).show();
    }

    /**
     * Must run before doMain, because it creates apiRest, the callbacks and the services that the
     * verification chain and the static callbacks rely on.
     */
    private void initView() {
        splashVersion = findViewById(R.id.tv_splash_version);
        tip = findViewById(R.id.textView_tip);

        apiRest = new ApiRest(this);
        versionCallBack = new VersionCallBack(this);
        versionCallBack.setExceptionListener(buildExceptionListener());
        tokenCallBack = new TokenCallBack(this);
        tokenCallBack.setExceptionListener(buildExceptionListener());
        loginCallBack = new LoginCallBack(this);
        loginCallBack.setExceptionListener(buildExceptionListener());
        userService = new UserService(this);
        synchronizeService = new SynchronizeService(getApplication());
    }

    /**
     * Start of the verification chain, reached only after privacy consent. The settings sync and
     * the phone-info report are fired without waiting for them, then the version check runs, or
     * the user check when CHECK_VERSION is off.
     */
    private void doMain() {
        LogUtil.i("SplashScreenActivity", "用户开始使用塑孕软件！！！！");
        BaseApplication.initThirdService();
        initShow();
        updateSetting();
        ReportService reportService = new ReportService(getApplicationContext());
        reportService.reportPhoneInfo();

        startTime = System.currentTimeMillis();
        if (AppConfig.CHECK_VERSION) verifyVersion();
        else verifyUser();
    }

    /**
     * Goes straight to doMain; no runtime permission is requested at this step.
     */
    private void checkPermission() {
        doMain();
    }

    /**
     * 申请存储权限，申请结束后进入主流程
     */
    private void requestPermission() {
        new RxPermissions(this)
                .request(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).safeSubscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onNext(@NonNull Boolean agree) {
                doMain();
            }

            @Override
            public void onError(@NonNull Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void initShow() {
        // Shows the launcher label followed by the installed version name.
        splashVersion.setText(getString(R.string.launcher_text_version) + ToolUtil.getVersionName(this));
    }

    // 版本核对
    private void verifyVersion() {
        // The answer comes to VersionCallBack, which chooses between the update path and
        // verifyUser.
        tip.setText(R.string.tip_syc_version);
        apiRest.versionUpdate(versionCallBack);
    }

    // 用户信息核对
    private void verifyUser() {
        tip.setText(R.string.tip_syc_user);
        // With no stored user there is no token to check, so the app goes straight home; otherwise
        // the stored token goes to the server and TokenCallBack continues the flow.
        user = userService.getAllUser();
        if (user != null) {
            if (BaseApplication.getUserInfo() != null && BaseApplication.getUserInfo().getUserUuid() != null) {
                Properties customField = new Properties();
                customField.setProperty(BaseApplication.getUserInfo().getUserUuid(), "");
            }
            apiRest.buildCheckToken(user.getToken(), tokenCallBack);
        } else {
            enterHome();
        }
    }

    // 检查存储权限
    private void checkPermissionUpdate(final VersionResponse versionResponse) {
        // Only write access is checked, because the update file is written to external storage.
        // When it is missing, an explanation dialog comes first: its continue button requests the
        // permission, and its refuse button skips the update and checks the user.
        boolean isGranted = new RxPermissions(this).isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!isGranted) {
            SpUtil.hidePermissionDialog();
            ToolUtil.buildAlertDialog(this,
                    getString(R.string.dialog_title_warning),
                    "需要存储权限，存取更新文件。如您拒绝授权，将无法升级。",
                    "继续", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            requestPermissionUpdate(versionResponse);
                        }
                    }, "拒绝", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            verifyUser();
                        }
                    }).show();
        } else {
            showUpdateDialog(versionResponse);
        }
    }

    // 申请访问手机空间权限，用于下载apk
    private void requestPermissionUpdate(final VersionResponse versionResponse) {
        // Requests read and write access together; RxPermissions emits one combined result, which
        // is true only if every requested permission was granted.
        new RxPermissions(this)
                .request(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).safeSubscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onNext(@NonNull Boolean agree) {
                if (!agree) {
                    //权限申请失败,并不影响使用,不更新即可
                    verifyUser();
                } else {
                    showUpdateDialog(versionResponse);
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    // 返回1表示newVersion更新，-1表示不更新，0表示相同，-2表示无法比较
    private int compareVersion(String currentVersion, String newVersion) {
        if (currentVersion == null || newVersion == null) {
            return -2;
        }
        String[] arr1 = currentVersion.split("\\.");
        String[] arr2 = newVersion.split("\\.");
        // For current 1.2.3 and new 1.3, minLen is 2; segment 0 gives 1-1=0, segment 1 gives
        // 2-3=-1, so the result is 1 and an update is offered.
        int minLen = Math.min(arr1.length, arr2.length);//取最小长度值
        int position = 0;
        int diff = 0;
        //先逐段比较数字，相同时再比较段数
        try {
            while (position < minLen) {
                diff = Integer.parseInt(arr1[position]) - Integer.parseInt(arr2[position]);
                if (diff != 0) {
                    return (diff < 0) ? 1 : -1;
                }
                // When the last shared segment matches, the segment counts decide: 1.2 against
                // 1.2.1 returns 1, 1.2.1 against 1.2 returns -1, and 1.2 against 1.2 returns 0.
                if (position == minLen - 1) {
                    if (arr1.length == arr2.length) {
                        return 0;
                    } else if (arr1.length > arr2.length) {
                        return -1;
                    } else return 1;
                }
                position++;
            }
            // Reached only when minLen is 0, as for a string that splits into no segments, such as
            // a lone dot.
            return -2;
        } catch (NumberFormatException e) {
            // Any non-numeric segment, such as in 1.2-beta or an empty string, makes the two
            // versions incomparable.
            return -2;
        }
    }

    /**
     * The dialog ignores Back and outside touches, so the user has to pick upgrade or skip.
     */
    protected void showUpdateDialog(final VersionResponse versionResponse) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.launcher_text_upgrade_title);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                enterHome();
                dialog.dismiss();
            }
        });
        builder.setMessage(versionResponse.getDescription());
        builder.setPositiveButton(R.string.launcher_text_upgrade_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The file name carries the server version, e.g. version 2.1 gives Suregna2.1.apk
                // in the external storage root; when storage is not mounted, the bare path
                // /Suregna2.1.apk goes to the downloader unchanged.
                String downloadPath = "/Suregna" + versionResponse.getVersion() + ".apk";// 默认路径
                String sdCardDir = downloadPath;
                String sDStateString = Environment.getExternalStorageState();// sd卡存在
                if (sDStateString.equals(Environment.MEDIA_MOUNTED)) {
                    File sdCardDirFile = Environment.getExternalStorageDirectory();
                    sdCardDir = sdCardDirFile.getAbsolutePath() + "/Suregna" + versionResponse.getVersion() + ".apk";
                }
                // FinalHttp saves the download to that path and reports start, progress, failure
                // and success to DownloadCallBack, which drives the progress dialog and the
                // install.
                FinalHttp fh = new FinalHttp();
                fh.download(versionResponse.getFileUrl(), sdCardDir, new DownloadCallBack(versionResponse));
            }
        });
        builder.setNegativeButton(R.string.launcher_text_upgrade_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining the upgrade continues with the token check, as does refusing storage
                // permission.
                dialog.dismiss();
                verifyUser();
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Accepts the downloaded file only if it parses as an APK, its package name equals this app's,
     * and its signing certificates equal the installed app's, with at least one present. An
     * unparsable file yields false; NameNotFoundException from the installed-package lookup goes
     * to the caller.
     */
    private boolean isUpdateOfThisApp(File file) throws PackageManager.NameNotFoundException {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        return archive.signatures != null && archive.signatures.length > 0
                && installed.signatures != null
                && Arrays.equals(archive.signatures, installed.signatures);
    }

    /**
     * Hands the APK to the system installer. From Android 7.0 a file URI may not be passed to
     * another app, so a content URI from the app's FileProvider authority is used with read access
     * granted; older releases use the plain file URI.
     */
    private void installAPK(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(this, "com.velnodor.suregna.fileProvider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }

    /**
     * Logs in again with the stored username and password to get a new token, which LoginCallBack
     * saves; with no stored user the request goes out with its fields left unset.
     */
    private void reLogin() {
        LoginReqBean loginReqBean = new LoginReqBean();
        if (user != null) {
            loginReqBean.setUsername(user.getUsername());
            loginReqBean.setPassword(user.getPassword());
        }
        apiRest.login(loginReqBean, loginCallBack);
    }

    /**
     * Common end of the paths that reach home; finishing the splash keeps Back from returning to
     * it.
     */
    private void enterHome() {
        UnicornUtil.setUserInfo();
        gotoNextActivity(SplashScreenActivity.class.getName(), TestHomeActivity.class.getName());
        finish();
    }

    /**
     * 异常错误弹出框关闭按钮的监听器
     */
    private  DialogInterface.OnClickListener buildExceptionListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onBackPressed();
            }
        };
    }

    /**
     * Static with a weak reference, so a pending request does not keep the activity alive.
     */
    private static class VersionCallBack extends ApiRestCallBack<VersionResponse> {

        private WeakReference<SplashScreenActivity> activity;

        private VersionCallBack(SplashScreenActivity activity ) {
            super(activity);
            this.activity = new WeakReference<SplashScreenActivity>(activity);
        }

        @Override
        public void onSucceed(BaseResBean<VersionResponse> baseResBean) {
            // Only a strictly newer server version (result above 0) leads to the update path;
            // equal, older or incomparable versions (0, -1, -2) go on to the user check.
            VersionResponse versionResponse = baseResBean.getResultObj();
            String serverVersion = versionResponse.getVersion();
            String currentVersion = ToolUtil.getVersionName(activity.get());
            int result = activity.get().compareVersion(currentVersion, serverVersion);
            if (result > 0) {
                activity.get().checkPermissionUpdate(versionResponse);
            } else {
                activity.get().verifyUser();
            }
        }

        @Override
        public void onFailure(BaseResBean<Map<String, String>> baseResBean) {
        }
    }

    /**
     * Handles the token check: the success entry of the result map chooses between syncing and
     * re-login, and a failed request also falls back to re-login.
     */
    private static class TokenCallBack extends ApiRestCallBack<Map<String, Boolean>> {

        private WeakReference<SplashScreenActivity> activity;

        protected TokenCallBack(SplashScreenActivity activity) {
            super(activity);
            this.activity = new WeakReference<SplashScreenActivity>(activity);
        }

        @Override
        public void onSucceed(BaseResBean<Map<String, Boolean>> baseResBean) {
            boolean isTokenOk = baseResBean.getResultObj().get("success");
            if (isTokenOk) {
                // The stored user becomes the app-wide user before syncing, so the sync steps and
                // the home screen both see it.
                BaseApplication.setUser(activity.get().user);
                // 同步基础数据
                GlobalThreadPoolUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on a pool thread because the sync calls below return their results
                        // directly rather than through callbacks, which keeps the UI thread free.
                        LogUtil.i("SplashScreenActivity", "token验证成功!!");
                        boolean isSyc;
                        // With an earlier sync on record, a full sync runs and then config and
                        // papers are refreshed; otherwise a first-time chain syncs client info,
                        // config, test plan, test data and papers. Each step runs only if all
                        // steps before it succeeded, so isSyc turns false at the first failure and
                        // stays false.
                        if (activity.get().synchronizeService.isHaveSync()) {
                            // 同步所有
                            isSyc = activity.get().synchronizeService.executeSyncAll(activity.get().user.getToken());
                            if (isSyc) {
                                isSyc = activity.get().synchronizeService.executeSyncAppConfigInfo(activity.get().user.getToken());
                            }
                            if (isSyc) {
                                isSyc = activity.get().synchronizeService.executeSyncPapersInfo();
                            }
                        } else {
                            // 首先同步用户
                            isSyc = activity.get().synchronizeService.executeSyncClientInfo(activity.get().user.getToken(), false);
                            if (isSyc) {
                                isSyc = activity.get().synchronizeService.executeSyncAppConfigInfo(activity.get().user.getToken());
                            }
                            if (isSyc) {
                                isSyc = activity.get().synchronizeService.executeSyncTestPlan(activity.get().user.getToken());
                            }
                            if (isSyc) {
                                isSyc = activity.get().synchronizeService.executeSyncTestData(activity.get().user.getToken());
                            }
                            if (isSyc) {
                                isSyc = activity.get().synchronizeService.executeSyncPapersInfo();
                            }
                        }

                        // 同步数据是否成功
                        if (isSyc) {
                            activity.get().enterHome();
                        } else {
                            // The failure dialog is built on the UI thread; its only button closes
                            // the app instead of entering home.
                            final SplashScreenActivity splash = activity.get();
                            splash.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToolUtil.buildAlertDialog(splash,
                                            splash.getString(R.string.dialog_title_error),
                                            splash.getString(R.string.launcher_text_server_error),
                                            splash.getString(R.string.dialog_ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    splash.exitAPP();
                                                }
                                            }).show();
                                }
                            });
                        }
                    }
                });
            } else {
                // token验证失败,重新登录
                activity.get().reLogin();
            }
        }

        @Override
        public void onFailure(BaseResBean<Map<String, String>> baseResBean) {
            // token验证失败,重新登录
            activity.get().reLogin();
        }
    }

    /**
     * Completes re-login: saves the new token, then syncs and enters home, or on any failure
     * clears local data and enters home logged out.
     */
    private static class LoginCallBack extends ApiRestCallBack<Map<String, String>> {

        private WeakReference<SplashScreenActivity> activity;

        protected LoginCallBack(SplashScreenActivity activity) {
            super(activity);
            this.activity = new WeakReference<SplashScreenActivity>(activity);
        }

        @Override
        public void onSucceed(BaseResBean<Map<String, String>> baseResBean) {
            // The new token replaces the stored one and is written back; a modifyUser result of 0
            // counts as a failed save.
            String token = baseResBean.getResultObj().get("token");
            activity.get().user.setToken(token);
            long result = activity.get().userService.modifyUser(activity.get().user);
            // A saved token starts a full sync and a config sync on a pool thread; their results
            // are not checked, and home opens after both return.
            if (result != 0) {
                // 重新登录成功同步依赖数据信息
                GlobalThreadPoolUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.i("SplashScreenActivity", "token验证失败,重新登录成功，同步所有！！");
                        //同步所有
                        activity.get().synchronizeService.executeSyncAll(activity.get().user.getToken());
                        activity.get().synchronizeService.executeSyncAppConfigInfo(activity.get().user.getToken());
                        activity.get().enterHome();
                    }
                });
            } else {
                // If the token could not be saved, the whole local database file named by
                // DataBaseHelper is deleted before home opens.
                activity.get().deleteDatabase(DataBaseHelper.getHelper(activity.get()).getDatabaseName());
                activity.get().enterHome();
            }
        }

        @Override
        public void onFailure(BaseResBean<Map<String, String>> baseResBean) {
            // 重新登录失败，退出登录
            LogUtil.i("SplashScreenActivity", "token验证失败,重新登录失败！！");
            // A failed re-login clears the local tables before entering home, which leaves the app
            // logged out.
            new MoreService(activity.get()).quitClear();
            activity.get().enterHome();
        }
    }

    /**
     * Inner non-static class so it can show dialogs and call installAPK and enterHome on the
     * enclosing activity. Each download attempt, retries included, creates a new instance with its
     * own progress dialog.
     */
    private class DownloadCallBack extends AjaxCallBack<File> {

        private VersionResponse versionResponse;

        private DownloadCallBack(VersionResponse versionResponse) {
            super();
            this.versionResponse = versionResponse;
        }

        /**
         * Created in onStart; onLoading, onFailure and onSuccess update or dismiss it, so they
         * depend on onStart having run first.
         */
        private ProgressDialog mypDialog;

        @Override
        public void onStart() {
            super.onStart();
            mypDialog = new ProgressDialog(SplashScreenActivity.this);
            // 设置进度条风格，风格为长形，有刻度的
            mypDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mypDialog.setTitle(R.string.app_name);
            mypDialog.setMessage(versionResponse.getDescription());
            mypDialog.setIcon(R.mipmap.ic_launcher);
            mypDialog.setProgress(0);
            mypDialog.setIndeterminate(false);
            mypDialog.setCancelable(false);
            mypDialog.show();
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            super.onFailure(t, errorNo, strMsg);
            t.printStackTrace();
            LogUtil.i("SplashScreenActivity", "下载失败" + t.getMessage() + "\n" + errorNo + "\n" + strMsg);
            // The failure dialog offers retry, which starts a new download of the same URL with a
            // new callback, or exit.
            mypDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
            builder.setTitle(R.string.launcher_text_upgrade_fail);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setPositiveButton(R.string.launcher_text_upgrade_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Builds the target path in the same way as showUpdateDialog, from the
                    // external storage root and the version, but with the Selledor prefix.
                    String downloadPath = "/Selledor" + versionResponse.getVersion() + ".apk";// 默认路径
                    String sdCardDir = downloadPath;
                    String sDStateString = Environment.getExternalStorageState();// sd卡存在
                    if (sDStateString.equals(Environment.MEDIA_MOUNTED)) {
                        File sdCardDirFile = Environment.getExternalStorageDirectory();
                        sdCardDir = sdCardDirFile.getAbsolutePath() + "/Selledor" + versionResponse.getVersion() + ".apk";
                    }
                    FinalHttp fh = new FinalHttp();
                    fh.download(versionResponse.getFileUrl(), sdCardDir, new DownloadCallBack(versionResponse));
                }
            });
            builder.setNegativeButton(R.string.launcher_text_upgrade_exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 下载失败，退出程序
                    dialog.dismiss();
                    // Exit is signalled with a broadcast of this action rather than by finishing
                    // the activity here.
                    Intent intent = new Intent("com.aheadbiotech.selledor.FINISH_RECEIVED_ACTION");
                    sendBroadcast(intent);
                }
            });
            builder.setCancelable(false);// 必须选择要么重试要么退出
            builder.show();
        }

        @Override
        public void onLoading(long count, long current) {
            super.onLoading(count, current);
            LogUtil.i("count", Long.toString(count));
            LogUtil.i("current", Long.toString(current));
            // Percent of bytes received: for count 2,000,000 and current 500,000 the bar shows 25.
            // The multiply happens in long before the cast, so large files do not overflow int.
            int value = (int) (current * 100 / count);
            mypDialog.setProgress(value);
        }

        @Override
        public void onSuccess(File file) {
            super.onSuccess(file);
            mypDialog.dismiss();
            try {
                // Only an APK of this same package, signed with the same certificates as the
                // installed app, goes to the installer; any other file returns the user to home
                // without installing.
                if (isUpdateOfThisApp(file)) {
                    installAPK(file);// 下载完成后的操作
                } else {
                    enterHome();
                }
            } catch (Exception e) {
                // 安装失败直接进入主页
                enterHome();
            }
        }
    }
}
