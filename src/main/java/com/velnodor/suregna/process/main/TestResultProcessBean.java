/*
 * A serializable holder that carries, as one object, the current reagent, a comment, the results
 * entered so far and the stage's plan results. It has only getters and setters and no logic.
 * Serializing it works only when the list implementations and their elements are serializable too.
 */
package com.velnodor.suregna.process.main;

import com.selledor.service.api.home.bean.ReagentResponse;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestPlanResult;

import java.io.Serializable;
import java.util.List;

/**
 * 储存处理实体临时信息
 * 
 * 进入完成界面的载体
 */
public class TestResultProcessBean implements Serializable{
	
	/**
	 * A fixed version id, so serialized instances stay readable as long as it is left unchanged.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * 当前测试的试剂
	 */
	private ReagentResponse reagentResponse;
	/**
	 *  可能是因为上一个项目有问题导致本页面出现此问题
	 */
	private String comment;
	/**
	 * 当前数据已经录入的结果
	 */
	private List<TestDataResult> testDataResultList;
	/**
	 * 该阶段试验所有的试验计划
	 */
	private List<TestPlanResult> testPlanResultList;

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

	public List<TestDataResult> getTestDataResultList() {
		return testDataResultList;
	}

	public void setTestDataResultList(List<TestDataResult> testDataResultList) {
		this.testDataResultList = testDataResultList;
	}

	public List<TestPlanResult> getTestPlanResultList() {
		return testPlanResultList;
	}

	public void setTestPlanResultList(List<TestPlanResult> testPlanResultList) {
		this.testPlanResultList = testPlanResultList;
	}
	
	

}
