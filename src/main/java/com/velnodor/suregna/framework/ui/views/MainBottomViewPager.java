/*
 * A ViewPager whose height is always the screen height minus a fixed 136 dp, whatever height its
 * parent offers, while its width follows the parent's spec.
 */
package com.velnodor.suregna.framework.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.velnodor.suregna.framework.video.utils.PUtil;

public class MainBottomViewPager extends ViewPager {


    public MainBottomViewPager(Context context) {
        super(context);

    }

    public MainBottomViewPager(Context context,AttributeSet attributeSet) {
        super(context,attributeSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度固定为屏幕高度减去 136dp
        int height = PUtil.getScreenH(getContext()) - PUtil.dip2px(getContext(), 120 + 16);
        // EXACTLY overrides the parent's height spec. For example, on a 2000 px screen where 136
        // dp converts to 408 px, the pager is 1592 px tall.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec); // 这句是必须的，沿用父类的测量结果
    }
}
