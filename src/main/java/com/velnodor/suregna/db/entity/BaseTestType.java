/*
 * Maps a test type row of BASE_TESTTYPE through ORMLite, with a name and an English name read and
 * written via getter and setter. Identity comes from the inherited id only. The TestDataStage set
 * has no annotation, so ORMLite does not persist it; it is an in-memory collection a caller fills
 * with addTestDataStage.
 */
package com.velnodor.suregna.db.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashSet;
import java.util.Set;

/**测试类型实体类*/
@DatabaseTable(tableName = "BASE_TESTTYPE")
public class BaseTestType extends BaseEntity {

	private static final long serialVersionUID = 1L;
	
	public static final String TESTTYPE_NAME = "test_type_name";
	public static final String TESTTYPE_ENNAME = "test_type_enname";
	
	//类型名称
	@DatabaseField(columnName = TESTTYPE_NAME, canBeNull = true, dataType=DataType.STRING, useGetSet = true)
	private String testTypeName;
	
	//类型英文名称
	@DatabaseField(columnName = TESTTYPE_ENNAME, canBeNull = true, dataType=DataType.STRING, useGetSet = true)
	private String testTypeEnName;

	//外键_（1对n）
	private Set<TestDataStage> testDataStageSet = new HashSet<TestDataStage>();
	
	public void setTestTypeName(String testTypeName) {
		this.testTypeName = testTypeName;
	}

	public String getTestTypeName() {
		return testTypeName;
	}
	
	public void setTestTypeEnName(String testTypeEnName) {
		this.testTypeEnName = testTypeEnName;
	}

	public String getTestTypeEnName() {
		return testTypeEnName;
	}

	public void setTestDataStageSet(Set<TestDataStage> testDataStageSet) {
		this.testDataStageSet = testDataStageSet;
	}

	/**
	 * The HashSet drops a stage that equals one already held, so adding the same stage twice
	 * leaves one entry.
	 */
	public void addTestDataStage(TestDataStage testDataStage) {
		this.testDataStageSet.add(testDataStage);
	}
	
	public Set<TestDataStage> getTestDataStageSet() {
		return testDataStageSet;
	}

	/**
	 * Id-only identity: a null id hashes to 31, and equals treats two null-id instances of this
	 * exact class as equal, so a HashSet of unsaved types keeps just one.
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
		BaseTestType other = (BaseTestType) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	
}
