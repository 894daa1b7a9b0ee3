/*
 * VIP member page that fills in user name, nickname, device number and service expiry from
 * BaseApplication. When the expiry date has passed it shows a button that opens a configured web
 * page, and it can copy a fixed WeChat ID to the clipboard.
 */
package com.velnodor.suregna.framework.ui.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.db.entity.User;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.framework.utils.TimeUtil;
import com.velnodor.suregna.framework.utils.VipUtil;

import java.util.Date;

public class VipFragment extends BaseVipFragment implements View.OnClickListener {
    @Override
    protected int layoutId() {
        return R.layout.fragment_vip;
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        UserInfo userInfo = BaseApplication.getUserInfo();
        User user = BaseApplication.getUser_2();
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        TextView textNickName = rootView.findViewById(R.id.textNickName);
        TextView textWeChartName = rootView.findViewById(R.id.textWeChatName);
        TextView textDevice = rootView.findViewById(R.id.textDevice);
        TextView textTime = rootView.findViewById(R.id.textTime);
        // A missing user shows an empty name, but userInfo is used below without a null check.
        textNickName.setText(user == null ? "" : user.getUsername());
        textWeChartName.setText(userInfo.getNickName());
        textDevice.setText(deviceFromServer != null ? deviceFromServer.getDeviceNo() : "");
        // When the expiry date cannot be read into a Date, the expiry line is hidden, and so is
        // the button, since it is only set up in the else branch.
        Date time = TimeUtil.getTime(userInfo.getServiceExpireDate(), null);
        if (time == null) {
            textTime.setVisibility(View.GONE);
        } else {
            textTime.setText(String.format(getString(R.string.setting_vip_text_21), TimeUtil.getTime(time, "yyyy-MM-dd")));
            // A positive difference means expiry is already in the past; only then are btn99 and
            // its listener set up.
            if (new Date().getTime() - time.getTime() > 0) {
                rootView.findViewById(R.id.btn99).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.btn99).setOnClickListener(this);
            }
        }

        TextView textWechat = rootView.findViewById(R.id.textWechat);
        // The WeChat line is changed only when the server setting and its name both exist;
        // otherwise the layout's own text stays.
        if (BaseApplication.serverSetting != null && BaseApplication.serverSetting.getWechatName() != null) {
            textWechat.setText("加微信进备孕、怀孕群：" + BaseApplication.serverSetting.getWechatName());
        }
        rootView.findViewById(R.id.wechatCopy).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn99: {
                // Opens the configured URL in a browser through VipUtil.
                VipUtil.gotoBrowser(activity, BaseApplication.getAppConfigResponse().getTestDayGoodUrl());
            }
            break;

            case R.id.wechatCopy: {
                copyWechat();
            }
            break;
        }
    }

    private void copyWechat() {
        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies this fixed literal, not the WeChat name shown in textWechat.
        ClipData clipData = ClipData.newPlainText(null, "sample_wechat_id");
        clipboardManager.setPrimaryClip(clipData);
        Toast.makeText(getContext(), "复制成功，请打开微信搜索添加", Toast.LENGTH_SHORT).show();
    }
}
