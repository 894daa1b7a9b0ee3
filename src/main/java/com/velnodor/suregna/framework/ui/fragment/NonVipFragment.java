/*
 * VIP page for non-members: two buttons go to gotoQiYu, and the device button opens VIP
 * activation.
 */
package com.velnodor.suregna.framework.ui.fragment;

import android.view.View;

import com.velnodor.suregna.R;
import com.velnodor.suregna.framework.utils.VipUtil;

public class NonVipFragment extends BaseVipFragment implements View.OnClickListener {
    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        rootView.findViewById(R.id.btn99).setOnClickListener(this);
        rootView.findViewById(R.id.btnDeviceNone).setOnClickListener(this);
        rootView.findViewById(R.id.btnDevice).setOnClickListener(this);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_non_vip_2_6_8;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn99: {
                // btn99 and btnDeviceNone share the same action.
                gotoQiYu();
            }
            break;
            case R.id.btnDeviceNone: {
                gotoQiYu();
            }
            break;
            case R.id.btnDevice: {
                VipUtil.gotoVipActiveActivity(activity);
                // Finishing the host means back navigation from activation does not return to this
                // page.
                activity.finish();
            }
            break;
        }
    }
}
