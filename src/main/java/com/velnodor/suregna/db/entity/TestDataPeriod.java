/*
 * Maps a treatment period (疗程) row of TEST_DATA_PERIOD holding start and end timestamps, a status,
 * an end status with suggestion text, and a number obtained from the server. The PERIOD_ constants
 * match the 0/1/2 values described for the status column, but setStatus checks nothing and accepts
 * any Integer or null. Its TestDataStage set is not annotated, so ORMLite leaves it out and only
 * callers fill it. Identity rests on the inherited id alone.
 */
package com.velnodor.suregna.db.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

/**测试阶段_疗程实体类*/
@DatabaseTable(tableName = "TEST_DATA_PERIOD")
public class TestDataPeriod extends BaseEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Public column names shared by the annotations and query code; changing a value remaps its
	 * field to another column.
	 */
	public static final String START_TIME = "start_time";
	public static final String END_TIME = "end_time";
	public static final String STATUS = "status";
	public static final String OVER_STATUS = "over_status";
	public static final String OVER_SUGGEST = "over_suggest";
	public static final String SERVER_NUM = "server_num";
	
	//疗程状态：未测试
	public static final int PERIOD_UNTEST = 0;
	//疗程状态：测试中
	public static final int PERIOD_TESTING = 1;
	//疗程状态：测试结束
	public static final int PERIOD_FINISH = 2;
	
	//疗程的开始时间
	@DatabaseField(columnName = START_TIME, canBeNull = true, dataType=DataType.TIME_STAMP, useGetSet = true)
	private Timestamp startTime;
	
	//疗程的结束时间
	@DatabaseField(columnName = END_TIME, canBeNull = true, dataType=DataType.TIME_STAMP, useGetSet = true)
	private Timestamp endTime;

	//疗程的状态（0-未检查 ，1-检查 ， 2-检查结束）
	@DatabaseField(columnName = STATUS, canBeNull = true, dataType=DataType.INTEGER_OBJ, useGetSet = true)
	private Integer status;
	
	//疗程的结束状态
	@DatabaseField(columnName = OVER_STATUS, canBeNull = true, dataType=DataType.INTEGER_OBJ, useGetSet = true)
	private Integer overStatus;
	
	@DatabaseField(columnName = OVER_SUGGEST, canBeNull = true, dataType=DataType.STRING, useGetSet = true)
	private String overSuggest;
	
	//疗程从服务器获得的编号ID
	@DatabaseField(columnName = SERVER_NUM, canBeNull = true, dataType=DataType.INTEGER_OBJ, useGetSet = true)
	private Integer serverNum;

	//外键_（1对n）
	private Set<TestDataStage> testDataStageSet = new HashSet<TestDataStage>();
	
	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}

	public Timestamp getStartTime() {
		return startTime;
	}

	/**
	 * No check ties endTime to startTime: endTime may precede it, and either may be null.
	 */
	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}

	public Timestamp getEndTime() {
		return endTime;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getStatus() {
		return status;
	}

	public void setOverStatus(Integer overStatus) {
		this.overStatus = overStatus;
	}

	public Integer getOverStatus() {
		return overStatus;
	}

	public void setOverSuggest(String overSuggest) {
		this.overSuggest = overSuggest;
	}

	public String getOverSuggest() {
		return overSuggest;
	}
	
	public void setServerNum(Integer serverNum) {
		this.serverNum = serverNum;
	}

	public Integer getServerNum() {
		return serverNum;
	}

	/**
	 * Keeps the set reference itself; a null argument makes later addTestDataStage calls throw
	 * NullPointerException.
	 */
	public void setTestDataStageSet(Set<TestDataStage> testDataStageSet) {
		this.testDataStageSet = testDataStageSet;
	}

	public void addTestDataStage(TestDataStage testDataStage) {
		this.testDataStageSet.add(testDataStage);
	}
	
	public Set<TestDataStage> getTestDataStageSet() {
		return testDataStageSet;
	}

	/**
	 * Hash and equals use only id. Two objects loaded from the same row therefore match, while two
	 * unsaved periods, both with null id, are also equal and a HashSet keeps only one.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TestDataPeriod other = (TestDataPeriod) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	
}
