/*
 * Built only through ScrollPickerAdapterBuilder, which fills the private fields and returns the
 * same instance from build. An adapter position maps to a data index by subtracting
 * mSelectedItemOffset; positions outside the data bind null, show empty text and take no click.
 * Row views come from the IViewProvider layout when one is set, otherwise from a plain centred
 * TextView. updateView applies the selected or unselected style the same way. The offset, visible
 * count and line colour are exposed through the IPickerViewOperation methods.
 */
package com.velnodor.suregna.culab.view.library.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnodor.suregna.culab.view.library.IPickerViewOperation;
import com.velnodor.suregna.culab.view.library.IViewProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel-picker adapter: the data rows are framed by empty rows, selectedItemOffset above and the
 * rest of the visible rows below, so every data row can reach the highlighted position. Each
 * data row's view carries its data as tag; a click on it is reported to the OnClickListener.
 */
public class ScrollPickerAdapter<T> extends RecyclerView.Adapter<ScrollPickerAdapter.ScrollPickerViewHolder>
        implements IPickerViewOperation {

    private final Context mContext;
    private final List<T> mDataList = new ArrayList<>();
    /**
     * Padding rows before the first data row, 0 by default. Keep it below mVisibleItemNum: the
     * rows after the data number mVisibleItemNum - 1 - offset.
     */
    private int mSelectedItemOffset;
    /**
     * Rows visible at once, 3 by default; getItemCount adds mVisibleItemNum - 1 padding rows in
     * total.
     */
    private int mVisibleItemNum = 3;
    private int mLineColor = Color.LTGRAY;
    private IViewProvider<T> mViewProvider;
    private OnClickListener mOnClickListener;

    private ScrollPickerAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public ScrollPickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (mViewProvider != null) {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            view = LayoutInflater.from(mContext).inflate(mViewProvider.resLayout(), parent, false);
        } else {
            TextView textView = new TextView(mContext);
            textView.setGravity(Gravity.CENTER);
            // setPadding takes pixels, not dp, so the default row height changes with screen
            // density.
            textView.setPadding(0, 24, 0, 24);
            view = textView;
        }
        return new ScrollPickerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ScrollPickerViewHolder holder, int position) {
        // With offset 1, 3 visible and data [A,B,C], there are 5 rows. Positions 0 to 4 map to
        // indexes -1, 0, 1, 2, 3, which bind null, A, B, C, null.
        int index = position - mSelectedItemOffset;
        final T data = index >= 0 && index < mDataList.size() ? mDataList.get(index) : null;
        // The tag carries the row's data (null for padding rows), so code holding only the view
        // can recover the item.
        holder.itemView.setTag(data);
        if (mViewProvider != null) {
            mViewProvider.onBindView(holder.itemView, data);
        } else {
            ((TextView) holder.itemView).setText(data == null ? "" : data.toString());
        }
        // Padding rows get a null listener, which clears one left on a recycled data row. The
        // listener field is read at click time, so a listener set later still takes effect.
        holder.itemView.setOnClickListener(data == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onSelectedItemClicked(v);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Empty data gives no rows, not even padding. Otherwise the count is size + visible - 1; 3
        // items with 3 visible gives 5.
        return mDataList.isEmpty() ? 0 : mDataList.size() + mVisibleItemNum - 1;
    }

    @Override
    public int getSelectedItemOffset() {
        return mSelectedItemOffset;
    }

    @Override
    public int getLineColor() {
        return mLineColor;
    }

    @Override
    public int getVisibleItemNumber() {
        return mVisibleItemNum;
    }

    /**
     * Without a provider, only TextViews are recoloured: black when selected, gray otherwise.
     */
    @Override
    public void updateView(View view, boolean isSelected) {
        if (mViewProvider != null) {
            mViewProvider.updateView(view, isSelected);
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(isSelected ? Color.BLACK : Color.GRAY);
        }
    }

    static class ScrollPickerViewHolder extends RecyclerView.ViewHolder {
        ScrollPickerViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Receives the clicked row's view, whose tag holds that row's data.
     */
    public interface OnClickListener {
        void onSelectedItemClicked(View clickView);
    }

    /**
     * Each setter writes straight into the one adapter. build returns that same instance every
     * time, so setters called after build still change it.
     */
    public static class ScrollPickerAdapterBuilder<T> {
        private final ScrollPickerAdapter<T> mAdapter;

        public ScrollPickerAdapterBuilder(Context context) {
            mAdapter = new ScrollPickerAdapter<>(context);
        }

        /**
         * Copies the elements, so later changes to the caller's list are not seen; a null list
         * throws from addAll.
         */
        public ScrollPickerAdapterBuilder<T> setDataList(List<T> dataList) {
            mAdapter.mDataList.clear();
            mAdapter.mDataList.addAll(dataList);
            return this;
        }

        public ScrollPickerAdapterBuilder<T> selectedItemOffset(int offset) {
            mAdapter.mSelectedItemOffset = offset;
            return this;
        }

        public ScrollPickerAdapterBuilder<T> visibleItemNumber(int num) {
            mAdapter.mVisibleItemNum = num;
            return this;
        }

        /**
         * Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
         * IllegalArgumentException on a string it cannot parse.
         */
        public ScrollPickerAdapterBuilder<T> setDivideLineColor(String color) {
            mAdapter.mLineColor = Color.parseColor(color);
            return this;
        }

        public ScrollPickerAdapterBuilder<T> setItemViewProvider(IViewProvider<T> viewProvider) {
            mAdapter.mViewProvider = viewProvider;
            return this;
        }

        public ScrollPickerAdapterBuilder<T> setOnClickListener(OnClickListener listener) {
            mAdapter.mOnClickListener = listener;
            return this;
        }

        public ScrollPickerAdapter<T> build() {
            return mAdapter;
        }
    }
}
