/*
 * Opens one help article: the title bar takes the "title" extra, and the WebView loads the "url"
 * extra with JavaScript on, keeping links inside this screen. The progress bar follows page
 * loading and is hidden once a page finishes. Back steps through the WebView history before
 * leaving the activity.
 */
package com.velnodor.suregna.Esp32.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TitleFragment;

/**
 * 帮助文章页：标题取 extra "title"，用WebView打开 extra "url"。
 */
public class HelpDetailActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        TitleFragment fragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        fragment.setTitleContent(getIntent().getStringExtra("title"));
        // The title fragment's more button has no use here, so it is hidden.
        findViewById(R.id.morebutton).setVisibility(View.GONE);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient makes links open in this WebView instead of an outside browser;
        // onPageFinished hides the bar, and nothing makes it visible again on later pages.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }
        });
        // A missing extra gives null, which the WebView is handed as is.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first, and the activity closes only when there is no earlier
        // page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
