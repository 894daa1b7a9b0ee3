/*
 * Shows a web page about the stages of ovulation prediction inside a WebView, with a progress bar
 * that tracks loading. initView sets the title bar, hooks the bar to page start, finish and
 * progress events, sets up the view, and loads the fixed page address in url. getTipList
 * separately builds the stage tips in memory.
 */
package com.velnodor.suregna.framework.ui.activity;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.framework.base.BaseNewVcActivity;
import com.velnodor.suregna.framework.bean.LhForecastTip;

import java.util.ArrayList;
import java.util.List;

public class LHTestResultForecastActivity extends BaseNewVcActivity {

    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Loaded once at the end of initView.
     */
    private final String url = "https://static.vendor.example/html/layegg_phase.html";

    @Override
    protected int layoutId() {
        return R.layout.activity_test_result_forecast;
    }

    @Override
    protected void initView() {
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getString(R.string.result_test_title));
        titleFragment.setBackground(R.color.layegg);
        titleFragment.setTitleContent("排卵预测各个阶段及其意义");

        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The bar is made visible when a page starts and hidden when it finishes, so it shows
        // again for every page loaded inside the view.
        webView.setWebViewClient(new WebViewClient() {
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
        });


        // The progress value from the chrome client, from 0 to 100, drives the bar's fill while
        // the page loads.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                progressBar.setProgress(newProgress);
            }
        });


        webView.getSettings().setJavaScriptEnabled(true);
        // Pinch zoom stays available while the on-screen zoom buttons are turned off.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(false);
        // Wide viewport with overview mode makes the page fit the screen width when it first
        // opens.
        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.loadUrl(url);
    }

    /**
     * Builds a fresh list of eight tips, each holding a stage name, its explanation and the advice
     * for that stage.
     */
    List<LhForecastTip> getTipList() {
        List<LhForecastTip> lhList = new ArrayList<>();

        // Shared as the advice for the three middle stages, from entering the ovulation period
        // through about to ovulate.
        String cancharChulan = "建议每天检测2-3次";
        lhList.add(new LhForecastTip("基础水平", "LH水平较低，几乎无排卵征兆，卵泡大多还不成熟，即使排卵受精但存在胚胎异常的可能，为促进优生优孕，长时间处于基础水平需联系备孕指导", "建议每天检测1次"));
        lhList.add(new LhForecastTip("进入排卵期", "LH水平升高，卵泡准备排卵了。极少数情况受外在环境影响脑垂体分泌，属于激素波动而非真正排卵，请继续测试或联系指导老师", cancharChulan));
        lhList.add(new LhForecastTip("排卵期", "LH持续升高并形成峰值", cancharChulan));
        lhList.add(new LhForecastTip("即将排卵", "LH开始明显下降，说明LH峰值已经出现，卵巢即将排出卵子", cancharChulan));
        lhList.add(new LhForecastTip("已排卵", "卵子已经在此测试时间之前排出", "可停止检测"));
        lhList.add(new LhForecastTip("建议咨询", "本次检测LH数值与所处月经周期时间段不匹配，需要咨询人工客服查看原因，并予以纠正", "咨询人工客服"));
        lhList.add(new LhForecastTip("计划外测试", "测试过于频繁，请根据软件提示时间进行检测，同一个试纸无需多次重复检测，失效试纸无检测意义", "可左滑删除该数值"));
        lhList.add(new LhForecastTip("漏测", "输入末次月经生成检测计划后，在建议检测时间内主观未检测导致数据缺失，无法预测排卵阶段，漏测信息会随着用户删除数据、修改月经周期等而变化", "不可被删除"));
        return lhList;
    }
}
