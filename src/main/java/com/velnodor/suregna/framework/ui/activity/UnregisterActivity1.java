/*
 * First step of unregistering: the user must tick a confirmation checkbox before the button leads
 * on. Ticking the box enables the button and swaps its background. Pressing the button opens
 * UnregisterActivity2 when the box is ticked, or shows a hint dialog otherwise. A separate link
 * view opens UnregisterInfoActivity.
 */
package com.velnodor.suregna.framework.ui.activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.login.UnregisterInfoActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.framework.base.BaseNewVcActivity;
import com.velnodor.suregna.util.ToolUtil;

/**
 * 注销第一步界面
 */
public class UnregisterActivity1 extends BaseNewVcActivity {

    private Button btn;
    private CheckBox checkBox;

    @Override
    protected int layoutId() {
        return R.layout.activity_unregister1;
    }

    @Override
    protected void initView() {

        // The title bar is a fragment declared in the layout and is looked up by id and cast, so
        // the layout must hold a TitleFragment under R.id.title.
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getString(R.string.title_count_delete));
        ((ImageButton) findViewById(R.id.cancelButton)).setImageResource(R.drawable.returnbutton);
        ((ImageButton) findViewById(R.id.morebutton)).setVisibility(View.GONE);

        checkBox = (CheckBox) findViewById(R.id.checkbox);
        btn = findViewById(R.id.btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        // The button's enabled state and background follow the checkbox. Its starting state comes
        // from the layout alone, which is why next() checks the box again.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setButton(isChecked);
            }
        });

        findViewById(R.id.checkboxUrl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNextActivity(UnregisterActivity1.class.getName(),
                        UnregisterInfoActivity.class.getName());
            }
        });
    }

    /**
     * Context.getDrawable(int) exists only from API 21 (Lollipop), so older devices set the same
     * drawable by resource id instead. Both branches give the same look.
     */
    private void setButton(boolean isChecked) {
        btn.setEnabled(isChecked);
        if (isChecked) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                btn.setBackground(getDrawable(R.drawable.button_starttest_con));
            } else {
                btn.setBackgroundResource(R.drawable.button_starttest_con);
            }

        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                btn.setBackground(getDrawable(R.drawable.button_starttest_nucon));
            } else {
                btn.setBackgroundResource(R.drawable.button_starttest_nucon);
            }
        }
    }

    /**
     * Opens the second step only when the box is ticked. Otherwise it shows a hint dialog whose
     * single OK button just dismisses it, and the screen stays put.
     */
    private void next(){
        if(checkBox.isChecked()){
            gotoNextActivity(getClass().getName(),
                    UnregisterActivity2.class.getName());
        }else{
            ToolUtil.buildAlertDialog(this,getString(R.string.dialog_title_hint),getString(R.string.hint_count_delete),
                    getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }
}
