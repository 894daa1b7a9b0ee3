/*
 * Builds a list that places synthetic missed-test records between real test records over a user's
 * required testing window. isMissed separately decides whether the user is overdue for a test now.
 * The constructor reverses the given list in place. getTargetListWithMiss then reads the first and
 * last must-test days, fills from the first must-test day up to the first record, and lets
 * missWithTestData walk the records, filling each gap through missWithLastData. Gaps are filled
 * daily with code 99 once 36 hours remain, or every 12 hours with code 88 after a 132 record.
 * maxTestTime, which the filling helpers check, can move while the walk runs.
 */
package com.velnodor.suregna.framework.utils;

import android.util.Log;

import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.UserInfo;
import com.bramefen.generalutil.TimeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LhTestDataMissUtil {

    /**
     * missCode tags the daily-step records; missCode2 tags the 12-hour records, including the
     * first one pinned to 23:00.
     */
    public static int missCode = 99;
    public static int missCode2 = 88;
    private long oneHour =60*60*1000;
    private long oneDay =60*60*1000*24;
    private List<TestDataResult> originalList ;
    private List<TestDataResult> targetList ;
    private long maxTestTime =0;//最晚未检测日期
    private long minTestTime =0;//最早未检测日期

    /**
     * The caller's list is kept, not copied, so the reversal changes it too; null becomes an empty
     * list.
     */
    public LhTestDataMissUtil(List<TestDataResult> originalList ){
        this.originalList = new ArrayList<>();
        targetList = new ArrayList<>();
        if(originalList!=null){
            this.originalList = originalList ;
        }
        if(this.originalList.size()>1)
        {
            //逻辑明确，必须要转变顺序
            Collections.reverse(this.originalList);
        }
    }

    /**
     * Returns the reversed input when userInfo is null. Otherwise it returns targetList, appended
     * in walk order and not sorted afterwards.
     */
    public List<TestDataResult> getTargetListWithMiss(UserInfo userInfo ){
        //首先，得到最早最晚日。如果为空，就不做了
        Date curDate = new Date();
        if(userInfo ==null  ){
            return originalList;
        }
        minTestTime = userInfo.getFirstMustTestDay();
        maxTestTime = userInfo.getLastMustTestDay();

        // Example: no records, the first must-test day at hour 0, the last one past hour 72, and
        // now at hour 84. Records land at hours 0, 24, 48 and 72, and stepping stops once fewer
        // than 36 hours remain.
        if(originalList.size()==0 )
        {
            //没有测试数据，从最早必须检测日起按36小时补漏检
            missWithFirst(targetList,curDate.getTime(),minTestTime, oneHour*36,oneDay);
            return targetList;
        }
        //有测试数据，有测试数据就先看第一个数据和最早检测时间的关系
        if(originalList.get(0).getTestTime().getTime()>minTestTime){
            //首个数据，在绝对最早未检测日期以外的，按照36小时一检
            missWithFirst(targetList,originalList.get(0).getTestTime().getTime(),minTestTime,oneHour*36,oneDay);
        }

        // Only the first record is filled from the first must-test day here; the loop does its own
        // filling from that day only after a record earlier than it.
        missWithTestData(curDate);
    return targetList;
    }

    /**
     * 判定某个用户当前是否漏检
     * @return
     */
    public boolean isMissed(UserInfo userInfo ){
        // The list is reversed at this point, so the record at its end is the one timed below.
        boolean isFillList = originalList.size() > 0;
        boolean isMissed = true;
        Date curDate = new Date();
        boolean isSuggest = false;
        boolean isNeedLessData = false;
        // Any 144, 331 or 133 record ends the scan and makes the result false. A 132 seen before
        // that point selects the 12-hour rule.
        for (TestDataResult testDataResult : originalList) {
            Log.e("LH","isMissed: "+testDataResult.getServerCode());
            if(testDataResult.getServerCode() == 132){
                isSuggest = true;
            }else if(testDataResult.getServerCode() == 144
                       ||testDataResult.getServerCode() == 331
                    ||testDataResult.getServerCode() == 133){
                isNeedLessData = true;
                break;
            }
        }
        //如果没有测试日期，就直接看用户的必须检测时间了
        if(!isFillList&&userInfo ==null  ){
            return false;
        }
        if(isNeedLessData)
        return  false;

        if(userInfo != null){
            long minTestDay = userInfo.getFirstMustTestDay();
            long maxTestDay = userInfo.getLastMustTestDay();

            // Outside the user's must-test window, the user is never reported missed.
            if(curDate.getTime()-minTestDay<0
                    ||maxTestDay-curDate.getTime()<0){
                return false;
            }
        }


        if(isFillList){
            // Missed once 12 hours have passed since this record when a 132 was seen, or one day
            // otherwise. For example, a record 13 hours ago counts as missed with a 132 in the
            // list, but not without one.
            long lastTestTime = originalList.get(originalList.size()-1).getTestTime().getTime();
            if(isSuggest){
                if(curDate.getTime()-lastTestTime<oneHour*12){
                    isMissed = false;
                }
            }else{
                if(curDate.getTime()-lastTestTime<oneDay){
                    isMissed = false;
                }
            }

        }

        else {
            //没测试，看必须检测
            long firstMustTestDay = userInfo.getFirstMustTestDay();
            // userInfo is non-null here, because no records with no user returned earlier. The
            // user is missed once a full day has passed since the first must-test day.
            if(curDate.getTime()-firstMustTestDay<oneDay){
                isMissed = false;
            }
        }

    return isMissed;
    }

    /**
     * Adds code 99 records at steps of missTime from lastTime while at least missSpace remains
     * before tmpTime. Recursion depth grows with the gap length divided by missTime.
     */
    private void missWithoutFirst(List<TestDataResult> targetList2,long tmpTime,long lastTime,long missSpace,long missTime) {
        if(lastTime>maxTestTime){
            return;
        }
        if(tmpTime-lastTime<missSpace){
            return;
        }else{
            long time = lastTime+missTime;
            TestDataResult miss = new TestDataResult();
            miss.setServerCode(missCode);
            miss.setTestTime(TimeUtil.getLongToTimestamp(time));
            targetList2.add(miss);
            missWithoutFirst(targetList2,tmpTime,time,missSpace,missTime);
        }

    }

    private void missWithoutFirst2(List<TestDataResult> targetList2,long tmpTime,long lastTime,long missSpace,long missTime) {
        if(lastTime>maxTestTime){
            return;
        }
        // The gap is measured from the record time, not from the 23:00 point placed below.
        if(tmpTime-lastTime<missSpace){
            return;
        }else{
            // Pins the first 12-hour record to 23:00:00 on the local calendar day of lastTime
            // using the Timestamp setters. Later records step 12 hours from there in
            // missWithoutFirst3.
            Timestamp timestamp1 = TimeUtil.getLongToTimestamp(lastTime);
            timestamp1.setHours(23);
            timestamp1.setMinutes(0);
            timestamp1.setSeconds(0);
            long time = timestamp1.getTime();
            TestDataResult miss = new TestDataResult();
            miss.setServerCode(missCode2);
            miss.setTestTime(TimeUtil.getLongToTimestamp(time));
            targetList2.add(miss);
            missWithoutFirst3(targetList2,tmpTime,time,missSpace,missTime);
        }

    }
    private void missWithoutFirst3(List<TestDataResult> targetList2,long tmpTime,long lastTime,long missSpace,long missTime) {
       if(lastTime>maxTestTime){
           return;
       }
        if(tmpTime-lastTime<missSpace){
            return;
        }else{
            // Steps missTime from the previous point with code 88 until less than missSpace
            // remains before tmpTime.
            long time = lastTime+missTime;
            TestDataResult miss = new TestDataResult();
            miss.setServerCode(missCode2);
            miss.setTestTime(TimeUtil.getLongToTimestamp(time));
            targetList2.add(miss);
            missWithoutFirst3(targetList2,tmpTime,time,missSpace,missTime);
        }

    }

    /**
     * 无检测数据，或第一个检测数据晚于最早检测日期时，从最早检测日期起补漏检
     * @param targetList2 目标List
     * @param lastTime 结束时间
     * @param tmpTime 开始时间
     * @param missSpace 漏检判定间隔
     * @param missTime 漏检记录间隔
     */
    private void missWithFirst(List<TestDataResult> targetList2,long lastTime,long tmpTime,long missSpace,long missTime) {
        if(tmpTime>maxTestTime){
            return;
        }
        if(lastTime-tmpTime<missSpace){
            return;
        }else{
            // Unlike missWithoutFirst, the first record is placed at the start time itself, and
            // the daily steps then continue from it.
            TestDataResult miss = new TestDataResult();
            miss.setServerCode(missCode);
            miss.setTestTime(TimeUtil.getLongToTimestamp(tmpTime));
            targetList2.add(miss);

            Log.e("LH","missWithFirst："+ "first: "+TimeUtil.getDateTime(tmpTime)+"|漏测："+TimeUtil.getDateTime(tmpTime));
            missWithoutFirst(targetList2,lastTime,tmpTime,missSpace,missTime);
        }

    }

    /**
     * 从某条数据到终点时间之间补漏检
     * @param id 终点时间
     * @param testDataResult 上一个
     */
    private void missWithLastData(long id, TestDataResult testDataResult, boolean isSuggest) {
        int serverCode = testDataResult.getServerCode();
        long tmpTime = testDataResult.getTestTime().getTime();
        // No record is filled after these codes.
        if(serverCode == 144
                ||serverCode==331
                ||serverCode==133){
            //这些结果之后不补漏检
        }else if(!isSuggest){
            missWithoutFirst(targetList,id,tmpTime,oneHour*36,oneDay);
        }else{

            int hours =   testDataResult.getTestTime().getHours();//时
            int minutes =  testDataResult.getTestTime().getMinutes();//分
            // Records made from 12:00 to 20:59 local time first get a miss at 23:00 the same day;
            // others step straight to 12 hours later. Example: a record at 14:30 with the next one
            // 3 days later gets misses at 23:00, 11:00 the next day, 23:00, and so on.
            if(hours>11&&hours<21){
                missWithoutFirst2(targetList,id,tmpTime,oneHour*12,oneHour*12);

            }else{
                missWithoutFirst3(targetList,id,tmpTime,oneHour*12,oneHour*12);

            }
        }
    }

    /**
     * 在检测数据之间补充漏检记录
     */
    private void missWithTestData(Date curDate) {
        //先从 originaList 中取数据，
        boolean isInFirstStart = false;
        // Once set, it stays set, so no later record opens a gap.
        boolean isMissedWith144 = false;//包含144/331/133
        boolean isSuggest = false;
        for (int i = 0; i < originalList.size(); i++) {
            TestDataResult tmpData = originalList.get(i);
            // isInFirstStart still holds the previous record's state. When the previous record was
            // before minTestTime and this one is after, the span from minTestTime to this record
            // is filled first.
            if(isInFirstStart&&tmpData.getTestTime().getTime()>minTestTime){
                missWithFirst(targetList,tmpData.getTestTime().getTime(),minTestTime,oneHour*36,oneDay);
            }
            targetList.add(tmpData);

            if(tmpData.getTestTime().getTime()-minTestTime<0) {
                isInFirstStart = true;
            }else{
                isInFirstStart = false;
            }
            // If the final record is before minTestTime, the fill runs from minTestTime to now and
            // the walk ends.
            if(isInFirstStart&&originalList.size()-1==i){
                //全部数据都早于最早检测日期，从最早检测日期起补漏检到当前
                missWithFirst(targetList,curDate.getTime(),minTestTime,oneHour*36,oneDay);
                return;
            }
            if(tmpData.getServerCode() == 132 ){
                // A 132 record moves the cap to 90 hours after it and switches all later gaps to
                // the 12-hour rule. The new cap also limits the helpers called for later records.
                maxTestTime = tmpData.getTestTime().getTime()+oneHour*90;
                isSuggest = true;
            }else if(tmpData.getServerCode() == 144
                       ||tmpData.getServerCode() == 331
                    ||tmpData.getServerCode() == 133){
                isMissedWith144 = true;
            }

            // A gap opens only from a record on or after minTestTime, no later than the current
            // cap, and before any 144, 331 or 133 record. The last record fills to now; the others
            // fill to the next record's time.
            if(!isInFirstStart
                    &&tmpData.getTestTime().getTime()-maxTestTime<=0
                    &&!isMissedWith144){
                if(i == originalList.size()-1){
                missWithLastData(curDate.getTime(), tmpData ,isSuggest);
                }else{
                    missBetweenData(tmpData,originalList.get(i+1),isSuggest);
                }
            }
        }
    }

    /**
     * 两条数据之间补漏检
     * @param tmpData
     * @param tmpData1
     */
    private void missBetweenData(TestDataResult tmpData, TestDataResult tmpData1,boolean isSuggest) {
        // The gap ends at the next record's test time.
        missWithLastData(tmpData1.getTestTime().getTime(), tmpData,isSuggest);
    }
}
