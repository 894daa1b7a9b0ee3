/*
 * Must-read dialog that shows HTML text and enables its yes button three seconds after show().
 * Until handler delivers message 0, the button has the layout's background and no listener, so
 * taps do nothing. buttonInit then sets the active background and makes this class the listener.
 * onClick dismisses the dialog and passes the click to the listener set through
 * setOnClickListener.
 */
package com.velnodor.suregna.culab.activity;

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

public class DialogMustRead extends Dialog implements View.OnClickListener{
    private Button button;
    private View.OnClickListener onClickListener;
    private TextView textMsg;
    // enables the button a few seconds after the dialog is shown
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            buttonInit();
        }
    };

    public DialogMustRead(Context context) {
        super(context);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_must_read);
        textMsg = (TextView) findViewById(R.id.content);
        button = (Button)findViewById(R.id.btnYes);
        setCanceledOnTouchOutside(false);
        // Html.fromHtml turns any HTML tags in the string resource into styled text instead of
        // showing them as written.
        textMsg.setText(Html.fromHtml(context.getString(R.string.dialog_content_1)));
    }
    @Override
    public void show() {
        super.show();
        // Only posts the delayed message. Nothing resets the button here, so once it is enabled it
        // stays enabled on later shows.
        handler.sendEmptyMessageDelayed(0, 3 * 1000);
    }

    public DialogMustRead setOnClickListener(View.OnClickListener onClickListener){
        this.onClickListener = onClickListener;
        return this;
    }

    private void buttonInit(){
        if (Build.VERSION.SDK_INT >= 21)
            button.setBackground(getContext().getDrawable(R.drawable.btn_bg_layegg));
        else
            button.setBackgroundResource(R.drawable.btn_bg_layegg);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (onClickListener != null){
            onClickListener.onClick(v);
        }
    }
}
