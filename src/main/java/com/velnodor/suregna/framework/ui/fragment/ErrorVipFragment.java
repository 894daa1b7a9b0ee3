/*
 * Wires three buttons of the VIP error layout to actions: one opens the Unicorn error screen, one
 * opens a browser on a URL read from the app config response, and one asks the host activity for
 * Wx info.
 */
package com.velnodor.suregna.framework.ui.fragment;

import android.view.View;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.framework.unicorn.UnicornUtil;
import com.velnodor.suregna.framework.utils.VipUtil;

public class ErrorVipFragment extends BaseVipFragment implements View.OnClickListener {
    @Override
    protected void initView(View view) {
        // The base class initialises first, then listeners are attached to views of the layout
        // returned by layoutId.
        super.initView(view);
        view.findViewById(R.id.btnInstructor).setOnClickListener(this);
        view.findViewById(R.id.btn99).setOnClickListener(this);
        view.findViewById(R.id.btnCertified).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; any id other than the three registered here does
        // nothing.
        switch (v.getId()) {
            case R.id.btnInstructor:
                UnicornUtil.gotoUnicornErrorVipActivity(activity);
                break;
            case R.id.btn99:
                // The URL is read at click time, so it follows whatever config response is loaded
                // at that moment.
                VipUtil.gotoBrowser(activity, BaseApplication.getAppConfigResponse().getTestDayGoodUrl());
                break;
            case R.id.btnCertified:
                activity.getWxInfo();
                break;
        }
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_error_vip;
    }
}
