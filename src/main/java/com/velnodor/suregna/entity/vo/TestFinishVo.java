/*
 * Bundles what is handed back once a test finishes: a reagent response, a comment, the stage and
 * test type, the full result and plan lists, this run's results, the next plan and an int state.
 * The getters and setters only store and return references, so any list passed in is the same
 * object that later callers read and change. No explicit serial version is declared, so Java
 * serialization computes one from the class shape, and adding or renaming fields changes it.
 */
package com.velnodor.suregna.entity.vo;

import com.selledor.service.api.home.bean.ReagentResponse;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanResult;

import java.io.Serializable;
import java.util.List;

public class TestFinishVo implements Serializable {
	private ReagentResponse reagentResponse;

	private String comment;
	private TestDataStage stageData;
	private BaseTestType testType;
	private List<TestDataResult> resultDataList; // 所有检验结果
	private List<TestPlanResult> ResultPlanList; // 所有检验计划
	private List<TestDataResult> CurrentResultDataList; // 当次检验结果
	private TestPlanResult nextResultPlan; // 下一次检验计划
	/**
	 * Defaults to 0 until set, and its values are interpreted outside this class.
	 */
	private int testState;
	public ReagentResponse getReagentResponse() {
		return reagentResponse;
	}

	public void setReagentResponse(ReagentResponse reagentResponse) {
		this.reagentResponse = reagentResponse;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public TestDataStage getStageData() {
		return stageData;
	}

	public void setStageData(TestDataStage stageData) {
		this.stageData = stageData;
	}

	public BaseTestType getTestType() {
		return testType;
	}

	public void setTestType(BaseTestType testType) {
		this.testType = testType;
	}

	public List<TestDataResult> getResultDataList() {
		return resultDataList;
	}

	public void setResultDataList(List<TestDataResult> resultDataList) {
		this.resultDataList = resultDataList;
	}

	public List<TestPlanResult> getResultPlanList() {
		return ResultPlanList;
	}

	/**
	 * The field name differs from the parameter only in its first letter, so the assignment needs
	 * no "this." qualifier.
	 */
	public void setResultPlanList(List<TestPlanResult> resultPlanList) {
		ResultPlanList = resultPlanList;
	}

	public List<TestDataResult> getCurrentResultDataList() {
		return CurrentResultDataList;
	}

	public void setCurrentResultDataList(List<TestDataResult> currentResultDataList) {
		CurrentResultDataList = currentResultDataList;
	}

	public TestPlanResult getNextResultPlan() {
		return nextResultPlan;
	}

	public void setNextResultPlan(TestPlanResult nextResultPlan) {
		this.nextResultPlan = nextResultPlan;
	}

	public int getTestState() {
		return testState;
	}

	public void setTestState(int testState) {
		this.testState = testState;
	}
}
