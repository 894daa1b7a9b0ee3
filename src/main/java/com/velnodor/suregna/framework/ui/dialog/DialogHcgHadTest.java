/*
 * Asks the user about a previous test. The back button works at once, and the OK button is enabled
 * five seconds after show. The back button gets this dialog as its listener in the constructor,
 * while OK only receives it when the delayed Handler message runs buttonInit. Both paths end in
 * onClick, which dismisses the dialog and then calls the cancel or confirm listener that matches
 * the tapped button.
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

public class DialogHcgHadTest extends Dialog implements View.OnClickListener {

    private TextView content;
    private Button button;
    private Button buttonBack;
    private View.OnClickListener onClickListener;
    private View.OnClickListener onCancelClickListener;

    public DialogHcgHadTest(Context context) {
        super(context);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_hcg_had_test);
        button = findViewById(R.id.btnOk);
        buttonBack = findViewById(R.id.btnBack);
        setCanceledOnTouchOutside(false);
        buttonBack.setOnClickListener(this);

        content = findViewById(R.id.content);
    }

    public DialogHcgHadTest setConfirmListener(View.OnClickListener listener){
        this.onClickListener = listener;
        return this;
    }

    public DialogHcgHadTest setCancelListener(View.OnClickListener listener){
        this.onCancelClickListener = listener;
        return this;
    }

    @Override
    public void show() {
        super.show();
        handler.sendEmptyMessageDelayed(0, 5000);
    }

    /**
     * Handles every message the same way, so it does not check the what value of 0 that show
     * sends. The no-argument Handler uses the looper of the constructing thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            buttonInit();
        }
    };

    private void buttonInit() {

        if (Build.VERSION.SDK_INT >= 21) {
            button.setBackground(getContext().getDrawable(R.drawable.button_starttest_con));
        } else {
            button.setBackgroundResource(R.drawable.button_starttest_con);
        }
        button.setOnClickListener(this);
    }

    /**
     * If the matching listener is null, the tap simply closes the dialog and nothing else runs.
     */
    @Override
    public void onClick(View v) {
        dismiss();

        if (v == button && onClickListener != null) {
            onClickListener.onClick(v);
        } else if (v == buttonBack && onCancelClickListener != null) {
            onCancelClickListener.onClick(v);
        }
    }
}
