/*
 * Maps a row of TEST_PLAN_RESULT: a planned result entry within a TestPlanStage, with its reagent,
 * its captured TestImage, the planned time, a timeout, a status code, a type string and dilution
 * settings. Three foreign fields link it to the stage, reagent and image, and ORMLite fills them
 * in on load. startTestTime and the deprecated image set live only in memory. Equality and hashing
 * use the inherited id only.
 */
package com.velnodor.suregna.db.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

@DatabaseTable(tableName = "TEST_PLAN_RESULT")
public class TestPlanResult extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Status codes run from 0 to 3, with 3 marking a retest that comes after finished. The setter
     * does not check the value against these codes.
     */
    public static final int PLAN_RESULT_UNTEST = 0;
    public static final int PLAN_RESULT_TESTING = 1;
    public static final int PLAN_RESULT_FINISH = 2;
    public static final int PLAN_RESULT_RETEST = 3;


    /**
     * Holds the ptype column name along with its two named values, after and normal. setPtype
     * accepts any string or null.
     */
    public static final String PTYPE = "ptype";
    public static final String PTYPE_AFTER = "after";
    public static final String PTYPE_NORMAL = "normal";

    public static final String STATUS = "status";
    public static final String PLAN_STAGE_ID = "plan_stage_id";
    public static final String REAGENT_ID = "reagent_id";
    public static final String PLAN_TIME = "plan_time";
    public static final String TIME_OUT = "time_out";
    public static final String SERVER_NUM = "server_num";
    public static final String IMAGE_ID = "image_id";
    public static final String FINISHED = "finished";
    public static final String NEED_DILUTED = "needDiluted";
    public static final String Dilute_Method = "diluteMethod";


    /**
     * The annotation applies to testPlanStage despite the blank line after it. With
     * foreignAutoRefresh, each loaded result triggers a query for its stage.
     */
    @DatabaseField(columnName = PLAN_STAGE_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true)

    private TestPlanStage testPlanStage;


    @DatabaseField(columnName = REAGENT_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private BaseReagent baseReagent;

    /**
     * This is the persisted link to a single image by its id. The deprecated testImageSet is not
     * stored, so only this field survives a save and reload.
     */
    @DatabaseField(columnName = IMAGE_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private TestImage testImage;

    /**
     * Nullable and set independently of needDiluted; nothing in this class ties the two together.
     */
    @DatabaseField(columnName = Dilute_Method, dataType = DataType.INTEGER_OBJ, useGetSet = true, canBeNull = true)
    private Integer diluteMethod;


    @DatabaseField(columnName = PTYPE, dataType = DataType.STRING, useGetSet = true, canBeNull = true)
    private String ptype;

    @DatabaseField(columnName = PLAN_TIME, dataType = DataType.TIME_STAMP, useGetSet = true, canBeNull = true)
    private Timestamp planTime;

    @DatabaseField(columnName = TIME_OUT, dataType = DataType.INTEGER_OBJ, useGetSet = true, canBeNull = true)
    private Integer timeOut;

    /**
     * A primitive boolean that defaults to false, so it is never null in memory even though the
     * column allows NULL.
     */
    @DatabaseField(columnName = NEED_DILUTED, dataType = DataType.BOOLEAN, useGetSet = true, canBeNull = true)
    private boolean needDiluted = false;


    @DatabaseField(columnName = STATUS, dataType = DataType.INTEGER_OBJ, useGetSet = true, canBeNull = true)
    private Integer status;

    /**
     * Not annotated, so it is not persisted and reads back as 0 on a loaded row. It holds whatever
     * long the caller passes to setStartTestTime.
     */
    private long startTestTime;

    @DatabaseField(columnName = SERVER_NUM, dataType = DataType.INTEGER_OBJ, useGetSet = true, canBeNull = true)
    private Integer serverNum;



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

    public void setBaseReagent(BaseReagent baseReagent) {
        this.baseReagent = baseReagent;
    }


    public BaseReagent getBaseReagent() {
        return baseReagent;
    }


    public void setPlanTime(Timestamp planTime) {
        this.planTime = planTime;
    }

    public Timestamp getPlanTime() {
        return planTime;
    }

    public void setTimeOut(Integer timeOut) {
        this.timeOut = timeOut;
    }

    public Integer getTimeOut() {
        return timeOut;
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

    public String getPtype() {
        return ptype;
    }

    public void setPtype(String ptype) {
        this.ptype = ptype;
    }


    public TestPlanStage getTestPlanStage() {
        return testPlanStage;
    }

    public void setTestPlanStage(TestPlanStage testPlanStage) {
        this.testPlanStage = testPlanStage;
    }

    @Deprecated
    public void setTestImageSet(Set<TestImage> testImageSet) {
        this.testImageSet = testImageSet;
    }

    @Deprecated
    public void addTestImage(TestImage testImage) {
        this.testImageSet.add(testImage);
    }

    @Deprecated
    public Set<TestImage> getTestImageSet() {
        return testImageSet;
    }
    /**
     * Declared after the accessors that use it, which Java permits; the initializer still runs at
     * construction, so addTestImage works on a new instance. It is not annotated, so the set
     * exists in memory only.
     */
    @Deprecated
    private Set<TestImage> testImageSet = new HashSet<TestImage>();

    public TestImage getTestImage() {
        return testImage;
    }

    public void setTestImage(TestImage testImage) {
        this.testImage = testImage;
    }

    /**
     * The hash comes from id alone, giving 31 for a null id, so it changes once an id is assigned.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Unsaved results with a null id all compare equal, so a hash set holding several of them
     * keeps only one.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TestPlanResult other = (TestPlanResult) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    /**
     * Returns the in-memory value only; after a reload it is 0 until it is set again.
     */
    public long getStartTestTime() {
        return startTestTime;
    }

    public void setStartTestTime(long startTestTime) {
        this.startTestTime = startTestTime;
    }
}
