/*
 * Dialog built from the caller's layout, which must contain a view with id btnYes, or the
 * constructor throws. Clicking btnYes closes the dialog and then forwards the click to the
 * optional listener. setOnClickListener returns the dialog so calls can be chained.
 */
package com.velnodor.suregna.culab.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import androidx.annotation.LayoutRes;

import com.velnodor.suregna.R;

/**
 * Notice dialog with the given layout; its btnYes closes it and then runs the listener, if any.
 */
public class VelnodorConfirmDialog extends Dialog implements View.OnClickListener {
    private View.OnClickListener onClickListener;

    public VelnodorConfirmDialog(Context context, @LayoutRes int layoutRes) {
        super(context);
        // A transparent window background lets the layout's own shape show in place of the default
        // dialog frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(layoutRes);
        // Touches outside do not close it; back still does, because cancelable keeps its default.
        setCanceledOnTouchOutside(false);
        findViewById(R.id.btnYes).setOnClickListener(this);
    }

    public VelnodorConfirmDialog setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Dismissing first means the listener always runs after the dialog has closed.
        dismiss();
        if (onClickListener != null) {
            onClickListener.onClick(v);
        }
    }
}
