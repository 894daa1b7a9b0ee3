/*
 * Shows a plan time and a single button in a dialog that neither the back key nor an outside tap
 * can close. A tap on the button dismisses the dialog and then calls the listener given to
 * setOnComplete, if there is one.
 */
package com.velnodor.suregna.framework.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnodor.suregna.R;

public class DialogNewPeriodRead extends Dialog implements View.OnClickListener {

    private Button button;
    private TextView testPlanTime;
    private View.OnClickListener onComplete;


    public DialogNewPeriodRead(Context context) {
        super(context);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_new_period_sure);

        button = findViewById(R.id.textNext);
        button.setOnClickListener(this);

        testPlanTime = findViewById(R.id.testPlanTime);

        setCancelable(false);
    }


    public DialogNewPeriodRead setOnComplete(View.OnClickListener onComplete) {
        this.onComplete = onComplete;
        return this;
    }

    /**
     * The view is looked up in the constructor, so this can be called before or after show.
     */
    public DialogNewPeriodRead setPlanTime(String text) {
        testPlanTime.setText(text);
        return this;
    }

    @Override
    public void onBackPressed() {
        //禁用了返回键
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (onComplete != null) {
            onComplete.onClick(v);
        }
    }
}
