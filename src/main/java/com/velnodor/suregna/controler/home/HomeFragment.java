/*
 * Builds the home screen from locally stored test plans and stage data, and keeps it up to date
 * after a sync with the server. initData loads plan results, stage data and embryo plan stages
 * through HomeService and fills dataStageMap and lastTestType. createFragmentList then picks one
 * card fragment for each of four containers (layegg, pregnant, embryo, milk) and swaps all four in
 * a single transaction, so initData must run first. The sync button starts MyTask in the
 * background; a 401 result leads to reLogin, whose callback stores the new token and runs MyTask
 * again with the same progress dialog. Users who are not logged in see only introduction cards,
 * and any click sends them to login.
 */
package com.velnodor.suregna.controler.home;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.LoginReqBean;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.BaseFragment;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.setting.NewPeriodActivity;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.TestPlanStage;
import com.velnodor.suregna.db.entity.User;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.manager.UserService;
import com.velnodor.suregna.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "HomeFragment";
    /**
     * Set in onCreateView and used as the context for services, dialogs and navigation, so every
     * method below assumes the view has been created.
     */
    private BaseActivity activity;
    private TextView userCode;
    private ImageView newPeriod;
    private ImageView homeSync;
    private HomeService homeService;
    /**
     * Filled by initData and read by createFragmentList and the card builders; none of them
     * reloads data on its own.
     */
    private List<TestPlanResult> planResultList;
    private List<TestDataStage> dataStageList;
    /**
     * Keyed by each stage's test type; if two stages share a type, HashMap.put keeps the one that
     * comes later in dataStageList.
     */
    private HashMap<BaseTestType, TestDataStage> dataStageMap;
    /**
     * Plan stages of the "embryo" type; when this list is non-empty, an embryo slot with no card
     * falls back to the start-test card instead of the introduction card.
     */
    private List<TestPlanStage> hcglowStage;
    // 记录已完成阶段中id最大的测试类型
    private BaseTestType lastTestType = null;

    /**
     * Runs a full sync off the main thread and reports the outcome as the string "true" or
     * "false". lastCode carries the sync's last code over to onPostExecute.
     */
    private class MyTask extends AsyncTask<String, Integer, String> {
        private Integer lastCode;
        private ProgressDialog progressDialog;
        public MyTask(ProgressDialog progressDialog) {
            super();
            this.progressDialog = progressDialog;
        }
        @Override
        protected String doInBackground(String... strings){
            SynchronizeService sync = new SynchronizeService(activity);
            // getUser_2() must be non-null here; onClick only starts this task on the logged-in
            // branch.
            boolean boo = sync.executeSyncAll(BaseApplication.getUser_2().getToken());
            // Read right after executeSyncAll so it belongs to this sync run.
            lastCode = sync.getLastCode();
            return Boolean.toString(boo);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.e(TAG, "onPostExecute: " + s);
            if (s.equals("false")) {
                // A last code of 401 hands the still-open dialog to reLogin and returns early; the
                // MyTask started by LoginCallBack later dismisses it.
                if (lastCode != null && lastCode == 401) {
                    reLogin(progressDialog);
                    return;
                } else {
                    activity.exitAPP();
                }
            }
            // Reloads from the database so the cards reflect what the sync wrote.
            initData();
            // 同步就绪，刷新主界面. Once the state is saved or the fragment is gone, the cards are
            // left to onResume, which rebuilds them.
            if (isAdded() && !isStateSaved()) {
                createFragmentList(planResultList, dataStageList);
            }
            // Reached on every path except the 401 one.
            progressDialog.dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_home, null);
        initFindViewById(view);
        setListener();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds all cards and the user code every time the fragment resumes, for example after
        // returning from NewPeriodActivity or login.
        refreshAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reloads data, replaces all four cards, and shows the user number only when a user is logged
     * in.
     */
    public void refreshAll() {
        // 初始化主页数据
        initData();
        createFragmentList(planResultList, dataStageList);
        if (BaseApplication.getUser_2() != null) {
            userCode.setText(BaseApplication.getUserNo());
        }
    }

    /**
     * Same reload and card rebuild as refreshAll, but leaves the user code label untouched.
     */
    public void refreshWomen() {
        initData();
        createFragmentList(planResultList, dataStageList);
    }

    private void initFindViewById(View view) {
        newPeriod = (ImageView)view.findViewById(R.id.home_new_period);
        homeSync = (ImageView)view.findViewById(R.id.home_sync);
        this.userCode = (TextView)view.findViewById(R.id.device_code);
    }

    private void initData() {
        // Reset on every call so that a completed stage from an earlier load cannot carry over.
        lastTestType = null;
        // 初始化数据
        homeService = new HomeService(activity);
        planResultList = homeService.getResultPlanAll();
        hcglowStage = homeService.getStagePlan(BaseApplication.getTestTypeMap().get("embryo"));
        dataStageList = homeService.getStageDataAll();
        dataStageMap = new HashMap<BaseTestType, TestDataStage>();
        // Finds the completed (status 2) stage with the highest type id. Example: completed stages
        // with type ids 3 and 5 give lastTestType = the id-5 type. Because the start value is 0, a
        // type with id 0 or less is never chosen, and with no completed stage lastTestType stays
        // null.
        int lastTestTypeId = 0;
        for (TestDataStage testDataStage : dataStageList) {
            // Every stage goes into the map whatever its status; only the max search below looks
            // at status.
            dataStageMap.put(testDataStage.getBaseTestType(), testDataStage);
            if (testDataStage.getStatus() == 2) {
                if (testDataStage.getBaseTestType().getId() > lastTestTypeId) {
                    lastTestType = testDataStage.getBaseTestType();
                    lastTestTypeId = testDataStage.getBaseTestType().getId();
                }
            }
        }
    }

    private void setListener() {
        newPeriod.setOnClickListener(this);
        homeSync.setOnClickListener(this);
    }

    /*
    根据测试计划和阶段数据创建首页各阶段的Fragment
    */
    private List<Fragment> createFragmentList(List<TestPlanResult> planResultList, List<TestDataStage> dataStageList) {
        Fragment layeggFragment = null;
        Fragment pregnantFragment = null;
        Fragment embryoFragment = null;
        Fragment milkFragment = null;

        List<Fragment> fragmentList;
        // 如果是未登录用户
        if (BaseApplication.getUser_2() == null) {
            // 首页默认创建4个介绍界面，并将创建的介绍界面加入List集合并返回
            layeggFragment = createHomeIntroductionFramgent(BaseApplication.getTestTypeMap().get("layegg"));
            pregnantFragment = createHomeIntroductionFramgent(BaseApplication.getTestTypeMap().get("pregnant"));
            embryoFragment = createHomeIntroductionFramgent(BaseApplication.getTestTypeMap().get("embryo"));
            milkFragment = createHomeIntroductionFramgent(BaseApplication.getTestTypeMap().get("milk"));

            fragmentList = new ArrayList<Fragment>();
            fragmentList.add(layeggFragment);
            fragmentList.add(pregnantFragment);
            fragmentList.add(embryoFragment);
            fragmentList.add(milkFragment);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // 替换各容器的内容
            fragmentTransaction.replace(R.id.fragment_two, layeggFragment);
            fragmentTransaction.replace(R.id.fragment_three, pregnantFragment);
            fragmentTransaction.replace(R.id.fragment_four, embryoFragment);
            fragmentTransaction.replace(R.id.fragment_milk, milkFragment);

            // commit only schedules the transaction; committing after the host's state is saved
            // throws, which is why MyTask.onPostExecute checks isStateSaved first.
            fragmentTransaction.commit();
        }
        // 如果是已登录用户
        else {
            // First pass: only layegg and embryo stages with status 2 produce stage-finish cards,
            // and these take the slot before any plan is looked at.
            for (TestDataStage testDataStage : dataStageList) {
                if ("layegg".equals(testDataStage.getBaseTestType().getTestTypeEnName())) {
                    if (layeggFragment == null) {
                        int status = testDataStage.getStatus();
                        if (status == 2) {
                            layeggFragment = createFragmentByStageDataStatus(status, testDataStage.getBaseTestType());
                        }
                    }
                } else if ("embryo".equals(testDataStage.getBaseTestType().getTestTypeEnName())) {
                    if (embryoFragment == null) {
                        int status = testDataStage.getStatus();
                        if (status == 2) {
                            embryoFragment = createFragmentByStageDataStatus(status, testDataStage.getBaseTestType());
                        } 
                    }
                }
            }

            for (TestPlanResult testPlanResult : planResultList) {
                if ("layegg".equals(testPlanResult.getTestPlanStage().getBaseTestType().getTestTypeEnName())) {
                    // The first layegg plan fills an empty slot whatever its status, though
                    // statuses other than 0, 1 and 3 give null and leave the slot open.
                    if (layeggFragment == null) {
                        int status = testPlanResult.getStatus();
                        layeggFragment = createFragmentByPlanStatus(status, testPlanResult.getTestPlanStage().getBaseTestType(), testPlanResult);
                        TestDataStage stage = dataStageMap.get(testPlanResult.getTestPlanStage().getBaseTestType());
                    } else {
                        int status = testPlanResult.getStatus();
                        // A filled layegg slot, even one holding a stage-finish card, is still
                        // replaced by a later plan with status 1 or 3. Example: layegg finished
                        // (stage status 2) followed by a layegg plan with status 3 ends with the
                        // retest card.
                        if (status == 1 || status == 3) {
                            layeggFragment = createFragmentByPlanStatus(status, testPlanResult.getTestPlanStage().getBaseTestType(), testPlanResult);
                        }
                    }
                } else if ("pregnant".equals(testPlanResult.getTestPlanStage().getBaseTestType().getTestTypeEnName())) {
                    // Pregnant and milk take their first plan whose status gives a card; the
                    // embryo branch does the same once no completed embryo stage has filled the
                    // slot.
                    if (pregnantFragment == null) {
                        int status = testPlanResult.getStatus();
                        pregnantFragment = createFragmentByPlanStatus(status, testPlanResult.getTestPlanStage().getBaseTestType(), testPlanResult);
                    }
                } else if ("embryo".equals(testPlanResult.getTestPlanStage().getBaseTestType().getTestTypeEnName())) {
                    if (embryoFragment == null) {
                        int status = testPlanResult.getStatus();
                        if (status != 3 && status != 1) {
                            embryoFragment = createFragmentByPlanStatus(status, testPlanResult.getTestPlanStage().getBaseTestType(), testPlanResult);
                        } else {
                            embryoFragment = createFragmentByPlanStatus(status, testPlanResult.getTestPlanStage().getBaseTestType(), testPlanResult);
                        }
                    }
                } else if ("milk".equals(testPlanResult.getTestPlanStage().getBaseTestType().getTestTypeEnName())) {
                    if (milkFragment == null) {
                        int status = testPlanResult.getStatus();
                        milkFragment = createFragmentByPlanStatus(status, testPlanResult.getTestPlanStage().getBaseTestType(), testPlanResult);
                    }
                }
            }

            // 如果有阶段为空，则设置默认页面
            // hcglow阶段有计划且embryo为空时，embryo显示开始测试界面
            if (hcglowStage != null && hcglowStage.size() > 0) {
                if (embryoFragment == null) {
                    embryoFragment = createHomeStartTestFragment(BaseApplication.getTestTypeMap().get("embryo"), null);
                }
            }
            if (layeggFragment == null) {
                layeggFragment = createHomeIntroductionFramgent(BaseApplication.getTestTypeMap().get("layegg"));
                // layegg阶段默认显示介绍界面
            }
            if (pregnantFragment == null) {
                pregnantFragment = createHomeStartTestFragment(BaseApplication.getTestTypeMap().get("pregnant"), null);
                // pregnant阶段默认显示开始测试界面
            }
            // Reached only when hcglowStage is empty or null and nothing else filled the embryo
            // slot.
            if (embryoFragment == null) {
                embryoFragment = createHomeIntroductionFramgent(BaseApplication.getTestTypeMap().get("embryo"));
            }
            // With no milk card yet, the born date decides: null gives the introduction card, and
            // a set date gives the start-test card.
            if (BaseApplication.getBornDate() == null && milkFragment == null) {
                milkFragment = createHomeIntroductionFramgent(BaseApplication.getTestTypeMap().get("milk"));
                // 未设置宝宝出生日期时milk阶段显示介绍界面
            } else if (BaseApplication.getBornDate() != null && milkFragment == null) {
                milkFragment = createHomeStartTestFragment(BaseApplication.getTestTypeMap().get("milk"), null);
            }
            // The list order matches the four containers replaced below: layegg, pregnant, embryo,
            // milk.
            fragmentList = new ArrayList<Fragment>();
            fragmentList.add(layeggFragment);
            fragmentList.add(pregnantFragment);
            fragmentList.add(embryoFragment);
            fragmentList.add(milkFragment);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // 替换各容器的内容
            fragmentTransaction.replace(R.id.fragment_two, layeggFragment);
            fragmentTransaction.replace(R.id.fragment_three, pregnantFragment);
            fragmentTransaction.replace(R.id.fragment_four, embryoFragment);
            fragmentTransaction.replace(R.id.fragment_milk, milkFragment);
            fragmentTransaction.commit();
        }
        return fragmentList;
    }

    /**
     * Maps a plan status to a card: 0 gives start-test, 1 is first saved back as 0 and then gives
     * start-test, 3 gives retest. Any other status returns null, so the caller moves on to later
     * entries or the defaults.
     */
    private Fragment createFragmentByPlanStatus(int status, BaseTestType testType, TestPlanResult resultPlan) {
        Fragment fragment = null;
        switch (status) {
            case 0 :   // 未开始
                fragment = createHomeStartTestFragment(testType, resultPlan);
                break;
            case 1 :{ // 重置为未开始状态，开始新的测试
                // The status is changed before updateTestPlan, so the stored row and the plan
                // passed to the card both read 0.
                resultPlan.setStatus(0);
                homeService.updateTestPlan(resultPlan);
                fragment = createHomeStartTestFragment(testType, resultPlan);
            }
            break;
            case 3: // 重新测试
                fragment = createHomeReTestFragment(testType, resultPlan);
                break;
        }
        return fragment;
    }

    /**
     * 完成阶段数据 fragment
     */
    private Fragment createFragmentByStageDataStatus(int status, BaseTestType testType) {
        Fragment fragment = null;
        switch (status) {
            case 2 : // 阶段已结束
                fragment = createHomeStageFinishFragment(testType);
                break;
        }
        return fragment;
    }

    /*
        得到首页介绍Fragment
    */
    private Fragment createHomeIntroductionFramgent(BaseTestType testType) {
        HomeIntroductionFramgent homeIntroductionFramgent = new HomeIntroductionFramgent();
        Bundle bundle = new Bundle();

        TestingParamVo testingParam = new TestingParamVo();
        testingParam.setTestType(testType);

        TestDataStage prevDataStage = null;
        if (testType.getTestTypeEnName().equals("layegg")) {
            prevDataStage = dataStageMap.get(BaseApplication.getTestTypeMap().get("egg_quality"));
        } else if (testType.getTestTypeEnName().equals("pregnant")) {
            prevDataStage = dataStageMap.get(BaseApplication.getTestTypeMap().get("layegg"));
        } else if (testType.getTestTypeEnName().equals("embryo")) {
            prevDataStage = dataStageMap.get(BaseApplication.getTestTypeMap().get("pregnant"));
        }

        bundle.putSerializable("testingParam", testingParam);
        bundle.putSerializable("prevDataStage", prevDataStage);
        // The same lastTestType from the latest initData is handed to every introduction card.
        bundle.putSerializable("lastTestType", lastTestType);

        homeIntroductionFramgent.setArguments(bundle);
        return homeIntroductionFramgent;
    }

    /**
     * 开始测试
     */
    private Fragment createHomeStartTestFragment(BaseTestType testType, TestPlanResult resultPlan) {
        HomeStartTestFragment homeStartTestFragment = new HomeStartTestFragment();
        Bundle bundle = new Bundle();

        TestingParamVo testingParam = new TestingParamVo();
        testingParam.setTestType(testType);

        List<TestPlanResult> resultPlanList = new ArrayList<TestPlanResult>();
        resultPlanList.add(resultPlan);
        testingParam.setResultPlans(resultPlanList);

        // Results and stage data come from the stage of the same type; both may be built from a
        // null stage when no stage of that type is stored.
        List<TestDataResult> resultDataList = homeService.getResultDataList(dataStageMap.get(testType));
        testingParam.setResultDatas(resultDataList);
        testingParam.setStageData(dataStageMap.get(testType));

        bundle.putSerializable("testingParam", testingParam);

        homeStartTestFragment.setArguments(bundle);
        return homeStartTestFragment;
    }

    /**
     * Payload holds only the type and a one-element plan list, with no stage data or results.
     */
    private Fragment createHomeTestingFragment(BaseTestType testType, TestPlanResult resultPlan) {
        HomeTestingFragment homeTestingFragment = new HomeTestingFragment();
        Bundle bundle = new Bundle();

        TestingParamVo testingParam = new TestingParamVo();
        testingParam.setTestType(testType);

        List<TestPlanResult> resultPlanList = new ArrayList<TestPlanResult>();
        resultPlanList.add(resultPlan);
        testingParam.setResultPlans(resultPlanList);

        bundle.putSerializable("testingParam", testingParam);

        homeTestingFragment.setArguments(bundle);
        return homeTestingFragment;
    }

    /**
     * Like the testing card, but it also attaches this type's stage data from dataStageMap.
     */
    private Fragment createHomeTestEnterFragment(BaseTestType testType, TestPlanResult resultPlan) {
        HomeTestEnterFragment homeTestEnterFragment = new HomeTestEnterFragment();
        Bundle bundle = new Bundle();

        TestingParamVo testingParam = new TestingParamVo();
        testingParam.setTestType(testType);

        List<TestPlanResult> resultPlanList = new ArrayList<TestPlanResult>();
        resultPlanList.add(resultPlan);
        testingParam.setResultPlans(resultPlanList);
        testingParam.setStageData(dataStageMap.get(testType));

        bundle.putSerializable("testingParam", testingParam);
        homeTestEnterFragment.setArguments(bundle);
        return homeTestEnterFragment;
    }

    /**
     * Carries only the type and its stage data; no plans are attached.
     */
    private Fragment createHomeStageFinishFragment(BaseTestType testType) {
        HomeStageFinishFragment homeStageFinishFragment = new HomeStageFinishFragment();
        Bundle bundle = new Bundle();

        TestingParamVo testingParam = new TestingParamVo();
        testingParam.setTestType(testType);
        testingParam.setStageData(dataStageMap.get(testType));
        bundle.putSerializable("testingParam", testingParam);

        homeStageFinishFragment.setArguments(bundle);
        return homeStageFinishFragment;
    }

    /*
    重新测试
     */
    private Fragment createHomeReTestFragment(BaseTestType testType, TestPlanResult resultPlan) {
        HomeReTestFragment homeReTestFragment = new HomeReTestFragment();
        Bundle bundle = new Bundle();

        TestingParamVo testingParam = new TestingParamVo();
        testingParam.setTestType(testType);

        List<TestPlanResult> resultPlanList = new ArrayList<TestPlanResult>();
        resultPlanList.add(resultPlan);
        testingParam.setResultPlans(resultPlanList);

        List<TestDataResult> resultDataList = homeService.getResultDataList(dataStageMap.get(testType));
        testingParam.setResultDatas(resultDataList);
        testingParam.setStageData(dataStageMap.get(testType));

        bundle.putSerializable("testingParam", testingParam);
        homeReTestFragment.setArguments(bundle);
        return homeReTestFragment;
    }

    @Override
    public void onClick(View view) {
        // With no logged-in user, any click, sync or new period, opens login instead.
        if (BaseApplication.getUser_2() == null) {
            activity.gotoNextActivity(TestHomeActivity.class.getName(), LoginActivity.class.getName());
        } else {
            switch (view.getId()) {
                case R.id.home_sync:
                    // A sync is refused while the countdown testing service is running; otherwise
                    // the user confirms a dialog whose text depends on whether the activity
                    // reports an unfinished testing plan.
                    if (ToolUtil.isServiceRunning(activity, "com.velnodor.suregna.service.CountDownTestingService")) {
                        Toast.makeText(activity, getString(R.string.test_testing), Toast.LENGTH_SHORT).show();
                    } else {
                        if (activity.isHaveTestingPlan()) {
                            ToolUtil.buildAlertDialog(this.activity,
                                    getString(R.string.dialog_title_warning), "您有未完成的测试，如果同步数据将丢失此未完成的测试数据", getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // A new progress dialog is built for each run and
                                            // owned by MyTask, which dismisses it or hands it on
                                            // to reLogin.
                                            ProgressDialog progressDialog = ToolUtil.buildProgressDialog(HomeFragment.this.activity, null, "正在与服务器同步数据，请稍后...");
                                            progressDialog.show();
                                            new MyTask(progressDialog).execute();
                                        }
                                    },
                                    getString(R.string.dialog_cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        } else {
                            ToolUtil.buildAlertDialog(HomeFragment.this.activity,
                                    getString(R.string.dialog_title_hint), "同步需要一些时间，如果您是刚刚登录进来没有必要同步数据", getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            ProgressDialog progressDialog = ToolUtil.buildProgressDialog(HomeFragment.this.activity, null, "正在与服务器同步数据，请稍后...");
                                            progressDialog.show();
                                            new MyTask(progressDialog).execute();
                                        }
                                    },
                                    getString(R.string.dialog_cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }
                    break;
                case R.id.home_new_period:
                    // isStartPeriod always returns true, so only the countdown-service check can
                    // stop NewPeriodActivity from opening.
                    if (isStartPeriod()) {
                        if (ToolUtil.isServiceRunning(activity, "com.velnodor.suregna.service.CountDownTestingService")) {
                            Toast.makeText(activity, getString(R.string.test_testing), Toast.LENGTH_SHORT).show();
                        } else {
                            activity.gotoNextActivity(TestHomeActivity.class.getName(), NewPeriodActivity.class.getName());
                        }
                    }
                    break;
            }

        }
    }

    public boolean isStartPeriod() {
        return true;
    }

    /**
     * Logs in again with the stored username and password; with no user the request is sent with
     * neither field set.
     */
    private void reLogin(ProgressDialog progressDialog) {
        LoginReqBean loginRequest = new LoginReqBean();
        User user = BaseApplication.getUser_2();
        if (user != null) {
            loginRequest.setUsername(user.getUsername());
            loginRequest.setPassword(user.getPassword());
        }
        // The same dialog goes in through the constructor and through setProgressDialog before the
        // login call starts.
        HomeFragment.LoginCallBack loginCallBack = new HomeFragment.LoginCallBack(progressDialog);
        loginCallBack.setProgressDialog(progressDialog);
        ApiRest apiRest = new ApiRest(activity);
        apiRest.login(loginRequest, loginCallBack);
    }

    /**
     * Handles the re-login after a 401 sync: a new token is saved and the sync is retried, and any
     * failure sends the user to login and closes the current activity.
     */
    private class LoginCallBack extends ApiRestCallBack<Map<String, String>> {
        private ProgressDialog progressDialog;
        protected LoginCallBack(ProgressDialog progressDialog) {
            super(HomeFragment.this.activity);
            this.progressDialog = progressDialog;
        }

        @Override
        public void onSucceed(BaseResBean<Map<String, String>> baseRes) {
            // The token is read from the "token" entry of the result map and stored on the
            // in-memory user before it is written to the database.
            String token = baseRes.getResultObj().get("token");
            BaseApplication.getUser_2().setToken(token);
            UserService userService = new UserService(activity);
            int num = userService.modifyUser(BaseApplication.getUser_2());
            // A non-zero row count from modifyUser counts as saved, and the sync runs again with
            // the same dialog; zero is handled like a failed login.
            if (num != 0) {
                new Thread(){
                    @Override
                    public void run() {
                        new MyTask(progressDialog).execute();
                    }
                }.start();
            } else {
                LogUtil.i(TAG, "修改数据库失败！！");
                activity.gotoNextActivity(activity.getClass().getName(), LoginActivity.class.getName());
                activity.finish();
            }
        }

        @Override
        public void onFailure(BaseResBean<Map<String, String>> baseRes) {
            // A failed re-login opens LoginActivity and finishes the current activity.
            LogUtil.i(TAG, "token验证失败,重新登录失败！！");
            activity.gotoNextActivity(activity.getClass().getName(), LoginActivity.class.getName());
            activity.finish();
        }
    }
}
