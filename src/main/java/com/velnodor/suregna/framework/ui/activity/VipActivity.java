/*
 * Supplies only the VIP screen layout to the base activity; its view setup is empty.
 */
package com.velnodor.suregna.framework.ui.activity;

import com.velnodor.suregna.R;
import com.velnodor.suregna.framework.base.BaseNewVcActivity;

public class VipActivity extends BaseNewVcActivity {

    @Override
    protected int layoutId() {
        return R.layout.activity_vip;
    }

    @Override
    protected void initView() {

    }
}
