/*
 * Two-button confirmation dialog whose title, message and callbacks are set through chained
 * setters that return this. Both buttons are wired to onClick, which dismisses the dialog first.
 * It then calls the confirm listener for btnOk and the cancel listener for any other view, which
 * here is btnNo.
 */
package com.velnodor.suregna.culab.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnodor.suregna.R;

public class DialogHcgMsgConfirm extends Dialog implements View.OnClickListener{
    private Button button,buttonNo;
    private View.OnClickListener onClickListener;
    private TextView textMsg,textContent;
    private View.OnClickListener onCancelClickListener;


    public DialogHcgMsgConfirm(Context context) {
        super(context);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_hcg_msg_confirm);
        textMsg = (TextView) findViewById(R.id.title);
        textContent = (TextView)findViewById(R.id.content);
        button = (Button)findViewById(R.id.btnOk);
        buttonNo = (Button)findViewById(R.id.btnNo);
        setCanceledOnTouchOutside(false);
        buttonNo.setOnClickListener(this);
        button.setOnClickListener(this);
    }

    /**
     * Takes a String, so it overloads Dialog.setTitle rather than replacing it. It writes into the
     * layout's own title view, not the window title.
     */
    public DialogHcgMsgConfirm setTitle(String title){
        textMsg.setText(title);
        return this;
    }

    /**
     * Uses INVISIBLE, not GONE, so the hidden button still takes up its space in the layout.
     */
    public DialogHcgMsgConfirm enableConfirmText(boolean isConfirm){
        if (isConfirm){
            button.setVisibility(View.VISIBLE);
        }else{
            button.setVisibility(View.INVISIBLE);
        }
        return this;
    }

    public DialogHcgMsgConfirm setMsg(String msg){
        textContent.setText(msg);
        return this;
    }

    public DialogHcgMsgConfirm setConfirmListener(View.OnClickListener onClickListener){
        this.onClickListener = onClickListener;
        return this;
    }

    public DialogHcgMsgConfirm setCancelListener(View.OnClickListener onCancel){
        this.onCancelClickListener = onCancel;
        return this;
    }



    @Override
    public void onClick(View v) {
        dismiss();
        // Compared by reference with btnOk. When the matching listener is null, the click only
        // closes the dialog.
        if (v == button){
            if (onClickListener != null){
                onClickListener.onClick(v);
            }
        }else{
            if (onCancelClickListener != null){
                onCancelClickListener.onClick(v);
            }
        }
    }
}
