/*
 * Maps one row of TEST_PLAN_STAGE through ORMLite: a stage's planned start and end times, a status
 * code, a server-side id and number, dilution settings, and links to a TestPlanPeriod and a
 * BaseTestType. ORMLite reads and writes every field except the two links through its getter and
 * setter, so those accessor names must keep matching the fields. Each link stores only the
 * referenced row's id and, being auto-refreshed, is queried and filled in whenever a stage is
 * loaded. Equality and hashing use only the inherited id.
 */
package com.velnodor.suregna.db.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.Timestamp;

@DatabaseTable(tableName = "TEST_PLAN_STAGE")
public class TestPlanStage extends BaseEntity {

	private static final long serialVersionUID = 1L;
	/** 未开始  0**/
	public static final int PLAN_STAGE_UNTEST = 0;
	/** 测试中  1**/
	public static final int PLAN_STAGE_TESTING = 1;
	/** 完成 2**/
	public static final int PLAN_STAGE_FINISH = 2;
	/**
	 * The annotations below take their column names from these constants, so changing a value
	 * changes the column that field maps to.
	 */
	public static final String PLAN_START_TIME = "plan_start_time";
	public static final String PLAN_END_TIME = "plan_end_time";
	public static final String  PLAN_PERIOD_ID = "plan_period_id";
	public static final String TESTTYPE_ID = "testtype_id";
	public static final String SERVER_SID = "server_sid";
	public static final String SERVER_NUM = "server_num";
	public static final String STATUS = "status";
	public static final String NEED_DILUTED = "needDiluted";
	
	@DatabaseField(columnName = PLAN_START_TIME, dataType = DataType.TIME_STAMP, useGetSet = true,  canBeNull = true)
	private Timestamp planStartTime;
	@DatabaseField(columnName = PLAN_END_TIME, dataType = DataType.TIME_STAMP, useGetSet = true,  canBeNull = true)
	private Timestamp planEndTime;
	/**
	 * Meant to hold one of the PLAN_STAGE_* codes, though the setter accepts any Integer; being
	 * boxed, a NULL column stays null instead of becoming 0.
	 */
	@DatabaseField(columnName = STATUS,  dataType = DataType.INTEGER_OBJ, useGetSet = true, canBeNull = true)
	// 0未检测 1检测中 2检测完成
	private Integer status;
	@DatabaseField(columnName = SERVER_SID,  dataType = DataType.INTEGER_OBJ, useGetSet = true, canBeNull = true)
	private Integer serverSid;
	@DatabaseField(columnName = SERVER_NUM,  dataType = DataType.INTEGER_OBJ, useGetSet = true, canBeNull = true)
	private Integer serverNum;
	
	/**
	 * The three dilution columns use literal names with no matching constant, so a rename must
	 * edit the string here.
	 */
	@DatabaseField(columnName = "diluteMethod",  dataType = DataType.INTEGER_OBJ, useGetSet = true, canBeNull = true)
	private Integer diluteMethod;
	
	@DatabaseField(columnName = "toDiluteMethod",  dataType = DataType.INTEGER_OBJ, useGetSet = true, canBeNull = true)
	private Integer toDiluteMethod;
	@DatabaseField(columnName = "diluteChangeTime", dataType = DataType.TIME_STAMP, useGetSet = true, canBeNull = true)
	private Timestamp diluteChangeTime;
	
	/**
	 * Primitive with a default of false, so a stage that was never set or loaded reports false.
	 */
	@DatabaseField(columnName = NEED_DILUTED, dataType = DataType.BOOLEAN, canBeNull = true, useGetSet = true)
	private boolean needDiluted = false; 
	
	public Integer getToDiluteMethod() {
		return toDiluteMethod;
	}

	public void setToDiluteMethod(Integer toDiluteMethod) {
		this.toDiluteMethod = toDiluteMethod;
	}

	public Timestamp getDiluteChangeTime() {
		return diluteChangeTime;
	}

	public void setDiluteChangeTime(Timestamp diluteChangeTime) {
		this.diluteChangeTime = diluteChangeTime;
	}

	public Integer getDiluteMethod() {
		return diluteMethod;
	}

	public void setDiluteMethod(Integer diluteMethod) {
		this.diluteMethod = diluteMethod;
	}

	public boolean isNeedDiluted() {
		return needDiluted;
	}

	public void setNeedDiluted(boolean needDiluted) {
		this.needDiluted = needDiluted;
	}

	/**
	 * Loading a stage also runs one query for its period and one for its test type; a NULL id
	 * column leaves the field null.
	 */
	@DatabaseField(columnName = PLAN_PERIOD_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true)
	private TestPlanPeriod testPlanPeriod;
	@DatabaseField(columnName = TESTTYPE_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true)
	private BaseTestType baseTestType;
	
	
	public void setPlanStartTime(Timestamp planStartTime) {
		this.planStartTime = planStartTime;
	}
	public Timestamp getPlanStartTime() {
		return planStartTime;
	}


	public void setPlanEndTime(Timestamp planEndTime) {
		this.planEndTime = planEndTime;
	}
	public Timestamp getPlanEndTime() {
		return planEndTime;
	}


	public void setServerSid(Integer serverSid) {
		this.serverSid = serverSid;
	}
	public Integer getServerSid() {
		return serverSid;
	}


	public void setServerNum(Integer serverNum) {
		this.serverNum = serverNum;
	}
	public Integer getServerNum() {
		return serverNum;
	}


	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}



	public void setTestPlanPeriod(TestPlanPeriod testPlanPeriod) {
		this.testPlanPeriod = testPlanPeriod;
	}
	public TestPlanPeriod getTestPlanPeriod() {
		return testPlanPeriod;
	}


	public BaseTestType getBaseTestType() {
		return baseTestType;
	}

	public void setBaseTestType(BaseTestType baseTestType) {
		this.baseTestType = baseTestType;
	}


	/**
	 * Uses only id, as equals does; a null id hashes to 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/**
	 * Equal when both objects are exactly TestPlanStage (getClass, not instanceof) and their ids
	 * are equal or both null. All other fields are ignored, so two unsaved stages with null ids
	 * compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TestPlanStage other = (TestPlanStage) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}


}
