/*
 * Shows the shop in a WebView and adds authorization parameters to the shop URL when a user is
 * logged in. onCreate sets up the title, close button and WebView, then init loads a fixed default
 * URL if there is no user, or otherwise requests shop auth with the user's token. On a non-null
 * result AuthCallBack copies unionId, token, phone, auth and timestamp into the activity and posts
 * MSG_OK. A null result, a failure, a server exception or a network error posts MSG_NO instead.
 * mHandler then loads the configured shop URL with or without those parameters, and falls back to
 * the default URL when the config or its shop URL is null.
 */
package com.velnodor.suregna.controler.test;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.handler.ApiRestCallBack;

import java.lang.ref.WeakReference;
import java.util.Map;

public class ShopActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;

    private ApiRest apiRest;
    private AuthCallBack authCallBack;

    /**
     * Filled by AuthCallBack.onSuccess before MSG_OK is posted; loadShopWithParameter appends each
     * one as a ser_ query parameter.
     */
    private String unionId;
    private String token;
    private String phone;
    private String auth;
    private String timestamp;

    private final int MSG_OK = 0x21;
    private final int MSG_NO = 0x22;

    /**
     * The auth callback's results are routed through this main-thread handler, so the WebView is
     * loaded from its message queue.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_OK:
                    loadShopWithParameter();
                    break;
                case MSG_NO:
                    loadShopWithNotParameter();
                    break;

                default: break;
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

        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        apiRest = new ApiRest(this);

        // The clients and settings are applied before init so that they already govern the first
        // page load.
        initWebView();

        init();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending MSG_OK or MSG_NO, so no page load is started after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void init() {
        if (BaseApplication.getUser_2() == null) {
            loadShopDefault();
        } else {
            // The callback is created once and reused if init runs again.
            if (authCallBack == null) {
                authCallBack = new AuthCallBack(ShopActivity.this);
            }
            apiRest.getShopAuth(BaseApplication.getUser_2().getToken(), authCallBack);
        }
    }

    private void initWebView() {

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The bar is shown when a page starts and hidden when it finishes, while the
                // chrome client below sets its progress from 0 to 100.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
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
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
    }

    private void loadShopDefault() {
        webView.loadUrl("http://www.shop.example");
    }

    private void loadShopWithParameter() {

        // The parameter route still falls back to the default URL when no shop URL is configured.
        if (BaseApplication.getAppConfigResponse() == null || BaseApplication.getAppConfigResponse().getShopUrl() == null) {
            loadShopDefault();
        } else {

            // Each parameter is added with a leading "&" and no "?" is inserted. For example, shop
            // URL "…?a=1" with auth "x" gives "…?a=1&ser_auth=x&ser_unionId=…&ser_timestamp=…".
            String url = BaseApplication.getAppConfigResponse().getShopUrl()
                    + "&ser_auth="+auth+"&ser_unionId="+unionId+"&ser_token="+token+"&ser_phone="+phone+"&ser_timestamp="+timestamp;

            webView.loadUrl(url);
        }
    }

    private void loadShopWithNotParameter() {
        if (BaseApplication.getAppConfigResponse() == null || BaseApplication.getAppConfigResponse().getShopUrl() == null) {
            loadShopDefault();
        } else {
            webView.loadUrl(BaseApplication.getAppConfigResponse().getShopUrl());
        }
    }

    /**
     * Static, and holding the activity only through a WeakReference, so the pending request does
     * not keep a strong reference to the screen.
     */
    static class AuthCallBack extends ApiRestCallBack<Map<String, ?>> {

        private WeakReference<ShopActivity> activity;

        protected AuthCallBack(ShopActivity activity) {
            super(activity);
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(BaseResBean<Map<String, ?>> result) {
            super.onSuccess(result);

            Map<String, ?> resultObj = result.getResultObj();

            if (resultObj != null) {

                // The five map values are cast to String and must be set before MSG_OK, because
                // mHandler builds the URL from these fields.
                activity.get().unionId = (String) resultObj.get("unionId");
                activity.get().token = (String) resultObj.get("token");
                activity.get().phone = (String) resultObj.get("phone");
                activity.get().auth = (String) resultObj.get("auth");
                activity.get().timestamp = (String) resultObj.get("timestamp");

                activity.get().mHandler.sendEmptyMessage(activity.get().MSG_OK);
            } else {
                activity.get().mHandler.sendEmptyMessage(activity.get().MSG_NO);
            }
        }

        @Override
        public void onFailure(BaseResBean<Map<String, String>> result) {
            super.onFailure(result);
            // Failure, server exception and network error all fall back to the shop URL without
            // parameters.
            activity.get().mHandler.sendEmptyMessage(activity.get().MSG_NO);
        }

        @Override
        public void onServerException(BaseResBean<Map<String, String>> result) {
            super.onServerException(result);
            activity.get().mHandler.sendEmptyMessage(activity.get().MSG_NO);
        }

        @Override
        public void onNetWorkException() {
            super.onNetWorkException();
            activity.get().mHandler.sendEmptyMessage(activity.get().MSG_NO);
        }
    }
}
