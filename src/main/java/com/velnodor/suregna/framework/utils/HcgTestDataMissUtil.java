/*
 * Builds a display list that places synthetic missed-test records between real test records over a
 * user's required testing window. The constructor reverses the given list in place.
 * getTargetListWithMiss then reads three day boundaries from UserUtil, walks the records with
 * missWithTestData, and sorts the filled targetList by test time. Gaps that start inside
 * [minTestTime, secondTestTime) are filled every timeout1 hours with missCode1, and later gaps
 * every timeout2 hours with missCode2. dealMissWithNext clips every gap at maxTestTime. The
 * boundaries and targetList are instance state set by getTargetListWithMiss, so the private
 * helpers only work after it has run.
 */
package com.velnodor.suregna.framework.utils;

import com.velnodor.suregna.culab.util.UserUtil;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.UserInfo;
import com.bramefen.generalutil.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 按最早、次晚、最晚未检测日期，在检测数据之间插入漏检记录
 * 最早到次晚未检测日期之间按 timeout1 小时一检，之后按 timeout2 小时一检
 */
public class HcgTestDataMissUtil {

    public static int missCode1 = 99;//对应 timeout1
    public static int missCode2 = 88;//对应 timeout2
    /**
     * Milliseconds in one hour; each timeout is multiplied by it to get a gap length.
     */
    private long oneHour =60*60*1000;
    private long oneDay =60*60*1000*24;
    public int timeout1 =36;
    public int timeout2 =54;
    private List<TestDataResult> originalList;
    private List<TestDataResult> targetList;
    private long maxTestTime =0;//最晚未检测日期
    private long minTestTime =0;//最早未检测日期
    private long secondTestTime =0;//次晚未检测日期
    /**
     * The caller's list itself is kept, not a copy, so the reversal below also changes the
     * caller's list; a null argument becomes an empty list.
     */
    public HcgTestDataMissUtil(List<TestDataResult> originalList ){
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
     * Returns the reversed input unchanged when there is no user, when any boundary is negative,
     * or when there are fewer than two records. Otherwise it returns targetList, which holds every
     * input record plus the inserted miss records in ascending test-time order.
     */
    public List<TestDataResult> getTargetListWithMiss(UserInfo userInfo ){
        //首先，得到最早最晚日。如果为空，就不做了
        Date curDate = new Date();
        if(userInfo ==null  ){
            return originalList;
        }
        minTestTime = UserUtil.getFirstHcgMissDay(userInfo);
        maxTestTime = UserUtil.getLastHcgMissDay(userInfo);
        secondTestTime = UserUtil.getSecondHcgMissDay(userInfo);
        // A negative boundary from UserUtil is taken as no window, so no filling is done.
        if(minTestTime<0||secondTestTime<0||maxTestTime<0){
            return originalList;
        }

        if(originalList.size()<=1 )
        {
            return originalList;
        }
        // The sort below is needed because skipped records are appended before the miss records of
        // the gap they sit in, although those misses are earlier in time.
        missWithTestData(curDate);
        //记得按照时间排序吧，这种时候
        Collections.sort(targetList, new Comparator<TestDataResult>() {
            @Override
            public int compare(TestDataResult o1, TestDataResult o2) {
                // Compares by the sign of the time difference, so records with equal times keep
                // their relative order under the stable Collections.sort.
                if(o1.getTestTime().getTime() -o2.getTestTime().getTime()==0){
                    return 0;
                }else if(o1.getTestTime().getTime() -o2.getTestTime().getTime()>0){
                    return 1;
                }else{
                    return -1;
                }
            }
        });
        return targetList;
    }



    /**
     * 在检测数据之间补充漏检记录
     */
    private void missWithTestData( Date curDate) {
        //先从 originaList 中取数据，
        for (int i = 0; i < originalList.size(); i++) {
            // Every record is added to targetList, whether or not it opens a gap.
            TestDataResult tmpData = originalList.get(i);
            // Stays the gap's start while tmpData moves forward past skipped records.
            TestDataResult lastData = tmpData;//漏检起点数据
            targetList.add(tmpData);
            //阴性、待定、疑似、意外怀孕数据不做漏检起点
            if( tmpData.getTestTime().getTime()<minTestTime
                    ||tmpData.getTestTime().getTime()>maxTestTime
                    || tmpData.getServerCode() == 156 //阴性
                    || tmpData.getServerCode() == 158//待定
                    ||tmpData.getServerCode() == 159 //疑似
                    || tmpData.getServerCode() == 163 //意外怀孕
                    )
            {
            //必须检测期以外，不用做漏检
            }
            else {
                //看看存不存在数据
                if(i== originalList.size()-1){
                    // The last record has no successor, so its gap runs up to the current time.
                    dealMissLast(tmpData, curDate);
                }else{
                    // tmpData and forLastTime end up at the first following record whose code is
                    // not one of the four skipped codes; that record closes the gap.
                    tmpData = originalList.get(i+1);
                    long forLastTime = tmpData.getTestTime().getTime();
                    // Skipped records go into targetList unchanged and advance i. The outer loop's
                    // i++ then lands on the record that closes this gap, and that record is added
                    // on the next pass.
                    while (tmpData.getServerCode() == 156
                            || tmpData.getServerCode() == 158
                            || tmpData.getServerCode() == 159
                            || tmpData.getServerCode() == 163
                            ){
                        targetList.add(tmpData);
                        //漏检时跳过这些数据
                        if( i==originalList.size()-2){
                            // If only skipped records remain, the gap from lastData runs to now
                            // and nothing is left to scan.
                            dealMissLast(lastData, curDate);
                            return ;
                        }
                        i++;
                        tmpData = originalList.get(i+1);
                        forLastTime = tmpData.getTestTime().getTime();

                    }

                    // Example: secondTestTime is at hour 100, maxTestTime is at hour 200 or later,
                    // the start is at hour 10 and the end is at hour 200. timeout1 inserts code 99
                    // at hours 46 and 82. The part from hour 100 then inserts code 88 at hour 154.
                    if(lastData.getTestTime().getTime()>=minTestTime&&lastData.getTestTime().getTime()<secondTestTime){//规定必须检测后36小时一检 即区间 1

                        if(forLastTime<secondTestTime){
                            dealMissWithNext(lastData.getTestTime().getTime(), tmpData.getTestTime().getTime() ,timeout1,missCode1);

                        }else{
                            //跨过次晚未检测日期时，分两段处理
                           dealMissWithNext(lastData.getTestTime().getTime(), secondTestTime ,timeout1,missCode1);

                            dealMissWithNext(secondTestTime, forLastTime ,timeout2,missCode2);
                        }
                    }else if(tmpData.getTestTime().getTime()<maxTestTime)
                        //规定必须检测前54小时一检，即区间 2，
                       {
                        // A start at or after secondTestTime with an end before maxTestTime uses
                        // timeout2 for the whole gap.
                        dealMissWithNext(lastData.getTestTime().getTime(), tmpData.getTestTime().getTime() ,timeout2,missCode2);

                    }else{
                        //超过最晚未检测日期的部分截掉
                        dealMissWithNext(lastData.getTestTime().getTime(), maxTestTime ,timeout2,missCode2);
                    }
                }

            }
        }
    }

    /**
     * 处理最后一条数据到当前时间的漏检，按所在区间选择 timeout1 或 timeout2
     * @param first 开始数据
     * @param last 结束日期
     */
    private void dealMissLast(TestDataResult first, Date last) {
        // A start later than now yields nothing.
        if(last.getTime()<first.getTestTime().getTime()){
            return;
        }


        // Same interval choice as in missWithTestData, but the gap ends at the current time
        // instead of at a next record.
        if(first.getTestTime().getTime()<secondTestTime&&first.getTestTime().getTime()>=minTestTime){
            if(last.getTime()<secondTestTime){
                dealMissWithNext(first.getTestTime().getTime(), last.getTime(),timeout1,missCode1);

            }else {
                dealMissWithNext(first.getTestTime().getTime(), secondTestTime, timeout1,missCode1);
                dealMissWithNext(secondTestTime, last.getTime(), timeout2, missCode2);
            }

        }else{
           // Covers starts from secondTestTime onward.
           dealMissWithNext(first.getTestTime().getTime(), last.getTime() ,timeout2,missCode2);
        }

    }

    /**
     * 处理两个时间之间的漏检，每隔 timeout 小时补一条漏检记录，不超过最晚未检测日期
     * @param firstTime 开始时间
     * @param lastTime 结束时间
     * @param timeout 间隔小时数
     * @param missCode 漏检代码
     */
    private void dealMissWithNext(long firstTime, long lastTime,int timeout,int missCode) {
        // Reversed ranges and ranges starting after maxTestTime insert nothing.
        if(lastTime<firstTime){

            return;
        }
        if(firstTime>maxTestTime){
            return;
        }
        // An end past maxTestTime is clipped to it, so no record lands beyond the latest boundary.
        if(lastTime<=maxTestTime){
            //所有都OK了
        }else{
            lastTime = maxTestTime;
        }
        // A record is inserted only when the remaining gap is strictly longer than timeout hours,
        // so exactly 36 hours with timeout1 inserts nothing. Each new record sits timeout hours
        // after the previous point.
        if( (lastTime-firstTime)>timeout*oneHour) {
            long time =  TimeUtil.getLongToTimestamp(firstTime + timeout*oneHour).getTime();

            TestDataResult miss = new TestDataResult();
            miss.setServerCode(missCode);
            miss.setTestTime(TimeUtil.getLongToTimestamp(time));
            targetList.add(miss);
            // Recurses from the inserted time, one call per inserted record, until the remaining
            // gap is no longer than timeout.
            dealMissWithNext(time,lastTime,timeout,missCode);

        }

    }

}
