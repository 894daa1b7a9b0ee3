/*
 * Lets the user choose the test stage type: tapping the LH area stores 0 and the HCG area stores 1
 * through SpUtil, then TestHomeActivity opens and this screen finishes.
 */
package com.velnodor.suregna.framework.ui.activity;

import android.view.View;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.framework.base.BaseNewVcActivity;
import com.velnodor.suregna.framework.utils.SpUtil;

/**测试检测阶段选择
 */

public class TestStageTypeSelectActivity extends BaseNewVcActivity implements View.OnClickListener {

    @Override
    protected int layoutId() {
        return R.layout.activity_test_stage_type_select;
    }

    @Override
    protected void initView() {
        findViewById(R.id.layoutLh).setOnClickListener(this);
        findViewById(R.id.layoutHcg).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layoutLh:
                SpUtil.setTestStageType(0);
                break;
            case R.id.layoutHcg:
                SpUtil.setTestStageType(1);
        }
        // Only the two layouts have this listener, so a type is always stored before leaving.
        gotoNextActivity(getClass().getName(), TestHomeActivity.class.getName());
        finish();
    }

    // 返回键在此页面无效
    @Override
    public void onBackPressed() {
    }
}
