package com.velnodor.suregna.framework.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.velnodor.suregna.framework.ui.fragment.MainHcgTestEntryFragment;
import com.velnodor.suregna.framework.ui.fragment.MainLhTestEntryFragment;

/**
 * Test-entry cards of the home's top pager. The page index is the test stage type: 0 LH, 1 HCG.
 */
public class MainEntryPagerAdapter extends FragmentPagerAdapter {

    public MainEntryPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new MainLhTestEntryFragment() : new MainHcgTestEntryFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
