/*
 * Lists the valid pregnancy test results from local storage, lets the user delete one on the
 * server, and starts a new pregnancy test. Deletion runs as a chain of messages on mHandler: the
 * server delete, then a full sync on a worker thread, then a list reload that closes the progress
 * dialog; a failed delete branches off to an error message. Starting a test first refuses while a
 * recorded test is still running. If no server device is cached, it then scans a code, checks the
 * device over HTTP, saves it, and opens the test screen once the success dialog is confirmed.
 * mTestDataResultList, rebuilt by initData, is the result list handed to the test screen.
 */
package com.velnodor.suregna.framework.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.controler.scan.CaptureActivity;
import com.velnodor.suregna.culab.activity.DeviceSaveSuccessDialog;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.framework.base.BaseNewVcActivity;
import com.velnodor.suregna.framework.ui.adapter.PregnancyTestResultListAdapter;
import com.velnodor.suregna.framework.ui.adapter.RecordItemDecoration;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.test.TestRecord;
import com.velnodor.suregna.test.TestRecordManager;
import com.velnodor.suregna.util.ToolUtil;

import org.xutils.common.Callback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PregnancyRecordActivity extends BaseNewVcActivity implements View.OnClickListener {
    private Button btnTest;
    private ProgressDialog progressDialog;
    private TestDataStage mTestDataStage;
    private List<TestDataResult> mTestDataResultList;
    private LinearLayout layoutNoData;
    private RecyclerView listView;
    private PregnancyTestResultListAdapter adapter;
    private HomeService homeService;
    private SynchronizeService synchronizeService;
    /**
     * Message codes for mHandler; each step posts the next one, so the order is delete, sync,
     * reload, with the error code replacing sync when the delete fails.
     */
    private final int MSG_DELETE_DATA = 9029;
    private final int MSG_SYNC_DATA = 9030;
    private final int MSG_DELETE_DATA_ERROR = 9031;
    private final int MSG_RELOAD_UI = 9032;

    /**
     * With no Looper argument this Handler binds to the thread that creates the activity, so
     * messages posted from HTTP callbacks and the sync thread run their dialog and list work
     * there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_DELETE_DATA:
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("正在删除数据");
                    progressDialog.show();
                    // showDeleteAskDialog stores serverNum in obj as a String, so it is parsed
                    // back here; a non-numeric value would throw NumberFormatException.
                    doDeleteData(Integer.parseInt(msg.obj.toString()));
                    break;

                case MSG_SYNC_DATA:
                    progressDialog.setMessage("正在同步数据");
                    // The dialog stays shown and non-cancelable through the sync; only
                    // MSG_RELOAD_UI dismisses it.
                    setSynchronizeData();
                    break;

                case MSG_DELETE_DATA_ERROR:
                    progressDialog.setMessage("删除数据失败,请点击退出");
                    // The dialog is left open but made cancelable, so the user closes it by hand
                    // after a failed delete.
                    progressDialog.setCancelable(true);
                    break;

                case MSG_RELOAD_UI:
                    progressDialog.setMessage("正在刷新列表");
                    initData();
                    progressDialog.dismiss();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected int layoutId() {
        return R.layout.activity_pregnancy_record;
    }

    @Override
    protected void initView() {
        TitleFragment title = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        title.setTitleContent("早孕测试记录");
        ((ImageButton) findViewById(R.id.cancelButton)).setImageResource(R.drawable.returnbutton);
        ((ImageButton) findViewById(R.id.morebutton)).setVisibility(View.GONE);
        btnTest = (Button) findViewById(R.id.btnRecord);
        btnTest.setOnClickListener(this);
        listView = (RecyclerView) findViewById(R.id.listResult);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(linearLayoutManager);
        listView.addItemDecoration(new RecordItemDecoration());
        layoutNoData = (LinearLayout) findViewById(R.id.layoutNoData);
        progressDialog = new ProgressDialog(this);
        // Starts non-cancelable so the user cannot dismiss it mid-delete; only the error branch of
        // mHandler turns cancelling back on.
        progressDialog.setCancelable(false);
        adapter = new PregnancyTestResultListAdapter();
        adapter.setOnItemClickListener(new PregnancyTestResultListAdapter.OnItemClickListener() {
            @Override
            public void onItemDelete(int index, TestDataResult result) {
                // The delete flow is keyed by the result's server number, not its list position,
                // and starts at once through mHandler.
                showDeleteAskDialog(result.getServerNum());
            }

            @Override
            public void onItemClick(int index, TestDataResult result) {

            }
        });
        listView.setAdapter(adapter);
        // Must run after adapter and layoutNoData are assigned, since initData uses both.
        initData();
    }

    /**
     * Picks the pregnancy stage and keeps only its valid results, then refreshes the adapter and
     * the empty placeholder; it is called again from mHandler after each sync.
     */
    private void initData() {
        if (homeService == null) {
            homeService = new HomeService(this);
        }
        List<TestDataStage> dataList = homeService.getStageDataAll();
        // Stages with status 2 are skipped; among the rest a later "pregnant" stage overwrites an
        // earlier one, so the last match wins, and if none matches the field keeps its previous
        // value.
        for (TestDataStage stage : dataList) {
            if (stage.getStatus() == 2) {
                continue;
            } else {
                // Assumes every non-skipped stage has a base test type; a null one would throw
                // here.
                String typeName = stage.getBaseTestType().getTestTypeEnName();
                if ("pregnant".equals(typeName)) {
                    mTestDataStage = stage;
                    mTestDataResultList = homeService.getResultDataList(stage);
                }
            }
        }
        // Example: 5 results with 2 marked invalid leave 3 here; a null source list gives an empty
        // list, so the size check below never sees null.
        List<TestDataResult> list = new ArrayList<TestDataResult>();
        if (mTestDataResultList != null) {
            for (TestDataResult result : mTestDataResultList) {
                if (result.isIsvalid()) {//有效数据
                    list.add(result);
                }
            }
        }
        mTestDataResultList = list;
        initRecycleView();
        //控制背景
        if (mTestDataResultList.size() > 0) {
            layoutNoData.setVisibility(View.GONE);
        } else {
            layoutNoData.setVisibility(View.VISIBLE);
        }
    }

    private void initRecycleView() {
        adapter.setList(mTestDataResultList);
    }

    @Override
    public void onClick(View view) {
        TestRecord testRecord = TestRecordManager.getTestRecord();
        // Blocks a second test while one is recorded: a non-empty record with status 13 shows the
        // warning, status 14 or higher falls through to the device check.
        if (testRecord != null && !testRecord.isEmpty() && testRecord.getRecordTestStatus()<14) {
            showTestErrorDialog();
        } else if (isNeedVerifyDevice()) {
            openScan();
        } else {
            gotoTestActivity();
        }
    }

    private void showTestErrorDialog() {
        ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), getString(R.string.dialog_text_is_testing), getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dailog, int arg1) {
                dailog.dismiss();
            }
        }).show();
    }

    private boolean isNeedVerifyDevice(){
        BaseApplication.getUserInfo();
        DeviceFromServer server= BaseApplication.getDeviceFromServer();
        if (server==null){
            return true;
        }else{
            return false;
        }
    }

    public void openScan() {
        Intent openCameraIntent = new Intent();
        openCameraIntent.setClass(this, CaptureActivity.class);
        // Request code 0 is the value onActivityResult checks to recognise this scan.
        openCameraIntent.putExtra("scanType", true);
        startActivityForResult(openCameraIntent, 0);
    }

    private void gotoTestActivity() {
        TestPlanResult planResult = new TestPlanResult();
        planResult.setStatus(1);
        TestingParamVo paramVo = new TestingParamVo();
        // The test type is looked up under the key "pregnant"; no plans are passed, and the
        // results are the filtered valid list from initData.
        paramVo.setTestType(BaseApplication.getTestTypeMap().get("pregnant"));
        paramVo.setResultPlans(null);
        paramVo.setResultDatas(mTestDataResultList);
        gotoStartTestActivity(TestHomeActivity.class.getName(), paramVo, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 0 is handled; a null intent or a null deviceCode both end in the
        // not-found toast, and only a non-null code goes on to the HTTP check.
        if (requestCode == 0) {
            if (null == intent) {
                Toast.makeText(this, R.string.device_text_not_found, Toast.LENGTH_SHORT).show();
            } else {
                String deviceCode = (String) intent.getSerializableExtra("deviceCode");
                //在线校验
                if (null != deviceCode) {
                    deviceVerifyByHttp(deviceCode);
                } else {
                    Toast.makeText(this, R.string.device_text_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Returns false for a null device or null user, and for use status 4, 410 or 420 after a
     * dialog naming the device number. For an available device with conn type 30 and subtype 0, or
     * type 20, the user needs days left: max 30 with 30 used gives 0, so a dialog is shown and
     * false returned. Every other case returns true.
     */
    private boolean isDeviceUseful(DeviceFromServer deviceFromServer) {
        if (deviceFromServer == null) return false;
        int deviceConnType = deviceFromServer.getDeviceConnType();
        int deviceSubConnType = deviceFromServer.getDeviceSubConnType();
        UserInfo userInfo = BaseApplication.getUserInfo();
        if (userInfo == null) return false;
        if (deviceFromServer.getUseStatus() == 4 ||
                deviceFromServer.getUseStatus() == 410 ||
                deviceFromServer.getUseStatus() == 420) {

            String message = String.format(getResources().getString(R.string.test_home_tip_can_not_use), deviceFromServer.getDeviceNo());
            ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), message, getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dailog, int arg1) {
                }
            }).show();
            return false;
        } else if (deviceFromServer.isAvailable()) {
            //判断分析仪版本
            if ((deviceConnType == 30 && deviceSubConnType == 0) || deviceConnType == 20) {
                int useDays = userInfo.getTestMaxDay() - userInfo.getTestUsedDay();
                if (useDays <= 0) {
                    ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), "分析仪版本较低，仅支持原激活账号使用，其他账号无法测试", getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dailog, int arg1) {
                        }
                    }).show();
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    private void deviceVerifyByHttp(String deviceId) {
        // Headers carry the current user's token and the scanned device id; getUser_2() must be
        // non-null here.
        Map<String, String> map = PhoneUtils.getHeader(getApplicationContext(), null, BaseApplication.getUser_2().getToken(), deviceId);
        HttpClient4Server.getDeviceStatus(map, deviceId, new Callback.CommonCallback<String>() {

            @Override
            public void onCancelled(Callback.CancelledException arg0) {

            }

            @Override
            public void onError(Throwable arg0, boolean isOnCallback) {
                // An error whose text contains "401" sends the user to login; any other error
                // shows the not-found toast, where duration 1 is Toast.LENGTH_LONG.
                if (arg0.toString().contains("401")) {
                    goToLoginActivity();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.device_text_not_found, 1).show();
                }
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(String arg0) {
                LogUtil.i("MOREFRAGMENT", "deviceVerifyByHttp ：getDeviceStatus success： " + arg0);
                DeviceFromServer deviceFromServer = JSON.parseObject(arg0,
                        DeviceFromServer.class);
                // isDeviceUseful shows its own dialogs when it rejects, so this returns without a
                // toast.
                if (!isDeviceUseful(deviceFromServer)) return;
                if (null != deviceFromServer) {
                    int deviceConnType = deviceFromServer.getDeviceConnType();
                    // Only the WIFI, BT and ESP32 connection types are accepted; any other type
                    // shows the toast and stores nothing.
                    if (deviceConnType != UserInfo.DEVICE_CONN_TYPE_WIFI && deviceConnType != UserInfo.DEVICE_CONN_TYPE_BT&&deviceConnType!=UserInfo.DEVICE_CONN_TYPE_ESP32) {        //连接类型不正确
                        Toast.makeText(getApplicationContext(), R.string.device_text_not_found, 1).show();
                    } else {
                        // Caches the device before saveDevice, so a later onClick finds it via
                        // BaseApplication and skips the scan.
                        DeviceRecordManager.setDeviceFromServer(getApplicationContext(), deviceFromServer);
                        //保存设备信息
                        saveDevice(deviceConnType, deviceFromServer.getDeviceNo(), deviceFromServer.getDeviceSubConnType());
                    }

                } else {
                    Toast.makeText(getApplicationContext(), R.string.device_text_not_found, 1).show();
                }
            }

        });
    }

    private void goToLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
    }

    private void saveDevice(int deviceConnType, String deviceNo, int deviceSubConnType) {
        //保存分析仪编号
        DeviceRecordManager.setLastDeviceNo(this, deviceNo);
        // Updates the stored user's connection type and subtype only if a local user record
        // exists; the success dialog is shown either way.
        UserInfoService userInfoService = new UserInfoService(getApplicationContext());

        UserInfo userInfoBase = userInfoService.queryUserInfo();
        if (userInfoBase != null) {
            userInfoBase.setDeviceConnType(deviceConnType);
            userInfoBase.setDeviceSubConnType(deviceSubConnType);
            userInfoService.modifyUserInfo(userInfoBase);
        }
        showDeviceSaveSuccessDialog();
    }

    //显示保存成功提示的对话框
    private void showDeviceSaveSuccessDialog() {
        DeviceSaveSuccessDialog dialog = new DeviceSaveSuccessDialog(this);
        dialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Confirming starts the test with the current result list.
                gotoTestActivity();
            }
        }).show();
    }

    /**
     *发送删除数据的消息
     *
     */
    private void showDeleteAskDialog(int serverNum) {
        // Posts MSG_DELETE_DATA right away, carrying serverNum as a String in obj for
        // handleMessage to parse.
        Message msg = new Message();
        msg.what = MSG_DELETE_DATA;
        msg.obj = Integer.toString(serverNum);
        mHandler.sendMessage(msg);
    }

    private void doDeleteData(int serverNum) {
        Map<String, String> map = PhoneUtils.getHeader(this, null,
                BaseApplication.getUser_2().getToken(), null);

        LogUtil.e("DEL", "开始delete数据");
        // On success the row is not removed locally; the sync and reload that follow rebuild the
        // list from storage.
        HttpClient4Server.changeTestData(map, serverNum, "pregnant", new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.e("DEL", "结束delete数据：" + result);
                mHandler.sendEmptyMessage(MSG_SYNC_DATA);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                mHandler.sendEmptyMessage(MSG_DELETE_DATA_ERROR);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    //同步数据
    private void setSynchronizeData() {
        LogUtil.e("DEL", "结束delete数据，开始同步数据");
        if (synchronizeService == null) {
            synchronizeService = new SynchronizeService(this);
        }
        // The sync runs on a new thread; once executeSyncAll returns, MSG_RELOAD_UI is posted with
        // a 1000 ms delay, so the reload and dismissal run on mHandler's thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                synchronizeService.executeSyncAll(BaseApplication.getUser_2().getToken());
                mHandler.sendEmptyMessageDelayed(MSG_RELOAD_UI, 1000);
            }
        }.start();
    }
}
