/*
 * Asks whether to start a test now and shows a picture of the chosen test paper. The back key and
 * outside taps cannot cancel it. The return button only dismisses the dialog, while the yes button
 * dismisses it and then calls the listener from setOnConfirmListener. setPaperType picks the
 * picture from a fixed set of paper type strings.
 */
package com.velnodor.suregna.framework.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.velnodor.suregna.R;
import com.inuker.bluetooth.library.utils.StringUtils;

public class DialogTestNowAsk extends Dialog {

    private View.OnClickListener yesListener;

    public DialogTestNowAsk(Context context) {
        super(context);
        setContentView(R.layout.dialog_test_now_ask);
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

    public DialogTestNowAsk setOnConfirmListener(View.OnClickListener listener) {
        this.yesListener = listener;
        return this;
    }

    /**
     * Some values leave the image as the layout sets it: those that StringUtils.isNotBlank
     * rejects, and any string outside the five cases. The guard also keeps a null from reaching
     * the String switch, which would throw. Matching is exact and case-sensitive, so
     * "david_semi_LH" does not match "david_semi_lh".
     */
    public DialogTestNowAsk setPaperType(String paperType) {
        Log.e("KKK", "setPaperType: "+paperType );
        if (StringUtils.isNotBlank(paperType)) {

            ImageView imageView = findViewById(R.id.imagePaper);
            switch (paperType) {
                case "sy_hcg4":
                    imageView.setImageResource(R.drawable.pic_paper_hcg);
                    break;
                case "jc_lh2":
                    imageView.setImageResource(R.drawable.pic_paper_lh);
                    break;
                case "jxr_lh":
                    imageView.setImageResource(R.drawable.pic_paper_jinxiuer);
                    break;
                case "david_semi_LH":
                    imageView.setImageResource(R.drawable.pic_paper_david_1);
                    break;
                case "david_lh":
                    imageView.setImageResource(R.drawable.pic_paper_david_2);
                    break;
            }
        }
        return this;
    }
}
