package com.velnodor.suregna.controler.main;

import com.velnodor.suregna.controler.BaseActivity;

/**
 * 功能引导
 */
public class GuideActivity extends BaseActivity {
}
