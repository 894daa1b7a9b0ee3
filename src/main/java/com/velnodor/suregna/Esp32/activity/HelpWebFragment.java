/*
 * Home-page help tab: builds a WebView in code, loads the fixed manual address with JavaScript on,
 * and keeps links in the same view. The host activity asks onBackPressed first and leaves the page
 * only when it returns false.
 */
package com.velnodor.suregna.Esp32.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * 首页的帮助页：在WebView里打开帮助手册，页面内的链接也在本页打开。
 */
public class HelpWebFragment extends Fragment {
    private static final String HELP_URL = "https://api.vendor.example/static/manual/main.html";

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient is enough to keep link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(HELP_URL);
        return webView;
    }

    /**
     * @return true 表示WebView回退了一页
     */
    public boolean onBackPressed() {
        // webView is null until onCreateView has run, so the check lets the host call this at any
        // time.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
