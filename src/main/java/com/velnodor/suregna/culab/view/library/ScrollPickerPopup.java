/*
 * Popup window that reuses the dialog_scroll_picker layout at full width, showing a title and a
 * list fed through a ScrollPickerAdapter. The popup registers itself as the adapter's click
 * listener. When the selected item is clicked, the view's tag is read as a String, passed to the
 * caller's OnItemClickListener if one is set, and the popup is dismissed.
 */
package com.velnodor.suregna.culab.view.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnodor.suregna.R;
import com.velnodor.suregna.culab.view.library.adapter.ScrollPickerAdapter;

import java.util.List;

public class ScrollPickerPopup extends PopupWindow implements ScrollPickerAdapter.OnClickListener {

    private Context mContext;
    private TextView textView;
    private NumberPicker scrollPickerView;
    private OnItemClickListener onItemClickListener;

    public ScrollPickerPopup (Context context){
        super(context);
        this.mContext = context;
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_scroll_picker, null);
        this.setContentView(view);
        this.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        textView = (TextView)view.findViewById(R.id.textTitle);
        scrollPickerView = (NumberPicker) view.findViewById(R.id.picker);
    }

    public ScrollPickerPopup setTitle(String title){
        textView.setText(title);
        return this;
    }

    /**
     * Builds the adapter from the given strings, with everyData as the highlighted item's offset,
     * three visible rows, the #E5E5E5 divider colour and no custom item view provider. Clicks on
     * the selected item are routed back to onSelectedItemClicked.
     */
    public ScrollPickerPopup setData(List<String> data, int everyData){
        ScrollPickerAdapter.ScrollPickerAdapterBuilder builder = new ScrollPickerAdapter.ScrollPickerAdapterBuilder<String>(mContext)
                .setDataList(data)
                .selectedItemOffset(everyData)
                .visibleItemNumber(3)
                .setDivideLineColor("#E5E5E5")
                .setItemViewProvider(null)
                .setOnClickListener(this);
        builder.build();

        return this;
    }

    public ScrollPickerPopup setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.onItemClickListener = onItemClickListener;
        return this;
    }


    public interface OnItemClickListener {
        public void onItemClick(String msg);
    }

    @Override
    public void onSelectedItemClicked(View clickView) {
        // The cast requires the clicked view's tag to be a String. The listener runs before
        // dismiss, which is the reverse of the order in ScrollPickerDialog.
        String stringTag = (String)clickView.getTag();
        if (onItemClickListener != null){//not null and onItemClick
            onItemClickListener.onItemClick(stringTag);
        }
        dismiss();
    }
}
