/*
 * Lets the user share a web page link to WeChat friends or Moments through ShareSDK, then reports
 * a completed share to the server so the user's free test counts are updated. Tapping the
 * background shows the share panel, and tapping a target hides it and starts a share. A completed
 * share sets isSharing, shows a progress dialog and starts ThreadShare, which calls
 * apiRest.shareApp off the main thread. ThreadShare stores the returned counts and posts
 * MSG_SHARE_OK or MSG_SHARE_NO to mHandler. mHandler clears isSharing and dismisses the dialog,
 * and back presses are refused while isSharing is true.
 */
package com.velnodor.suregna.controler.test;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.resbean.ClientInfoResponse;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.util.ToolUtil;

import java.util.HashMap;

public class ShareActivity extends BaseActivity implements View.OnClickListener{

    private final String TAG = getClass().getSimpleName();

    private RelativeLayout layoutBackground;
    private LinearLayoutCompat layoutShare;
    private RelativeLayout layoutShareWechat;
    private RelativeLayout layoutShareMoments;

    private ProgressDialog progressDialog;
    private ApiRest apiRest;

    /**
     * Codes posted by ThreadShare and read by mHandler; the two values only need to differ from
     * each other.
     */
    private final int MSG_SHARE_OK = 0x10;
    private final int MSG_SHARE_NO = 0x11;
    /**
     * Set when a share completes and cleared only by mHandler once the server answers;
     * onBackPressed reads it to keep the user on this screen meanwhile.
     */
    private boolean isSharing = false;

    /**
     * Built on the main thread, so messages posted from ThreadShare run here, where the dialog and
     * toasts may be touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case MSG_SHARE_OK:
                    // Both outcomes clear the flag and dismiss the dialog built in
                    // doShareSuccessAfter; only the failure case also shows a retry toast.
                    isSharing = false;
                    progressDialog.dismiss();
                    break;

                case MSG_SHARE_NO:
                    isSharing = false;
                    progressDialog.dismiss();
                    Toast.makeText(ShareActivity.this, "申请免费测试次数失败，请重试", Toast.LENGTH_SHORT).show();
                    break;

                default: break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        layoutBackground = (RelativeLayout) findViewById(R.id.layout_background);
        layoutShare = (LinearLayoutCompat) findViewById(R.id.layout_share);
        layoutShareWechat = (RelativeLayout) findViewById(R.id.layout_wechat);
        layoutShareMoments = (RelativeLayout) findViewById(R.id.layout_wechat_moments);

        // The background tap only reveals the panel, and each target hides it again before
        // starting its share.
        layoutBackground.setOnClickListener(this);
        layoutShareWechat.setOnClickListener(this);
        layoutShareMoments.setOnClickListener(this);

        // Kept for ThreadShare, which makes the shareApp request with it.
        apiRest = new ApiRest(this);
    }

    @Override
    public void onBackPressed() {
        if (!isSharing) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, "正在申请免费次数，请稍后", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_background:
                layoutShare.setVisibility(View.VISIBLE);
                break;

            case R.id.layout_wechat:
                layoutShare.setVisibility(View.GONE);
                shareWechat();
                break;

            case R.id.layout_wechat_moments:
                layoutShare.setVisibility(View.GONE);
                shareMoments();
                break;

            default: break;
        }

    }

    private void shareWechat() {

        Platform.ShareParams sp = new Platform.ShareParams();

        // The launcher icon is decoded again on every share and sent as the link's thumbnail.
        Bitmap bitmapShare = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setTitle("拯救大卫试纸条，聪明的妈妈都在偷偷测");
        sp.setText("塑孕测排卵，检测大卫秀儿试纸条，免费送大礼包~");
        sp.setImageData(bitmapShare);
        // The link target is read from the app config held by BaseApplication at the moment of
        // sharing.
        sp.setUrl(BaseApplication.getAppConfigResponse().getShare4TestCountUrl());

        Platform shareWechat = ShareSDK.getPlatform(Wechat.NAME);

        shareWechat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                // Set before doShareSuccessAfter so back is blocked as soon as the server request
                // begins.
                isSharing = true;
                doShareSuccessAfter();
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                // Errors and cancels only log and toast, and isSharing is left unchanged; the user
                // taps the background again to retry.
                LogUtil.d(TAG, "微信朋友分享失败" + throwable.getMessage());
                Toast.makeText(ShareActivity.this, "分享微信朋友失败,请重新分享", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(Platform platform, int i) {
                LogUtil.d(TAG, "微信朋友分享取消");
                Toast.makeText(ShareActivity.this, "分享微信朋友取消,请重新分享", Toast.LENGTH_SHORT).show();
            }
        });

        // Returns at once; the outcome arrives later through the listener set above.
        shareWechat.share(sp);
    }

    private void shareMoments() {

        Platform.ShareParams sp = new Platform.ShareParams();

        // Same title, text, image and URL as shareWechat; only the platform differs, and success
        // is also logged here.
        Bitmap bitmapShare = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setTitle("拯救大卫试纸条，聪明的妈妈都在偷偷测");
        sp.setText("塑孕测排卵，检测大卫秀儿试纸条，免费送大礼包~");
        sp.setImageData(bitmapShare);
        sp.setUrl(BaseApplication.getAppConfigResponse().getShare4TestCountUrl());

        Platform shareWechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);

        shareWechatMoments.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                LogUtil.d(TAG, "微信朋友圈分享成功");
                isSharing = true;
                doShareSuccessAfter();
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                LogUtil.d(TAG, "微信朋友圈分享失败" + throwable.getMessage());
                Toast.makeText(ShareActivity.this, "微信分享朋友圈失败,请重新分享", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(Platform platform, int i) {
                LogUtil.d(TAG, "微信朋友圈分享取消");
                Toast.makeText(ShareActivity.this, "微信分享朋友圈取消,请重新分享", Toast.LENGTH_SHORT).show();
            }
        });

        shareWechatMoments.share(sp);
    }

    /**
     * Runs from a listener's onComplete. A new dialog is built each time and kept in
     * progressDialog so mHandler can dismiss it.
     */
    private void doShareSuccessAfter() {

        progressDialog = ToolUtil.buildProgressDialog(this);
        progressDialog.setMessage("正在申请免费测试次数");
        progressDialog.show();

        // The network call runs on its own thread; its result reaches the UI only through
        // mHandler.
        new ThreadShare().start();
    }

    // Reports the share to the server and stores the updated test counts
    class ThreadShare extends Thread {
        @Override
        public void run() {
            super.run();
            // Sends the token of BaseApplication.getUser_2(). A null result and a result with no
            // resultObj both lead to MSG_SHARE_NO.
            BaseResBean<ClientInfoResponse> result = apiRest.shareApp(BaseApplication.getUser_2().getToken());

            if (result != null) {

                ClientInfoResponse clientInfo = result.getResultObj();

                if (clientInfo != null) {

                    UserInfo userInfo = BaseApplication.getUserInfo();
                    UserInfoService service = new UserInfoService(ShareActivity.this);

                    // The three server counts overwrite the cached UserInfo, and modifyUserInfo
                    // saves it before MSG_SHARE_OK is posted, so the stored counts are current
                    // when the dialog closes.
                    userInfo.setTestMaxCount(clientInfo.getTestMaxCount());
                    userInfo.setTestUsedCount(clientInfo.getTestUsedCount());
                    userInfo.setTestTotalUsedCount(clientInfo.getTestTotalUsedCount());

                    service.modifyUserInfo(userInfo);

                    mHandler.sendEmptyMessage(MSG_SHARE_OK);

                } else {
                    mHandler.sendEmptyMessage(MSG_SHARE_NO);
                }
            } else {
                mHandler.sendEmptyMessage(MSG_SHARE_NO);
            }
        }
    }
}
