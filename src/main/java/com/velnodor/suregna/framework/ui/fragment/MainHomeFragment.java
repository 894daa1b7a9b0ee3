/*
 * Hosts the app's home screen: a top pager for choosing the test stage, a tabbed bottom pager, the
 * user number, record shortcuts, a manual sync button and a panel for the current test. The stage
 * choice is kept in step three ways: swiping writes it to SpUtil, while onResume and
 * onDataChangedNotify move the pager back to the stored or view-model value. After onResume, a
 * Handler message loop polls the current test record every 10 seconds, swapping a status fragment
 * into layoutTesting, until onPause clears the queue. Manual sync runs in an AsyncTask and
 * refreshes the header and pager when it finishes.
 */
package com.velnodor.suregna.framework.ui.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velnodor.suregna.Esp32.activity.HomeTestStatusEsp32Timer;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.BaseFragment;
import com.velnodor.suregna.controler.home.HomeTestStatusResult;
import com.velnodor.suregna.controler.home.HomeTestStatusTimer;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.test.TestFinishResultActivity;
import com.velnodor.suregna.entity.vo.TestFinishVo;
import com.velnodor.suregna.framework.ViewModel.MainViewModel;
import com.velnodor.suregna.framework.ui.activity.BaseCurrentTestResultActivity;
import com.velnodor.suregna.framework.ui.activity.LoveRecordActivity;
import com.velnodor.suregna.framework.ui.activity.PregnancyRecordActivity;
import com.velnodor.suregna.framework.ui.activity.TestStageTypeSelectActivity;
import com.velnodor.suregna.framework.ui.adapter.MainBottomPagerAdapter;
import com.velnodor.suregna.framework.ui.adapter.MainEntryPagerAdapter;
import com.velnodor.suregna.framework.ui.views.MainBottomViewPager;
import com.velnodor.suregna.framework.ui.views.MainTestEntryViewPager;
import com.velnodor.suregna.framework.utils.SpUtil;
import com.velnodor.suregna.framework.video.utils.PUtil;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.test.TestRecord;
import com.velnodor.suregna.test.TestRecordManager;
import com.velnodor.suregna.util.ToolUtil;

public class MainHomeFragment extends BaseFragment implements View.OnClickListener {
    private TabLayout tabLayout;
    private MainBottomViewPager pagerBottom;
    private LinearLayout layoutParent;
    private TextView textUserId;
    private LinearLayout layoutSync;
    private ImageView btnAdv;
    private LinearLayout layoutLhOnly;
    private MainTestEntryViewPager pagerTop;
    /**
     * Index of the selected top-pager page, which is also the stored test stage type; page 0 shows
     * layoutLhOnly and page 1 hides it.
     */
    private int advType = SpUtil.getTestStageType();
    private FrameLayout layoutTesting;
    /**
     * Message 0 is the only message handled; it triggers one poll of the test record, and each
     * poll queues the next one itself, so a single send keeps the loop going.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0 -> initTestingFragment();
            }
        }
    };
    private ImageView btnLoveRecord;
    private ImageView btnPregnancyRecord;
    /**
     * 10 is the marker used when no test record exists; each poll compares against this so the
     * status fragment is replaced only when the status actually changes.
     */
    private int lastTestStatus = 10;//上一次状态，每隔10s查询一次

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_2_6_7, container, false);
        pagerTop = rootView.findViewById(R.id.pagerTop);
        tabLayout = rootView.findViewById(R.id.tabs);
        pagerBottom = rootView.findViewById(R.id.pagerBottom);
        layoutParent = rootView.findViewById(R.id.layoutParent);
        textUserId = rootView.findViewById(R.id.textUserId);
        layoutSync = rootView.findViewById(R.id.layout_home_sync);
        btnAdv = rootView.findViewById(R.id.imageAdv);
        layoutLhOnly = rootView.findViewById(R.id.layoutLhOnly);
        pagerBottom.setAdapter(new MainBottomPagerAdapter(getChildFragmentManager()));
        tabLayout.setupWithViewPager(pagerBottom);

        layoutTesting = rootView.findViewById(R.id.layoutTesting);

        btnLoveRecord = rootView.findViewById(R.id.imageLove);
        btnPregnancyRecord = rootView.findViewById(R.id.imagePrePregnancy);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        initListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops every pending poll so nothing touches the views while paused; onResume starts the
        // loop again.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (BaseApplication.getUser_2() != null) {
            textUserId.setText(BaseApplication.getUserNo());
        } else {
            textUserId.setText(R.string.text_no_login);
        }

        // Read again on every resume because the stored stage type can change while the screen is
        // hidden, and the pager must follow it.
        advType = SpUtil.getTestStageType();
        if (pagerTop.getCurrentItem() != advType) {
            pagerTop.setCurrentItem(advType, true);
        }
        // Runs the first poll straight away; later polls are queued by initTestingFragment.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onClick(View view) {
        // Every click routed to this listener (sync and both record buttons) goes to login first
        // when no user is signed in.
        if (!isLogin()) {
            gotoActivity(LoginActivity.class);
            return;
        }
        switch (view.getId()) {
            case R.id.layout_home_sync: {
                // Sync is refused with a toast while the countdown testing service is running,
                // checked by its class-name string.
                if (ToolUtil.isServiceRunning(getActivity(), "com.velnodor.suregna.service.CountDownTestingService")) {
                    Toast.makeText(getActivity(), getString(R.string.test_testing), Toast.LENGTH_SHORT).show();
                } else {
                    ToolUtil.buildAlertDialog(activity, getString(R.string.dialog_title_hint), getString(R.string.dialog_text_no_need), getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            ProgressDialog progressDialog = ToolUtil.buildProgressDialog(activity, null, getString(R.string.dialog_text_sync_ing));
                            progressDialog.show();
                            // The progress dialog is handed to the task, which dismisses it in
                            // onPostExecute.
                            new MyTask(progressDialog).execute();
                        }
                    }, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();
                }
            }
            break;
            case R.id.imageLove:
                gotoActivity(LoveRecordActivity.class);
                break;
            case R.id.imagePrePregnancy:
                gotoActivity(PregnancyRecordActivity.class);
                break;
        }
    }

    private void initListener() {
        btnLoveRecord.setOnClickListener(this);
        btnPregnancyRecord.setOnClickListener(this);
        layoutSync.setOnClickListener(this);
        btnAdv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoActivity(TestStageTypeSelectActivity.class);
            }
        });
    }

    private void initView() {
        pagerTop.setPageMargin(PUtil.dip2px(getContext(), 16));
        pagerTop.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                onPageScrolledMain(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // Persisting here is what lets onResume restore the same page on the next visit.
                advType = position;
                SpUtil.setTestStageType(advType);
                switch (position) {
                    case 0 -> layoutLhOnly.setVisibility(View.VISIBLE);
                    case 1 -> layoutLhOnly.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        pagerTop.setAdapter(new MainEntryPagerAdapter(getChildFragmentManager()));
        // The first page comes from MainViewModel, while onResume later uses SpUtil; both are
        // expected to hold the same stage type.
        advType = MainViewModel.get().getTestStageType();
        if (pagerTop.getCurrentItem() != advType) {
            pagerTop.setCurrentItem(advType, true);
        }
    }

    /**
     * Moves the top pager's side margins as the user swipes between page 0 and page 1, sliding the
     * gap from the end side to the start side. Example: screen 1080 px, pager 900 px, 16 dp = 48
     * px gives v = 132; at offset 0 start is 48 and end is 132, at 0.5 both are 90, and near 1
     * start is close to 132 and end close to 48.
     */
    private void onPageScrolledMain(int position, float positionOffset) {
        int screenW = PUtil.getScreenW(getContext());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) pagerTop.getLayoutParams();
        int dip2px = PUtil.dip2px(getContext(), 16);
        int width = pagerTop.getWidth();
        int v = screenW - width - dip2px;
        // Skipped before layout (width 0), when there is no spare room, and when scrolling from
        // page 1, so only the swipe out of page 0 changes the margins.
        if (v > 0 && (width > 0 && !(positionOffset > 1) && position != 1)) {
            layoutParams.setMarginStart((int) (positionOffset * (v - dip2px) + dip2px));
            layoutParams.setMarginEnd((int) ((1 - positionOffset) * (v - dip2px) + dip2px));
            pagerTop.setLayoutParams(layoutParams);
        }
    }

    /**
     * Called after a sync to show the possibly new user number and to move the pager to the stage
     * type held by MainViewModel.
     */
    private void onDataChangedNotify() {
        if (BaseApplication.getUser_2() != null) {
            textUserId.setText(BaseApplication.getUserNo());
        } else {
            textUserId.setText(R.string.text_no_login);
        }
        if (pagerTop.getCurrentItem() != MainViewModel.get().getTestStageType()) {
            advType = MainViewModel.get().getTestStageType();
            pagerTop.setCurrentItem(advType, true);
        }
    }

    /**
     * One poll of the current test: status 13 shows the result card, 12 shows a timer card, and
     * any other status hides the panel. A change to 15 or 14 also clears the record, and 14 then
     * opens a result screen. Example: status goes 12 then 14, so the first poll shows the timer,
     * and the next sees 14, hides the panel, clears the record and navigates.
     */
    private void initTestingFragment() {
        TestRecord testRecord = TestRecordManager.getTestRecord();
        if (testRecord == null) {
            // Resetting to the marker means a later record with any status counts as a change; no
            // further poll is queued on this path.
            lastTestStatus = 10;
            layoutTesting.setVisibility(View.GONE);
        } else {
            int testStatus = testRecord.getRecordTestStatus();
            if (testStatus == lastTestStatus) {
                // The status is unchanged, so the existing card is left alone and only the next
                // poll is queued.
                handler.sendEmptyMessageDelayed(0, 10000);
                return;
            } else {
                lastTestStatus = testStatus;
            }
            if (testStatus == 13) {//结果完成
                Fragment fragment = new HomeTestStatusResult();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.layoutTesting, fragment);
                fragmentTransaction.commit();
                layoutTesting.setVisibility(View.VISIBLE);
            } else if (testStatus == 12) {//检测中
                Fragment fragment;
                // ESP32 devices get their own timer fragment; every other device uses the standard
                // timer.
                if (BaseApplication.isEsp32()) {
                    fragment = new HomeTestStatusEsp32Timer();
                } else {
                    fragment = new HomeTestStatusTimer();
                }
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.layoutTesting, fragment);
                fragmentTransaction.commit();
                layoutTesting.setVisibility(View.VISIBLE);
            } else {
                layoutTesting.setVisibility(View.GONE);
                // lastTestStatus was just set to the new status above, so these checks look at the
                // current status.
                if (lastTestStatus == 15) {
                    TestRecordManager.clearTestRecord();
                } else if (lastTestStatus == 14) {
                    TestRecordManager.clearTestRecord();
                    // The finished result is read after the record is cleared; when it is null, a
                    // blank Bundle is sent to the current-result screen.
                    TestFinishVo testFinishVo = TestRecordManager.getTestResult();
                    if (null != testFinishVo) {
                        Bundle extras = new Bundle();
                        extras.putSerializable("testFinishVo", testFinishVo);
                        // Embryo tests go to the current-result screen only when the user's HCG
                        // new UI flag is set; egg-laying tests always go there; every other test
                        // type uses the finish-result screen with TestHomeActivity as the origin.
                        if(("embryo").equalsIgnoreCase(testFinishVo.getTestType().getTestTypeEnName()) && BaseApplication.getUserInfo().isHcgNewUi()){
                            activity.gotoNextActivity(getClass().getName(), BaseCurrentTestResultActivity.class.getName(), extras);
                        }else if(("layegg").equalsIgnoreCase(testFinishVo.getTestType().getTestTypeEnName())){
                            activity.gotoNextActivity(getClass().getName(), BaseCurrentTestResultActivity.class.getName(), extras);
                        }else {
                            activity.gotoNextActivity(TestHomeActivity.class.getName(), TestFinishResultActivity.class.getName(), extras);
                        }
                    } else {
                        activity.gotoNextActivity(getClass().getName(), BaseCurrentTestResultActivity.class.getName(), new Bundle());
                    }
                }
            }
            // Queues the next poll after a status change, so polling goes on whichever branch ran.
            handler.sendEmptyMessageDelayed(0, 10000);
        }
    }

    /**
     * Runs a full sync off the UI thread and keeps the sync service's last response code for
     * onPostExecute.
     */
    private class MyTask extends AsyncTask<String, Integer, String> {
        private ProgressDialog progressDialog;
        private Integer lastCode;

        public MyTask(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }


        @Override
        protected String doInBackground(String... strings) {
            SynchronizeService currentSyncService = new SynchronizeService(activity);
            // The sync outcome comes back as a "true"/"false" string.
            boolean b = currentSyncService.executeSyncAll(BaseApplication.getUser_2().getToken());
            lastCode = currentSyncService.getLastCode();
            return Boolean.toString(b);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A 401 code on failure dismisses the dialog and opens login instead of refreshing.
            // Any other failure calls exitAPP and then still falls through to dismiss and refresh.
            if (s.equals("false")) {
                if (null != lastCode && lastCode == 401) {
                    progressDialog.dismiss();
                    gotoActivity(LoginActivity.class);
                    return;
                }
                activity.exitAPP();
            }
            progressDialog.dismiss();
            onDataChangedNotify();
        }
    }
}
