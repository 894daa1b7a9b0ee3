/*
 * Holds the parameters of one reagent batch as plain fields with getters and setters: a batch
 * code, line geometry values, the n0–n8 and god0–god8 series, several integer codes and the owning
 * reagent id. Every field is a boxed type, so an unset value reads as null rather than 0, and
 * unboxing it into a primitive throws NullPointerException. Setters store what they are given with
 * no range or consistency checks. No equals or hashCode is defined, so two instances with
 * identical values still compare unequal and hash as distinct objects.
 */
package com.selledor.service.api.udoctor.resbean;

/**
 * <b>功能：</b>ReagentBatchInfoResBean<br>
 */

public class ReagentBatchInfoResBean {
    /**
     * Identifier of this batch record; it is a Long separate from reagentId, which is declared at
     * the end of the class.
     */
    private Long id;

    /**
     * Batch code kept as a String, so leading zeros or letters survive unchanged.
     */
    private String batchCode;

    /**
     * lineWidth, lineLength, linePx and linePy are independent Float values. None of them is
     * derived from another inside this class.
     */
    private Float lineWidth;

    private Float lineLength;

    private Float linePx;

    private Float linePy;

    /**
     * line0L/line0R, lineL/lineR and line2L/line2R form three L/R pairs. Nothing here requires an
     * L value to be smaller than its R partner, and either side may be null.
     */
    private Float line0L;

    private Float line0R;

    private Float lineL;

    private Float lineR;

    private Float line2L;

    private Float line2R;

    /**
     * n0 through n8 form a nine-slot series numbered like god0 through god8. They are separate
     * fields rather than an array, so any loop over them has to call each getter by name.
     */
    private Float n0;

    private Float n1;

    private Float n2;

    private Float n3;

    private Float n4;

    private Float n5;

    private Float n6;

    private Float n7;

    private Float n8;

    /**
     * god0 through god8 are stored independently of n0–n8. Setting one series never touches the
     * other.
     */
    private Float god0;

    private Float god1;

    private Float god2;

    private Float god3;

    private Float god4;

    private Float god5;

    private Float god6;

    private Float god7;

    private Float god8;

    /**
     * topGod and lowerGod are not checked against each other, so topGod may hold a smaller value
     * than lowerGod.
     */
    private Float topGod;

    private Float lowerGod;

    /**
     * wei, showtype, method, judgeMethod, duration and qualitative are Integer codes. This class
     * accepts any value for them, including null and negatives.
     */
    private Integer wei;

    private Integer showtype;

    private Integer method;

    private Integer judgeMethod;

    private Integer duration;

    private Integer qualitative;

    /**
     * godPositive and godNegative are two more unchecked Float values, separate from topGod and
     * lowerGod.
     */
    private Float godPositive;

    private Float godNegative;

    /**
     * Id of the reagent this batch belongs to.
     */
    private Long reagentId;

    public Long getId() {
        return id;
    }

    /**
     * Accepts null, which leaves the record without an id.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getBatchCode() {
        return batchCode;
    }

    public void setBatchCode(String batchCode) {
        this.batchCode = batchCode;
    }

    public Float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(Float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public Float getLineLength() {
        return lineLength;
    }

    public void setLineLength(Float lineLength) {
        this.lineLength = lineLength;
    }

    public Float getLinePx() {
        return linePx;
    }

    public void setLinePx(Float linePx) {
        this.linePx = linePx;
    }

    public Float getLinePy() {
        return linePy;
    }

    public void setLinePy(Float linePy) {
        this.linePy = linePy;
    }

    public Float getLine0L() {
        return line0L;
    }

    public void setLine0L(Float line0L) {
        this.line0L = line0L;
    }

    public Float getLine0R() {
        return line0R;
    }

    public void setLine0R(Float line0R) {
        this.line0R = line0R;
    }

    public Float getLineL() {
        return lineL;
    }

    public void setLineL(Float lineL) {
        this.lineL = lineL;
    }

    public Float getLineR() {
        return lineR;
    }

    public void setLineR(Float lineR) {
        this.lineR = lineR;
    }

    public Float getLine2L() {
        return line2L;
    }

    public void setLine2L(Float line2L) {
        this.line2L = line2L;
    }

    public Float getLine2R() {
        return line2R;
    }

    public void setLine2R(Float line2R) {
        this.line2R = line2R;
    }

    public Float getN0() {
        return n0;
    }

    public void setN0(Float n0) {
        this.n0 = n0;
    }

    public Float getN1() {
        return n1;
    }

    public void setN1(Float n1) {
        this.n1 = n1;
    }

    public Float getN2() {
        return n2;
    }

    public void setN2(Float n2) {
        this.n2 = n2;
    }

    public Float getN3() {
        return n3;
    }

    public void setN3(Float n3) {
        this.n3 = n3;
    }

    public Float getN4() {
        return n4;
    }

    public void setN4(Float n4) {
        this.n4 = n4;
    }

    public Float getN5() {
        return n5;
    }

    public void setN5(Float n5) {
        this.n5 = n5;
    }

    public Float getN6() {
        return n6;
    }

    public void setN6(Float n6) {
        this.n6 = n6;
    }

    public Float getN7() {
        return n7;
    }

    public void setN7(Float n7) {
        this.n7 = n7;
    }

    public Float getN8() {
        return n8;
    }

    public void setN8(Float n8) {
        this.n8 = n8;
    }

    public Float getGod0() {
        return god0;
    }

    public void setGod0(Float god0) {
        this.god0 = god0;
    }

    public Float getGod1() {
        return god1;
    }

    public void setGod1(Float god1) {
        this.god1 = god1;
    }

    public Float getGod2() {
        return god2;
    }

    public void setGod2(Float god2) {
        this.god2 = god2;
    }

    public Float getGod3() {
        return god3;
    }

    public void setGod3(Float god3) {
        this.god3 = god3;
    }

    public Float getGod4() {
        return god4;
    }

    public void setGod4(Float god4) {
        this.god4 = god4;
    }

    public Float getGod5() {
        return god5;
    }

    public void setGod5(Float god5) {
        this.god5 = god5;
    }

    public Float getGod6() {
        return god6;
    }

    public void setGod6(Float god6) {
        this.god6 = god6;
    }

    public Float getGod7() {
        return god7;
    }

    public void setGod7(Float god7) {
        this.god7 = god7;
    }

    public Float getGod8() {
        return god8;
    }

    public void setGod8(Float god8) {
        this.god8 = god8;
    }

    public Float getTopGod() {
        return topGod;
    }

    public void setTopGod(Float topGod) {
        this.topGod = topGod;
    }

    public Float getLowerGod() {
        return lowerGod;
    }

    /**
     * Stored as given; nothing here orders it relative to topGod.
     */
    public void setLowerGod(Float lowerGod) {
        this.lowerGod = lowerGod;
    }

    public Integer getWei() {
        return wei;
    }

    public void setWei(Integer wei) {
        this.wei = wei;
    }

    public Integer getShowtype() {
        return showtype;
    }

    public void setShowtype(Integer showtype) {
        this.showtype = showtype;
    }

    public Integer getMethod() {
        return method;
    }

    public void setMethod(Integer method) {
        this.method = method;
    }

    public Integer getJudgeMethod() {
        return judgeMethod;
    }

    public void setJudgeMethod(Integer judgeMethod) {
        this.judgeMethod = judgeMethod;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Integer getQualitative() {
        return qualitative;
    }

    public void setQualitative(Integer qualitative) {
        this.qualitative = qualitative;
    }

    public Float getGodPositive() {
        return godPositive;
    }

    public void setGodPositive(Float godPositive) {
        this.godPositive = godPositive;
    }

    public Float getGodNegative() {
        return godNegative;
    }

    public void setGodNegative(Float godNegative) {
        this.godNegative = godNegative;
    }

    public Long getReagentId() {
        return reagentId;
    }

    /**
     * Stored as given; this class does not check that the id exists.
     */
    public void setReagentId(Long reagentId) {
        this.reagentId = reagentId;
    }
}
