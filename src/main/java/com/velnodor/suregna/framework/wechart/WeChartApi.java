/*
 * Wraps the WeChat open SDK to start a user-info login: the constructor creates and registers one
 * API object and passes the current activity's intent to the given handler, and loginReq later
 * sends an auth request through that same object.
 */
package com.velnodor.suregna.framework.wechart;

import android.app.Activity;
import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChartApi {

    private Context context;
    private IWXAPI api;

    public WeChartApi(Context context, IWXAPIEventHandler handler){
        this.context = context;
        api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        // The context must be an Activity, because its intent is read here; any other Context
        // makes this cast throw.
        api.handleIntent(((Activity)context).getIntent(), handler);
    }

    /**
     * 判断是否安装微信客户端
     */
    public boolean isWXAppInstalled() {
        return api.isWXAppInstalled();
    }

    /**
     * 跳转微信登录界面
     */
    public boolean loginReq() {
        boolean supportApi = isWXAppInstalled();
        if (supportApi) {
            SendAuth.Req req = new SendAuth.Req();
            //用于保持请求和回调的状态，授权请求后原样带回给第三方。
            // 该参数可用于防止csrf攻击（跨站请求伪造攻击），建议第三方带上该参数，可设置为简单的随机数加session进行校验
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            api.sendReq(req);
            return true;
        }
        // No request is sent when the client is missing; true only means the request was handed to
        // the SDK.
        return false;
    }
}
