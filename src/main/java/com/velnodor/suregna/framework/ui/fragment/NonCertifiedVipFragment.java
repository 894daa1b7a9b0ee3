/*
 * VIP page for users who are not yet certified; its one button asks the host activity to fetch
 * WeChat info.
 */
package com.velnodor.suregna.framework.ui.fragment;

import android.view.View;

import com.velnodor.suregna.R;

public class NonCertifiedVipFragment extends BaseVipFragment implements View.OnClickListener {
    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        rootView.findViewById(R.id.btnCertified).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCertified -> {
                // Certification is delegated entirely to the host activity.
                activity.getWxInfo();
            }
        }
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_non_certified_vip;
    }
}
