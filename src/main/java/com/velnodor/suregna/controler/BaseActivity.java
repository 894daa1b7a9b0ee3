/*
 * Base activity for the app's screens: on create it locks portrait orientation, applies a custom
 * display density and keeps itself as a context. Its navigation helpers start activities by class
 * name with CLEAR_TOP, adding "fromActivity" and "fragmentFlag" extras. Before a test, the code
 * checks for a running countdown service or an in-progress plan, then isAllowTest posts a message
 * to the handler. On the main thread the handler calls doPreTest or doPreTestBtn, which open the
 * reagent screen or the scan screen depending on the cached reagent response.
 * gotoCountDownTestingActivity first checks device binding and data timeout, and TimeOutTask syncs
 * plans and data behind a progress dialog.
 */
package com.velnodor.suregna.controler;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.selledor.service.api.home.bean.ReagentResponse;
import com.selledor.service.utils.LogUtil;
import com.google.zxing.activity.CaptureActivity;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.device.BindDeviceActivity;
import com.velnodor.suregna.controler.home.HomeFragmentNew;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.testing.CountDownTestingActivity;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.db.dao.TestDataStageDao;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.Device;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.entity.vo.TestFinishVo;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.framework.ui.activity.ReagentActivity;
import com.velnodor.suregna.framework.utils.DensityUtil;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.framework.unicorn.UnicornUtil;
import com.velnodor.suregna.process.other.HuanXinService;
import com.velnodor.suregna.util.AppConfig;
import com.velnodor.suregna.util.ToolUtil;
import com.velnodor.suregna.db.entity.UserInfo;

import java.util.List;

/**
 * Subclasses share the fromActivity field through setFromActivity; doPreTest and doPreTestBtn pass
 * it as the source name when they navigate, so it should be set before a test flow reaches the
 * handler.
 */
public class BaseActivity extends AppCompatActivity {
    private Intent serviceIntent = null;
    private String fromActivity;
    /**
     * Assigned in onCreate and read by TimeOutTask to build its progress dialog, so the task must
     * not run before onCreate.
     */
    private Context context;
    /**
     * Handler message codes: 17 re-runs isAllowTest, 18 goes to doPreTest and 19 goes to
     * doPreTestBtn; each expects a TestingParamVo in msg.obj.
     */
    private final int MSG_IS_ALLOW_TEST = 17;
    private final int MSG_ALLOW_TEST_YES = 18;

    private final int MSG_ALLOW_TEST_YES_BTN = 19;
        /**
         * 处理测试前的跳转消息
         */
    protected Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_IS_ALLOW_TEST:
                    isAllowTest((TestingParamVo) msg.obj);
                    break;
                case MSG_ALLOW_TEST_YES://直接进入 测试/拍照/试剂 页
                    doPreTest((TestingParamVo) msg.obj);
                    break;
                case MSG_ALLOW_TEST_YES_BTN:
                    doPreTestBtn((TestingParamVo) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };
    private static final String TAG = "BaseActivity";


    /**
     * Public intent action strings for other components; nothing in this class sends or registers
     * them.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.aheadbiotech.selledor.MESSAGE_RECEIVED_ACTION";
    public static final String FINISH_RECEIVED_ACTION = "com.aheadbiotech.selledor.FINISH_RECEIVED_ACTION";


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Runs after the orientation lock, so a subclass that calls super.onCreate first gets the
        // density before it inflates its layout.
        DensityUtil.setCustomDensity(this);
        context = this;
    }

    /**
     * 内部Activity跳转方式1 - 无参
     *
     * @param className 目标页面
     */
    public void gotoNextActivity(String fromActivity, String className) {
        gotoNextActivity(fromActivity, className, null);
    }

    /**
     * 内部Activity跳转方式2 - 有参
     *
     * @param className 目标页面
     */
    public void gotoNextActivity(String fromActivity, String className, Bundle b) {
        gotoNextActivity(fromActivity, null, className, b);
    }

    /**
     * Resolves className reflectively: a null name returns silently, and an unknown name prints
     * the stack trace and returns without navigating. Example: ("Home", 2, name, null) builds a
     * new Bundle holding fromActivity="Home" and fragmentFlag=2.
     */
    public void gotoNextActivity(String fromActivity, Integer fragmentFlag, String className, Bundle b) {
        if (className == null) {
            return;
        }
        Intent i = null;
        try {
            i = new Intent(this, Class.forName(className));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // A Bundle passed in by the caller is changed in place, because the extra keys are written
        // into it.
        if (b == null) {
            b = new Bundle();
        }
        if (fromActivity != null) {
            b.putString("fromActivity", fromActivity);
        }
        if (fragmentFlag != null) {
            b.putInt("fragmentFlag", fragmentFlag);
        }

        // CLEAR_TOP finishes the activities above the target when the target already sits in the
        // task, instead of stacking a second copy.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtras(b);
        this.startActivity(i);
    }

    /**
     * 加入判断是否正在测试
     *
     * @param fromActivity 来源页面
     * @param vo           参数
     */
    public void gotoStartTestActivity(String fromActivity, TestingParamVo vo) {
        gotoStartTestActivity(fromActivity, vo, null);
    }

    /**
     * Checks run in order: the running countdown service shows a toast, then an active plan shows
     * an alert; only when both are clear does isAllowTest start the asynchronous navigation.
     */
    public void gotoStartTestActivity(String fromActivity, TestingParamVo vo, final DialogInterface.OnClickListener listener) {
        //是否正在测试或有正在进行中的plan
        if (ToolUtil.isServiceRunning(this, "com.velnodor.suregna.service.CountDownTestingService")) {
            Toast.makeText(this, getString(R.string.test_testing), Toast.LENGTH_SHORT).show();
            return;
        } else if (isHaveTestingPlan()) {
            ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), getString(R.string.test_testing_plan)).show();
            return;
        } else {
            isAllowTest(vo);
        }
    }

    /**
     * 跳转到结果显示页
     *
     * @param fromActivity 来源页面
     * @param vo           参数
     */
    public void gotoTestFinishActivity(String fromActivity, TestFinishVo vo) {
        // The countdown screen gets the finished result under "testFinishVo" rather than
        // "testingParam", and "toActivity" records where to return.
        Bundle b = new Bundle();
        b.putSerializable("testFinishVo", vo);
        b.putString("toActivity", fromActivity);
        gotoNextActivity(fromActivity, CountDownTestingActivity.class.getName(), b);
    }

    /**
     * 跳转到 倒计时 页
     */
    public void gotoCountDownTestingActivity(String fromActivity, TestingParamVo vo) {
        gotoCountDownTestingActivity(fromActivity, vo, null);
    }

    /**
     * Flow: check the device binding, then check data timeout, then open the countdown screen. The
     * callback is only used for the OK button of the timeout dialog.
     */
    public void gotoCountDownTestingActivity(final String fromActivity, final TestingParamVo vo, final DialogInterface.OnClickListener testTimeOutListener) {

        //是否使用设备检测
        boolean isBindDevice = true;
        // When device use is switched off in config, the binding check is skipped and the device
        // counts as bound.
        if (AppConfig.IS_USE_DEVICE) {
            isBindDevice = checkDevice();
        }
        if (isBindDevice) {
            final SynchronizeService synchronizeService = new SynchronizeService(this);
            // Types "sperm", "male_fsh" and "mock_test" skip the timeout check. For example,
            // "milk" goes to isDataTimeOut on vo's result plans. vo and its test type must be
            // non-null.
            boolean isItemsTest = "sperm".equals(vo.getTestType().getTestTypeEnName()) || "male_fsh".equals(vo.getTestType().getTestTypeEnName()) || "mock_test".equals(vo.getTestType().getTestTypeEnName());
            boolean timeout = isItemsTest ? false : synchronizeService.isDataTimeOut(vo.getResultPlans());
            if (timeout) {
                // The plan sync runs on a new worker thread so the main thread is not blocked, and
                // that worker then shows the timeout dialog itself.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        String strToken = BaseApplication.getUser_2().getToken();
                        boolean isOk = synchronizeService.executeSyncTestPlan(strToken);
                        DialogInterface.OnClickListener listener = testTimeOutListener;
                        if (listener == null) {
                            listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            };
                        }

                        //子线程弹出对话框
                        Looper.prepare();
                        final Looper looper = Looper.myLooper();
                        // Copied into a final local so the anonymous click listener can capture
                        // it.
                        final DialogInterface.OnClickListener target = listener;
                        ToolUtil.buildAlertDialog(BaseActivity.this, getString(R.string.dialog_title_hint),
                                getString(R.string.test_timeout), getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The caller's listener, or the default one that only
                                        // dismisses, runs before the dialog is dismissed here.
                                        target.onClick(dialog, which);
                                        dialog.dismiss();
                                        // Ends loop() below so the worker thread can finish.
                                        looper.quit();
                                    }
                                }).show();
                        // Blocks the worker thread until the OK click calls quit; without that
                        // call the thread would never end.
                        Looper.loop();
                    }
                }.start();
            } else {
                // The timeout did not occur (or the type skips the check), so the countdown screen
                // opens with the params under "testingParam" and the source under "toActivity".
                Bundle b = new Bundle();
                b.putSerializable("testingParam", vo);
                b.putString("toActivity", fromActivity);
                gotoNextActivity(fromActivity, CountDownTestingActivity.class.getName(), b);
            }
        } else {
            // The device is not bound, so the dialog offers to open the binding screen, with its
            // own fromActivity, or to cancel.
            ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), getString(R.string.device_UnBind),
                    getString(R.string.device_UnBind_go), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle b = new Bundle();
                            gotoNextActivity(fromActivity, BindDeviceActivity.class.getName(), b);
                        }
                    }, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    }
            ).show();
        }
    }

    /**
     * 跳转环信聊天
     */
    public void gotoHuanXinActivity() {
        Context context = getApplicationContext();
        HuanXinService huanXinService = new HuanXinService(context);
        Log.e("HX", "start loginHx: ");
        UnicornUtil.gotoUnicornActivity(this);
    }

    /**
     * The device counts as bound only when the stored device and all of its Bluetooth name, PIN
     * and device code are non-null.
     */
    private boolean checkDevice() {
        boolean isBind = false;
        Device device = BaseApplication.getDevice();
        if (device != null && device.getBtName() != null && device.getBtPin() != null && device.getDeviceCode() != null) {
            isBind = true;
        }
        return isBind;
    }

    /**
     * Returns true when at least one stored stage has the "mock_test" type from the app's type map
     * and status 2.
     */
    protected boolean checkPractice(){
        TestDataStageDao dao = new TestDataStageDao(this);
        TestDataStage stageParam = new TestDataStage();
        stageParam.setBaseTestType(BaseApplication.getTestTypeMap().get("mock_test"));
        stageParam.setStatus(2);
        List<TestDataStage> stages = dao.queryForMatching(stageParam);
        return stages.size() > 0;
    }

    /**
     * 1 是否练习过, 2是否符合测试
     */
    public boolean isAllowTest(TestingParamVo paramVo) {
        // A Message can be sent only once, so each branch sends this single instance and returns
        // at once.
        Message msg = new Message();
        msg.what = MSG_ALLOW_TEST_YES;//直接进入 测试/拍照/试剂 页
        msg.obj = paramVo;
        //检测条件
        // 1.牛奶质量与女性测试  直接跳转
        if (paramVo.getTestType().getTestTypeEnName().equals("milk")
                || paramVo.getTestType().getTestTypeEnName().equals("pregnant")
                ) {
            handler.sendMessage(msg);
            return true;
        }
        //2.判断是否完成练习
        if (paramVo.getStageData() != null && paramVo.getStageData().getStatus() == 2) {
            //发送进入测试   msg
            handler.sendMessage(msg);
            return true;
        }
        //3.判断测试条数  (待测试样本 为空 /第一条是空)
        List<TestPlanResult> resultPlans = paramVo.getResultPlans();
        //胚胎
        if (paramVo.getTestType().getTestTypeEnName().equals("embryo")) {
            if (resultPlans == null || resultPlans.size() == 0 || resultPlans.get(0) == null) {
                handler.sendMessage(msg);
                return true;
            } else {

                handler.sendMessage(msg);
                return true;
            }
        }

        //其他
        if (resultPlans == null || resultPlans.size() == 0) {
            handler.sendMessage(msg);
            return true;
        } else if (resultPlans.size() == 1 && resultPlans.get(0) == null) {
            handler.sendMessage(msg);
            return true;
        } else {

            handler.sendMessage(msg);
            return true;
        }
    }

    /**
     * 检测是否有正在进行中的计划
     */
    public boolean isHaveTestingPlan() {
        // Returns true at the first plan with status 1, and false for an empty list.
        HomeService homeService = new HomeService(this);
        List<TestPlanResult> planResults = homeService.getResultPlanAll();
        for (TestPlanResult plan : planResults) {
            if (plan.getStatus() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels only a dialog that is showing; null is ignored.
     */
    public void cancleDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    public String getFromActivity() {
        return fromActivity;
    }

    public void setFromActivity(String fromActivity) {
        this.fromActivity = fromActivity;
    }

    /**
     * 关闭APP 释放进程
     */
    public void exitAPP() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            LogUtil.e(TAG, "error : ", e);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * The progress dialog is shown on the main thread, plan sync and then data sync run in the
     * background, and the plan-sync result comes back as "true" or "false". "false" ends the
     * process through exitAPP. Otherwise the progress dialog closes and a timeout notice appears.
     */
    private class TimeOutTask extends AsyncTask<String, Integer, String> {

        private SynchronizeService synchronizeService;
        private ProgressDialog progressDialog;

        public TimeOutTask(SynchronizeService synchronizeService) {
            this.synchronizeService = synchronizeService;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ToolUtil.buildProgressDialog(context, getString(R.string.dialog_title_hint),
                    getString(R.string.dialog_text_sync_ing));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // The token comes from the app-level user; only the plan-sync result decides the
            // outcome, not the data-sync result.
            String strToken = BaseApplication.getUser_2().getToken();
            boolean isOk = synchronizeService.executeSyncTestPlan(strToken);
            synchronizeService.executeSyncTestData(strToken);
            return Boolean.toString(isOk);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("BaseActivity", "onPostExecute: " + result);
            if (result.equals("false")) {
                exitAPP();
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                ToolUtil.buildAlertDialog(BaseActivity.this, getString(R.string.dialog_title_hint),
                        getString(R.string.test_timeout), getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The women's data is refreshed only when the host is a
                                // TestHomeActivity with a fragment map; the HomeFragmentNew is
                                // looked up by its class name.
                                if (BaseActivity.this instanceof TestHomeActivity) {
                                    TestHomeActivity testHomeActivity = (TestHomeActivity) BaseActivity.this;
                                    if (testHomeActivity.getMapFragment() != null) {
                                        HomeFragmentNew homeFragmentNew = (HomeFragmentNew) testHomeActivity.getMapFragment().get(HomeFragmentNew.class.getName());
                                        //刷新女性数据
                                        homeFragmentNew.refreshWomen();
                                    }
                                }
                            }
                        }).show();
            }
        }
    }

    /**
     * Differs from doPreTest in two ways: it replaces the contents of the caller's plan list with
     * a single null element before serializing, and it also falls back to the scan screen when the
     * reagent paper title is null.
     */
    private void doPreTestBtn(TestingParamVo paramVo) {
        final SynchronizeService synchronizeService = new SynchronizeService(this);
        Bundle b = new Bundle();
        if (paramVo != null) {
            paramVo.getResultPlans().clear();
            paramVo.getResultPlans().add(null);
        }
        b.putSerializable("testingParam", paramVo);
        BaseTestType testType = paramVo == null ? null : paramVo.getTestType();
        // The reagent response is read from the application-level cache, keyed by the test type's
        // English name.
        ReagentResponse response = BaseApplication.getReagentResponse(testType.getTestTypeEnName());
        if (testType == null || response == null || response.getPaperInfo().getTitle() == null) {
            b.putBoolean("isGoNext", true);
            gotoNextActivity(fromActivity, CaptureActivity.class.getName(), b);
        } else {
            b.putSerializable("reagentResponse", response);
            gotoNextActivity(fromActivity, ReagentActivity.class.getName(), b);
        }
    }

    /**
     * Passes paramVo unchanged. The scan screen opens with isGoNext=true when there is no cached
     * reagent response for the type; otherwise the reagent screen opens with that response.
     */
    private void doPreTest(TestingParamVo paramVo) {
        final SynchronizeService synchronizeService = new SynchronizeService(this);
        Bundle b = new Bundle();
        b.putSerializable("testingParam", paramVo);
        BaseTestType testType = paramVo == null ? null : paramVo.getTestType();
        ReagentResponse response = BaseApplication.getReagentResponse(testType.getTestTypeEnName());
        if (testType == null || response == null) {
            b.putBoolean("isGoNext", true);
            gotoNextActivity(fromActivity, CaptureActivity.class.getName(), b);
        } else {
            b.putSerializable("reagentResponse", response);
            gotoNextActivity(fromActivity, ReagentActivity.class.getName(), b);
        }
    }


    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showToast(@StringRes int strRes) {
        Toast.makeText(this, strRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * && binds tighter than ||, so the check reads (WIFI and sub-type 1) or ESP32. For example,
     * ESP32 gives true with any sub-type, WIFI with sub-type 0 gives false, and no stored server
     * device gives false.
     */
    public boolean isBle() {
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        if (deviceFromServer == null) {
            return false;
        }
        if (deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI && deviceFromServer.getDeviceSubConnType() == 1 ||
                deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_ESP32
                ) {
            return true;
        }

        return false;
    }

}
