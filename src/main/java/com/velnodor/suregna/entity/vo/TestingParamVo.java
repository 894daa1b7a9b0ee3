/*
 * Gathers what a test run works with: result and plan lists, the DeviceTestModel settings, the
 * test type, the stage and milk results, each passed through a plain getter and setter pair.
 */
package com.velnodor.suregna.entity.vo;

import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataResultMilk;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanResult;

import java.io.Serializable;
import java.util.List;

public class TestingParamVo implements Serializable {
	/**
	 * A fixed serial version keeps serialized instances readable across compatible builds.
	 */
	private static final long serialVersionUID = 1L;
	private List<TestDataResult> resultDatas;
	private List<TestPlanResult> resultPlans;
	/**
	 * DeviceTestModel is itself Serializable; Java serialization of this object succeeds only if
	 * every non-null field's type is serializable too.
	 */
	private DeviceTestModel deviceTestModel;
	private BaseTestType testType;
	private TestDataStage stageData;
	/**
	 * All fields stay null until set, and lists are stored by reference, not copied.
	 */
	private List<TestDataResultMilk> resultMilk;

	public List<TestDataResultMilk> getResultMilk() {
		return resultMilk;
	}

	public void setResultMilk(List<TestDataResultMilk> resultMilk) {
		this.resultMilk = resultMilk;
	}

	public BaseTestType getTestType() {
		return testType;
	}

	public void setTestType(BaseTestType testType) {
		this.testType = testType;
	}

	public TestDataStage getStageData() {
		return stageData;
	}

	public void setStageData(TestDataStage stageData) {
		this.stageData = stageData;
	}

	public List<TestDataResult> getResultDatas() {
		return resultDatas;
	}

	public void setResultDatas(List<TestDataResult> resultDatas) {
		this.resultDatas = resultDatas;
	}

	public List<TestPlanResult> getResultPlans() {
		return resultPlans;
	}

	public void setResultPlans(List<TestPlanResult> resultPlans) {
		this.resultPlans = resultPlans;
	}

	public DeviceTestModel getDeviceTestModel() {
		return deviceTestModel;
	}

	public void setDeviceTestModel(DeviceTestModel deviceTestModel) {
		this.deviceTestModel = deviceTestModel;
	}

}
