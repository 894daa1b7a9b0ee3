/*
 * An empty activity that only inherits BaseActivity's behavior.
 */
package com.velnodor.suregna.Esp32.activity;

import com.velnodor.suregna.controler.BaseActivity;

public class Image20Activity extends BaseActivity {
}
