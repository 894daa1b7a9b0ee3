/*
 * initView fills the about screen named by layoutId. It sets the title, gives the cancel button
 * the return icon, hides the more button and appends the app version name to a label.
 */
package com.velnodor.suregna.framework.ui.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.framework.base.BaseNewVcActivity;
import com.velnodor.suregna.util.ToolUtil;

public class AboutActivity extends BaseNewVcActivity {

    @Override
    protected void initView() {
        // The title bar is a fragment found by its container id, so it must already be attached
        // when initView runs.
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getString(R.string.title_about));

        ImageButton cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setImageResource(R.drawable.returnbutton);

        ImageButton morebutton = findViewById(R.id.morebutton);
        morebutton.setVisibility(View.GONE);

        TextView tvVersion = findViewById(R.id.tvVersion);
        // The label reads the version prefix string followed directly by the version name, with no
        // separator added.
        tvVersion.setText(getString(R.string.launcher_text_version) + ToolUtil.getVersionName(this));
    }

    @Override
    protected int layoutId() {
        return R.layout.activity_about;
    }
}
