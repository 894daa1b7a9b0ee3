/*
 * A dialog that shows a dilution count and a tip whose first five characters are red. The OK
 * button stays without a listener until a timer started by setNumber fires; it then gets its
 * background and a click handler that dismisses the dialog.
 */
package com.velnodor.suregna.Esp32.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnodor.suregna.R;

public class DiluteDialog extends Dialog implements View.OnClickListener {
    TextView textMsg, textTip;
    Button btnOk;
    public DiluteDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_dilute);
        textMsg = findViewById(R.id.textMsg);
        textTip = findViewById(R.id.textTip);
        btnOk = findViewById(R.id.btnOk);
        setCanceledOnTouchOutside(false);
    }

    /**
     * The number fills the message and both placeholders of the tip format. timeSec is in seconds,
     * so a value of 10 arms the button after 10 000 ms.
     */
    public DiluteDialog setNumber(int number, int timeSec) {
        textMsg.setText(number + getContext().getString(R.string.dialog_test_diluteMethod_text_3));

        String text = String.format(getContext().getResources().getString(R.string.dialog_dilute_tip), number, number);
        SpannableString ssbText = new SpannableString(text);
        // The span covers characters 0 to 5, so the formatted tip must have at least five
        // characters or setSpan throws.
        ssbText.setSpan(new ForegroundColorSpan(Color.parseColor("#ffff0000")), 0, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        textTip.setText(ssbText);
        handler.sendEmptyMessageDelayed(0, timeSec * 1000);
        return this;
    }

    private void buttonInit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btnOk.setBackground(getContext().getDrawable(R.drawable.button_starttest_con));
        } else {
            btnOk.setBackgroundResource(R.drawable.button_starttest_con);
        }
        btnOk.setOnClickListener(this);
    }

    /**
     * Any message enables the button; the no-argument constructor binds the handler to the looper
     * of the thread that builds the dialog.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            buttonInit();
        }
    };

    @Override
    public void onClick(View v) {
        dismiss();
    }

}
