/*
 * Runs the app's three-page home screen: a pager that cannot be swiped, driven by a bottom tab
 * bar, plus device setup and a Bluetooth polling loop. onCreate calls initParam (stored tab flag,
 * intent extras, BLE and TCP client singletons), then initView (pager, adapter, tab bar), then
 * initObject. initObject verifies the last device over HTTP when none is cached, then starts the
 * ESP32 or the general test manager. onResume rechecks the user's account state and cycle
 * reminder. When isBle() holds, it also starts mHandler's loop: a permission check leads to a
 * Bluetooth-on check, which posts the permission check again after 10 s or 60 s. onPause sets
 * isPause and empties the handler queue, which halts the loop until the next onResume.
 */
package com.velnodor.suregna.controler.main;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.ChangeClientInfoReqBean;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.Esp32.activity.HelpWebFragment;
import com.velnodor.suregna.Esp32.test.TestEsp32Manager;
import com.velnodor.suregna.R;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.ble.TcpClientImpl;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.custom.NoScrollViewPager;
import com.velnodor.suregna.controler.repository.HelpCenterNewFragment;
import com.velnodor.suregna.controler.test.ShopActivity;
import com.velnodor.suregna.culab.activity.DialogMustRead;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.culab.util.SpUtil;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.framework.ViewModel.MainViewModel;
import com.velnodor.suregna.framework.ui.dialog.NonVipDialog;
import com.velnodor.suregna.framework.unicorn.UnicornUtil;
import com.velnodor.suregna.framework.utils.TimeUtil;
import com.velnodor.suregna.framework.utils.VipUtil;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.test.TestManager;
import com.velnodor.suregna.util.ToolUtil;
import com.qiyukf.unicorn.api.UnreadCountChangeListener;
import com.tbruyelle.rxpermissions2.RxPermissions;

import org.xutils.common.Callback;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TestHomeActivity extends BaseActivity implements View.OnClickListener, HelpCenterNewFragment.OnFragmentInteractionListener, UnreadCountChangeListener {

    private static final String TAG = "TestHomeActivity";
    private SharedPreferences sp;
    /**
     * Read from preferences in initParam; the value 3 opens the activity on the third page, any
     * other value on the first.
     */
    private int fragmentFlag;
    private NoScrollViewPager pager;
    private LinearLayout home, help, my;
    private RelativeLayout shop;
    private ImageView ima_egu, ima_help, ima_my;
    private TextView tv_egu, tv_help, tv_my;
    private View viewMessage;
    private ViewGroup rootView;
    private ViewPagerAdapter adapter;
    private TestingParamVo testingParam;
    private String fromActivity;
    private HelpWebFragment webFragment;
    private BleClientImpl bleClientImpl;
    private TcpClientImpl tcpClientImpl;
    public TestingParamVo getTestingParam() {
        return testingParam;
    }

    public void setTestingParam(TestingParamVo testingParam) {
        this.testingParam = testingParam;
    }

    /**
     * Filled by the pager adapter and keyed by fragment class name, so a newer instance of the
     * same class replaces the older entry.
     */
    private Map<String/*className*/, Fragment> mapFragment = new HashMap<>();

    /**
     * Limits the non-VIP dialog to one showing per activity instance.
     */
    private boolean isShown2 = false;
    long waitTime = 2000;//再按一次退出时间
    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always shows the toast.
     */
    long touchTime = 0;
    private int currentFragmentIndex = 0;// 当前fragment的index

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_home);
        // Gives FragmentFactory a fresh static map before the adapter made in initView asks it for
        // pages.
        FragmentFactory.mFragments = new HashMap<>();
        initParam();
        initView();
        initObject();
        UnicornUtil.addUnreadCountChangeListener(true, this);
        // The must-read dialog appears until the user clicks it once; the click stores the flag
        // and moves the pager to page 1 with animation.
        if (!SpUtil.isDialogShown(this)) {
            new DialogMustRead(this).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {//阅读必看
                    SpUtil.setDialogShown(TestHomeActivity.this, true);
                    pager.setCurrentItem(1, true);
                }
            }).show();
        }
        // Paired with MainViewModel.get().onDestroy() in onDestroy.
        MainViewModel.get().onCreate(this);
    }

    private void initParam() {
        // The preferences file and the key are both named fragmentFlag; initView clears the file
        // after it acts on the value 3.
        sp = getSharedPreferences("fragmentFlag", Context.MODE_PRIVATE);
        fragmentFlag = sp.getInt("fragmentFlag", 0);

        // Extras are optional; fromActivity is later handed to page 0 by the adapter.
        Bundle b = getIntent().getExtras();
        if(b != null){
            testingParam = (TestingParamVo) b.getSerializable("testingParam");
            fromActivity = b.getString("fromActivity");
            if(testingParam!=null)
                setTestingParam(testingParam);
        }
        // Both clients are fetched once here and kept for onResume and the Bluetooth checks.
        bleClientImpl = BleClientImpl.getInstance(getApplicationContext());
        tcpClientImpl = TcpClientImpl.getInstance(getApplicationContext());
    }

    private void initView() {
        viewMessage = findViewById(R.id.home_message_tip);
        rootView = (ViewGroup) findViewById(R.id.content_frame);
        pager = (NoScrollViewPager) findViewById(R.id.pager);
        home = (LinearLayout) findViewById(R.id.egu);
        help = (LinearLayout) findViewById(R.id.help);
        my = (LinearLayout) findViewById(R.id.my);
        shop = (RelativeLayout) findViewById(R.id.shop);
        adapter = new ViewPagerAdapter(getSupportFragmentManager());

        ima_egu = (ImageView) findViewById(R.id.iam_one);
        ima_help = (ImageView) findViewById(R.id.iam_two);
        ima_my = (ImageView) findViewById(R.id.iam_three);

        tv_egu = (TextView) findViewById(R.id.txt_one);
        tv_help = (TextView) findViewById(R.id.txt_two);
        tv_my = (TextView) findViewById(R.id.txt_three);

        ima_egu.setBackgroundResource(R.drawable.bottom_one);
        tv_egu.setTextColor(Color.parseColor("#ff7e91"));

        pager.setAdapter(adapter);
        // With three pages and a limit of 2, every page stays in range of whichever page is
        // current, so no page is destroyed while switching tabs.
        pager.setOffscreenPageLimit(2);

        // Opens on the third page; bottomPageShow below then sets the final icons and colours.
        if (fragmentFlag == 3) {
            pager.setCurrentItem(2);
            ima_egu.setBackgroundResource(R.drawable.bottom_one);
            tv_egu.setTextColor(Color.parseColor("#c6c6c6"));

            ima_help.setBackgroundResource(R.drawable.bottom_two);
            tv_help.setTextColor(Color.parseColor("#c6c6c6"));

            ima_my.setBackgroundResource(R.drawable.bottomdown_three);
            tv_my.setTextColor(Color.parseColor("#ff7e91"));

            // Clears every key in that file synchronously, so the next launch reads the default 0
            // and opens on the first page.
            sp.edit().clear().commit();
        }

        shop.setOnClickListener(this);

        // Applies the tab highlighting for the starting page.
        bottomPageShow(fragmentFlag == 3 ? R.id.my : R.id.egu);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int index) {
                // Tracked for onBackPressed, which treats page 1 differently.
                currentFragmentIndex = index;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void initObject() {
        Log.e(TAG, "initObject: deviceVerifyByHttp");
        // Verification runs only when no server device record is cached, and it uses the last
        // stored device number.
        if (BaseApplication.getDeviceFromServer() == null) {
            deviceVerifyByHttp(DeviceRecordManager.getLastDeviceNo(getApplicationContext()));
        }
        if(BaseApplication.isEsp32()){
            TestEsp32Manager.getInstance(this).start();
        }else {
            TestManager.getInstance(this).start();
        }

    }

    /**
     * Returns without a request when the number is null or empty or when getUser_2() is null. On
     * success the JSON is parsed into DeviceFromServer and kept only for the WiFi, BT and ESP32
     * connection types; errors and cancellation are ignored, so a failure changes nothing.
     */
    private void deviceVerifyByHttp(String deviceNo) {
        if (deviceNo == null || deviceNo.isEmpty()) {
            return;
        }
        if (BaseApplication.getUser_2() == null) {
            return;
        }
        HttpClient4Server.getDeviceStatus(PhoneUtils.getHeader(getApplicationContext(), null, BaseApplication.getUser_2().getToken(), deviceNo), deviceNo, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i(TAG, "deviceVerifyByHttp ：getDeviceStatus success： " + result);
                DeviceFromServer deviceFromServer = JSON.parseObject(result, DeviceFromServer.class);
                if (deviceFromServer != null) {
                    int deviceConnType = deviceFromServer.getDeviceConnType();
                    if (deviceConnType == UserInfo.DEVICE_CONN_TYPE_WIFI || deviceConnType == UserInfo.DEVICE_CONN_TYPE_BT || deviceConnType == UserInfo.DEVICE_CONN_TYPE_ESP32) {
                        DeviceRecordManager.setDeviceFromServer(getApplicationContext(), deviceFromServer);
                        // The server record is saved first, then saveDevice updates the stored
                        // user and starts the matching client.
                        saveDevice(deviceConnType, deviceFromServer.getDeviceNo(), deviceFromServer.getDeviceSubConnType());
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Http方式校验时使用
     *
     * @param deviceConnType
     * @param deviceNo
     */
    private void saveDevice(int deviceConnType, String deviceNo, int subDeviceConnType) {
        // The stored user row gets the new types only if one exists; the last device number is
        // saved either way.
        UserInfoService userInfoService = new UserInfoService(this.getApplicationContext());
        UserInfo userInfo = userInfoService.queryUserInfo();
        if (userInfo != null) {
            userInfo.setDeviceConnType(deviceConnType);
            userInfo.setDeviceSubConnType(subDeviceConnType);
            userInfoService.modifyUserInfo(userInfo);
        }
        DeviceRecordManager.setLastDeviceNo(this.getApplicationContext(), deviceNo);
        // WiFi devices always get the TCP client; the BT type starts no client here.
        if (deviceConnType == UserInfo.DEVICE_CONN_TYPE_WIFI) {
            TcpClientImpl.getInstance(this.getApplicationContext()).start(deviceNo);
        }

        // BLE is restarted (stop, then start) for WiFi with sub type 1 and for ESP32. For example,
        // WiFi with sub type 0 starts only TCP, while WiFi with sub type 1 starts TCP and restarts
        // BLE.
        if (deviceConnType == UserInfo.DEVICE_CONN_TYPE_WIFI && subDeviceConnType == 1) {
            BleClientImpl.getInstance(this.getApplicationContext()).stop();
            BleClientImpl.getInstance(this.getApplicationContext()).start(deviceNo);
        } else if (deviceConnType == UserInfo.DEVICE_CONN_TYPE_ESP32) {
            BleClientImpl.getInstance(this.getApplicationContext()).stop();
            BleClientImpl.getInstance(this.getApplicationContext()).start(deviceNo);
        }
    }

    @Override
    public void onUnreadCountChange(int i) {
        Log.e(TAG, "onUnreadCountChange: " + i);
        // This only shows the dot; it is hidden when the shop tab is clicked in bottomPageShow.
        if (i > 0) viewMessage.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When isPhoneChanged returns 10, the user is given service status 4, which is stored
        // locally and sent to the server with no callback; UnicornUtil.setUserInfo is then called.
        if(VipUtil.isPhoneChanged(BaseApplication.getUserInfo()) == 10) {
            UserInfoService userInfoService = new UserInfoService(getApplicationContext());
            UserInfo userInfo = userInfoService.queryUserInfo();
            userInfo.setServiceStatus(4);
            BaseApplication.setUserInfo(userInfo);
            userInfoService.modifyUserInfo(userInfo);
            ChangeClientInfoReqBean changeClientInfoReqBean = new ChangeClientInfoReqBean();
            changeClientInfoReqBean.setServiceStatus(4);
            LogUtil.i(TAG, "用户账号异常，开始上报用户异常");
            new ApiRest(this).modifyClientInfo(BaseApplication.getUser_2().getToken(), changeClientInfoReqBean, null);
            UnicornUtil.setUserInfo();
        }

        UserInfo info = BaseApplication.getUserInfo();
        // Service status 0 shows NonVipDialog, at most once per instance because isShown2 then
        // stays true.
        if(!isShown2 && info != null && info.getServiceStatus() == 0) {
            isShown2 = true;
            NonVipDialog dialog = new NonVipDialog(this);
            dialog.show();
        }

        if(info != null && info.getLastCycle() != null) {
            // nextCycle is lastCycle plus ofenCycle days in milliseconds; for example, ofenCycle
            // 28 adds 28 × 86,400,000 = 2,419,200,000 ms.
            long nextCycle = info.getLastCycle() + info.getOfenCycle() * 1000L * 60 * 60 * 24;
            // Milliseconds elapsed since nextCycle; the value is negative while nextCycle is still
            // ahead.
            long intervalDays = new Date().getTime() - nextCycle;
            // Acts only within the first four days after nextCycle, that is 0 < elapsed <
            // 345,600,000 ms; being 2 days past qualifies, 5 days does not.
            if(intervalDays > 0 && intervalDays < 1000L * 60 * 60 * 24 * 4) {
                Date date = TimeUtil.am10();
                String dateStr = TimeUtil.getTime(date);
                Log.e("ALARM", "onResume: " + dateStr);
                // The date string of the time from TimeUtil.am10() serves as both key and value,
                // so the alarm is sent at most once per such string.
                String value = com.velnodor.suregna.framework.utils.SpUtil.getString(dateStr);
                if(value == null) {
                    ToolUtil.sendAlarmNewPeriod(this, date.getTime());
                    com.velnodor.suregna.framework.utils.SpUtil.putString(dateStr, dateStr);
                }
            }
        }


        // Tab listeners are set on every resume; the shop listener is set once in initView.
        home.setOnClickListener(this);
        help.setOnClickListener(this);
        my.setOnClickListener(this);
        // Cleared before any message is posted, since mHandler drops every message while isPause
        // is true.
        isPause = false;
        if (isBle()) {
            // Starts the permission and Bluetooth polling loop at once.
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_PERMISSION);
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_DEVICE_WIFI, 6000L);
            // Restarts BLE for the cached server device unless the client reports state 1031.
            if (bleClientImpl != null && bleClientImpl.getBleState() != 1031) {
                DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
                if (deviceFromServer != null) {
                    bleClientImpl.stop();
                    bleClientImpl.start(deviceFromServer.getDeviceNo());
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("KKK", "onPause:Main ");
        isPause = true;
        // Removes all pending messages and callbacks, which stops the polling loop; onResume posts
        // it again.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * On page 1, the web fragment first gets the press so it can go back inside its page.
     * Otherwise two presses within waitTime (2000 ms) finish the activity. For example, with
     * touchTime 10,000, a press at 11,500 differs by 1,500 and finishes; a press at 12,000 differs
     * by 2,000 and only shows the toast again.
     */
    @Override
    public void onBackPressed() {
        // 如果当前fragment的index为1（帮助页）
        if(currentFragmentIndex==1){
            // 如果当前的web页面可以回退
            if(null!=webFragment && webFragment.onBackPressed()){
                // do nothing
            }else{
                long currentTouchTime = System.currentTimeMillis();
                if (currentTouchTime - touchTime >= waitTime) {
                    Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                    touchTime = currentTouchTime;
                } else {
                    finish();
                }
            }
        }else {
            long currentTouchTime = System.currentTimeMillis();
            if (currentTouchTime - touchTime >= waitTime) {
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                touchTime = currentTouchTime;
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener that onCreate added with true.
        UnicornUtil.addUnreadCountChangeListener(false, this);
        MainViewModel.get().onDestroy();
    }

    @Override
    public void onClick(View v) {
        bottomPageShow(v.getId());
    }

    /**
     * Tab ids select pages 0, 1 and 2, give that tab its selected icon and highlight text colour,
     * and grey the others. The shop id changes no page; it hides the unread dot and calls
     * UnicornUtil.gotoUnicornActivity. Any other id does nothing.
     */
    private void bottomPageShow(int id) {
        if (R.id.egu == id) {
            pager.setCurrentItem(0);
            ima_egu.setBackgroundResource(R.drawable.home_icon_home_down);
            tv_egu.setTextColor(Color.parseColor("#ff7e91"));
            ima_help.setBackgroundResource(R.drawable.home_icon_read);
            tv_help.setTextColor(Color.parseColor("#c6c6c6"));
            ima_my.setBackgroundResource(R.drawable.home_icon_my);
            tv_my.setTextColor(Color.parseColor("#c6c6c6"));
        } else if (R.id.help == id) {
            pager.setCurrentItem(1);
            ima_egu.setBackgroundResource(R.drawable.home_icon_home);
            tv_egu.setTextColor(Color.parseColor("#c6c6c6"));
            ima_help.setBackgroundResource(R.drawable.home_icon_read_down);
            tv_help.setTextColor(Color.parseColor("#ff7e91"));
            ima_my.setBackgroundResource(R.drawable.home_icon_my);
            tv_my.setTextColor(Color.parseColor("#c6c6c6"));
        } else if (R.id.my == id) {
            pager.setCurrentItem(2);
            ima_egu.setBackgroundResource(R.drawable.home_icon_home);
            tv_egu.setTextColor(Color.parseColor("#c6c6c6"));

            ima_help.setBackgroundResource(R.drawable.home_icon_read);
            tv_help.setTextColor(Color.parseColor("#c6c6c6"));

            ima_my.setBackgroundResource(R.drawable.home_icon_my_down);
            tv_my.setTextColor(Color.parseColor("#ff7e91"));
        } else if (R.id.shop == id) {
            viewMessage.setVisibility(View.GONE);
            UnicornUtil.gotoUnicornActivity(this);
        }
    }

    private void gotoShop() {
        Intent intent = new Intent();
        intent.setClass(TestHomeActivity.this, ShopActivity.class);
        startActivity(intent);
    }

    /**
     * The page count comes from the tab_names string array, and each page comes from
     * FragmentFactory.createTestHomeFragment.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private String titles[] = getResources().getStringArray(R.array.tab_names);

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter may call getItem again for a position whose fragment was
            // destroyed; each call moves mapFragment and webFragment to the new instance.
            Fragment fragment = FragmentFactory.createTestHomeFragment(position);
            // Only page 0 gets fromActivity as its argument bundle.
            if(position ==0){
                Bundle bundle = new Bundle();
                bundle.putString("fromActivity", fromActivity);
                fragment.setArguments(bundle);
            }
            mapFragment.put(fragment.getClass().getName(), fragment);

            // Kept so that onBackPressed can let the web page go back first.
            if(fragment instanceof HelpWebFragment){
                webFragment = (HelpWebFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return titles.length;
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Filled through registerMyOnTouchListener; duplicates are allowed, and unregistering removes
     * only the first match.
     */
    private ArrayList<MyOnTouchListener> onTouchListeners = new ArrayList<MyOnTouchListener>(10);

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every listener sees the event before normal dispatch; their return values are ignored,
        // so none of them can consume the event.
        for (MyOnTouchListener listener : onTouchListeners) {
            listener.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public void registerMyOnTouchListener(MyOnTouchListener myOnTouchListener) {
        onTouchListeners.add(myOnTouchListener);
    }

    public void unregisterMyOnTouchListener(MyOnTouchListener myOnTouchListener) {
        onTouchListeners.remove(myOnTouchListener);
    }

    public interface MyOnTouchListener {
        public boolean dispatchTouchEvent(MotionEvent ev);
    }

    /**
     * Returns the live map rather than a copy, so callers see later adapter updates.
     */
    public Map<String, Fragment> getMapFragment() {
        return mapFragment;
    }



    /**
     * Message codes handled by mHandler.
     */
    private static final int MSG_CHECK_DEVICE_WIFI = 0x33;
    private static final int MSG_BLE_ACTION_CHECK_PERMISSION = 0x34;
    private static final int MSG_BLE_ACTION_CHECK_IS_OPENED = 0x35;
    private static final int MSG_BLE_COMMAND_STATUS_SUCCESS = 0x36;
    private boolean isShown = false;

    /**
     * The OK button dismisses the dialog and goes on to the system permission request.
     */
    private void showDialogTipUserRequestPermission() {
        ToolUtil.buildPermissionAlertDialog(this, getString(R.string.dialog_title_hint), getString(R.string.wifi_setting_no_permission), getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        locationPermission();

                    }
                }).show();
    }

    /**
     * A grant posts the Bluetooth check at once. Denial and errors post nothing, so the loop stops
     * until the next onResume; that resume's permission check then only tests the grant without
     * asking again.
     */
    public void locationPermission() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION)
                .safeSubscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Boolean isGranted) {
                        if (isGranted) {
                            mHandler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_IS_OPENED);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    boolean checkedBlePermission = false;

    /**
     * The permission request runs at most once per activity instance; later calls go straight to
     * the Bluetooth check when the permission is held. Without the permission it asks through a
     * dialog; with it, the Bluetooth check follows in 10 s.
     */
    private void checkBlePermission() {
        if (checkedBlePermission) {
            if (new RxPermissions(this).isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                mHandler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_IS_OPENED);
            }
            return;
        }
        checkedBlePermission = true;
        RxPermissions rxPermissions = new RxPermissions(this);
        boolean isGranted = rxPermissions.isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
        if (!isGranted) {
            showDialogTipUserRequestPermission();
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_IS_OPENED, 10000L);
        }
    }

    /**
     * Any queued permission check is removed first, so only one is pending. If Bluetooth is off,
     * it asks the client to open it and checks again in 10 s; if it is on, in 60 s.
     */
    private void checkBluetooth() {
        mHandler.removeMessages(MSG_BLE_ACTION_CHECK_PERMISSION);
        boolean openState = bleClientImpl.getBluetoothClient().isBluetoothOpened();
        if (!openState) {
            Log.e(TAG, "checkBluetooth: 手机蓝牙未打开！");
            LogUtil.i(TAG, "checkBluetooth：手机蓝牙未打开！");
            bleClientImpl.getBluetoothClient().openBluetooth();
            mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_PERMISSION, 10000L);
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_PERMISSION, 60000L);
        }
    }

    /**
     * A Handler made with the no-argument constructor binds to the creating thread's looper, here
     * the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive while paused are dropped.
            if (isPause) {
                return;
            }
            switch (msg.what) {
                case MSG_BLE_ACTION_CHECK_PERMISSION:
                    checkBlePermission();
                    break;
                case MSG_BLE_ACTION_CHECK_IS_OPENED:
                    checkBluetooth();
                    break;
                case MSG_BLE_COMMAND_STATUS_SUCCESS:
                    isShown = true;
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * Written by onResume and onPause, and read by mHandler on the main thread.
     */
    private boolean isPause;
}
