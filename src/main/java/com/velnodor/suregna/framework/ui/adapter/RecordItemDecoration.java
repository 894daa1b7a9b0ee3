/*
 * RecyclerView decoration adding a top offset of one dp to each row after the first.
 */
package com.velnodor.suregna.framework.ui.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a 1 dp gap above every row but the first.
 */
public class RecordItemDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) > 0) {
            // The rounded density is the pixel gap, e.g. a density of 2.75 gives 3 px.
            outRect.top = Math.round(view.getResources().getDisplayMetrics().density);
        }
    }
}
