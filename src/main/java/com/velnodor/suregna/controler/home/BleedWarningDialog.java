/*
 * Shows a full-screen dialog with yes and no buttons and reports the choice to an optional
 * callback. The constructor builds and sizes the window, and the caller attaches a listener
 * through the chainable setter before showing it.
 */
package com.velnodor.suregna.controler.home;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import com.velnodor.suregna.R;

public class BleedWarningDialog extends Dialog implements View.OnClickListener {

    public BleedWarningDialog(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_bleed_warning,null);
        setContentView(view);
        // 设置布局全屏的重要代码
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // -1 is MATCH_PARENT for both width and height. With the transparent background, this lets
        // the layout fill the window.
        getWindow().setLayout(-1,-1);
        view.findViewById(R.id.textYes).setOnClickListener(this);
        view.findViewById(R.id.textNo).setOnClickListener(this);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Returns this so calls can be chained, for example new
     * BleedWarningDialog(ctx).setOnClickListener(l).show().
     */
    public BleedWarningDialog setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    OnClickListener onClickListener;

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the callback runs, so it closes even when no listener is
        // set.
        dismiss();
        switch (v.getId()){
            case R.id.textYes:
                if (onClickListener != null) onClickListener.onConfirm();
                break;
            case R.id.textNo:
                if (onClickListener != null) onClickListener.onCancel();
                break;
        }
    }

    /**
     * onConfirm is called for textYes and onCancel for textNo.
     */
    public interface OnClickListener {
        void onConfirm();
        void onCancel();
    }
}
