/*
 * Screen shown for a missed LH test. It reads the TestDataResult passed under "result" and, when
 * its server code equals LhTestDataMissUtil.missCode2, replaces the layout's title and subtitle
 * with a missed-test message.
 */
package com.velnodor.suregna.framework.ui.activity;

import android.util.Log;
import android.widget.TextView;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.framework.base.BaseNewVcActivity;
import com.velnodor.suregna.framework.utils.LhTestDataMissUtil;

public class LhTestMissActivity extends BaseNewVcActivity {


    @Override
    protected int layoutId() {
        return R.layout.activity_test_result_miss;
    }

    @Override
    protected void initView() {
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getString(R.string.result_test_title));
        titleFragment.setBackground(R.color.layegg);

        // When the extra is absent, or the code does not match, the title and subtitle keep
        // whatever the layout defines.
        TestDataResult resultTmp = (TestDataResult) getIntent().getSerializableExtra("result");
        if (null != resultTmp) {
            int serverCode = resultTmp.getServerCode();
            Log.e("LH", "initView: "+serverCode );
            // Only this one miss code changes the texts.
            if (serverCode == LhTestDataMissUtil.missCode2) {
                ((TextView) findViewById(R.id.text_finish_title)).setText("您已12小时未检测了\n" +
                        "漏测会导致排卵预测不准确哦");
                ((TextView) findViewById(R.id.text_finish_subtitle)).setText("● 排卵期建议每天检测2-3次，能够更精准预测排卵时间");
            }
        }

    }
}
