/*
 * Pager adapter for the home screen's bottom tabs; the page count comes from TITLES, which holds
 * one title.
 */
package com.velnodor.suregna.framework.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.velnodor.suregna.framework.ui.fragment.MainBottomLhFragment;

/**
 * Tabs of the home's bottom pager; the one tab is the LH operation video.
 */
public class MainBottomPagerAdapter extends FragmentPagerAdapter {
    private static final String[] TITLES = {"排卵操作视频"};

    public MainBottomPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Ignores position and builds a new MainBottomLhFragment each call, which fits the single
        // page.
        return new MainBottomLhFragment();
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // position indexes TITLES directly, so it must stay below getCount.
        return TITLES[position];
    }
}
