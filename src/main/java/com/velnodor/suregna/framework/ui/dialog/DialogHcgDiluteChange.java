/*
 * Shows a plan time and a dilution value, and only enables its back button five seconds after the
 * dialog appears. Callers construct it, chain setPlanTime and setDiluteMethod, then call show.
 * show queues a delayed message on a Handler, and when that message is handled, buttonInit gives
 * the button its drawable and makes this dialog its click listener. After that, a tap dismisses
 * the dialog.
 */
package com.velnodor.suregna.framework.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnodor.suregna.R;

public class DialogHcgDiluteChange extends Dialog implements View.OnClickListener {

    private TextView textPlanTime;
    private TextView textMethod1;
    private TextView textMethod2;
    private Button button;

    public DialogHcgDiluteChange(Context context) {
        super(context);
        setContentView(R.layout.dialog_hcg_dilute_change);
        button = findViewById(R.id.btnBack);
        textPlanTime = findViewById(R.id.tvPlanTime);
        textMethod1 = findViewById(R.id.tvMethod1);
        textMethod2 = findViewById(R.id.tvMethod1_1);
        setCanceledOnTouchOutside(false);
    }

    public DialogHcgDiluteChange setPlanTime(String text) {
        textPlanTime.setText(text);
        return this;
    }

    /**
     * A null, zero or negative value hides the first method text and puts the no-need string in
     * the second. Otherwise only the remainder after dividing by 100 is shown, so 250 displays as
     * 50 and 100 displays as 0.
     */
    public DialogHcgDiluteChange setDiluteMethod(Integer diluteValue) {
        if (diluteValue == null || diluteValue <= 0) {
            textMethod1.setVisibility(View.GONE);
            textMethod2.setText(R.string.reagent_text_dilute_no_need);
        } else {
            textMethod1.setText(diluteValue % 100 + "");
        }
        return this;
    }

    @Override
    public void show() {
        super.show();
        handler.sendEmptyMessageDelayed(0, 5000);
    }

    private void buttonInit() {

        if (Build.VERSION.SDK_INT >= 21) {
            button.setBackground(getContext().getDrawable(R.drawable.button_starttest_con));
        } else {
            button.setBackgroundResource(R.drawable.button_starttest_con);
        }
        button.setOnClickListener(this);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the dialog. Each
     * call to show queues another message, but buttonInit can run more than once with the same
     * result.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                buttonInit();
            }
        }
    };

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
