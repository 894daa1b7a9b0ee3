/*
 * Screen for the LH value view. Its content comes from its layout, and initView only sets the
 * title bar's background colour and title text.
 */
package com.velnodor.suregna.framework.ui.activity;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.framework.base.BaseNewVcActivity;

public class LHTestResultValueActivity extends BaseNewVcActivity {

    @Override
    protected int layoutId() {
        return R.layout.activity_test_result_value;
    }

    @Override
    protected void initView() {
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getString(R.string.result_test_title));
        titleFragment.setBackground(R.color.layegg);

        titleFragment.setTitleContent("LH值");


    }
}
