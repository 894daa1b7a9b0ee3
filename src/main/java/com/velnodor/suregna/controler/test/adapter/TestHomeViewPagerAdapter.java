/*
 * Pager adapter over a fixed list of prebuilt views. Each page's key object is the view itself,
 * added to the container when the page is created and removed when it is destroyed.
 */
package com.velnodor.suregna.controler.test.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * 测试步骤图片的ViewPager适配器：每页显示一个已经建好的View。
 */
public class TestHomeViewPagerAdapter<T extends View> extends PagerAdapter {
    private final List<T> views;

    public TestHomeViewPagerAdapter(List<T> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The same View instance is reused every time the page comes back. removeView in
        // destroyItem detaches it first, so it has no parent when it is added again.
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
