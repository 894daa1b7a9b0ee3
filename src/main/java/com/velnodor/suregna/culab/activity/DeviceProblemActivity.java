/*
 * Shows the troubleshooting screen with a fixed title, a back icon and the help icon hidden. Its
 * one button, button_test_start, calls gotoHuanXinActivity inherited from BaseActivity.
 */
package com.velnodor.suregna.culab.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TitleFragment;

public class DeviceProblemActivity extends BaseActivity{
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_problem);
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent("故障排除");
        ImageButton cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        cancelButton.setImageResource(R.drawable.returnbutton);
        ImageButton btnhelp = (ImageButton) findViewById(R.id.morebutton);
        // GONE rather than INVISIBLE, so the hidden help icon takes no space in the title bar.
        btnhelp.setVisibility(View.GONE);
        button = (Button)findViewById(R.id.button_test_start);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoHuanXinActivity();
            }
        });
    }
}
