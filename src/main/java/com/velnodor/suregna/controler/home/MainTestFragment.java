/*
 * Shows a home page with three buttons, each of which opens a different ask screen from
 * TestHomeActivity: MenstruationAskActivity, IntercourseAskActivity or PregnantAskActivity.
 * onCreateView inflates the layout and binds the buttons. onActivityCreated then reads the
 * fragment arguments, attaches this fragment as the click listener and sets the button labels.
 * That order matters because setListener and pageShow use the buttons that initView assigned.
 * Every click passes the same gate: no user means the login screen, and a running countdown
 * testing service means a toast instead of navigation.
 */
package com.velnodor.suregna.controler.home;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.main.IntercourseAskActivity;
import com.velnodor.suregna.controler.main.MenstruationAskActivity;
import com.velnodor.suregna.controler.main.PregnantAskActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.util.ToolUtil;

/**
 * 首页测试Fragment
 */
public class MainTestFragment extends Fragment implements View.OnClickListener {
	private Button btnTwo;
	private Button btnThree;
	private Button btnFour;
	/**
	 * Cast from getActivity in onCreateView, so the host must extend BaseActivity or that cast
	 * throws; every navigation in onClick goes through it.
	 */
	private BaseActivity activity;
	/**
	 * Taken from the "testingParam" argument's TestingParamVo; stays null when there are no
	 * arguments or that entry is absent.
	 */
	private BaseTestType testType;
	private TestDataStage prevDataStage;
	private BaseTestType lastTestType;
	private HomeService homeService;
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// Inflated with a null root, so it is not attached to any parent here and gets no layout
		// params from one.
		View view = inflater.inflate(R.layout.fragment_main_test, null);
		activity = (BaseActivity) getActivity();
		initView(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments are read here, before any click can arrive, so testType is ready when btnTwo
		// builds its bundle.
		initParam();
		setListener();
		pageShow();
	}

	public void initView(View view) {
		btnTwo = (Button) view.findViewById(R.id.introduction_two_button);
		btnThree = (Button) view.findViewById(R.id.introduction_three_button);
		btnFour = (Button) view.findViewById(R.id.introduction_four_button);
	}
	
	/**
	 * When getArguments returns null, nothing is set: testType, lastTestType and prevDataStage
	 * stay null and homeService is never created.
	 */
	private void initParam() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			TestingParamVo testingParam = (TestingParamVo) bundle
					.getSerializable("testingParam");
			lastTestType = (BaseTestType) bundle
					.getSerializable("lastTestType");
			// The cast only runs when the entry is present, so a missing "prevDataStage" leaves
			// the field as it was.
			if (bundle.getSerializable("prevDataStage") != null) {
				prevDataStage = (TestDataStage) bundle
						.getSerializable("prevDataStage");
			}

			if (testingParam != null) {
				testType = testingParam.getTestType();
			}
			homeService = new HomeService(null);
		}
	}
	

	private void setListener() {
		btnTwo.setOnClickListener(this);
		btnThree.setOnClickListener(this);
		btnFour.setOnClickListener(this);
	}
	
	private void pageShow() {
		btnTwo.setText("来月经啦！");
		btnThree.setText("啪啪啦！");
		btnFour.setText("有宝宝啦！");
	}

	@Override
	public void onClick(View v) {
		
		// Dispatch compares the clicked view by identity with the three buttons bound in initView;
		// a view that matches none of them does nothing.
		if (v == btnTwo) {
			if (BaseApplication.getUser_2() != null) {
				if (ToolUtil.isServiceRunning(activity,
						"com.velnodor.suregna.service.CountDownTestingService")) {
					// The 0 duration is Toast.LENGTH_SHORT; the toast replaces navigation while
					// the named service is reported as running.
					Toast.makeText(activity, getString(R.string.test_testing),
							0).show();
				} else {
					// Only this button forwards data: it wraps testType, which may be null, in a
					// new TestingParamVo under the same "testingParam" key this fragment reads.
					Bundle bundle = new Bundle();
					TestingParamVo testingParam = new TestingParamVo();
					testingParam.setTestType(testType);
					bundle.putSerializable("testingParam", testingParam);
					activity.gotoNextActivity(TestHomeActivity.class.getName(),
							MenstruationAskActivity.class.getName(), bundle);

				}
			} else {
				// Without a user, the login screen is opened and ToolUtil.setFragmentFlag is
				// called with 1; the other two buttons repeat this branch exactly.
				activity.gotoNextActivity(TestHomeActivity.class.getName(),
						LoginActivity.class.getName());
				ToolUtil.setFragmentFlag(activity, 1);
			}
		} else if (v == btnThree) {
			if (BaseApplication.getUser_2() != null) {
				if (ToolUtil.isServiceRunning(activity,
						"com.velnodor.suregna.service.CountDownTestingService")) {
					Toast.makeText(activity, getString(R.string.test_testing),
							0).show();
				} else {
					activity.gotoNextActivity(TestHomeActivity.class.getName(),
							IntercourseAskActivity.class.getName());
				}
			} else {
				activity.gotoNextActivity(TestHomeActivity.class.getName(),
						LoginActivity.class.getName());
				ToolUtil.setFragmentFlag(activity, 1);
			}
		} else if (v==btnFour) {
			if (BaseApplication.getUser_2() != null) {
				if (ToolUtil.isServiceRunning(activity,
						"com.velnodor.suregna.service.CountDownTestingService")) {
					Toast.makeText(activity, getString(R.string.test_testing),
							0).show();
				} else {
					activity.gotoNextActivity(TestHomeActivity.class.getName(),
							PregnantAskActivity.class.getName());
				}
			} else {
				activity.gotoNextActivity(TestHomeActivity.class.getName(),
						LoginActivity.class.getName());
				ToolUtil.setFragmentFlag(activity, 1);
			}
		}
	}
}
