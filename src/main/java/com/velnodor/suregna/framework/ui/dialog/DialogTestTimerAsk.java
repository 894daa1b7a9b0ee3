/*
 * Asks whether to start a timed test and shows a paper picture with return and yes buttons. The
 * back key and outside taps cannot cancel it. The return button only dismisses the dialog; yes
 * dismisses it and then calls the listener from setOnConfirmListener. For two known paper types,
 * setPaperType replaces both the second title and the picture.
 */
package com.velnodor.suregna.framework.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnodor.suregna.R;
import com.inuker.bluetooth.library.utils.StringUtils;

public class DialogTestTimerAsk extends Dialog {

    private View.OnClickListener yesListener;
    private TextView textTitle2;

    public DialogTestTimerAsk(Context context) {
        super(context);
        setContentView(R.layout.dialog_test_timer_ask);
        textTitle2 = findViewById(R.id.textTitle2);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (yesListener != null) {
                    yesListener.onClick(v);
                }
            }
        });
    }

    public DialogTestTimerAsk setOnConfirmListener(View.OnClickListener listener) {
        this.yesListener = listener;
        return this;
    }

    /**
     * Only "sy_hcg4" and "jc_lh2" change anything, and both set the same title string. Any other
     * value, or one that StringUtils.isNotBlank rejects, leaves the layout's title and image
     * unchanged.
     */
    public DialogTestTimerAsk setPaperType(String paperType) {
        Log.e("KKK", "setPaperType: " + paperType);
        if (StringUtils.isNotBlank(paperType)) {

            ImageView imageView = findViewById(R.id.imagePaper);
            switch (paperType) {
                case "sy_hcg4":
                    textTitle2.setText(R.string.dialog_test_ask_title3);
                    imageView.setImageResource(R.drawable.pic_paper_c_hcg);

                    break;
                case "jc_lh2":
                    textTitle2.setText(R.string.dialog_test_ask_title3);
                    imageView.setImageResource(R.drawable.pic_paper_c_lh);
                    break;
            }
        }
        return this;
    }
}
