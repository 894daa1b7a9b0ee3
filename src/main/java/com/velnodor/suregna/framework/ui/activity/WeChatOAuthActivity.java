/*
 * Shows a VIP status screen and runs WeChat-based certification of the signed-in user. initView
 * picks a fragment from the stored VIP status. getWxInfo starts a WeChat login that reports back
 * through the receiver. The receiver fetches the WeChat profile and passes it to weChatCertifyVip,
 * which posts it to the server. On success a pooled UserThread syncs client info, then returns to
 * the UI thread to close the progress dialog and rebuild the fragment. The receiver only acts
 * after getWxInfo has set wxFactory, and progressDialog is shared by every callback along this
 * path.
 */
package com.velnodor.suregna.framework.ui.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.VolleyCallBackImpl;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.ChangeClientInfoReqBean;
import com.selledor.service.api.home.resbean.ClientInfoResponse;
import com.selledor.service.utils.LogUtil;
import com.google.gson.Gson;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.framework.base.BaseNewVcActivity;
import com.velnodor.suregna.framework.ui.fragment.ErrorVipFragment;
import com.velnodor.suregna.framework.ui.fragment.NonCertifiedVipFragment;
import com.velnodor.suregna.framework.ui.fragment.NonVipFragment;
import com.velnodor.suregna.framework.ui.fragment.VipFragment;
import com.velnodor.suregna.framework.unicorn.UnicornUtil;
import com.velnodor.suregna.framework.utils.GlobalThreadPoolUtil;
import com.velnodor.suregna.framework.utils.SpUtil;
import com.velnodor.suregna.framework.utils.VipUtil;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.util.ToolUtil;
import com.velnodor.suregna.wxapi.WxFactory;
import com.velnodor.suregna.wxapi.WxUserInfo;

import org.xutils.common.Callback;

import java.util.Map;

public class WeChatOAuthActivity extends BaseNewVcActivity {

    /**
     * Assigned only in getWxInfo; until then the receiver drops any broadcast it gets.
     */
    private WxFactory wxFactory;

    /**
     * Created lazily on the first certification and reused afterwards; each failure callback
     * dismisses it, and UserThread dismisses it after a successful sync.
     */
    private ProgressDialog progressDialog;

    /**
     * Handed to wxFactory.login, so WeChat login results arrive here as intents whose action is
     * "wechat".
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or any other action skips the profile lookup and shows the error
            // dialog in the else branch.
            if (intent != null && intent.getAction().equals("wechat")) {
                // 微信登录回传的授权信息
                String open_id = intent.getStringExtra(
                        "bundle_key_openid_info");
                String access_token = intent.getStringExtra(
                        "bundle_key_accesstoken_info");
                String union_id = intent
                        .getStringExtra("bundle_key_unionid_info");
                Log.i("WEIXIN", "open_id:" + open_id);
                // Only whether a token arrived is logged, not the token itself.
                Log.i("WEIXIN", "access_token received:" + (access_token != null));
                Log.i("WEIXIN", "union_id:" + union_id);

                Log.e("WX", "onReceive: "+open_id);

                // When getWxInfo has not run, nothing happens here and no error is shown.
                if (wxFactory != null) {
                    wxFactory.getUserInfo(access_token, open_id, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            Log.e("WX", "onSuccess: "+result );
                            Gson gson = new Gson();
                            // The union id passed on is the one parsed from this profile response,
                            // not the union_id extra read from the broadcast.
                            WxUserInfo info = gson.fromJson(result, WxUserInfo.class);
                            Log.e("WX", "onSuccess: "+info.getHeadimgurl() );
                            Log.e("WX", "onSuccess: "+info.getNickname() );
                            weChatCertifyVip(info.getUnionid(), info.getNickname(), info.getHeadimgurl());
                        }

                        // Errors and cancellation both end with the same toast; no progress dialog
                        // is open yet at this stage.
                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            Log.e("WX", "onSuccess: "+ex.getMessage());
                            WeChatOAuthActivity.this.showToast(R.string.setting_vip_text_2);
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {
                            WeChatOAuthActivity.this.showToast(R.string.setting_vip_text_2);
                        }

                        @Override
                        public void onFinished() {

                        }
                    });
                }
            } else {
                //出错误啦
                ToolUtil.buildAlertDialog(WeChatOAuthActivity.this, getString(R.string.dialog_title_error),
                        getString(R.string.setting_vip_text_2)).show();
            }
        }
    };

    @Override
    protected int layoutId() {
        return R.layout.activity_wx_oauth;
    }

    @Override
    protected void initView() {
        initFragment();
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
     * Chooses the fragment for the container from the VIP status of BaseApplication's user info.
     * UNKNOWN_VIP leaves for LoginActivity and finishes this screen. Any status not matched here,
     * including a plain VIP, gets VipFragment. UserThread calls this again after syncing so the
     * screen follows the updated status.
     */
    private void initFragment() {
        VipUtil.VipStatus vipStatus = VipUtil.getVipStatus(BaseApplication.getUserInfo());
        if (vipStatus == VipUtil.VipStatus.UNKNOWN_VIP) {
            gotoNextActivity(getClass().getName(), LoginActivity.class.getName());
            finish();
        } else if (vipStatus == VipUtil.VipStatus.NON_VIP) {
            replaceFragment(R.id.container, new NonVipFragment(), null);
        } else if (vipStatus == VipUtil.VipStatus.NON_CERTIFIED_VIP) {
            replaceFragment(R.id.container, new NonCertifiedVipFragment(), null);
        } else if (vipStatus == VipUtil.VipStatus.ERROR_VIP) {
            replaceFragment(R.id.container, new ErrorVipFragment(), null);
        } else {
            replaceFragment(R.id.container, new VipFragment(), null);
        }
    }

    /**
     * Each call builds a new WxFactory and replaces the previous one. When WeChat is not
     * installed, a hint dialog is shown and login never starts.
     */
    public void getWxInfo() {
        wxFactory = new WxFactory(this);
        if (wxFactory.isWXAppInstalled()) {
            wxFactory.login(receiver);
        } else {
            ToolUtil.buildAlertDialog(WeChatOAuthActivity.this, getString(R.string.dialog_title_hint),
                    getString(R.string.setting_vip_text_1)).show();
        }

    }

    private void showFailureDialog() {
        ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_error),
                        getString(R.string.setting_vip_text_2)).show();
    }

    /**
     * Sends the WeChat union id, nickname and avatar URL to the server for the current cell id,
     * with a progress dialog open for the whole exchange.
     */
    private void weChatCertifyVip(String union_id, String name, String head_img_url) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            // A non-cancelable dialog keeps the user on this screen until a callback or UserThread
            // closes it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.setting_vip_text_3));
        }
        progressDialog.show();

        // Read once and captured, so the cell id saved on success is the same one that was sent.
        final String cellId = VipUtil.getCellId();
        ApiRest apiRest = new ApiRest(this);
        ChangeClientInfoReqBean bean = new ChangeClientInfoReqBean();
        bean.setHeadImgUrl(head_img_url);
        bean.setWechatUnionID(union_id);
        bean.setNickname(name);
        Log.e("WX", "onSuccess: "+"用户微信认证开始" );
        LogUtil.i("用户会员认证","用户微信认证开始");
        apiRest.weChatCertifiedClientInfo(BaseApplication.getUser_2()
                .getToken(), cellId, bean,
                new VolleyCallBackImpl<ClientInfoResponse>() {

                    @Override
                    public void onServerException(
                            BaseResBean<Map<String, String>> resBean) {
                        super.onServerException(resBean);
                        progressDialog.dismiss();
                        showFailureDialog();
                    }

                    @Override
                    public void onFailure(
                            BaseResBean<Map<String, String>> resBean) {
                        super.onFailure(resBean);
                        progressDialog.dismiss();
                        showFailureDialog();
                    }

                    @Override
                    public void onSuccess(BaseResBean<ClientInfoResponse> resBean) {
                        super.onSuccess(resBean);
                        Log.e("WX", "onSuccess: "+resBean.getCode() );
                        // Only code 200 counts as certified; any other code returned through
                        // onSuccess is treated as a failure.
                        if (resBean.getCode() == 200) {
                            // The dialog stays open with a new message because the sync in
                            // UserThread still has to finish.
                            progressDialog.setMessage(getString(R.string.dialog_text_sync_ing));
                            //用户认证成功后需要保存认证的cellId
                            SpUtil.putString("cell_id", cellId);
                            //更新本地数据
                            GlobalThreadPoolUtil.execute(new UserThread(WeChatOAuthActivity.this));
                        } else {
                            progressDialog.dismiss();
                            showFailureDialog();
                        }
                    }

                    @Override
                    public void onNetWorkException() {
                        // A network failure shows a toast rather than the error dialog the other
                        // failure paths use.
                        super.onNetWorkException();
                        progressDialog.dismiss();
                        showToast(R.string.server_failure);
                    }

                });
    }

    /**
     * Runs on the global thread pool because the client-info sync and UnicornUtil.setUserInfo run
     * on the calling thread. It then posts back to the activity's UI thread for view work.
     */
    class UserThread implements Runnable {

        private Context context;

        public UserThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            SynchronizeService service = new SynchronizeService(context);
            service.executeSyncClientInfo(BaseApplication.getUser_2()
                    .getToken());
            UnicornUtil.setUserInfo();
            // Dismissing the dialog and replacing fragments must happen on the main thread.
            // initFragment re-reads the stored user info, so the fragment is chosen from the state
            // after the sync.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressDialog.dismiss();
                    initFragment();
                }
            });
        }

    }

}
