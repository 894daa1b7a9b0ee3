/*
 * Runs a timed test screen and then swaps in its result view, all inside the single
 * R.id.countdown_fragment container. onCreate binds views, reads the extras, creates the testing
 * service and labels the test type. It then places one fragment: a finish fragment when a
 * TestFinishVo was passed in, otherwise the countdown fragment built from the testing parameters
 * and the dilution flag. The countdown fragment reports back through the listener methods:
 * onTestFinish replaces it with a finish fragment, and onOpenWarning and onCloseWarning drive a
 * warning banner. Back, the close icon and the quit and finish callbacks lead to the test home
 * screen, except that leaving is refused for a mock test while the countdown service runs.
 */
package com.velnodor.suregna.controler.testing;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.entity.vo.TestFinishVo;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.process.main.CurrentPeriodTestDataService;
import com.velnodor.suregna.process.testing.TestingService;
import com.velnodor.suregna.util.ToolUtil;

import java.util.List;

public class CountDownTestingActivity extends BaseActivity implements CountDownTestingActivityFragment.OnCountDownTestingFragmentListener,
        TestFinishFragment.OnTestFinishFragmentListener{

    private static final String TAG = CountDownTestingActivity.class.getSimpleName();

    // 页面元素
    private RelativeLayout warningLayout;
    private TextView warningMessage;
    private TextView warningHuanXin;
    private TextView testTypeName;
    private ImageView cdClose;

    // 服务
    private TestingService testingService;

    // 数据
    private BaseTestType testType;
    /**
     * Set only when the "testingParam" extra is present; the countdown fragment is built from it.
     */
    private TestingParamVo testingParam;
    private boolean diluted;
    /**
     * Set only when the "testFinishVo" extra is present; its presence makes the screen open
     * straight on the finish view.
     */
    private TestFinishVo testFinishVo;
    private String toActivity; // 传递过来的Activity
    private Bundle bundle;
    /**
     * Kept so onTestFinish can remove it; stays null when the activity starts on the finish view
     * or restores a finish fragment.
     */
    private CountDownTestingActivityFragment countDownTestingActivityFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countdown_testing);

        initViewById();
        initParam();
        initObject();
        initPage();
        initFrament();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onBackPressed() {
        // System back goes through the same service check as the close icon instead of simply
        // closing.
        back();
    }

    private void initViewById() {
        cdClose = (ImageView) findViewById(R.id.countdown_close);
        testTypeName = (TextView) findViewById(R.id.test_type_name);
        warningLayout = (RelativeLayout) findViewById(R.id.warningLayout);
        warningMessage = (TextView) findViewById(R.id.warningMessage);
        warningHuanXin = (TextView) findViewById(R.id.warningHuanXin);
        cdClose.setOnClickListener(buildCloseButtonListener());
    }

    private void initParam() {
        bundle = getIntent().getExtras();
        if (bundle.getSerializable("testingParam") != null) {
            testingParam = (TestingParamVo) bundle.getSerializable("testingParam");
            testType = testingParam.getTestType();
        }
        // This check runs after the testing-parameter one, so the finish object's test type wins
        // when both extras are given.
        if (bundle.getSerializable("testFinishVo") != null) {
            testFinishVo = (TestFinishVo) bundle.getSerializable("testFinishVo");
            testType = testFinishVo.getTestType();
        }
        toActivity = bundle.getString("toActivity");
        // A missing flag means an undiluted test.
        diluted = bundle.getBoolean("diluted", false);
    }

    private void initObject() {
        testingService = new TestingService(this);
    }

    private void initPage() {
        // The label is the localized type name followed by "测试"; a null or unlisted type leaves
        // the layout's text.
        if (testType != null) {
            if (testType.getTestTypeEnName().equals("sperm")) {
                testTypeName.setText(this.getResources().getString(R.string.SemenText) + "测试");
            } else if (testType.getTestTypeEnName().equals("male_fsh")) {
                testTypeName.setText(this.getResources().getString(R.string.ManTest) + "测试");
            } else if (testType.getTestTypeEnName().equals("egg_quality")) {
                testTypeName.setText(this.getResources().getString(R.string.Oocytes) + "测试");
            } else if (testType.getTestTypeEnName().equals("layegg")) {
                testTypeName.setText(this.getResources().getString(R.string.OvulationPrediction) + "测试");
            } else if (testType.getTestTypeEnName().equals("pregnant")) {
                testTypeName.setText(this.getResources().getString(R.string.Pregnancy) + "测试");
            } else if (testType.getTestTypeEnName().equals("embryo")) {
                testTypeName.setText(this.getResources().getString(R.string.Embryo) + "测试");
            } else if (testType.getTestTypeEnName().equals("mock_test")) {
                testTypeName.setText(this.getResources().getString(R.string.Mock) + "测试");
            }
        }
    }

    private void initFrament() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // After recreation the fragment manager already holds the earlier fragment; adding again
        // would stack a second one in the container, so only the reference is recovered.
        Fragment restored = fragmentManager.findFragmentById(R.id.countdown_fragment);
        if (restored != null) {
            if (restored instanceof CountDownTestingActivityFragment) {
                countDownTestingActivityFragment = (CountDownTestingActivityFragment) restored;
            }
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (null != testFinishVo) {
            fragmentTransaction.add(R.id.countdown_fragment, TestFinishFragment.newInstance(testFinishVo), null);
        } else {
            countDownTestingActivityFragment = CountDownTestingActivityFragment.newInstance(testingParam, diluted);
            fragmentTransaction.add(R.id.countdown_fragment, countDownTestingActivityFragment, null);
        }
        fragmentTransaction.commit();
    }

    private View.OnClickListener buildCloseButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        };
    }

    /**
     * 跳转
     */
    private void gotoNextActivity() {
        // Opens the test home screen and finishes this one; quit, finish and back all end here.
        gotoNextActivity(this.getClass().getName(), TestHomeActivity.class.getName());
        finish();
    }

    @Override
    public void onQuitTest() {
        gotoNextActivity();
    }

    @Override
    public void onTestFinish(List<TestDataResult> resultList, int errCode) {
        CurrentPeriodTestDataService cService = new CurrentPeriodTestDataService(this);
        // The results and error code are turned into a finish value object for this activity's
        // test type.
        TestFinishVo testFinishVo = cService.buildTestFinishVo(testType, resultList, errCode);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(countDownTestingActivityFragment);
        ft.add(R.id.countdown_fragment, TestFinishFragment.newInstance(testFinishVo), null);
        // Allows the swap even after the activity state has been saved, for example when the
        // countdown ends while the screen is hidden; the change can then be lost if the activity
        // is recreated.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onOpenWarning(String message, boolean isHuanXinNong) {
        // A banner click only leads to gotoHuanXinActivity when the flag is set; otherwise the
        // listener is cleared so a click handler from an earlier warning does not linger.
        if(isHuanXinNong){
            warningHuanXin.setVisibility(View.VISIBLE);
            warningLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoHuanXinActivity();
                }
            });
        }else {
            warningHuanXin.setVisibility(View.GONE);
            warningLayout.setOnClickListener(null);
        }
        warningMessage.setText(message);
        warningLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCloseWarning() {
        // Clearing text, visibility and listener returns the banner to its initial hidden state.
        warningMessage.setText("");
        warningLayout.setVisibility(View.GONE);
        warningLayout.setOnClickListener(null);
    }

    /**
     * 判断App是否在后台
     */
    public static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        // Only the first process whose name equals the package is checked: it counts as background
        // only for IMPORTANCE_BACKGROUND, so other importance levels return false, as does no
        // matching entry.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    Log.i("后台", appProcess.processName);
                    return true;
                } else {
                    Log.i("前台", appProcess.processName);
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public void onClickFinish() {
        gotoNextActivity();

    }

    private void back() {
        // While the countdown service named here is running, a mock test cannot be left and only a
        // toast is shown; other types show a toast that testing continues in the background and
        // then leave. When the service is not running the screen is left at once.
        if (ToolUtil.isServiceRunning(this, "com.velnodor.suregna.service.CountDownTestingService")) {
            if ("mock_test".equals(testType.getTestTypeEnName())) {
                Toast.makeText(this, "正在测试不能退出！", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(this, "优孕保将在后台持续为您检测！", Toast.LENGTH_SHORT).show();
        }
        gotoNextActivity();
    }
}
