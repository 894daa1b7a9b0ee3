/*
 * Shows a first-test notice whose text is rendered from an HTML string resource, and holds off
 * enabling its OK button until three seconds after show. The delayed Handler message runs
 * buttonInit, which styles the button and makes this dialog its click listener. A tap then
 * dismisses the dialog and forwards the click to the listener set by setConfirmListener.
 */
package com.velnodor.suregna.framework.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnodor.suregna.R;

public class DialogHcgFirstTest extends Dialog implements View.OnClickListener {

    private TextView content;
    private Button button;
    private View.OnClickListener onClickListener;
    private View.OnClickListener onCancelClickListener;

    public DialogHcgFirstTest(Context context) {
        super(context);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_hcg_first_test);
        button = findViewById(R.id.btnOk);
        setCanceledOnTouchOutside(false);
        content = findViewById(R.id.content);

        // Html.fromHtml parses the resource's markup into styled text, so tags in the string
        // become formatting instead of showing as literal text.
        content.setText(Html.fromHtml(context.getString(R.string.dialog_hcg_first_test_text)));


    }

    public DialogHcgFirstTest setConfirmListener(View.OnClickListener listener){
        this.onClickListener = listener;
        return this;
    }

    @Override
    public void show() {
        super.show();
        handler.sendEmptyMessageDelayed(0, 3000);
    }

    /**
     * Handles every message the same way, whatever its what value. It is bound to the looper of
     * the thread that constructs the dialog.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            buttonInit();
        }
    };

    private void buttonInit(){

        if (Build.VERSION.SDK_INT >= 21) {
            button.setBackground(getContext().getDrawable(R.drawable.button_starttest_con));
        } else {
            button.setBackgroundResource(R.drawable.button_starttest_con);
        }
        button.setOnClickListener(this);
    }

    /**
     * The dialog is dismissed before the confirm listener runs, so the listener runs with the
     * dialog already closing.
     */
    @Override
    public void onClick(View v) {
        dismiss();

        if(v==button && onClickListener!=null){
            onClickListener.onClick(v);
        }
    }
}
