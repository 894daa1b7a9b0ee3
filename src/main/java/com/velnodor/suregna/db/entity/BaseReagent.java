/*
 * Maps one reagent row of the BASE_REAGENT table through ORMLite annotations. Each mapped column
 * is nullable and read and written through its getter and setter: names, barcode, unit, test
 * duration, reference value, measuring range bounds and a qualitative/quantitative code. The two
 * result sets carry no annotation, so ORMLite neither loads nor stores them; they only hold the
 * TestDataResult and TestPlanResult objects a caller adds in memory. Identity is the inherited id
 * alone: equals and hashCode ignore every mapped column.
 */
package com.velnodor.suregna.db.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashSet;
import java.util.Set;

/**试剂实体类*/
@DatabaseTable(tableName = "BASE_REAGENT")
public class BaseReagent extends BaseEntity {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Column names are public constants so the annotations below and any query code share one
	 * spelling; changing a value remaps the field to a different column.
	 */
	public static final String REAGENT_NAME = "reagent_name";
	public static final String REAGENT_ENNAME = "reagent_enname";
	public static final String REAGENT_TITLE = "reagent_title";
	public static final String REAGENT_BARCODE = "reagent_barcode";	
	public static final String TEST_DURATION = "test_duration";
	public static final String REAGENT_UNIT = "reagent_unit";
	public static final String REFERENCE_VALUE = "reference_value";
	public static final String RANGE_BEGIN = "range_begin";
	public static final String RANGE_END = "range_end";
	public static final String IS_QUALITATIVE = "is_qualitative";
	
	//试剂名称
	@DatabaseField(columnName = REAGENT_NAME, canBeNull = true, dataType=DataType.STRING, useGetSet = true)
	private String reagentName;
	
	//试剂的英文名称
	@DatabaseField(columnName = REAGENT_ENNAME, canBeNull = true, dataType=DataType.STRING, useGetSet = true)
	private String reagentEnName;
	
	//试剂名称的标题字样
	@DatabaseField(columnName = REAGENT_TITLE, canBeNull = true, dataType=DataType.STRING, useGetSet = true)
	private String reagentTitle;
	
	//试剂的条码
	@DatabaseField(columnName = REAGENT_BARCODE, canBeNull = true, dataType=DataType.STRING, useGetSet = true)
	private String reagentBarcode;
	
	//试剂进行一次测试所需要的时间
	@DatabaseField(columnName = TEST_DURATION, canBeNull = true, dataType=DataType.DOUBLE_OBJ, useGetSet = true)
	private Double testDuration;
	
	//试剂的测试单位
	@DatabaseField(columnName = REAGENT_UNIT, canBeNull = true, dataType=DataType.STRING, useGetSet = true)
	private String reagentUnit;
	
	//试剂测试值的参考值
	@DatabaseField(columnName = REFERENCE_VALUE, canBeNull = true, dataType=DataType.DOUBLE_OBJ, useGetSet = true)
	private Double referenceValue;
	
	/*
	 * 检测范围是指测量范围。为使得测量结果有意义，“超过该测量范围，测量结果就不准”。
	 * 通常是采用告知客户，检测到某一阈值（含），测量结果显示为“阳性”或“阴性”。
	 * 具体可参考免疫层析快速方法，如C-反应蛋白。
	 */
	//检测范围-下限
	@DatabaseField(columnName = RANGE_BEGIN, canBeNull = true, dataType=DataType.DOUBLE_OBJ, useGetSet = true)
	private Double rangeBegin;
	
	//检测范围-上限
	@DatabaseField(columnName = RANGE_END, canBeNull = true, dataType=DataType.DOUBLE_OBJ, useGetSet = true)
	private Double rangeEnd;
	
	/*
	 * 目前有2中反应方法，一种是比色法，另一种直接看颜色。
	 * 其值一般是1=定性，2=定量
	 * 定性的很好处理，显示根据颜色的显示情况来判断(阴/阳)，有定性的几种判断情况。
	 * 定量的需要进行计算，最简单的是线性关系，理论上讲，超过自由度都可以做为函数。从最初的FSH来看，应该可以套计算公式。
	 */
	//是否定性或定量
	@DatabaseField(columnName = IS_QUALITATIVE, canBeNull = true, dataType=DataType.INTEGER_OBJ, useGetSet = true)
	private Integer isQualitative; 

	//外键_（1对n）
	private Set<TestDataResult> testDataResultSet = new HashSet<TestDataResult>();
	
	//外键_（1对n）
	private Set<TestPlanResult> testPlanResultSet = new HashSet<TestPlanResult>();
	
	public void setReagentName(String reagentName) {
		this.reagentName = reagentName;
	}

	public String getReagentName() {
		return reagentName;
	}
	
	public void setReagentEnName(String reagentEnName) {
		this.reagentEnName = reagentEnName;
	}

	public String getReagentEnName() {
		return reagentEnName;
	}
	
	public String getReagentTitle() {
		return reagentTitle;
	}

	public void setReagentTitle(String reagentTitle) {
		this.reagentTitle = reagentTitle;
	}

	public void setReagentBarcode(String reagentBarcode) {
		this.reagentBarcode = reagentBarcode;
	}

	public String getReagentBarcode() {
		return reagentBarcode;
	}

	public void setTestDuration(Double testDuration) {
		this.testDuration = testDuration;
	}

	public Double getTestDuration() {
		return testDuration;
	}

	public void setReagentUnit(String reagentUnit) {
		this.reagentUnit = reagentUnit;
	}

	public String getReagentUnit() {
		return reagentUnit;
	}

	public void setReferenceValue(Double referenceValue) {
		this.referenceValue = referenceValue;
	}

	public Double getReferenceValue() {
		return referenceValue;
	}

	/**
	 * Nothing here checks that rangeBegin is at most rangeEnd, or that either bound is set; both
	 * may stay null, so readers must handle a missing bound.
	 */
	public void setRangeBegin(Double rangeBegin) {
		this.rangeBegin = rangeBegin;
	}

	public Double getRangeBegin() {
		return rangeBegin;
	}

	public void setRangeEnd(Double rangeEnd) {
		this.rangeEnd = rangeEnd;
	}

	public Double getRangeEnd() {
		return rangeEnd;
	}

	/**
	 * Any code is stored as given; the column is a nullable Integer, so an unset reagent reads
	 * back as null rather than 0.
	 */
	public void setIsQualitative(Integer isQualitative) {
		this.isQualitative = isQualitative;
	} 

	public Integer getIsQualitative() {
		return isQualitative;
	} 
	
	/**
	 * Keeps the passed set object itself rather than copying its entries, so later add calls
	 * change the caller's set; passing null makes the next addTestDataResult throw
	 * NullPointerException.
	 */
	public void setTestDataResultSet(Set<TestDataResult> testDataResultSet) {
		this.testDataResultSet = testDataResultSet;
	}

	/**
	 * Goes into a HashSet, so a result that is equal to one already held, under TestDataResult's
	 * inherited equals and hashCode, is silently ignored.
	 */
	public void addTestDataResult(TestDataResult testDataResult) {
		this.testDataResultSet.add(testDataResult);
	}
	
	public Set<TestDataResult> getTestDataResultSet() {
		return testDataResultSet;
	}

	public void setTestPlanResultSet(Set<TestPlanResult> testPlanResultSet) {
		this.testPlanResultSet = testPlanResultSet;
	}

	public void addTestPlanResult(TestPlanResult testPlanResult) {
		this.testPlanResultSet.add(testPlanResult);
	}
	
	public Set<TestPlanResult> getTestPlanResultSet() {
		return testPlanResultSet;
	}

	/**
	 * Only id feeds the hash: a null id gives 31*1+0 = 31, and an id whose hashCode is 5 gives 36.
	 * If id changes while the object sits in a HashSet, the set can no longer find it.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/**
	 * Two reagents are equal when they are of the same class and have equal ids, or both ids are
	 * null; comparing getClass rather than using instanceof means a subclass instance never equals
	 * a plain BaseReagent.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BaseReagent other = (BaseReagent) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}
