/*
 * A ViewPager sized to fit its largest child in both width and height, plus its own padding. After
 * measuring, when the second page is current, it sets its start margin so that its end sits 16 dp
 * from the window edge inside its LinearLayout parent.
 */
package com.velnodor.suregna.framework.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.velnodor.suregna.framework.video.utils.PUtil;

public class MainTestEntryViewPager extends ViewPager {


    public MainTestEntryViewPager(Context context) {
        super(context);

    }

    public MainTestEntryViewPager(Context context,AttributeSet attributeSet) {
        super(context,attributeSet);
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 下面遍历所有child的高度
        int height = 0;
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child is measured unconstrained, so it reports its natural size. The specs the
            // parent passed in are then replaced below.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = child.getMeasuredHeight();
            int w = child.getMeasuredWidth();
            if (w > width)
                width = w;
            if (h > height)
                height = h;
        }

        // Padding is added on both axes. For example, a tallest child of 300 px with 8 px top and
        // bottom padding gives 316 px.
        height = height + getPaddingBottom() + getPaddingTop();
        width = width + getPaddingStart() + getPaddingEnd();

        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);


        super.onMeasure(widthMeasureSpec, heightMeasureSpec); // 这句是必须的，沿用父类的测量结果


        // Only page index 1 changes the margins here. Margins set while page 1 was current stay in
        // place after paging away.
        int position = getCurrentItem();
        if(position ==1)
        {
            int windowWidth = PUtil.getScreenW(getContext());
            int padding = PUtil.dip2px(getContext(),16);
            // The parent must be a LinearLayout, or this cast throws ClassCastException.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)getLayoutParams();
            int width2 = getMeasuredWidth();
            // Example: a 1080 px window, a 600 px measured width and 48 px padding give a start
            // margin of 432 px.
            int margin = windowWidth - width2 - padding;
            layoutParams.setMarginEnd(padding);
            layoutParams.setMarginStart(margin);
            setLayoutParams(layoutParams);

        }
    }
}
