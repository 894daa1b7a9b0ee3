/*
 * Full-screen dialog with a transparent background and one button, telling the user a device was
 * saved. The button closes the dialog and then passes the click to the listener set through
 * setOnClickListener, if there is one.
 */
package com.velnodor.suregna.culab.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnodor.suregna.R;

/**
 * 功能描述：保存设备成功 提醒dialog
 */
public class DeviceSaveSuccessDialog extends Dialog implements View.OnClickListener{

    View.OnClickListener onClickListener;

    public DeviceSaveSuccessDialog(Context context) {
        super(context);
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_save_success,null);
        setContentView(rootView);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With the transparent background set first, MATCH_PARENT on both sides lets the inflated
        // layout cover the whole window.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View button = rootView.findViewById(R.id.button);
        button.setOnClickListener(this);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Returns this, so it can be chained after the constructor and before show().
     */
    public DeviceSaveSuccessDialog setOnClickListener(View.OnClickListener onClickListener){
        this.onClickListener = onClickListener;
        return this;
    }
    @Override
    public void onClick(View v) {
        dismiss();
        if (onClickListener != null){
            onClickListener.onClick(v);
        }
    }
}
