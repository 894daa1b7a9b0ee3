package com.velnodor.suregna.controler.setting;

import android.app.Activity;

/**
 * 密码管理
 */
public class PasswordModifyActivity extends Activity {
}
