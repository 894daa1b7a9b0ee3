/*
 * Help screen whose content is held entirely in its layout. onCreate only sets the title text,
 * puts the returnbutton image on cancelButton and hides morebutton.
 */
package com.velnodor.suregna.culab.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TitleFragment;

/**
 * Static help for putting the analyser on a network: the text is in the layout.
 */
public class DeviceConfigFirstHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_config_first_help);
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent("配网帮助");
        ImageButton cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        cancelButton.setImageResource(R.drawable.returnbutton);
        findViewById(R.id.morebutton).setVisibility(View.GONE);
    }
}
