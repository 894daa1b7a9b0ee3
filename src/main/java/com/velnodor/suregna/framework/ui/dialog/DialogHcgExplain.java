/*
 * Displays an explanation dialog with two title lines and a body text over a transparent window.
 * Each setter writes one TextView and returns the dialog so calls can be chained before show.
 */
package com.velnodor.suregna.framework.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.velnodor.suregna.R;

public class DialogHcgExplain extends Dialog {

    private TextView title;
    private TextView title2;
    private TextView content;

    public DialogHcgExplain(Context context) {
        super(context);
        setContentView(R.layout.dialog_hcg_explain);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        title = findViewById(R.id.textTitle);
        title2 = findViewById(R.id.textTitle2);
        content = findViewById(R.id.textContent);
    }

    /**
     * Takes a String, so calls with a String argument reach this overload and write the layout's
     * own title view rather than the window title.
     */
    public DialogHcgExplain setTitle(String t) {
        title.setText(t);
        return this;
    }

    public DialogHcgExplain setTitle2(String t) {
        title2.setText(t);
        return this;
    }

    public DialogHcgExplain setContent(String c) {
        content.setText(c);
        return this;
    }
}
