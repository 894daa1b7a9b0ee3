/*
 * Receives WeChat's reply to a sign-in request, trades the returned code for an access token over
 * HTTP, and reports the outcome by a broadcast limited to this app's package. onCreate and
 * onNewIntent both pass the delivered intent to the WeChat API object, which calls back onReq or
 * onResp on this activity. An auth reply that is not a success is broadcast as the failure action
 * at once. A successful one starts an asynchronous GET whose callbacks broadcast either the login
 * action, carrying openid, token and unionid extras, or the failure action, and the activity then
 * finishes.
 */
package com.velnodor.suregna.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * WeChat's answer to the sign-in request: trades the code for the access token and tells
 * WxFactory's receiver by broadcast.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new API object is made for each creation of the activity and used again by
        // onNewIntent.
        api = WXAPIFactory.createWXAPI(this, WxFactory.APP_ID, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that getIntent returns the one just delivered when the activity
        // is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are not handled; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any reply that is not a SendAuth response with ERR_OK, such as a cancelled or denied
        // sign-in, becomes a failure without a network call.
        if (!(resp instanceof SendAuth.Resp) || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            send(new Intent(WxFactory.ACTION_FAILURE));
            finish();
            return;
        }
        // The one-time code from the auth reply is sent together with the app id and secret to get
        // a token.
        RequestParams params = new RequestParams("https://api.weixin.qq.com/sns/oauth2/access_token?appid="
                + WxFactory.APP_ID + "&secret=" + WxFactory.APP_SECRET + "&code=" + ((SendAuth.Resp) resp).code
                + "&grant_type=authorization_code");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject json = JSON.parseObject(result);
                // A null parse result, or a reply without access_token, is broadcast as a failure.
                if (json == null || json.getString("access_token") == null) {
                    send(new Intent(WxFactory.ACTION_FAILURE));
                    return;
                }
                Intent intent = new Intent(WxFactory.ACTION_LOGIN);
                intent.putExtra(WxFactory.KEY_OPENID, json.getString("openid"));
                intent.putExtra(WxFactory.KEY_ACCESS_TOKEN, json.getString("access_token"));
                intent.putExtra(WxFactory.KEY_UNIONID, json.getString("unionid"));
                send(intent);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                send(new Intent(WxFactory.ACTION_FAILURE));
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                send(new Intent(WxFactory.ACTION_FAILURE));
            }

            @Override
            public void onFinished() {
                // xUtils calls onFinished after success, error or cancel, so the activity closes
                // once the request ends, whatever the outcome.
                finish();
            }
        });
    }

    private void send(Intent intent) {
        // Setting the package keeps the broadcast inside this app, where the one-shot receiver
        // from WxFactory.login listens for these actions.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
