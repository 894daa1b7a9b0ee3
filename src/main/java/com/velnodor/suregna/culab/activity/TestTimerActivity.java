/*
 * A screen that only shows the test timer layout and adds nothing to the base activity.
 */
package com.velnodor.suregna.culab.activity;

import android.os.Bundle;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;

public class TestTimerActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_timer);
    }
}
