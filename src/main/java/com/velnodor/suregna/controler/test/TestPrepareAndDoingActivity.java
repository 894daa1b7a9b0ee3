/*
 * Runs the countdown screen of a reagent test. It reads the test parameters and reagent data from
 * the launching intent, asks the factory to start the countdown service unless one is already
 * running, and binds to it. The service reports back through OnCountDownListener, whose callbacks
 * update the countdown, the progress ring, the step label and the warning bar. When the test
 * finishes, the listener unbinds, stops the service and forwards the result to a result screen.
 * The user can abort through a confirm dialog, which returns home, or request immediate analysis;
 * the back key does nothing.
 */
package com.velnodor.suregna.controler.test;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selledor.service.api.home.bean.ReagentResponse;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.testing.RoundProgressBar;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.entity.vo.TestFinishVo;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.framework.ui.activity.BaseCurrentTestResultActivity;
import com.velnodor.suregna.process.main.CurrentPeriodTestDataService;
import com.velnodor.suregna.process.main.TestResultProcessBean;
import com.velnodor.suregna.process.testing.TestingService;
import com.velnodor.suregna.service.CountDownTestingService;
import com.velnodor.suregna.service.TestingServiceFactory;
import com.velnodor.suregna.util.AppConfig;
import com.velnodor.suregna.util.ToolUtil;

import java.util.ArrayList;
import java.util.List;

public class TestPrepareAndDoingActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Created in initObject; it is used only by stopTest, which hands it the plan list when the
	 * user aborts.
	 */
	private TestingService testingService;

	/**
	 * Starts and stops the countdown service; onCreate must run initObject before this is used.
	 */
	private TestingServiceFactory testingServiceFactory;

	private RelativeLayout topBackground;

	private TextView countdownText;// 倒计时显示
	private TextView warningHuanXin;

	private TextView textTitleType;

	private TextView textTitleHint;

	private TextView countdownStep;// 测试步骤

	private TextView countdownPercent;// 情况显示

	private TextView countdownPercentSign;// 情况显示

	private String barcode = null;

	private RelativeLayout warningLayout;

	private TextView warningMessage;

	private TextView text2Result;

	// 测试次数
	private int times = 0;

	/**
	 * Both come from the intent extras and are only forwarded to the countdown service when it is
	 * started.
	 */
	private String barcode4ImageName = null;
	private String barcode2Server = null;
	// 化验单列表
	private List<TestPlanResult> planResultList = new ArrayList<TestPlanResult>();

	private TestPlanResult testPlanResult;

	private List<TestDataResult> resultDatas;

	private TestingParamVo testingParamVo;

	private RoundProgressBar progressBar;

	private ReagentResponse reagentResponse;

	/**
	 * Read from the extras with a default of false; it is forwarded to the service, and for embryo
	 * tests it also shows the extra alert view.
	 */
	private boolean diluted;

	/**
	 * Assigned only in onServiceConnected, so it is null until the first bind completes.
	 */
	private CountDownTestingService.TestBinder testBinder;

	/**
	 * Guards every unbindService call, so the connection is never unbound twice; it is cleared on
	 * disconnect, finish, abort and destroy.
	 */
	private boolean isServiceConnected = false;

	/**
	 * Each successful bind registers the listener and starts the test, so binding is what actually
	 * kicks off the countdown.
	 */
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			testBinder = (CountDownTestingService.TestBinder) binder;
			// The listener is registered before startTest so that the first callbacks from the
			// service already reach this screen.
			testBinder.setOnCountDownListener(onCountDownListener);
			testBinder.startTest();
			isServiceConnected = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			isServiceConnected = false;
		}
	};

	private BaseTestType testType;

	/**
	 * Mirrors the last step reported by the service: 0 is the reaction stage and 1 is the analysis
	 * stage; onClick skips the confirmation dialog when it is 1.
	 */
	private int testStep = 0;

	/**
	 * Callbacks the countdown service invokes; the only implementation is onCountDownListener
	 * below.
	 */
	public interface OnCountDownListener {

		public void onCountDown(int minuter, int second);

		public void onPercentChange(int percent);

		public void onTestStepChange(int step);

		public void onOpenWarning(String warningText, boolean needHuanXin);

		public void onCloseWarning();

		public void onGetBarCodeError();

		public void onVerifyBarCodeError();

		public void onTestFinish(int result, TestResultProcessBean bean);
	}

	private OnCountDownListener onCountDownListener = new OnCountDownListener() {

		@Override
		public void onCountDown(int minute, int second) {
			// Zero-pads both fields: minute 5 and second 7 give the prefix plus "05:07", while
			// values of 10 or more are shown unchanged.
			countdownText.setText(getResources().getString(
					R.string.testing_count_down)
					+ (minute < 10 ? "0" + minute : minute)
					+ ":"
					+ (second < 10 ? "0" + second : second));
		}

		@Override
		public void onPercentChange(int percent) {
			setPercent(percent);
		}

		@Override
		public void onTestStepChange(final int step) {
			testStep = step;
			// Step 0 shows the reaction stage; any other step shows the analysis stage and
			// replaces the countdown with a notice that data transfer takes one to two minutes.
			if (step == 0)
				countdownStep.setText("试剂反应阶段");
			else {
				countdownStep.setText("结果分析阶段");
				countdownText.setText("正在传输数据大约需要1-2分钟，请耐心等待");
			}
		}

		@Override
		public void onOpenWarning(final String warnText, boolean huanXin) {
			// When huanXin is true, the whole warning bar becomes clickable and opens
			// gotoHuanXinActivity; otherwise the listener is cleared so a click handler from an
			// earlier warning does not linger.
			if (huanXin) {
				warningHuanXin.setVisibility(View.VISIBLE);
				warningLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						gotoHuanXinActivity();
					}
				});
			} else {
				warningHuanXin.setVisibility(View.GONE);
				warningLayout.setOnClickListener(null);
			}
			warningMessage.setText(warnText);
			warningLayout.setVisibility(View.VISIBLE);

		}

		@Override
		public void onCloseWarning() {
			// Closing the bar clears its text, hides it and drops its click handler.
			warningMessage.setText("");
			warningLayout.setVisibility(View.GONE);
			warningLayout.setOnClickListener(null);
		}

		@Override
		public void onGetBarCodeError() {
			// When VERIFY_BARCODE_HINT is set, both dialog buttons dismiss the dialog and restart
			// the test through the binder; otherwise an error dialog is shown and the test is not
			// restarted.
			if (AppConfig.VERIFY_BARCODE_HINT) {
				ToolUtil.buildAlertDialog(
						TestPrepareAndDoingActivity.this,
						getString(R.string.dialog_title_hint),
						getString(R.string.startTest_dialog_reagent_hint),
						getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								testBinder.startTest();
							}
						},
						getString(R.string.dialog_cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								testBinder.startTest();
							}
						}).show();

			} else {
				ToolUtil.buildAlertDialog(
						TestPrepareAndDoingActivity.this,
						getString(R.string.dialog_title_error),
						getString(R.string.startTest_dialog_reagent_exception))
						.show();
			}

		}

		@Override
		public void onVerifyBarCodeError() {

		}

		@Override
		public void onTestFinish(int result, TestResultProcessBean bean) {
			// Unbinds before stopping the service and clears the flag so that onDestroy does not
			// unbind a second time.
			if (isServiceConnected) {
				unbindService(connection);
				isServiceConnected = false;
			}
			testingServiceFactory
					.stopCountDownTestingService(TestPrepareAndDoingActivity.this);
			finishTest(bean, result);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_prepare_doing);
		// The order matters: initParam fills the fields that initView reads, and initObject
		// creates the factory before it is used just below.
		initParam();
		initView();
		initObject();
		// The check matches the service by its class-name string. When a service is already
		// running, for example after the activity is recreated, only the bind below takes place.
		if (!ToolUtil
				.isServiceRunning(
						this,
						"com.velnodor.suregna.service.CountDownTestingService")) {
			testingServiceFactory.startCountDownTestingService(this,
					testingParamVo, diluted, barcode4ImageName, barcode2Server,
					reagentResponse);
		}
		// BIND_AUTO_CREATE creates the service if it is not running; the connection callback then
		// starts the test.
		Intent service = new Intent(this, CountDownTestingService.class);
		bindService(service, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (isServiceConnected) {
			unbindService(connection);
		}
		isServiceConnected = false;
		super.onDestroy();
	}

	private void initObject() {
		testingService = new TestingService(this);
		testingServiceFactory = new TestingServiceFactory();
	}

	private void initParam() {
		// The extras must contain reagentResponse, because its barcode is read without a null
		// check.
		Bundle bundle = getIntent().getExtras();
		testingParamVo = (TestingParamVo) bundle.getSerializable("testingParam");
		reagentResponse = (ReagentResponse) bundle
				.getSerializable("reagentResponse");
		diluted = bundle.getBoolean("diluted", false);
		barcode4ImageName = bundle.getString("barcode4ImageName");
		barcode2Server = bundle.getString("barcode2Server");
		barcode = reagentResponse.getBarcode();

		if (testingParamVo != null) {
			testType = testingParamVo.getTestType();
			resultDatas = testingParamVo.getResultDatas();
			// Counts this test as the next attempt: no earlier result data gives 1, and three
			// earlier results give 4.
			if (resultDatas == null)
				times = 1;
			else {
				times = resultDatas.size() + 1;
			}
			List<TestPlanResult> resultPlans = testingParamVo.getResultPlans();
			// Only the first plan result is kept.
			if (resultPlans != null && resultPlans.size() > 0) {
				this.testPlanResult = resultPlans.get(0);
			}

		}
	}

	private void initView() {
		progressBar = (RoundProgressBar) this
				.findViewById(R.id.countdown_progressBar);
		topBackground = (RelativeLayout) this.findViewById(R.id.top);

		countdownPercent = (TextView) this
				.findViewById(R.id.countdown_percent);
		countdownPercentSign = (TextView) this
				.findViewById(R.id.countdown_percent_sign);

		countdownStep = (TextView) this.findViewById(R.id.countdown_testing_text);// 测试步骤

		countdownText = (TextView) this.findViewById(R.id.text_count_down);
		textTitleType = (TextView) this.findViewById(R.id.title_text);
		textTitleHint = (TextView) this.findViewById(R.id.text_countdown_hint);

		text2Result = (TextView) findViewById(R.id.text_2_Result);
		// The immediate-analysis link is hidden when the app configuration does not allow an
		// immediate test.
		if (!BaseApplication.getAppConfigResponse().isAllowImmediateTest()) {
			text2Result.setVisibility(View.GONE);
		}
		warningLayout = (RelativeLayout) this.findViewById(R.id.warningLayout);
		warningMessage = (TextView) this.findViewById(R.id.warningMessage);
		warningHuanXin = (TextView) this.findViewById(R.id.warningHuanXin);
		progressBar.setCricleProgressColor(getResources()
				.getColor(R.color.white));
		textTitleType.setText(testType.getTestTypeName());
		// The header colour is chosen by the English test-type name; any other name keeps the
		// layout's default background.
		if (testType.getTestTypeEnName().equals("layegg")) {
			topBackground.setBackgroundColor(getResources().getColor(
					R.color.layegg));
		} else if (testType.getTestTypeEnName().equals("pregnant")) {
			topBackground.setBackgroundColor(getResources().getColor(
					R.color.pregnant));
		} else if (testType.getTestTypeEnName().equals("embryo")) {// 胚胎测试
			topBackground.setBackgroundColor(getResources().getColor(
					R.color.embryo));
			if (diluted)
				findViewById(R.id.textView_need_alert).setVisibility(
						View.VISIBLE);
		} else if (testType.getTestTypeEnName().equals("milk")) {
			topBackground.setBackgroundColor(getResources().getColor(
					R.color.egg_quality));
		}
		// The reactive time is divided by 60 using integer division, so 330 is shown as 5.
		String tips = "如果试剂在滴入或浸入" + reagentResponse.getPaperInfo().getSampleTypeTitle()
				+ "后大约过" + reagentResponse.getReactiveTime() / 60
				+ "分钟了，可点击立即分析结果>>";
		text2Result.setText(tips);
		text2Result.setOnClickListener(this);

		textTitleHint.setText("在测试完成前,请保留" + reagentResponse.getPaperInfo().getSampleTypeTitle());// 加样提示
		this.findViewById(R.id.countdown_close).setOnClickListener(this);
	}

	private void stopTest() {
		// The test is stopped in the service and unbound only while the activity is bound. The
		// service itself is always stopped, and the user is sent home.
		if (isServiceConnected) {
			testBinder.stopTest();
			unbindService(connection);
			isServiceConnected = false;
		}
		testingServiceFactory
				.stopCountDownTestingService(TestPrepareAndDoingActivity.this);
		testingService.stopTest(planResultList);
		gotoNextActivity(this.getClass().getName(),
				TestHomeActivity.class.getName());
		finish();
	}

	/**
	 * Builds the finish data from the bean's result list, which is null when there is no bean; the
	 * comment and reagent are copied only when both the bean and the finish data exist.
	 */
	private void finishTest(TestResultProcessBean bean, int result) {
		CurrentPeriodTestDataService service = new CurrentPeriodTestDataService(
				this);
		List<TestDataResult> testDataResultList = null;
		if (null != bean)
			testDataResultList = bean.getTestDataResultList();
		TestFinishVo finishVo = service.buildTestFinishVo(testType,
				testDataResultList, result);
		if (bean != null && finishVo != null) {
			finishVo.setComment(bean.getComment());
			finishVo.setReagentResponse(bean.getReagentResponse());
		}
		Bundle bundle = new Bundle();
		bundle.putSerializable("testFinishVo", finishVo);
		// Null finish data goes to BaseCurrentTestResultActivity. So do embryo tests for users
		// with isHcgNewUi set, and all layegg tests; every other type goes to
		// TestFinishResultActivity.
		if (finishVo == null) {
			gotoNextActivity(this.getClass().getName(),
					BaseCurrentTestResultActivity.class.getName(), bundle);
		} else if (("embryo".equalsIgnoreCase(finishVo
				.getTestType().getTestTypeEnName()) && BaseApplication
				.getUserInfo().isHcgNewUi())
				|| "layegg"
						.equalsIgnoreCase(finishVo.getTestType()
								.getTestTypeEnName())) {
			gotoNextActivity(this.getClass().getName(),
					BaseCurrentTestResultActivity.class.getName(), bundle);
		} else {
			gotoNextActivity(this.getClass().getName(),
					TestFinishResultActivity.class.getName(), bundle);
		}
		// Finishing here keeps the countdown screen out of the back stack once a result screen is
		// open.
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.countdown_close:
			// Only the positive button aborts the test; cancel just closes the dialog.
			ToolUtil.buildAlertDialog(
					TestPrepareAndDoingActivity.this,
					getString(R.string.countDownTest_button_stop),
					getString(R.string.countDownTest_button_stop_waining),
					getString(R.string.countDownTest_button_stop_quit),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							stopTest();
						}
					}, getString(R.string.dialog_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
			break;
		case R.id.text_2_Result:
			// Asks for confirmation unless the user has opted out of the question or the analysis
			// step has already begun.
			if (!BaseApplication.isSelectNotAsk() && testStep != 1) {
				showAskDialog();
			} else {
				// startTestNow returns 0 while analysing and 1 while verifying the reagent. Any
				// other value, or a service not yet connected, shows no toast.
				int state = isServiceConnected ? testBinder.startTestNow() : -1;
				if (state == 0) {
					Toast.makeText(this, "正在分析结果,请稍后", Toast.LENGTH_SHORT)
							.show();
				} else if (state == 1) {
					Toast.makeText(this, "正在验证试剂,请稍后", Toast.LENGTH_SHORT)
							.show();
				}
			}

			break;
		}
	}

	/**
	 * The dialog's checkbox sets the not-ask preference, and its confirm button calls startTestNow
	 * with the same state handling as onClick's direct path.
	 */
	private void showAskDialog() {
		String tips = "点击会立即分析测试结果！试剂和"
				+ reagentResponse.getPaperInfo().getSampleTypeTitle() + "反应约"
				+ reagentResponse.getReactiveTime() / 60
				+ "分钟结果有效，请注意控制反应时间！确定要立即分析吗？";
		ToolUtil.buildAlertDialog(TestPrepareAndDoingActivity.this, new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The choice is saved as soon as the box is toggled, not when the dialog is
				// confirmed.
				BaseApplication.setSelectNotAsk(isChecked);
			}
		}, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int state = isServiceConnected ? testBinder.startTestNow() : -1;
				if (state == 0) {
					Toast.makeText(TestPrepareAndDoingActivity.this,
							"正在分析结果,请稍后", Toast.LENGTH_SHORT).show();
				} else if (state == 1) {
					Toast.makeText(TestPrepareAndDoingActivity.this,
							"正在验证试剂,请稍后", Toast.LENGTH_SHORT).show();
				}
			}
		}, tips).show();

	}

	/**
	 * One value drives both the ring and the number label; the percent sign is a separate view
	 * that is left unchanged.
	 */
	private void setPercent(int percent) {
		progressBar.setProgress(percent);
		countdownPercent.setText(percent + "");
	}

	/**
	 * 覆盖返回键
	 */
	@Override
	public void onBackPressed() {
	}

}
