/*
 * Maps a row of TEST_DATA_STAGE. It links a test type and a period through foreign keys and holds
 * start and end times, a progress status, and an outcome status with its suggestion text. The int
 * constants give the codes for status and overStatus, while the String constants name the columns.
 * Results belonging to the stage are gathered in an in-memory set that ORMLite does not store; it
 * is filled only through setTestDataResultSet or addTestDataResult. Equality and hashing rest on
 * the inherited id alone.
 */
package com.velnodor.suregna.db.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

@DatabaseTable(tableName = "TEST_DATA_STAGE")
public class TestDataStage extends BaseEntity implements Serializable {


    /**
     * Codes for the status column: 0 untested, 1 testing, 2 finished. setStatus accepts any
     * Integer or null without checking it against these.
     */
    public static final int STAGE_UNTEST = 0;
    public static final int STAGE_TESTING = 1;
    public static final int STAGE_FINISH = 2;

    /**
     * Codes for overStatus start at 1, so a value of 0 or null there matches none of them.
     */
    public static final int STAGE_OVER_NORMAL = 1;
    public static final int STAGE_OVER_ABNORMAL = 2;
    public static final int STAGE_OVER_UNDETECTED = 3;

    private static final long serialVersionUID = 1L;
    public static final String TESTTYPE_ID = "testtype_id";
    public static final String PERIOD_ID = "period_id";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String STATUS = "status";
    public static final String OVER_STATUS = "over_status";
    public static final String OVER_SUGGEST = "over_suggest";
    public static final String SERVER_CODE = "server_code";
    public static final String SERVER_NUM = "server_num";

    /**
     * A foreign column stores only the referenced row's id. foreignAutoRefresh makes ORMLite run a
     * further query on load to fill in the rest of the object. Without useGetSet, ORMLite sets the
     * field directly.
     */
    @DatabaseField(columnName = TESTTYPE_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private BaseTestType baseTestType;

    @DatabaseField(columnName = PERIOD_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private TestDataPeriod testDataPeriod;

    @DatabaseField(columnName = START_TIME, dataType = DataType.TIME_STAMP, useGetSet = true, canBeNull = true)
    private Timestamp startTime;

    @DatabaseField(columnName = END_TIME, dataType = DataType.TIME_STAMP, useGetSet = true, canBeNull = true)
    private Timestamp endTime;

    @DatabaseField(columnName = STATUS, dataType = DataType.INTEGER_OBJ, useGetSet = true, canBeNull = true)
    private Integer status;

    @DatabaseField(columnName = OVER_STATUS, dataType = DataType.INTEGER_OBJ, useGetSet = true, canBeNull = true)
    private Integer overStatus;

    @DatabaseField(columnName = OVER_SUGGEST, dataType = DataType.STRING, useGetSet = true, canBeNull = true)
    private String overSuggest;

    @DatabaseField(columnName = SERVER_CODE, dataType = DataType.INTEGER_OBJ, useGetSet = true, canBeNull = true)
    private Integer serverCode;

    @DatabaseField(columnName = SERVER_NUM, dataType = DataType.INTEGER_OBJ, useGetSet = true, canBeNull = true)
    private Integer serverNum;

    /**
     * This set is not annotated, so ORMLite neither stores nor loads it. A stage read from the
     * database starts with an empty set until results are added.
     */
    private Set<TestDataResult> testDataResultSet = new HashSet<TestDataResult>();

    /**
     * The period accessors carry a Pro prefix that the field lacks. Since ORMLite accesses this
     * foreign field directly, the name difference does not affect the mapping.
     */
    public void setProTestDataPeriod(TestDataPeriod testDataPeriod) {
        this.testDataPeriod = testDataPeriod;
    }

    public TestDataPeriod getProTestDataPeriod() {
        return testDataPeriod;
    }


    public void setBaseTestType(BaseTestType baseTestType) {
        this.baseTestType = baseTestType;
    }

    public BaseTestType getBaseTestType() {
        return baseTestType;
    }

    public void setStartTime(Timestamp startTime) {
        this.startTime = startTime;
    }

    public Timestamp getStartTime() {
        return startTime;
    }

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

    /**
     * Replaces the set by reference, so a later addTestDataResult adds to the caller's set.
     * Passing null here makes addTestDataResult throw a NullPointerException.
     */
    public void setTestDataResultSet(Set<TestDataResult> testDataResultSet) {
        this.testDataResultSet = testDataResultSet;
    }

    /**
     * HashSet membership uses TestDataResult's own equals and hashCode, so a result that is a
     * duplicate by those rules is dropped.
     */
    public void addTestDataResult(TestDataResult testDataResult) {
        this.testDataResultSet.add(testDataResult);
    }

    public Set<TestDataResult> getTestDataResultSet() {
        return testDataResultSet;
    }

    /**
     * The hash comes from id only: a null id gives 31, and an id whose hashCode is 5 gives 31 + 5
     * = 36. Setting id changes the hash, so keep id fixed while the stage sits in a hash-based
     * collection.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Two stages are equal only if they are of exactly the same class and have equal ids. Two
     * stages with a null id count as equal, so a HashSet keeps only one of several unsaved stages.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TestDataStage other = (TestDataStage) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }
}
