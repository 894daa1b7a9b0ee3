/*
 * Shows a NumberPicker inside a dialog built from the dialog_scroll_picker layout, with a title
 * and a finish button. Callers chain setTitle, setData and setOnItemClickListener, then show it.
 * Pressing finish closes the dialog and hands the picked number, as a decimal string, to whichever
 * listener is registered at that moment.
 */
package com.velnodor.suregna.culab.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velnodor.suregna.R;

/**
 * simple Usage:
 * ScrollPickerDialog
 *      ->setTitle(mContext.getResources().getString(R.string.lastMenstruationDate))
 *      ->setData(min, max, 28)
 *      ->setOnItemClickListener(listener);
 */
public class ScrollPickerDialog extends Dialog{


    private Context mContext;
    private int value = 28;
    private TextView textView;
    private NumberPicker scrollPickerView;
    private Button button;
    private OnItemClickListener onItemClickListener;

    public ScrollPickerDialog (Context context){
        super(context);
        this.mContext = context;
        // Inflated with a null root; every findViewById below searches this view, so the ids must
        // exist in dialog_scroll_picker.
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_scroll_picker,null);
        this.setContentView(view);
        textView = (TextView)view.findViewById(R.id.textTitle);
        scrollPickerView = (NumberPicker)view.findViewById(R.id.picker);
        scrollPickerView.setClickable(false);// 默认情况下numberpicker是可点击式，设置为false即可。
        button = (Button)view.findViewById(R.id.textFinish);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first and the listener is called afterwards; with no
                // listener set, finish only closes the dialog.
                dismiss();
                if (onItemClickListener != null){//not null and onItemClick
                    onItemClickListener.onItemClick(scrollPickerView.getValue()+"");
                }
            }
        });

    }

    public ScrollPickerDialog setTitle(String title){
        textView.setText(title);
        return this;
    }

    /**
     * Sets the range and then the start value. For example, setData(20, 45, 28) shows 20 to 45
     * with 28 selected, and finish then reports "28" unless the user scrolls.
     */
    public ScrollPickerDialog setData(int min,int max,int everyData){
        scrollPickerView.setMaxValue(max);
        scrollPickerView.setMinValue(min);
        scrollPickerView.setValue(everyData);
        return this;
    }

    public ScrollPickerDialog setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.onItemClickListener = onItemClickListener;
        return this;
    }


    public interface OnItemClickListener {
        public void onItemClick(String msg);
    }

}
