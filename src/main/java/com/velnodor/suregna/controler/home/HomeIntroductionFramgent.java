/*
 * Fills a home card for one test type, choosing texts, colors and images by the type's English
 * name, and decides whether the action button is shown. onCreateView runs initView, initParam,
 * setListener, initPageColor and pageShow in that order, because the later steps need the views
 * and the testType read from the arguments. While active stage plans exist, the button's
 * visibility follows prevDataStage. With none left, it follows a fixed chain egg_quality, layegg,
 * pregnant, embryo relative to lastTestType. Clicks lead to login, a new-period screen or a
 * type-specific question screen, and are refused with a toast while the countdown testing service
 * runs.
 */
package com.velnodor.suregna.controler.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.BaseFragment;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.main.IntercourseAskActivity;
import com.velnodor.suregna.controler.main.MilkAskActivity;
import com.velnodor.suregna.controler.main.PregnantAskActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.setting.NewPeriodActivity2;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanStage;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.util.AppConfig;
import com.velnodor.suregna.util.ToolUtil;

import java.util.List;

public class HomeIntroductionFramgent extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onCreateView and used for navigation and for the running-service check.
     */
    private BaseActivity activity;
    private BaseTestType testType;
    /**
     * Type of the previous stage, read from the arguments. It is null when absent and then takes
     * the fallback branch in pageShow.
     */
    private BaseTestType lastTestType;
    private ConstraintLayout introductionLayout;
    private TextView introductionTime;
    private FrameLayout introductionButton;
    private TextView buttonText;
    private TextView introductionName;
    private ImageView introductionImage;
    private ImageView homeNewPeriod;
    private HomeService homeService;
    /**
     * Set only for non-milk types. While stage plans are active, a status of 2 is what reveals the
     * button.
     */
    private TestDataStage prevDataStage;
    private TextView textCenter;
    private FrameLayout line;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_introduction_2_7_2, null);
        activity = (BaseActivity) getActivity();
        initView(view);
        initParam();
        setListener();
        initPageColor();
        pageShow();
        return view;
    }

    private void initView(View view) {
        this.introductionLayout = (ConstraintLayout) view.findViewById(R.id.introduction_layout);
        this.introductionTime = (TextView) view.findViewById(R.id.introduction_time);
        this.introductionButton = (FrameLayout) view.findViewById(R.id.introduction_button);
        this.introductionName = (TextView) view.findViewById(R.id.introduction_name);
        this.introductionImage = (ImageView) view.findViewById(R.id.introduction_image);
        this.homeNewPeriod = (ImageView) view.findViewById(R.id.home_new_period);
        this.textCenter = (TextView) view.findViewById(R.id.textCenter);
        this.line = (FrameLayout) view.findViewById(R.id.line);
        this.buttonText = (TextView) view.findViewById(R.id.buttonText);
    }

    private void initParam() {
        Bundle bundle = getArguments();
        // Both values are Serializable extras. testType is taken only from testingParam.
        TestingParamVo testingParam = (TestingParamVo) bundle.getSerializable("testingParam");
        lastTestType = (BaseTestType) bundle.getSerializable("lastTestType");
        if (testingParam != null) testType = testingParam.getTestType();

        // homeService is only created for types other than milk. pageShow calls it when
        // AppConfig.ISASSISANTFLEXIBLE is false and the service exists.
        if (!"milk".equals(testType.getTestTypeEnName())) {
            // Left null when the extra is absent, which hides the button while plans are active.
            if (bundle.getSerializable("prevDataStage") != null)
                prevDataStage = (TestDataStage) bundle.getSerializable("prevDataStage");
            homeService = new HomeService(null);
        }
    }

    private void setListener() {
        introductionButton.setOnClickListener(this);
    }

    /**
     * Branches on the exact English name. Names other than these four keep the layout defaults.
     * layegg changes no background or image, and it is the only branch that shows and wires
     * homeNewPeriod, so the new-period click case is reached only for that type.
     */
    private void initPageColor() {
        if (testType.getTestTypeEnName().equals("milk")) {
            this.introductionLayout.setBackgroundResource(R.drawable.assistant_cd_bg);
            this.introductionName.setText(R.string.milk);
            this.introductionImage.setImageResource(R.drawable.icon_home_milk);
            this.introductionTime.setText(R.string.milk_not_use);
        } else if (testType.getTestTypeEnName().equals("layegg")) {
            this.introductionName.setText(R.string.OvulationPrediction);
            buttonText.setTextColor(getResources().getColor(R.color.layegg));
            this.introductionTime.setText(R.string.only);
            this.homeNewPeriod.setVisibility(View.VISIBLE);
            this.homeNewPeriod.setOnClickListener(this);
        } else if (testType.getTestTypeEnName().equals("pregnant")) {
            this.introductionLayout.setBackgroundResource(R.drawable.assistant_three_bg);
            this.introductionName.setText(R.string.Pregnancy);
            this.introductionImage.setImageResource(R.drawable.icon_start_test2);
            this.introductionTime.setText(R.string.became);
        } else if (testType.getTestTypeEnName().equals("embryo")) {
            this.introductionLayout.setBackgroundResource(R.drawable.pic_hcg_bg);
            // Opaque ARGB literal, with alpha FF.
            line.setBackgroundColor(0xFFF88080);
            this.introductionName.setText(R.string.Embryo);
            this.introductionTime.setText("请您确认怀孕后进行HCG趋势监测\n预测胚胎发育情况");
            textCenter.setText("恭喜您怀孕了");
            buttonText.setTextColor(getResources().getColor(R.color.embryo));
        }

    }

    /**
     * Sets the button label by type. The visibility logic below runs only when the flag is false
     * and homeService exists, so it never runs for milk; in those cases the button keeps the
     * visibility it has in the layout.
     */
    private void pageShow() {
        if (testType.getTestTypeEnName().equals("milk")) {
            buttonText.setText(R.string.milk_introduction);
        } else if (testType.getTestTypeEnName().equals("layegg")) {
            buttonText.setText(R.string.app_home_test_button);
        } else if (testType.getTestTypeEnName().equals("pregnant")) {
            buttonText.setText(R.string.app_home_test_button);
        } else if (testType.getTestTypeEnName().equals("embryo")) {
            buttonText.setText(R.string.app_home_test_button);
        }

        if (!AppConfig.ISASSISANTFLEXIBLE && homeService != null) {
            // Status 1 is the only field set on the template passed to getStagePlan.
            TestPlanStage testPlanStage = new TestPlanStage();
            testPlanStage.setStatus(1);
            List<TestPlanStage> stagePlan = homeService.getStagePlan(testPlanStage);
            if (stagePlan.size() > 0) {
                // Removes plans of type mock_test, sperm or male_fsh. The i-- after a removal
                // stops the element shifted into slot i from being skipped. For example, [a,
                // sperm, mock_test, b] at i=1 becomes [a, mock_test, b], i steps back to 0, and
                // the next pass finds mock_test at 1.
                for (int i = 0; i < stagePlan.size(); i++) {
                    TestPlanStage testPlanStage2 = stagePlan.get(i);
                    if (testPlanStage2.getBaseTestType().getTestTypeEnName().equals("mock_test")
                            || testPlanStage2.getBaseTestType().getTestTypeEnName().equals("sperm")
                            || testPlanStage2.getBaseTestType().getTestTypeEnName().equals("male_fsh")) {
                        stagePlan.remove(i);
                        i--;
                    }
                }
            }

            // When plans remain, only prevDataStage matters: the button is visible for status 2
            // and hidden otherwise or when it is absent.
            if (stagePlan.size() > 0) {
                // 正在执行计划时，不显示下一阶段按钮
                if (this.prevDataStage != null) {
                    if (this.prevDataStage.getStatus().intValue() == 2)
                        this.introductionButton.setVisibility(View.VISIBLE);
                    else
                        this.introductionButton.setVisibility(View.GONE);
                } else {
                    this.introductionButton.setVisibility(View.GONE);
                }
            } else {
                // With no plans left, the previous type decides which current type may continue.
                if (lastTestType != null && (
                        lastTestType.getTestTypeEnName().equals("egg_quality")
                                || lastTestType.getTestTypeEnName().equals("layegg")
                                || lastTestType.getTestTypeEnName().equals("pregnant")
                                || lastTestType.getTestTypeEnName().equals("embryo"))) {
                    // Each previous type enables only its successor: egg_quality to layegg, layegg
                    // to pregnant, pregnant to embryo. An embryo previous type hides the button
                    // for every current type. For example, with last layegg, a current pregnant
                    // shows the button and a current embryo hides it.
                    if (lastTestType.getTestTypeEnName().equals("egg_quality")) {
                        if (testType.getTestTypeEnName().equals("layegg")) {
                            introductionButton.setVisibility(View.VISIBLE);
                        } else {
                            introductionButton.setVisibility(View.GONE);
                        }
                    } else if (lastTestType.getTestTypeEnName().equals("layegg")) {
                        if (testType.getTestTypeEnName().equals("pregnant")) {
                            introductionButton.setVisibility(View.VISIBLE);
                        } else {
                            introductionButton.setVisibility(View.GONE);
                        }
                    } else if (lastTestType.getTestTypeEnName().equals("pregnant")) {
                        if (testType.getTestTypeEnName().equals("embryo")) {
                            introductionButton.setVisibility(View.VISIBLE);
                        } else {
                            introductionButton.setVisibility(View.GONE);
                        }
                    } else {
                        introductionButton.setVisibility(View.GONE);
                    }
                } else {
                    // Without a recognised previous type, only egg_quality and layegg show the
                    // button.
                    if (testType.getTestTypeEnName().equals("egg_quality") || testType.getTestTypeEnName().equals("layegg"))
                        introductionButton.setVisibility(View.VISIBLE);
                    else
                        introductionButton.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both cases check for the countdown testing service by class name, and a running service
        // stops the navigation.
        switch (v.getId()) {
            // 点击开始新周期
            case R.id.home_new_period:
                if (ToolUtil.isServiceRunning(activity, "com.velnodor.suregna.service.CountDownTestingService")) {
                    Toast.makeText(activity, getString(R.string.test_testing), Toast.LENGTH_SHORT).show();
                    break;
                } else if (BaseApplication.getUserInfo() != null && BaseApplication.getUser_2() != null) {
                    activity.gotoNextActivity(TestHomeActivity.class.getName(), NewPeriodActivity2.class.getName());
                } else {
                    activity.gotoNextActivity(TestHomeActivity.class.getName(), LoginActivity.class.getName());
                }
                break;
            case R.id.introduction_button:
                // Only user_2 is checked here, while the new-period case needs both user objects.
                // The fragment flag is set to 1 after login is started.
                if (BaseApplication.getUser_2() == null) {
                    activity.gotoNextActivity(TestHomeActivity.class.getName(), LoginActivity.class.getName());
                    ToolUtil.setFragmentFlag(activity, 1);
                } else {
                    if (ToolUtil.isServiceRunning(activity, "com.velnodor.suregna.service.CountDownTestingService")) {
                        Toast.makeText(activity, getString(R.string.test_testing), Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        // Pregnant, embryo and milk each open their own question screen.
                        if (testType.getTestTypeEnName().equals("pregnant")) {
                            activity.gotoNextActivity(TestHomeActivity.class.getName(), IntercourseAskActivity.class.getName());
                        }
                        //胚胎监测
                        else if (testType.getTestTypeEnName().equals("embryo")) {
                            activity.gotoNextActivity(TestHomeActivity.class.getName(), PregnantAskActivity.class.getName());
                        }
                        //牛奶检测
                        else if (testType.getTestTypeEnName().equals("milk")) {
                            activity.gotoNextActivity(TestHomeActivity.class.getName(), MilkAskActivity.class.getName());
                        }
                        else {
                            // Any other type, such as layegg or egg_quality, goes to
                            // NewPeriodActivity2 with a new TestingParamVo that carries only the
                            // test type.
                            Bundle bundle = new Bundle();
                            TestingParamVo testingParam = new TestingParamVo();
                            testingParam.setTestType(testType);
                            bundle.putSerializable("testingParam", testingParam);
                            activity.gotoNextActivity(TestHomeActivity.class.getName(), NewPeriodActivity2.class.getName(), bundle);
                        }
                    }
                }
                break;
        }
    }


}
