/*
 * Notice dialog whose confirm button only becomes usable three seconds after each show. show()
 * removes the listener and restores the button's original background, then posts message 0 to
 * handler. When that message arrives, buttonInit sets the active background and makes this class
 * the listener. onClick dismisses the dialog and then passes the click to the listener given
 * through setOnClickListener.
 */
package com.velnodor.suregna.culab.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnodor.suregna.R;

public class DialogHcg60 extends Dialog implements View.OnClickListener{
    private Button button;
    private View.OnClickListener onClickListener;
    private TextView textMsg;
    /**
     * Captured from the layout in the constructor, before buttonInit ever replaces it, so show()
     * can return the button to its inactive look.
     */
    private Drawable inactiveBackground;
    // enables the button a few seconds after the dialog is shown
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            buttonInit();
        }
    };

    public DialogHcg60(Context context) {
        super(context);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_hcg_60);
        textMsg = (TextView) findViewById(R.id.content);
        button = (Button)findViewById(R.id.btnYes);
        inactiveBackground = button.getBackground();
        setCanceledOnTouchOutside(false);
        textMsg.setText(Html.fromHtml(context.getString(R.string.dialog_content_2)));
    }
    @Override
    public void show() {
        super.show();
        // 3 * 1000 ms = 3 s. Until then the button has no listener, so early taps do nothing;
        // each show resets the button and posts another message that repeats the same setup.
        handler.removeMessages(0);
        button.setOnClickListener(null);
        if (Build.VERSION.SDK_INT >= 16)
            button.setBackground(inactiveBackground);
        else
            button.setBackgroundDrawable(inactiveBackground);
        handler.sendEmptyMessageDelayed(0, 3 * 1000);
    }

    public DialogHcg60 setOnClickListener(View.OnClickListener onClickListener){
        this.onClickListener = onClickListener;
        return this;
    }

    /**
     * On API level 21 and later the drawable comes from Context.getDrawable, and before that from
     * setBackgroundResource. Both load the same resource.
     */
    private void buttonInit(){
        if (Build.VERSION.SDK_INT >= 21)
            button.setBackground(getContext().getDrawable(R.drawable.button_starttest_con));
        else
            button.setBackgroundResource(R.drawable.button_starttest_con);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // dismiss is called before the callback runs.
        dismiss();
        if (onClickListener != null){
            onClickListener.onClick(v);
        }
    }
}
