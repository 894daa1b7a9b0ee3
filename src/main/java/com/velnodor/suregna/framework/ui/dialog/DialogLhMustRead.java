/*
 * Steps through three pages of must-read text in one dialog that cannot be cancelled, moving
 * forward on each tap of the next button. The index field tracks the page: at 1 and 2 a tap swaps
 * in the next title and text, and the second swap also relabels the button. Any later tap
 * dismisses the dialog and calls the completion listener if one is set.
 */
package com.velnodor.suregna.framework.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnodor.suregna.R;

public class DialogLhMustRead extends Dialog implements View.OnClickListener {

    private TextView title;
    private TextView text;
    private Button button;
    private View.OnClickListener onComplete;
    /**
     * Starts at 1 for the page the layout shows first and reaches 3 after two taps. Nothing resets
     * it, so showing the same instance again makes the first tap go straight to dismissal.
     */
    int index = 1;


    public DialogLhMustRead(Context context) {
        super(context);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_lh_must_read);
        button = findViewById(R.id.textNext);
        button.setOnClickListener(this);

        title = findViewById(R.id.title);
        text = findViewById(R.id.text);
        setCancelable(false);

    }

    public DialogLhMustRead setOnComplete(View.OnClickListener listener){
        this.onComplete = listener;
        return this;
    }

    @Override
    public void onBackPressed() {
        //禁用了返回键
    }

    @Override
    public void onClick(View v) {

        if (index == 1) {
            title.setText(R.string.dialog_lh_must_read_title2);
            text.setText(R.string.dialog_lh_must_read_text2);
            index++;
        } else if(index == 2){
            title.setText(R.string.dialog_lh_must_read_title3);
            text.setText(R.string.dialog_lh_must_read_text3);
            button.setText(R.string.dialog_button_known);
            index++;
        } else {
            dismiss();
            if (onComplete != null) {
                onComplete.onClick(v);
            }
        }

    }
}
