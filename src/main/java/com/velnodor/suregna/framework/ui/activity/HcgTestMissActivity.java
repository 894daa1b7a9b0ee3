/*
 * Shows the missed-test result screen. It sets the page title through the TitleFragment in the
 * layout and replaces the finish title and description with fixed Chinese text telling the user
 * the test gap was long and to contact an instructor for manual analysis.
 */
package com.velnodor.suregna.framework.ui.activity;

import android.view.View;
import android.widget.TextView;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.framework.base.BaseNewVcActivity;

public class HcgTestMissActivity extends BaseNewVcActivity {
    @Override
    protected void initView() {
        TitleFragment frag = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        frag.setTitleContent(getString(R.string.result_test_title));
        frag.setBackground(R.color.embryo);

        ((TextView) findViewById(R.id.text_finish_title)).setText("测试间隔较长\n联系指导老师人工分析");
        // INVISIBLE hides the subtitle but keeps its space in the layout, unlike GONE.
        findViewById(R.id.text_finish_subtitle).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.textDes)).setText("根据所在孕周当测试间隔一定时间会提示漏测，请联系指导并以指导老师人工分析结果为准。");

        findViewById(R.id.layoutBack).setBackgroundResource(R.drawable.pic_hcg_result);
    }

    @Override
    protected int layoutId() {
        return R.layout.activity_test_result_miss;
    }
}
