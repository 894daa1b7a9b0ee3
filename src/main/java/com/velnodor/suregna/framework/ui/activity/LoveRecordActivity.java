/*
 * Shows the intercourse record screen from activity_love_record, titles it through the
 * TitleFragment, sets the cancel button icon to the return image and hides the more button.
 */
package com.velnodor.suregna.framework.ui.activity;

import android.view.View;
import android.widget.ImageButton;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.framework.base.BaseNewVcActivity;

public class LoveRecordActivity extends BaseNewVcActivity {
    @Override
    protected void initView() {
        // The layout must contain a TitleFragment with id title; otherwise the lookup returns null
        // and setTitleContent throws.
        TitleFragment titlefragment = (TitleFragment) getSupportFragmentManager()
                .findFragmentById(R.id.title);
        titlefragment.setTitleContent("同房记录");
        ImageButton btn = (ImageButton) findViewById(R.id.cancelButton);
        btn.setImageResource(R.drawable.returnbutton);
        ImageButton btn2 = (ImageButton) findViewById(R.id.morebutton);
        btn2.setVisibility(View.GONE);
    }

    @Override
    protected int layoutId() {
        return R.layout.activity_love_record;
    }
}
