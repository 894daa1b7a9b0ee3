/*
 * Shows one HCG result passed in the intent as an HcgNewResult under the key "testResult", and
 * lets the user delete entries from its result list. onCreate binds the views, reads the extra in
 * initData and calls initView only when both the wrapper and its result exist. Deleting runs as a
 * chain: the adapter's delete callback posts msg_delete_start to handler, which shows the progress
 * dialog and starts the server request. A successful request starts a background sync thread that
 * then posts msg_delete_success to close the screen, while a request error posts
 * msg_delete_failure. Dialog and toast work all goes through handler.
 */
package com.velnodor.suregna.culab.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.selledor.service.api.home.resbean.ShowInfoResponse;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.culab.bean.HcgNewResult;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.culab.util.TestDataResultUtil;
import com.velnodor.suregna.culab.util.UserUtil;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.process.main.SynchronizeService;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;

import java.util.List;
import java.util.Map;

public class HcgSingleTestResultActivity2 extends BaseActivity {
    private TextView textValue, textTextDate, textTestDays, textTotalDays, textHcgMulti, textSuggest, textSuggestTitle;
    /**
     * Set once in initData; stays null when the intent has no extras.
     */
    private HcgNewResult hcgNewResult;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_result_hcg2);

        TitleFragment f = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        f.setTitleContent("测试数据");
        f.setBackground(R.color.embryo);
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the dialog stays up until a success or failure message dismisses it.
        progressDialog.setCancelable(false);
        textValue = (TextView) findViewById(R.id.textValue);
        textTextDate = (TextView) findViewById(R.id.textTextDate);
        textTestDays = (TextView) findViewById(R.id.textTestDays);
        textTotalDays = (TextView) findViewById(R.id.textTotalDays);
        textHcgMulti = (TextView) findViewById(R.id.textHcgMulti);
        textSuggest = (TextView) findViewById(R.id.textSuggest);
        textSuggestTitle = (TextView) findViewById(R.id.textSuggestTitle);

        recyclerView = (RecyclerView) findViewById(R.id.resultList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // initData has to run before the check below, which reads hcgNewResult.
        initData();
        // When the extra or its result is missing, the screen keeps its layout defaults and no
        // help or delete listeners are attached.
        if (hcgNewResult != null && hcgNewResult.result != null) {
            initView();
        }
    }

    @SuppressLint("SetTextI18n")
    private void initView() {
        findViewById(R.id.imageHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DialogHcgHelp(HcgSingleTestResultActivity2.this, R.drawable.dialog_value_sample).show();
            }
        });

        textValue.setText(TestDataResultUtil.getValueString(hcgNewResult.result.getValue()));
        textTextDate.setText(TestDataResultUtil.getTestDataDate(hcgNewResult.result));
        int daysOfPregnancy = UserUtil.getDaysOfPregnancyByTestData(BaseApplication.getUserInfo(), hcgNewResult.result);
        // Same week and day split as elsewhere, e.g. 40 days shows as 5 weeks 5 days.
        textTotalDays.setText("孕" + daysOfPregnancy / 7 + "周" + daysOfPregnancy % 7 + "天");
        // resultList is passed to the helpers in the order it came in the extra.
        textTestDays.setText("已监测" + TestDataResultUtil.getTestDays(hcgNewResult.resultList, hcgNewResult.result) + "天");
        String hcgMulti = TestDataResultUtil.getHcgMulti(hcgNewResult.resultList, hcgNewResult.result);
        if (hcgMulti != null) {
            textHcgMulti.setText("HCG已翻" + hcgMulti + "倍");
        } else {
            textHcgMulti.setText("无对比测试数据");
        }

        ShowInfoResponse infoResponse = null;
        try {
            // Parse errors are swallowed and leave infoResponse null, so the suggestion texts keep
            // their layout defaults; this screen loads no suggestion image.
            infoResponse = JSON.parseObject(hcgNewResult.result.getShowInfo(), ShowInfoResponse.class);
        } catch (Exception e) {
        }
        if (infoResponse != null) {
            textSuggestTitle.setText(infoResponse.getTitle());
            textSuggest.setText(infoResponse.getSubtitle());
        }

        List<TestDataResult> list = TestDataResultUtil.getOneDayData(hcgNewResult.resultList, hcgNewResult.result);
        ListResultAdapter adapter = new ListResultAdapter(list);
        // Each row's delete action passes that entry's server number into the delete chain.
        adapter.setClickListener(new ListResultAdapter.ClickListener() {
            @Override
            public void onItemDelete(TestDataResult testDataResult) {
                showDeleteAskDialog(testDataResult.getServerNum());
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            hcgNewResult = (HcgNewResult) bundle.getSerializable("testResult");
        }
    }

    /**
     * Message codes for the delete flow; handleMessage switches on them.
     */
    final int msg_delete_start = 0,
            msg_delete_success = 2,
            msg_delete_failure = 3;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread, so messages sent from the network callback or the sync thread are handled on
     * the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msg_delete_start:
                    progressDialog.setMessage("正在删除数据");
                    progressDialog.show();
                    // obj holds serverNum boxed as an Integer, and toString plus parseInt turns it
                    // back into an int.
                    doDeleteData(Integer.parseInt(msg.obj.toString()));
                    break;
                case msg_delete_success:
                    progressDialog.dismiss();
                    showToast("删除数据成功");
                    // After a successful delete the screen closes rather than refreshing its list.
                    finish();
                    break;
                case msg_delete_failure:
                    progressDialog.dismiss();
                    // On failure the screen stays open with its list unchanged.
                    showToast("删除数据失败");
                    break;
            }
        }
    };

    private void showDeleteAskDialog(int serverNum) {
        // obtainMessage returns a pooled Message already targeted at this handler, so the start
        // step runs from the message queue rather than inside the adapter callback.
        Message message = handler.obtainMessage();
        message.what = msg_delete_start;
        message.obj = serverNum;
        handler.sendMessage(message);
    }

    private void doDeleteData(int serverNum) {
        // Request headers are built from the logged-in user's token.
        Map<String, String> params = PhoneUtils.getHeader(this, null, BaseApplication.getUser_2().getToken(), null);
        LogUtil.e("DEL", "开始delete数据");
        // The server number identifies the entry, and "embryo" is passed as the data type
        // argument.
        HttpClient4Server.changeTestData(params, serverNum, "embryo", new CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.e("DEL", "结束delete数据：" + result);
                // The response body is only logged; a successful request moves straight on to
                // syncing the local test data.
                synchronizeData();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Only a request error dismisses the dialog with a failure toast; the cancelled
                // and finished callbacks do nothing.
                handler.sendEmptyMessage(msg_delete_failure);
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void synchronizeData() {
        LogUtil.e("DEL", "结束delete数据，开始同步数据");
        // executeSyncTestData is called synchronously and returns a boolean, so it runs on its own
        // thread instead of the UI thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                boolean result = new SynchronizeService(BaseApplication.getApplication()).executeSyncTestData(BaseApplication.getUser_2().getToken());
                // Success is reported whatever the sync returned, and a failed sync only adds a
                // toast asking the user to refresh from the home screen; both go through handler
                // in the order they are sent.
                handler.sendEmptyMessage(msg_delete_success);
                if (!result) {
                    handler.post(() -> showToast("更新测试数据失败，请首页刷新"));
                }
            }
        }.start();
    }
}
