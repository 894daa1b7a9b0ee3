/*
 * Service-agreement screen: the same info-text layout as the other notice screens, with the
 * agreement title and the info_service string resource as its body.
 */
package com.velnodor.suregna.controler.login;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TitleFragment;

/**
 * Shows the user service agreement (terms of service).
 */
public class ServiceInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_text);
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent("用户服务协议");
        // The more button in the title bar is hidden because this screen has no extra actions.
        findViewById(R.id.morebutton).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.info_text)).setText(R.string.info_service);
    }
}
