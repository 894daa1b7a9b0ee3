/*
 * Maps a row of TEST_PLAN_PERIOD with a start time, a status code and a server number, and keeps
 * an in-memory set of TestPlanStage objects that ORMLite does not persist. The PLAN_PERIOD
 * constants give the status codes, and equality and hashing use the inherited id only.
 */
package com.velnodor.suregna.db.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

@DatabaseTable(tableName = "TEST_PLAN_PERIOD")
public class TestPlanPeriod extends BaseEntity {
    private static final long serialVersionUID = 1L;
    /**
     * Status codes run from 0 to 2. setStatus stores any Integer, including null, without checking
     * it.
     */
    public static final int PLAN_PERIOD_UNTEST = 0;
    public static final int PLAN_PERIOD_TESTING = 1;
    public static final int PLAN_PERIOD_FINISH = 2;
    public static final String START_TIME = "start_time";
    public static final String STATUS = "status";
    public static final String SERVER_NUM = "server_num";

    @DatabaseField(columnName = START_TIME, dataType = DataType.TIME_STAMP, useGetSet = true, canBeNull = true)
    private Timestamp startTime;

    public Timestamp getStartTime() {
        return startTime;
    }

    public void setStartTime(Timestamp startTime) {
        this.startTime = startTime;
    }

    @DatabaseField(columnName = STATUS, dataType = DataType.INTEGER_OBJ, useGetSet = true, canBeNull = true)
    private Integer status;

    @DatabaseField(columnName = SERVER_NUM, dataType = DataType.INTEGER_OBJ, useGetSet = true, canBeNull = true)
    private Integer serverNum;

    /**
     * This set has no annotation, so it is neither saved nor loaded. A period read back from the
     * database has an empty set until stages are added.
     */
    private Set<TestPlanStage> testPlanStageSet = new HashSet<TestPlanStage>();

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

    /**
     * Takes the set by reference. After a null is set here, addTestPlanStage throws a
     * NullPointerException.
     */
    public void setTestPlanStageSet(Set<TestPlanStage> testPlanStageSet) {
        this.testPlanStageSet = testPlanStageSet;
    }

    public void addTestPlanStage(TestPlanStage testPlanStage) {
        this.testPlanStageSet.add(testPlanStage);
    }

    public Set<TestPlanStage> getTestPlanStageSet() {
        return testPlanStageSet;
    }

    /**
     * The hash comes from id alone and is 31 for a null id. Keep id unchanged while the period
     * sits in a hash-based collection.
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
        TestPlanPeriod other = (TestPlanPeriod) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }
}
