/*
 * Screen showing the image layout from layoutId under a title bar. initView sets the title, gives
 * the cancel button the return icon and hides the more button.
 */
package com.velnodor.suregna.framework.ui.activity;

import android.view.View;
import android.widget.ImageButton;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.framework.base.BaseNewVcActivity;

public class DiscountActivity extends BaseNewVcActivity {

    @Override
    protected void initView() {
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getString(R.string.title_discount));

        ImageButton cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setImageResource(R.drawable.returnbutton);

        ImageButton morebutton = findViewById(R.id.morebutton);
        morebutton.setVisibility(View.GONE);
    }

    @Override
    protected int layoutId() {
        // The content comes entirely from this layout; no data is loaded in code.
        return R.layout.activity_image_20;
    }
}
