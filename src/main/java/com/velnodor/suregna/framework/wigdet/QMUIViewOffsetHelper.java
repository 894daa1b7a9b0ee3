/*
 * Stores the view's laid-out top and left plus target offsets, and moves the view so that its
 * position equals the layout position plus the offset.
 */
package com.velnodor.suregna.framework.wigdet;

import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * Keeps a view moved by set offsets from where its parent lays it out; onViewLayout() must be
 * called after each layout to put the offsets back.
 */
public class QMUIViewOffsetHelper {
    private final View view;
    private int layoutTop;
    private int layoutLeft;
    private int offsetTop;
    private int offsetLeft;

    public QMUIViewOffsetHelper(View view) {
        this.view = view;
    }

    public void onViewLayout() {
        // Records the position layout has just given the view as the new base, then re-applies
        // both offsets onto it.
        layoutTop = view.getTop();
        layoutLeft = view.getLeft();
        applyOffsets();
    }

    private void applyOffsets() {
        // Moves by the gap between wanted and present offset: layoutTop 100, current top 110 and a
        // new offset of 25 move the view 15 px down to 125.
        ViewCompat.offsetTopAndBottom(view, offsetTop - (view.getTop() - layoutTop));
        ViewCompat.offsetLeftAndRight(view, offsetLeft - (view.getLeft() - layoutLeft));
    }

    /**
     * Returns true only when the value changed and the view was moved; setting the same offset
     * again does nothing.
     */
    public boolean setTopAndBottomOffset(int offset) {
        if (offsetTop != offset) {
            offsetTop = offset;
            applyOffsets();
            return true;
        }
        return false;
    }

    public boolean setLeftAndRightOffset(int offset) {
        if (offsetLeft != offset) {
            offsetLeft = offset;
            applyOffsets();
            return true;
        }
        return false;
    }

    public int getTopAndBottomOffset() {
        return offsetTop;
    }

    public int getLeftAndRightOffset() {
        return offsetLeft;
    }
}
