/*
 * Loads a purchase page, chosen by the request_type extra, in a WebView, and always fetches shop
 * auth first so that it can append it to the page URL. onCreate reads the extra, sets up the
 * WebView and calls init, which requests auth with the token of BaseApplication.getUser_2(). On a
 * non-null result AuthCallBack stores the five auth values and sends message 0, and handler then
 * builds and loads the URL; a null result shows a server failure toast instead. loginSuccess calls
 * init again, so the same request is repeated. WeChat pay links met while browsing are handed to
 * another app instead of loading in the WebView.
 */
package com.velnodor.suregna.controler.test;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.handler.ApiRestCallBack;

import java.lang.ref.WeakReference;
import java.util.Map;

public class SuregnaShopActivity extends BaseActivity {


    private WebView webView;
    private ProgressBar progressBar;

    private ApiRest apiRest;
    private AuthCallBack authCallBack;

    private String unionId;
    private String token;
    private String phone;
    private String auth;
    private String timestamp;

    /**
     * From the request_type extra, with a default of 0. Value 96 picks the buy-device URL and 98
     * the test-day URL from the config; any other value leaves the base empty.
     */
    private int requestType = 0;

    /**
     * Only message 0 is acted on; AuthCallBack sends it after filling the auth fields.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                loadShopWithParameter();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shop);

        TitleFragment fragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        fragment.setTitleContent("塑孕商城");

        ImageButton cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        cancelButton.setImageResource(R.drawable.closeing);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        requestType = getIntent().getIntExtra("request_type", 0);

        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        apiRest = new ApiRest(this);

        initWebView();

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the current page each time the activity comes back to the foreground, such as on
        // return from the app opened for a pay link.
        webView.reload();
    }

    private void initWebView() {

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // WeChat pay links are handed to the WeChat app
                if (url.startsWith("weixin://wap/pay?")) {
                    // An ACTION_VIEW intent carries the pay URL. If no app can handle it, the
                    // thrown ActivityNotFoundException shows an install toast. Returning true
                    // keeps the WebView from loading the link in both cases.
                    try {
                        Intent iWechat = new Intent();
                        iWechat.setAction(Intent.ACTION_VIEW);
                        iWechat.setData(Uri.parse(url));
                        startActivity(iWechat);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(SuregnaShopActivity.this, "请安装微信", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                // Every other URL gets the WebViewClient default handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
    }

    private void init() {

        if (authCallBack == null) {
            authCallBack = new AuthCallBack(SuregnaShopActivity.this);
        }

        // Nothing is loaded until AuthCallBack receives the auth values for this token.
        apiRest.getShopAuth(BaseApplication.getUser_2().getToken(), authCallBack);
    }


    private void loadShopWithParameter() {

        // The URL starts empty, gets the configured base for 96 or 98, and then the parameters are
        // added. For example, type 96 with base "…?id=1" gives
        // "…?id=1&ser_auth=…&ser_timestamp=…", while any other type yields a URL starting
        // "&ser_auth=".
        String url = "";
        if (requestType == 96) {
            url += BaseApplication.getAppConfigResponse().getBuyDeviceUrl();
        } else if (requestType == 98) {
            url += BaseApplication.getAppConfigResponse().getTestDayGoodUrl();
        }

        url += "&ser_auth="+auth+"&ser_unionId="+unionId+"&ser_token="+token+"&ser_phone="+phone+"&ser_timestamp="+timestamp;
        webView.loadUrl(url);
    }

    /**
     * Holds the activity only weakly, like the shop callback, and additionally overrides
     * loginSuccess to start the auth request again.
     */
    private static class AuthCallBack extends ApiRestCallBack<Map<String, ?>> {

        private WeakReference<SuregnaShopActivity> activity;

        protected AuthCallBack(SuregnaShopActivity activity) {
            super(activity);
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(BaseResBean<Map<String, ?>> result) {
            super.onSuccess(result);

            Map<String, ?> resultObj = result.getResultObj();

            if (resultObj != null) {

                activity.get().unionId = (String) resultObj.get("unionId");
                activity.get().token = (String) resultObj.get("token");
                activity.get().phone = (String) resultObj.get("phone");
                activity.get().auth = (String) resultObj.get("auth");
                activity.get().timestamp = (String) resultObj.get("timestamp");

                activity.get().handler.sendEmptyMessage(0);
            } else {
                // On a null resultObj no message is sent, so the page stays unloaded and only the
                // toast appears.
                Toast.makeText(activity.get(), R.string.server_failure, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void loginSuccess() {
            // After a 401 the token is renewed, and the shop is asked for again with it.
            activity.get().init();
        }
    }
}
