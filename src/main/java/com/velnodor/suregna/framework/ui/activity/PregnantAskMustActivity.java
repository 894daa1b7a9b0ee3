/*
 * Shows a fixed embryo information screen from its layout, titled with the embryo_ask_title string
 * on the embryo title colour, and hides the title bar's more button.
 */
package com.velnodor.suregna.framework.ui.activity;

import android.view.View;
import android.widget.ImageButton;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.framework.base.BaseNewVcActivity;

public class PregnantAskMustActivity extends BaseNewVcActivity {

    @Override
    protected int layoutId() {
        return R.layout.activity_embryo_ask_2_6_8;
    }

    @Override
    protected void initView() {
        TitleFragment fragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        fragment.setTitleContent(getString(R.string.embryo_ask_title));
        fragment.setBackground(R.color.embryo_title_color);
        ImageButton rightButton = (ImageButton) findViewById(R.id.morebutton);
        rightButton.setVisibility(View.GONE);
    }
}
