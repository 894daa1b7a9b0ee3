/*
 * Hands out one shared Fragment per tab index. It creates each fragment on first request and keeps
 * it in a static map, so later calls return the same instance.
 */
package com.velnodor.suregna.controler.main;

import androidx.fragment.app.Fragment;

import com.velnodor.suregna.Esp32.activity.HelpWebFragment;
import com.velnodor.suregna.controler.home.HomeFragmentNew;

import java.util.HashMap;

/**
 * 工厂模式实现Fragment的复用
 * 避免创建多个相同状态的Fragment
 */

public class FragmentFactory {
    /**
     * Static, so cached fragments live as long as the process and are shared by every caller;
     * nothing here removes entries.
     */
    public static HashMap<Integer, Fragment> mFragments = new HashMap<Integer, Fragment>();
    // 检测开始，数据，等待
    private static final int Testing_start = 0;
    private static final int Testing_data = 1;
    private static final int Testing_countdown = 2;
    // 标题，对应内容，主页，home
    private static final int Title_HOME = 0;
    // 应用，APP
    private static final int Title_APP = 1;
    // 游戏，GAME
    private static final int Title_GAME = 2;

    /**
     * @param i <ol>
     *          <li>0 :{@link HomeFragmentNew}</li>
     *          <li>1 :{@link HelpWebFragment}</li>
     *          <li>2 :{@link MoreFragment}</li>
     *          </ol>
     * @return 缓存的或新建的Fragment
     */
    public static Fragment createTestHomeFragment(int i) {
        Fragment fragment = mFragments.get(i);

        if (fragment == null) {
            // Any index other than 0, 1 or 2 leaves fragment null; that null is stored and
            // returned, so such calls get null every time.
            switch (i) {
                case 0:
                    fragment = new HomeFragmentNew();
                    break;
                case 1:
                    fragment = new HelpWebFragment();
                    break;
                case 2:
                    fragment = new MoreFragment();
                    break;
            }
            mFragments.put(i, fragment);
        }
        return fragment;
    }
}
