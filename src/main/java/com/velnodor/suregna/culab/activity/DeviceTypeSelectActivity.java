/*
 * Lets the user pick WLAN or Bluetooth as the way to reach the device, then stores the choice and
 * moves on to the test home screen. The choice lives in the field type, which setWifi changes
 * together with the button colours and icons. onCreate preselects Bluetooth when the stored user
 * info says so and otherwise keeps the WLAN default. The next button calls upload, which writes
 * the type to the local user record and sends it to the server, before navigating and finishing.
 * The back key is swallowed, so the screen can only be left through the next button.
 */
package com.velnodor.suregna.culab.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.ChangeClientInfoReqBean;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.culab.Culab;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.process.manager.UserInfoService;

/**
 * 功能描述：连接方式 选择
 */
public class DeviceTypeSelectActivity extends BaseActivity implements View.OnClickListener {
    /**
     * layout1 is the WLAN row and layout2 the Bluetooth row, even though their ids are
     * layout_second and layout_first.
     */
    private RelativeLayout layout1, layout2;//wifi  blue
    private Button btn1;
    private Button btn2;

    private UserInfoService userInfoService;
    private ApiRest apiRest;

    /**
     * In setWifi, image1 (id icon2) receives the Bluetooth drawables and image2 (id icon1) the
     * WLAN ones.
     */
    private ImageView image1, image2;

    private int type = Culab.DEVICE_CONN_TYPE_WIFI;//连接类型 默认 wifi

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_type_select);

        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getResources().getString(R.string.device_select_title));

        ImageButton cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        cancelButton.setVisibility(View.GONE);

        layout1 = (RelativeLayout) findViewById(R.id.layout_second);//wifi
        layout2 = (RelativeLayout) findViewById(R.id.layout_first);//blue

        btn1 = (Button) findViewById(R.id.button_blue);
        btn2 = (Button) findViewById(R.id.button_wifi);
        findViewById(R.id.button_next).setOnClickListener(this);

        image1 = (ImageView) findViewById(R.id.icon2);
        image2 = (ImageView) findViewById(R.id.icon1);

        layout1.setOnClickListener(this);
        layout2.setOnClickListener(this);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);

        userInfoService = new UserInfoService(getApplicationContext());
        apiRest = new ApiRest(getApplicationContext());
        UserInfo userInfo = BaseApplication.getUserInfo();
        // With no user info, or a stored type other than Bluetooth, setWifi is not called. The
        // field then keeps its WLAN default and the buttons keep the look the layout defines.
        if (userInfo != null)
            if (userInfo.getConnectionType() == Culab.DEVICE_CONN_TYPE_BT) {
                setWifi(false);
            }
    }


    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        // The row and the button for the same option share one case, so tapping either one updates
        // the selection the same way.
        switch (v.getId()) {
            case R.id.layout_first:
            case R.id.button_blue:
                setWifi(false);
                break;
            case R.id.layout_second:
            case R.id.button_wifi:
                setWifi(true);
                break;
            case R.id.button_next:
                gotoMainActivity();
                break;
        }
    }

    /**
     * true selects WLAN and false selects Bluetooth. One button gets device_select_yes and the
     * other device_select_no, so only one appears selected.
     */
    public void setWifi(boolean b) {
        if (b) {//wifi按钮点击
            type = Culab.DEVICE_CONN_TYPE_WIFI;
            btn2.setBackgroundResource(R.color.device_select_yes);
            btn1.setBackgroundResource(R.color.device_select_no);
            image1.setImageResource(R.drawable.device_blue_no);
            image2.setImageResource(R.drawable.device_wifi_yes);

        } else {
            type = Culab.DEVICE_CONN_TYPE_BT;
            btn1.setBackgroundResource(R.color.device_select_yes);
            btn2.setBackgroundResource(R.color.device_select_no);
            image1.setImageResource(R.drawable.device_blue_yes);
            image2.setImageResource(R.drawable.device_wifi_no);
        }
    }

    /**
     * 跳转到主界面---设备连接
     */
    private void gotoMainActivityByWifi() {
        upload(Culab.DEVICE_CONN_TYPE_WIFI);
        gotoNextActivity(DeviceTypeSelectActivity.class.getName(), TestHomeActivity.class.getName());
        finish();
    }

    private void gotoMainActivityByBluetooth() {
        upload(Culab.DEVICE_CONN_TYPE_BT);
        gotoNextActivity(DeviceTypeSelectActivity.class.getName(), TestHomeActivity.class.getName());
        finish();
    }

    /**
     * 跳转到主界面
     */
    private void gotoMainActivity() {
        // Uses the current selection. upload runs first, so the local record is updated before the
        // screen closes.
        upload(type);
        gotoNextActivity(DeviceTypeSelectActivity.class.getName(), TestHomeActivity.class.getName());
        finish();
    }

    /**
     * The parameter shadows the field of the same name. The local user record is updated before
     * the server call, and the server call gets a null callback, so its outcome is not seen here.
     */
    private void upload(int type) {
        UserInfo userInfo = userInfoService.queryUserInfo();
        userInfo.setConnectionType(type);
        userInfoService.modifyUserInfo(userInfo);

        ChangeClientInfoReqBean changeClientInfoReqBean = new ChangeClientInfoReqBean();
        changeClientInfoReqBean.setDeviceConnType(type);
        apiRest.modifyClientInfo(BaseApplication.getUser_2().getToken(), changeClientInfoReqBean, null);
    }
}
