/*
 * Presents a full-screen privacy agreement with agree and disagree buttons and two tappable links
 * inside its closing text. The constructor builds a SpannableString from a string resource and
 * marks two character ranges as clickable and blue. It also enables LinkMovementMethod, so a tap
 * on either range opens one of two activities through gotoPrivacy. A tap on either button
 * dismisses the dialog and calls the confirm or cancel listener, and the back key does nothing.
 */
package com.velnodor.suregna.framework.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.login.PoliceInfoActivity;
import com.velnodor.suregna.controler.login.ServiceInfoActivity;

public class DialogPrivacy extends Dialog implements View.OnClickListener {

    private TextView content;
    private TextView button;
    private TextView buttonBack;
    private View.OnClickListener onClickListener;
    private View.OnClickListener onCancelClickListener;

    public DialogPrivacy(Context context) {
        super(context);
        getWindow();
        setContentView(R.layout.dialog_privacy);
        // A white window background combined with a MATCH_PARENT width and height makes the dialog
        // cover the whole screen instead of floating as a box.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        button = findViewById(R.id.btnAgree);
        buttonBack = findViewById(R.id.btnDisagree);
        setCanceledOnTouchOutside(false);
        buttonBack.setOnClickListener(this);
        button.setOnClickListener(this);

        content = findViewById(R.id.textTitle4);

        SpannableString spannableString = new SpannableString(context.getString(R.string.dialog_privacy_content_end));
        // The offsets exclude the end index: 6 to 14 covers characters 6 through 13, and 15 to 23
        // covers characters 15 through 22. The resource text must therefore be at least 23
        // characters long, or setSpan throws IndexOutOfBoundsException.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                gotoPrivacy(PoliceInfoActivity.class);
            }
        },6,14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                gotoPrivacy(ServiceInfoActivity.class);
            }
        },15,23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The colour spans cover exactly the same ranges as the clickable spans. If one range is
        // changed without the other, the blue text and the tappable text no longer line up.
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE),6,14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE),15,23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        content.setText(spannableString);

        // Without LinkMovementMethod, the TextView would not pass taps on to the ClickableSpans.
        content.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public DialogPrivacy setConfirmListener(View.OnClickListener listener){
        this.onClickListener = listener;
        return this;
    }

    public DialogPrivacy setCancelListener(View.OnClickListener listener){
        this.onCancelClickListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        dismiss();

        if(v==button && onClickListener!=null){
            onClickListener.onClick(v);
        }else if(v==buttonBack&&onCancelClickListener!=null){
            onCancelClickListener.onClick(v);
        }
    }

    /**
     * Does not dismiss the dialog first, so the dialog is still showing when the user comes back
     * from the opened activity.
     */
    void gotoPrivacy(Class<?> cls){
        Intent intent = new Intent();
        intent.setClass(getContext(), cls);
        getContext().startActivity(intent);
    }

    @Override
    public void onBackPressed() {

    }
}
