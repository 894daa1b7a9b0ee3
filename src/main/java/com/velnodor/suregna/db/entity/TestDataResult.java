/*
 * Maps one test result row of TEST_DATA_RESULT. It holds the measured value, original and curve
 * values, dilution flag and factor, plan and test times, status and server sync fields, plus the
 * text and colors used to show both a result and a rate result. Each row points through foreign
 * keys to a TestDataStage and a BaseReagent, both loaded on read by foreignAutoRefresh. Plain
 * columns go through getters and setters because of useGetSet, while ORMLite reaches the two
 * foreign fields by reflection, so their accessors can carry other names.
 */
package com.velnodor.suregna.db.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.Timestamp;

/**测试结果数据实体类*/
@SuppressWarnings("serial")
@DatabaseTable(tableName = "TEST_DATA_RESULT")
public class TestDataResult extends BaseEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Most column names are public constants for queries, but overflow, hide and isvalid use
	 * literal names in their annotations, so no constant refers to those columns.
	 */
	public static final String PLAN_TIME = "plan_time";
	public static final String TEST_TIME = "test_time";
	public static final String STATUS = "status";
	public static final String OVER_STATUS = "over_status";
	public static final String OVER_SUGGEST = "over_suggest";
	public static final String VALUE = "value";
	public static final String GOD = "god";
	public static final String PERIOD_ID = "period_id";
	public static final String STAGE_ID = "stage_id";
	public static final String REAGENT_ID = "reagent_id";
	public static final String SERVER_CODE = "server_code";//1正常有效，2正常无效，3异常
	public static final String SERVER_NUM = "server_num";
	public static final String PAPER_CODE = "paper_code";
	public static final String TESTTYPE_ID = "testtype_id";
	public static final String RESULT_TEXT = "result_text";
	public static final String RESULT_TEXT_RATE = "result_text_rate";
	public static final String TextColor = "text_color";
	public static final String BackgroundColor = "bg_color";

	/**
	 * These status values parallel TestDataPeriod's 0, 1 and 2. setStatus does not enforce them.
	 */
	public static final int  RESULT_UNTEST = 0;//未测试
	public static final int RESULT_TESTING = 1;//测试中
	public static final int RESULT_FINISH = 2;//测试结束
	public static final String DiluteMethod = "diluteMethod";
	public static final String Diluted = "diluted";
	public static final String CurveValue= "curveValue";
	public static final String OriginalValue= "originalValue";
	public static final String TextColorRate = "text_color_rate";
	public static final String BackgroundColorRate = "bg_color_rate";
	public static final String SHOWINFO= "showInfo";

	
	/**
	 * Nullable Double; an unmeasured result reads back as null, so unboxing it without a check
	 * throws NullPointerException.
	 */
	@DatabaseField(columnName = VALUE, canBeNull = true, dataType=DataType.DOUBLE_OBJ, useGetSet = true)
	private Double value;
	
	/**
	 * Saved as the stage's id in stage_id; foreignAutoRefresh fills the stage's columns when this
	 * result is queried, and saving this row writes only that id, not the stage itself.
	 */
	@DatabaseField(columnName = STAGE_ID, canBeNull = true, foreign = true, foreignAutoRefresh = true)
	private TestDataStage testDataStage;
	
	//试剂的配置信息
	@DatabaseField(columnName = REAGENT_ID, canBeNull = true, foreign = true, foreignAutoRefresh = true)
	private BaseReagent baseReagent;
    
    //试剂计划执行时间
    @DatabaseField(columnName = PLAN_TIME, canBeNull = true, dataType=DataType.TIME_STAMP, useGetSet = true)
    private Timestamp planTime;
    
    //试剂测定的时间
    @DatabaseField(columnName = TEST_TIME, canBeNull = true, dataType=DataType.TIME_STAMP, useGetSet = true)
    private Timestamp testTime;

	//用来保存上传到服务器的code
	@DatabaseField(columnName = SERVER_CODE, canBeNull = true, dataType=DataType.INTEGER_OBJ, useGetSet = true)
    private Integer serverCode;
	
	//从服务器获得的编号ID
	@DatabaseField(columnName = SERVER_NUM, canBeNull = true, dataType=DataType.INTEGER_OBJ, useGetSet = true)
	private Integer serverNum;
	
	 //试剂的结束状态
	@DatabaseField(columnName = OVER_STATUS, canBeNull = true, dataType=DataType.INTEGER_OBJ, useGetSet = true)
	private Integer overStatus;
	    
	@DatabaseField(columnName = OVER_SUGGEST, canBeNull = true, dataType=DataType.STRING, useGetSet = true)
	private String overSuggest;
	
	@DatabaseField(columnName = GOD, canBeNull = true, dataType=DataType.DOUBLE_OBJ, useGetSet = true)
	private Double god;
	
	 //测试结果的状态（0-未检查 ，1-检查 ， 2-检查结束）
	@DatabaseField(columnName = STATUS, canBeNull = true, dataType=DataType.INTEGER_OBJ, useGetSet = true)
	private Integer status;
	//是否溢出，和显示颜色处理，例如FSH使用的荧光值，光记好后，在计算结果将得到异常的颜色，也就是在当前设备处于溢出状态，
	//可能为真正的溢出或出错，此时在模块中，需要处理颜色，要根据阈值来处理，是否要与范围一致。如果处于范围内，则需要把计算结果的颜色也重新设置
	@DatabaseField(columnName = "overflow", canBeNull = true, dataType=DataType.BOOLEAN, useGetSet = true)
	private boolean overflow;
	
	/**
	 * These primitive booleans (overflow, hide, isvalid, diluted) start false on a new object, so
	 * an unsaved result reads as not overflowing, not hidden, not valid and not diluted.
	 */
	@DatabaseField(columnName = "hide", canBeNull = true, dataType=DataType.BOOLEAN, useGetSet = true)
	private boolean hide;
	
    @DatabaseField(columnName = PAPER_CODE, canBeNull = true, dataType=DataType.STRING, useGetSet = true)
    private String paperCode;//记录试纸的二维吗
    
   //结果的显示颜色和background
    @DatabaseField(columnName = RESULT_TEXT, canBeNull = true, dataType=DataType.STRING, useGetSet = true)
    private String resultText;
    
   
    @DatabaseField(columnName = TextColor, canBeNull = true, dataType=DataType.STRING, useGetSet = true)
    private String resultTextColor;
    

	@DatabaseField(columnName = BackgroundColor, canBeNull = true, dataType=DataType.STRING, useGetSet = true)
    private String resultTextBackGround;


	/**
	 * With useGetSet, ORMLite looks up the boolean getter as "is" plus the capitalized field name,
	 * which is why the getter is isIsvalid; renaming either one alone breaks that lookup.
	 */
	@DatabaseField(columnName = "isvalid", canBeNull = true, dataType=DataType.BOOLEAN, useGetSet = true)
	private boolean isvalid;
   
	//用于存储检测结果的原值，例如一次检测记录，有多个检测值，有定性比色、定量等
	@DatabaseField(columnName = OriginalValue, canBeNull = true, dataType=DataType.DOUBLE_OBJ, useGetSet = true)
	private Double originalValue;
	
	//用于存储检测结果的曲线值，例如一次检测记录，有多个检测值，有定性比色、定量等
	@DatabaseField(columnName = CurveValue, canBeNull = true, dataType=DataType.DOUBLE_OBJ, useGetSet = true)
	private Double curveValue;

	/**
	 * Only a flag; the factor is kept separately in diluteMethod, and nothing here requires one to
	 * be set when the other is.
	 */
	@DatabaseField(columnName = Diluted, canBeNull = true, dataType=DataType.BOOLEAN, useGetSet = true)
   	private boolean diluted;
	
	//稀释方法，存储的是倍数，例如100，指100倍稀释
	@DatabaseField(columnName = DiluteMethod, canBeNull = true, dataType=DataType.INTEGER_OBJ, useGetSet = true)
	private Integer diluteMethod;
	
	/**
	 * The rate result has its own text, color and background columns, parallel to resultText and
	 * its two color columns.
	 */
	@DatabaseField(columnName = RESULT_TEXT_RATE, canBeNull = true, dataType=DataType.STRING, useGetSet = true)
	private String resultRateText;
    
   
    @DatabaseField(columnName = TextColorRate, canBeNull = true, dataType=DataType.STRING, useGetSet = true)
    private String resultTextRateColor;

	@DatabaseField(columnName = BackgroundColorRate, canBeNull = true, dataType=DataType.STRING, useGetSet = true)
    private String resultTextRateBackGround;

	@DatabaseField(columnName = SHOWINFO, canBeNull = true, dataType=DataType.STRING, useGetSet = true)
    private String showInfo;
    
	public String getShowInfo() {
		return showInfo;
	}

	public void setShowInfo(String showInfo) {
		this.showInfo = showInfo;
	}

	public Double getCurveValue() {
		return curveValue;
	}

	public void setCurveValue(Double curveValue) {
		this.curveValue = curveValue;
	}

	public Double getOriginalValue() {
		return originalValue;
	}

	public void setOriginalValue(Double originalValue) {
		this.originalValue = originalValue;
	}

	public boolean isIsvalid() {
		return isvalid;
	}

	public void setIsvalid(boolean isvalid) {
		this.isvalid = isvalid;
	}

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}

	public boolean isOverflow() {
		return overflow;
	}

	public void setOverflow(boolean overflow) {
		this.overflow = overflow;
	}

	/**
	 * Assigns the field directly; because the foreign field has no useGetSet, ORMLite never calls
	 * this method, so its name does not affect the mapping.
	 */
	public void setStorgeTestDataStage(TestDataStage testDataStage) {
		this.testDataStage = testDataStage;
	}
	
	public TestDataStage getStorgeTestDataStage() {
		return testDataStage;
	}
	
	/**
	 * Sets which reagent this result belongs to, but the reagent's testDataResultSet is not
	 * updated; callers needing both sides must also call addTestDataResult.
	 */
	public void setReagentBaseReagent(BaseReagent baseReagent) {
		this.baseReagent = baseReagent;
	}

	public boolean isDiluted() {
		return diluted;
	}

	public void setDiluted(boolean diluted) {
		this.diluted = diluted;
	}

	public Integer getDiluteMethod() {
		return diluteMethod;
	}

	public void setDiluteMethod(Integer diluteMethod) {
		this.diluteMethod = diluteMethod;
	}	

	public String getResultRateText() {
		return resultRateText;
	}

	public void setResultRateText(String resultRateText) {
		this.resultRateText = resultRateText;
	}

	public String getResultTextRateColor() {
		return resultTextRateColor;
	}

	public void setResultTextRateColor(String resultTextRateColor) {
		this.resultTextRateColor = resultTextRateColor;
	}

	public String getResultTextRateBackGround() {
		return resultTextRateBackGround;
	}

	public void setResultTextRateBackGround(String resultTextRateBackGround) {
		this.resultTextRateBackGround = resultTextRateBackGround;
	}

	public BaseReagent getReagentBaseReagent() {
		return baseReagent;
	}
	/**
	 * No ordering between planTime and testTime is checked, and both may be null.
	 */
	public void setPlanTime(Timestamp planTime) {
		this.planTime = planTime;
	}

	public Timestamp getPlanTime() {
		return planTime;
	}

	public void setTestTime(Timestamp testTime) {
		this.testTime = testTime;
	}

	public Timestamp getTestTime() {
		return testTime;
	}
	
	/**
	 * Returns a copy of testTime set to 23:00 with seconds kept. For example, 09:41:12 becomes
	 * 23:00:12; the stored testTime is left as it is. A null testTime throws NullPointerException.
	 */
	public Timestamp getTestTime2() {	
		Timestamp currentTime = new Timestamp(testTime.getTime());
		// setHours and setMinutes work on local calendar fields, so the 23:00 is in the JVM's
		// default time zone.
		currentTime.setHours(23);
		currentTime.setMinutes(0);
		return currentTime;
	}
	
	/**
	 * Any Integer, or null, is stored; no check against RESULT_UNTEST, RESULT_TESTING or
	 * RESULT_FINISH.
	 */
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
	
	public void setGod(Double god) {
		this.god = god;
	}

	public Double getGod() {
		return god;
	}
	
	public void setValue(Double value) {
		this.value = value;
	}

	public Double getValue() {
		return value;
	}
	
	/**
	 * Stored unchecked; the 1/2/3 meanings listed with SERVER_CODE are not enforced here.
	 */
	public void setServerCode(Integer serverCode) {
		this.serverCode = serverCode;
	}

	public Integer getServerCode() {
		return serverCode;
	}
	
	public void setServerNum(Integer serverNum) {
		this.serverNum = serverNum;
	}

	public Integer getServerNum() {
		return serverNum;
	}
	
	public String getPaperCode() {
		return paperCode;
	}

	public void setPaperCode(String paperCode) {
		this.paperCode = paperCode;
	}
	
	public String getResultText() {
		return resultText;
	}

	public void setResultText(String resultText) {
		this.resultText = resultText;
	}

	public String getResultTextColor() {
		return resultTextColor;
	}

	public void setResultTextColor(String textColor) {
		this.resultTextColor = textColor;
	}

	public String getResultTextBackGround() {
		return resultTextBackGround;
	}

	public void setResultTextBackGround(String textBackGround) {
		this.resultTextBackGround = textBackGround;
	}

	/**
	 * Being static, this is not a mapped property; it only exposes the serialization version
	 * constant.
	 */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}
}
