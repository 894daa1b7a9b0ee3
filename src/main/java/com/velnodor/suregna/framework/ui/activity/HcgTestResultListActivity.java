/*
 * Shows the embryo (HCG) test results as a list and lets the user open or delete each entry.
 * initView builds the dialog, adapter and header, then calls initData, which reads results from
 * local services and hands them to TestResultListAdapter. A switch toggles showMissData and
 * reloads the list with or without the entries built by HcgTestDataMissUtil. Deleting runs in a
 * fixed order: a server call in doDeleteData, then a full sync on a pool thread in
 * setSynchronizeData, then a reload on the UI thread, with progressDialog kept open across all
 * three steps.
 */
package com.velnodor.suregna.framework.ui.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.culab.util.TestDataResultUtil;
import com.velnodor.suregna.culab.util.UserUtil;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.framework.base.BaseNewVcActivity;
import com.velnodor.suregna.framework.ui.adapter.TestResultListAdapter;
import com.velnodor.suregna.framework.unicorn.UnicornUtil;
import com.velnodor.suregna.framework.utils.GlobalThreadPoolUtil;
import com.velnodor.suregna.framework.utils.HcgTestDataMissUtil;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.testing.TestingService;

import org.xutils.common.Callback;

import java.util.Collections;
import java.util.List;

/**
 * HCG测试结果列表
 *
 */
public class HcgTestResultListActivity extends BaseNewVcActivity implements View.OnClickListener, TestResultListAdapter.OnItemClickListener {

    private TestResultListAdapter testResultListAdapter;
    private RecyclerView resultList;
    private TextView textTotalDays, textUserId;
    /**
     * Created once in initView and used from the pool thread in setSynchronizeData to pull server
     * data after a delete.
     */
    private SynchronizeService synchronizeService;

    /**
     * Not cancelable, so the user cannot dismiss it while the delete and the sync that follows are
     * still running.
     */
    private ProgressDialog progressDialog;


    @Override
    protected int layoutId() {
        return R.layout.activity_result_list_hcg_2_6_0;
    }

    @Override
    protected void initView() {
        synchronizeService = new SynchronizeService(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.test_result_list_text_1));
        testResultListAdapter = new TestResultListAdapter();
        testResultListAdapter.setOnItemClickListener(this);
        textTotalDays = findViewById(R.id.textTotalDays);
        textUserId = findViewById(R.id.textUserId);
        resultList = findViewById(R.id.resultList);
        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultList.setAdapter(testResultListAdapter);
        findViewById(R.id.btnReturn).setOnClickListener(this);
        findViewById(R.id.btnList).setOnClickListener(this);
        findViewById(R.id.btnInstructor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnicornUtil.gotoUnicornActivity(HcgTestResultListActivity.this);
            }
        });
        // The header is filled only when stored user info exists; otherwise both labels are
        // cleared.
        UserInfo userInfoInDb = BaseApplication.getUserInfo();
        if (userInfoInDb != null) {
            String userId = "";
            if (userInfoInDb != null) {
                userId = BaseApplication.getUserNo();
            }
            String userIdStr = String.format(getString(R.string.hcg_chart_title), userId);
            textUserId.setText(userIdStr);
            int totalDay = UserUtil.getDaysOfPregnancy(userInfoInDb);
            // The day count is split into whole weeks and leftover days, so 17 days gives 17 / 7 =
            // 2 and 17 % 7 = 3 for the format string.
            String totalDayStr = String.format(getString(R.string.hcg_chart_text_7), (totalDay / 7), (totalDay % 7));
            textTotalDays.setText(totalDayStr);
        } else {
            textUserId.setText("");
            textTotalDays.setText("");
        }


        findViewById(R.id.layoutTopList).setVisibility(View.VISIBLE);
        Switch switchMiss = findViewById(R.id.switchMiss);
        textMiss = findViewById(R.id.switchText);
        // textMiss must already be assigned here because the listener writes to it.
        switchMiss.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reacts only to a real change of state, so a repeated callback with the same
                // value does not reload the list.
                if (isChecked != showMissData) {
                    showMissData = isChecked;
                    if (showMissData) {
                        textMiss.setText("隐藏漏测");
                    } else {
                        textMiss.setText("显示漏测");
                    }
                    initData();
                }
            }
        });

        // First load runs with showMissData false, so the plain result list is shown first.
        initData();
    }

    private TextView textMiss;
    /**
     * Read by initData to pick which of the two prepared lists reaches the adapter.
     */
    private boolean showMissData = false;

    @Override
    public void onClick(View v) {
        // Both the return and list buttons just close this screen.
        switch (v.getId()) {
            case R.id.btnReturn:
                finish();
                break;
            case R.id.btnList:
                finish();
                break;
            default:
        }
    }


    /**
     * 加载测试结果列表
     */
    private void initData() {
        HomeService homeService = new HomeService(this);
        TestingService testingService = new TestingService(this);

        List<TestDataStage> stageDatas = homeService.getStageDataAll();
        List<TestDataResult> resultDatas = null;
        // Uses the results of the first stage with status 1 whose type name equals "embryo"
        // ignoring case. If no stage matches, resultDatas stays null and is passed to
        // getAvailableData as is.
        for (TestDataStage testDataStage : stageDatas) {
            if (testDataStage.getStatus() == 1) {
                String testTypeEnName = testDataStage.getBaseTestType().getTestTypeEnName();
                if (testTypeEnName.equalsIgnoreCase("embryo")) {
                    resultDatas = testingService.queryResultData(testDataStage);
                    break;
                }
            }
        }


        List<TestDataResult> listResultAll = TestDataResultUtil.getAvailableData(resultDatas);
        // The miss list is built from the available results and the current user info, so it is
        // rebuilt on every reload.
        HcgTestDataMissUtil hcgTestDataMissUtil = new HcgTestDataMissUtil(listResultAll);
        List<TestDataResult> targetListWithMiss = hcgTestDataMissUtil.getTargetListWithMiss(BaseApplication.getUserInfo());
        // Both lists are reversed in place so the adapter shows them in the opposite order from
        // the helpers.
        Collections.reverse(targetListWithMiss);
        Collections.reverse(listResultAll);
        List<TestDataResult> listData = showMissData ? targetListWithMiss : listResultAll;
        testResultListAdapter.setList(listData);

    }

    @Override
    public void onItemClick(int position, TestDataResult data) {
        // Items with server code 88 or 99 open HcgTestMissActivity and all others open
        // BaseResultDetailActivity, each getting the item under the key "result".
        Integer serverCode = data.getServerCode();
        if (serverCode == 88 || serverCode == 99) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("result", data);

            gotoNextActivity(getClass().getName(), HcgTestMissActivity.class.getName(), bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("result", data);
            gotoNextActivity(getClass().getName(), BaseResultDetailActivity.class.getName(), bundle);
        }

    }

    @Override
    public void onItemDelete(int position, TestDataResult data) {

        Integer serverCode = data.getServerCode();
        // The same two codes that open the miss screen are refused here, so only other items reach
        // the server delete.
        if (serverCode == 88 || serverCode == 99) {

            showToast("漏测数据不可删除");
        } else {
            // The dialog is shown only if it is not already up, so a second delete does not show
            // it twice.
            if (progressDialog != null) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
            doDeleteData(data.getServerNum());
        }

    }

    /**
     * Sends the item's server number with type "embryo" and a header built from the current user
     * token.
     */
    private void doDeleteData(int serverNum) {
        HttpClient4Server.changeTestData(PhoneUtils.getHeader(this, null, BaseApplication.getUser_2().getToken(), null),
                serverNum, "embryo", new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.e("DEL", "结束delete数据：" + result);
                // The dialog stays open on success; only its message changes, and
                // setSynchronizeData closes it after the sync.
                progressDialog.setMessage(getString(R.string.tip_syc_data));
                setSynchronizeData();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On failure the dialog closes, a message is shown, and the list is left as it was.
                progressDialog.dismiss();
                showToast("删除失败");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            // No dialog handling here, because the success and error paths already close it.
            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 同步数据
     */
    private void setSynchronizeData() {
        LogUtil.e("DEL", "结束delete数据，开始同步数据");
        // The full sync runs on a pool thread, and only the dialog dismissal and reload are posted
        // back, since they touch views.
        GlobalThreadPoolUtil.execute(new Runnable() {
            @Override
            public void run() {
                synchronizeService.executeSyncAll(BaseApplication.getUser_2().getToken());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // Reloading after the sync makes the list show the server's state, so the
                        // deleted item disappears only once the sync is done.
                        initData();
                    }
                });
            }
        });
    }
}
