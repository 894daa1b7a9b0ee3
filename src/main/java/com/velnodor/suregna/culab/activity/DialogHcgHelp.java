/*
 * Transparent dialog that shows the drawable passed as resid in its one image view; a touch
 * outside closes it.
 */
package com.velnodor.suregna.culab.activity;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

import com.velnodor.suregna.R;

public class DialogHcgHelp  extends Dialog{
    public DialogHcgHelp(Context context, int resid) {
        super(context);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_hcg_help);
        ImageView imageView = (ImageView) findViewById(R.id.imageBack);
        imageView.setImageResource(resid);
        // Unlike the other dialogs here, this one closes when the user touches outside it.
        setCanceledOnTouchOutside(true);
    }
}
