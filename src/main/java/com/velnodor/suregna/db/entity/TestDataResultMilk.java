/*
 * Maps one row of the TEST_DATA_RESULT_MILK table through ORMLite. Each annotated field is a
 * nullable column, and the public String constants hold the column names so that query code can
 * refer to columns without repeating literals. Because every field is marked useGetSet, ORMLite
 * reads and writes values through the getters and setters rather than the fields, so the accessor
 * names must keep matching the field names. The class adds no equals or hashCode of its own.
 */
package com.velnodor.suregna.db.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.Timestamp;

@DatabaseTable(tableName = "TEST_DATA_RESULT_MILK")
public class TestDataResultMilk extends BaseEntity {
    private static final long serialVersionUID = 1L;
    /**
     * Most of these constants feed the annotations below. The showInfo and server_code columns are
     * annotated with literals equal to SHOWINFO and SERVER_CODE, so changing one of those
     * constants alone leaves its column name unchanged.
     */
    public static final String PAPER_CODE = "paper_code";
    public static final String SERVER_CODE = "server_code";
    public static final String PLAN_TIME = "plan_time";
    public static final String TEST_TIME = "test_time";
    public static final String GOD = "god";
    public static final String VALUE = "value";
    public static final String RESULT_TEXT = "result_text";
    /**
     * The two mixed-case constants are ordinary column names like the rest, and they are used as
     * such in the annotations on resultTextColor and resultTextBackGround.
     */
    public static final String TextColor = "text_color";
    public static final String BackgroundColor = "bg_color";
    public static final String SHOWINFO = "showInfo";
    public static final String SERVER_COMMENT = "server_comment";
    public static final String SERVER_NUM = "server_num";



    /**
     * A nullable text column. With useGetSet, ORMLite goes through getShowInfo and setShowInfo, so
     * renaming either accessor would break the mapping of this column.
     */
    @DatabaseField(columnName = "showInfo", dataType = DataType.STRING, useGetSet = true, canBeNull = true)
    private String showInfo;

    public String getShowInfo() {
        return showInfo;
    }

    public void setShowInfo(String showInfo) {
        this.showInfo = showInfo;
    }

    /**
     * An Integer object rather than int, so a missing server value round-trips as SQL NULL instead
     * of 0.
     */
    @DatabaseField(columnName = "server_code", dataType = DataType.INTEGER_OBJ, useGetSet = true, canBeNull = true)
    private Integer serverCode;

    public Integer getServerCode() {
        return serverCode;
    }

    public void setServerCode(Integer serverCode) {
        this.serverCode = serverCode;
    }

    @DatabaseField(columnName = PAPER_CODE, dataType = DataType.STRING, useGetSet = true, canBeNull = true)
    private String paperCode;

    public String getPaperCode() {
        return paperCode;
    }

    public void setPaperCode(String paperCode) {
        this.paperCode = paperCode;
    }

    @DatabaseField(columnName = RESULT_TEXT, dataType = DataType.STRING, useGetSet = true, canBeNull = true)
    private String resultText;

    public String getResultText() {
        return resultText;
    }

    public void setResultText(String resultText) {
        this.resultText = resultText;
    }

    /**
     * Here the Java field names differ from the column names: text_color is held in
     * resultTextColor and bg_color in resultTextBackGround.
     */
    @DatabaseField(columnName = TextColor, dataType = DataType.STRING, useGetSet = true, canBeNull = true)
    private String resultTextColor;

    public String getResultTextColor() {
        return resultTextColor;
    }

    public void setResultTextColor(String resultTextColor) {
        this.resultTextColor = resultTextColor;
    }

    @DatabaseField(columnName = BackgroundColor, dataType = DataType.STRING, useGetSet = true, canBeNull = true)
    private String resultTextBackGround;

    public String getResultTextBackGround() {
        return resultTextBackGround;
    }

    public void setResultTextBackGround(String resultTextBackGround) {
        this.resultTextBackGround = resultTextBackGround;
    }

    /**
     * TIME_STAMP maps java.sql.Timestamp to a timestamp column. planTime and testTime are separate
     * columns, and nothing here orders them or requires either one to be set.
     */
    @DatabaseField(columnName = PLAN_TIME, dataType = DataType.TIME_STAMP, useGetSet = true, canBeNull = true)
    private Timestamp planTime;

    public Timestamp getPlanTime() {
        return planTime;
    }

    public void setPlanTime(Timestamp planTime) {
        this.planTime = planTime;
    }

    @DatabaseField(columnName = TEST_TIME, dataType = DataType.TIME_STAMP, useGetSet = true, canBeNull = true)
    private Timestamp testTime;

    public Timestamp getTestTime() {
        return testTime;
    }

    public void setTestTime(Timestamp testTime) {
        this.testTime = testTime;
    }

    /**
     * god and value are Double objects, so either can be null in a row independently of the other,
     * and no range is checked when they are set.
     */
    @DatabaseField(columnName = GOD, dataType = DataType.DOUBLE_OBJ, useGetSet = true, canBeNull = true)
    private Double god;

    public Double getGod() {
        return god;
    }

    public void setGod(Double god) {
        this.god = god;
    }

    @DatabaseField(columnName = VALUE, dataType = DataType.DOUBLE_OBJ, useGetSet = true, canBeNull = true)
    private Double value;

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    @DatabaseField(columnName = SERVER_COMMENT, dataType = DataType.STRING, useGetSet = true, canBeNull = true)
    private String serverComment;

    public String getServerComment() {
        return serverComment;
    }

    public void setServerComment(String serverComment) {
        this.serverComment = serverComment;
    }

    /**
     * As with serverCode, a null here is kept as SQL NULL rather than being turned into 0.
     */
    @DatabaseField(columnName = SERVER_NUM, dataType = DataType.INTEGER_OBJ, useGetSet = true, canBeNull = true)
    private Integer serverNum;

    public Integer getServerNum() {
        return serverNum;
    }

    public void setServerNum(Integer serverNum) {
        this.serverNum = serverNum;
    }
}
