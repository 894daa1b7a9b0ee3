/*
 * Maps a row of TEST_IMAGE. It holds captured image bytes with a name and a barcode, a foreign
 * link to the TestPlanResult the image belongs to, and integer timing and exposure values for the
 * capture. ORMLite uses the accessors for the plain columns and fills in the linked TestPlanResult
 * on load through auto-refresh. Equality and hashing use only the inherited id, as in the other
 * entities.
 */
package com.velnodor.suregna.db.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TEST_IMAGE")
public class TestImage extends BaseEntity {
    private static final long serialVersionUID = 1L;
    /**
     * The last four annotated fields below repeat these column names as literals rather than using
     * the constants, so each constant and its literal have to be changed together.
     */
    public static final String IMAGE_NAME = "image_name";
    public static final String IMAGE_DATA = "image_data";
    public static final String IMAGE_BARCODE = "image_barcode";
    public static final String PLAN_RESULT_ID = "plan_result_id";
    public static final String TEST_TIME = "test_time";
    public static final String TEST_COUNT = "test_count";
    public static final String TEST_FROMNOW = "test_fromnow";
    public static final String TEST_INTERAL = "test_interal";
    public static final String TEST_EXPOSURE_ABSOLUTE = "test_exposureAbsolute";

    @DatabaseField(columnName = IMAGE_NAME, dataType = DataType.STRING, useGetSet = true, canBeNull = true)
    private String imageName;

    /**
     * BYTE_ARRAY stores the whole array in one column and loads it back with the row, so large
     * images add to the cost of every query that reads full rows of this table.
     */
    @DatabaseField(columnName = IMAGE_DATA, dataType = DataType.BYTE_ARRAY, useGetSet = true, canBeNull = true)
    private byte[] imageData;

    @DatabaseField(columnName = IMAGE_BARCODE, dataType = DataType.STRING, useGetSet = true, canBeNull = true)
    private String imageBarcode;

    /**
     * Auto-refresh loads the TestPlanResult, which in turn auto-refreshes its own foreign image.
     * ORMLite caps how deep such refreshes go, so this back-and-forth stops instead of looping.
     */
    @DatabaseField(columnName = PLAN_RESULT_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private TestPlanResult testPlanResult;

    /**
     * This is an Integer, unlike the Timestamp time columns in the other entities, and no unit is
     * fixed here.
     */
    @DatabaseField(columnName = TEST_TIME, dataType = DataType.INTEGER_OBJ, useGetSet = true, canBeNull = true)
    private Integer testTime;

    // 测试次数
    @DatabaseField(columnName = "test_count",dataType = DataType.INTEGER_OBJ,useGetSet = true, canBeNull = true)
    private Integer testCount;
    // 当前测试次数距离开始的时间
    @DatabaseField(columnName = "test_fromnow",dataType = DataType.INTEGER_OBJ,useGetSet = true, canBeNull = true)
    private Integer testFromNow;
    // 当前次和下次检测的时间间隔
    @DatabaseField(columnName ="test_interal", dataType = DataType.INTEGER_OBJ,useGetSet = true, canBeNull = true)
    private Integer testInteral;
    // 绝对曝光度
    @DatabaseField(columnName = "test_exposureAbsolute", dataType = DataType.INTEGER_OBJ,useGetSet = true, canBeNull = true)

    private Integer testExposureAbsolute;


    public void setTestPlanResult(TestPlanResult testPlanResult) {
        this.testPlanResult = testPlanResult;
    }

    public TestPlanResult getTestPlanResult() {
        return testPlanResult;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImageName() {
        return imageName;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show up in this entity.
     * getImageData hands out the same array.
     */
    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageBarcode(String imageBarcode) {
        this.imageBarcode = imageBarcode;
    }

    public String getImageBarcode() {
        return imageBarcode;
    }

    public Integer getTestTime() {
        return testTime;
    }

    public void setTestTime(Integer testTime) {
        this.testTime = testTime;
    }

    public Integer getTestFromNow() {
        return testFromNow;
    }

    public void setTestFromNow(Integer testFromNow) {
        this.testFromNow = testFromNow;
    }

    public Integer getTestCount() {
        return testCount;
    }

    public void setTestCount(Integer testCount) {
        this.testCount = testCount;
    }

    public Integer getTestInteral() {
        return testInteral;
    }

    public void setTestInteral(Integer testInteral) {
        this.testInteral = testInteral;
    }

    public Integer getTestExposureAbsolute() {
        return testExposureAbsolute;
    }

    public void setTestExposureAbsolute(Integer testExposureAbsolute) {
        this.testExposureAbsolute = testExposureAbsolute;
    }

    /**
     * Uses the same id-only hashing as the other entities, so a null id gives 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Images with a null id are all equal to one another, so at most one unsaved image survives in
     * a HashSet such as the deprecated testImageSet of TestPlanResult.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TestImage other = (TestImage) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }


}
