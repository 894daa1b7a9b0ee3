/*
 * Starts WeChat sign-in and fetches the user profile. The constructor creates the WeChat API
 * object and registers the app id with it. login registers a one-shot receiver for the login and
 * failure actions before it sends the auth request, so a listener is already in place when
 * WXEntryActivity broadcasts its answer. getUserInfo sends an asynchronous GET to sns/userinfo,
 * using the token and openid carried by that login broadcast.
 */
package com.velnodor.suregna.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * WeChat sign-in: sends the auth request; WXEntryActivity answers with a broadcast whose action is
 * ACTION_LOGIN (extras openid, access token, unionid) or ACTION_FAILURE.
 */
public class WxFactory {

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    /**
     * These action strings must equal the ones WXEntryActivity broadcasts; the KEY_ constants name
     * the extras of the login broadcast.
     */
    public static final String ACTION_LOGIN = "wechat";
    public static final String ACTION_FAILURE = "wechat_failure";
    public static final String KEY_OPENID = "bundle_key_openid_info";
    public static final String KEY_ACCESS_TOKEN = "bundle_key_accesstoken_info";
    public static final String KEY_UNIONID = "bundle_key_unionid_info";

    private Context context;
    private IWXAPI api;

    public WxFactory(Context context) {
        this.context = context;
        api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        api.registerApp(APP_ID);
    }

    public boolean isWXAppInstalled() {
        return api.isWXAppInstalled();
    }

    /**
     * The receiver gets the one answer to this request, then is unregistered.
     */
    public void login(final BroadcastReceiver receiver) {
        // The wrapper unregisters itself on its first delivery, so each login call passes on at
        // most one answer; if no broadcast comes, it stays registered.
        BroadcastReceiver once = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                context.unregisterReceiver(this);
                receiver.onReceive(c, intent);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_LOGIN);
        filter.addAction(ACTION_FAILURE);
        // API level 33 added the RECEIVER_NOT_EXPORTED flag, which stops other apps from sending
        // broadcasts to this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(once, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(once, filter);
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // WeChat returns this state value in the auth response.
        req.state = "suregna_login";
        api.sendReq(req);
    }

    public void getUserInfo(String accessToken, String openId, Callback.CommonCallback<String> callback) {
        RequestParams params = new RequestParams("https://api.weixin.qq.com/sns/userinfo?access_token="
                + accessToken + "&openid=" + openId);
        x.http().get(params, callback);
    }
}
