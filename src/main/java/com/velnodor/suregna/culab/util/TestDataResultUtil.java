/*
 * Static helpers that turn a list of TestDataResult readings into chart entries, display strings
 * and summary values. Several helpers skip entries marked invalid, and some also skip entries
 * whose server code is 156, 158, 159 or 163. Test times become whole hours or days since the
 * epoch, which serve as chart X values. The week and bar helpers read the current user from
 * BaseApplication and the first reading's pregnancy day count from UserUtil, and getHcgMulti
 * builds on the one-entry-per-day list from getChartEntryList. Helpers that use first and last
 * elements, and getOneDayData's early exit, assume the list runs in ascending time order.
 */
package com.velnodor.suregna.culab.util;

import android.util.Log;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.culab.bean.HcgWeak;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.UserInfo;
import com.bramefen.generalutil.TimeUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TestDataResultUtil {
    /**
     * Milliseconds in one hour; missNone36 uses it for its 24-hour and 36-hour steps.
     */
    private static long oneHour = 60 * 60 * 1000;//一小时
    /**
     * 获取Y轴值
     * @param k
     * @return
     */
    public static String getYAxisValue(float k){
        // Zero and negative inputs both show as "0". Other values are shown in units of ten
        // thousand with one decimal, so 25000 gives "2.5".
        if(k<=0){
            return "0";
        }
        DecimalFormat format = new DecimalFormat("0.0");
        return format.format(k/10000);
    }

    /**
     * 获取坐标
     * @param k
     * @return
     */
    public static String getValueString(Double k){
        // Picks a label by magnitude: null gives an empty string and zero gives a dash.
        if(k==null){
            return "";
        }else if(k==0){
            return "-";
        }else if(k>=100000){
            return k.intValue()/10000+"万";
        }else if(k>=10000){
            Double f = k/10000;
            DecimalFormat format = new DecimalFormat("0.0");
            return format.format(f)+"万";
        }else if(k>=1000){
            return k.intValue()/100+"00";
        }else if(k>=100){
            return k.intValue()/10+"0";
        }
        return k.intValue()+"";
    }

    /**
     * 添加遗漏的检测数据
     * @param lhTestDatas
     * @return
     */
    public static List<TestDataResult> getLhDataWithMiss(List<TestDataResult> lhTestDatas){
        // Without a user, the caller's own list object is returned. With no readings, the result
        // holds only placeholder entries stepped from the first must-test day up to now. Otherwise
        // it holds the readings in reverse order.
        List<TestDataResult> lhTestListWithMiss = new LinkedList<TestDataResult>();//有遗漏的数据
        UserInfo userInfo = BaseApplication.getUserInfo();//用户信息
        Date currentDate = new Date();//当前时间
        if(userInfo==null){//用户信息
            return lhTestDatas;
        }
        long firstMustTestDay = userInfo.getFirstMustTestDay();
        userInfo.getLastMustTestDay();
        if(lhTestDatas==null||lhTestDatas.size()==0){
            missNone36(lhTestListWithMiss, currentDate.getTime(), firstMustTestDay);
        }else{
            // Collections.reverse works in place, so the caller's list is also left reversed.
            Collections.reverse(lhTestDatas);//最后检测的数据在前面
            lhTestListWithMiss.addAll(lhTestDatas);
        }
        return lhTestListWithMiss;

    }

    //如果没有低于36小时，需要加上数据
    private static void missNone36(List<TestDataResult> lhTestListWithMiss,long currentTime,long lasttime){
        // Recursive: while at least 36 hours separate currentTime from lasttime, it adds a
        // placeholder with server code 99 dated 24 hours after lasttime and repeats from that
        // date. With lasttime T and currentTime T+60h, placeholders land at T+24h and T+48h; then
        // 12 hours remain and it stops. Each generated day adds one stack frame.
        if(currentTime-lasttime<36*oneHour){
            return;
        }
        long missDay = lasttime+24*oneHour;//第一天遗漏
        TestDataResult test = new TestDataResult();//数据
        test.setServerCode(99);
        test.setTestTime(TimeUtil.getLongToTimestamp(missDay));
        lhTestListWithMiss.add(test);
        missNone36(lhTestListWithMiss, currentTime, missDay);
    }
    /**
     * 获取可用检测数据
     * @param lhTestDatas
     * @return
     */
    public static List<TestDataResult> getAvailableData(List<TestDataResult> lhTestDatas){
        // Builds a new list of the entries whose valid flag is set, in input order; null or empty
        // input gives an empty list.
        List<TestDataResult> testDataResults = new LinkedList<TestDataResult>();
        if(lhTestDatas==null||lhTestDatas.size()==0){
            return testDataResults;
        }else{
            for(TestDataResult testData:lhTestDatas){
                if(testData.isIsvalid()==false){
                    continue;
                }
                testDataResults.add(testData);
            }
        }
        return testDataResults;
    }
    public static TestDataResult getFirstAvailableData(List<TestDataResult> lhTestDatas){
        if(lhTestDatas==null||lhTestDatas.size()==0){
            return null;
        }else{
            //获取第一个可用数据
            for(TestDataResult testData:lhTestDatas){
                // Skips the four listed server codes and invalid entries, and returns the first
                // remaining entry in list order, or null if none remains.
                if(testData.getServerCode().intValue()==156||testData.getServerCode().intValue()==158||
                        testData.getServerCode().intValue()==159||testData.getServerCode().intValue()==163){
                    continue;
                }
                if(testData.isIsvalid()==false){
                    continue;
                }
                return testData;
            }
        }
        return null;
    }
    /**
     * 获取最后试纸日期
     * @param lhTestDatas
     * @return
     */
    public static String getLastDate(List<TestDataResult> lhTestDatas,String formatStr){
        // The last element is used as is, with no validity or code filter; an empty list formats
        // the current time instead.
        SimpleDateFormat format = new SimpleDateFormat(formatStr);
        if(lhTestDatas==null||lhTestDatas.size()==0){
            return format.format(new Date());
        }else{
            TestDataResult testData = lhTestDatas.get(lhTestDatas.size()-1);
            return format.format(new Date(testData.getTestTime().getTime()));
        }
    }
    public static String getTestDataDate(TestDataResult data){
        // Formats in the default time zone of SimpleDateFormat.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(data.getTestTime().getTime()));
    }
    /**
     * 获取最后有效检测数据
     * @param lhTestDatas
     * @return
     */
    public static TestDataResult getLastData(List<TestDataResult> lhTestDatas){
        if(lhTestDatas==null||lhTestDatas.size()==0){
            return null;
        }else{
            //从后往前获取第一个可用数据
            for(int i=lhTestDatas.size()-1;i>=0;i--){
                TestDataResult testData = lhTestDatas.get(i);
                if(testData.getServerCode().intValue()==156||testData.getServerCode().intValue()==158||
                        testData.getServerCode().intValue()==159||testData.getServerCode().intValue()==163){
                    continue;
                }
                if(testData.isIsvalid()==false){
                    continue;
                }
                return testData;
            }
        }
        return null;
    }
    /**
     * 获取最大检测数据
     * @param lhTestDatas
     * @return
     */
    public static TestDataResult getMaxData(List<TestDataResult> lhTestDatas){
        TestDataResult lastData = null;
        if(lhTestDatas==null||lhTestDatas.size()==0){
            return null;
        }else{
            // Scans from the end and replaces the kept entry only on a strictly greater value, so
            // among equal maxima the entry nearest the end wins. If no value is above 0 the result
            // is null. Invalid entries and server codes are not filtered here.
            double minValue = 0;
            for(int i=lhTestDatas.size()-1;i>=0;i--){
                TestDataResult testData = lhTestDatas.get(i);
                if(testData.getValue()>minValue){
                    lastData = testData;
                    minValue = testData.getValue();
                }
            }
        }
        return lastData;
    }

    /**
     * 获取生理黄体折线图数据结合
     * @param testDatas 监测数据
     * @return
     */
    public static List<Entry> getLhLineChartList(List<TestDataResult> testDatas){
        List<Entry> topPointEntryList = new ArrayList<>();
        if(testDatas==null){
            return topPointEntryList;
        }
        for(TestDataResult testData : testDatas){
            if(testData.getServerCode().intValue()==156||testData.getServerCode().intValue()==158||
                    testData.getServerCode().intValue()==159||testData.getServerCode().intValue()==163){
                continue;
            }
            if(testData.isIsvalid()==false){
                continue;
            }
            // X is whole hours since the epoch, so readings within the same hour share one X
            // value.
            long hour = TimeUnit.MILLISECONDS.toHours(testData.getTestTime().getTime());
            Entry e = new Entry(hour, testData.getValue().floatValue(),testData);
            topPointEntryList.add(e);
        }
        return  topPointEntryList;
    }
    /**
     * 获取周列表
     * @param testDatas 监测数据
     * @return
     */
    public static List<Long> getWeekList(List<TestDataResult> testDatas){
        List<Long> weekList = new LinkedList<Long>();//时间戳(天)
        if(testDatas==null||testDatas.size()==0){
            return weekList;
        }
        // Days come from integer division of epoch milliseconds, so they follow UTC day
        // boundaries, not the local calendar. The first entry supplies both the start day and the
        // pregnancy day count.
        long startWeeksDay = TimeUnit.MILLISECONDS.toDays(testDatas.get(0).getTestTime().getTime());//第一个试纸日
        long endWeeksDay = TimeUnit.MILLISECONDS.toDays(testDatas.get(testDatas.size()-1).getTestTime().getTime());//最后一个试纸日
        int dayscount = UserUtil.getDaysOfPregnancyByTestData(BaseApplication.getUserInfo(), testDatas.get(0));
        int weakcount = dayscount/7;
        int dayweakNo = dayscount%7;
        // Only when weakcount is above 1. The start moves back (dayscount % 7) - 1 days, or 6 when
        // that remainder is 0, a day after the bars of getBarChartEntryList start. A dayscount of
        // 66 gives weakcount 9, remainder 3, and a 2-day shift.
        if(weakcount>1){
            if(dayweakNo>0){
                startWeeksDay = startWeeksDay-(dayweakNo-1);
            }else{
                startWeeksDay = startWeeksDay-6;
            }
        }
        // Ticks are seven days apart, from the start up to and including the last reading's day:
        // start 19000 and end 19020 give 19000, 19007 and 19014.
        while (startWeeksDay<=endWeeksDay){
            weekList.add(startWeeksDay);
            startWeeksDay = startWeeksDay+7;
        }
        return weekList;
    }
    public static List<BarEntry> getBarChartEntryList(List<TestDataResult> testDatas,float yvalue){
        List<BarEntry> list = new LinkedList<BarEntry>();//时间戳(天)
        if(testDatas==null||testDatas.size()==0){
            return list;
        }
        // Unlike getWeekList, day numbers here come from getTestTime2, while the pregnancy count
        // from UserUtil still reads getTestTime.
        long startWeeksDay = TimeUnit.MILLISECONDS.toDays(testDatas.get(0).getTestTime2().getTime());//第一个试纸日
        long endWeeksDay = TimeUnit.MILLISECONDS.toDays(testDatas.get(testDatas.size()-1).getTestTime2().getTime());//最后一个试纸日
        int dayscount = UserUtil.getDaysOfPregnancyByTestData(BaseApplication.getUserInfo(),testDatas.get(0));
        int weakcount = dayscount/7;
        int dayweakNo = dayscount%7;
        // Moving back by dayscount % 7 puts the first bar on the day its week began. With
        // dayscount 66, the first bar is 3 days before the first reading and is labelled week 9.
        startWeeksDay = startWeeksDay-dayweakNo;
        while (startWeeksDay<=endWeeksDay){
            // Each bar carries its week number, start day and the fixed height yvalue; the week
            // number rises by one per bar.
            HcgWeak hcgWeak = new HcgWeak(weakcount,startWeeksDay,yvalue);
            BarEntry bar = new BarEntry(startWeeksDay,yvalue,hcgWeak);
            list.add(bar);
            weakcount++;
            startWeeksDay = startWeeksDay+7;
        }
        return list;
    }

    public static List<Entry> getChartEntryList(List<TestDataResult> lhTestDatas){
        List<Entry> list = new LinkedList<Entry>();
        if(lhTestDatas==null||lhTestDatas.size()==0){
            return list;
        }else{
            long day = 0;//试纸时间
            for(TestDataResult testDataResult:lhTestDatas){
                Log.e("HCG", testDataResult.getTestTime()+"|"+testDataResult.getValue()+"|"+testDataResult.getCurveValue()+"|"+testDataResult.getServerCode()+"|"+testDataResult.isIsvalid());
                // Keeps one entry per day. Invalid entries and the four listed server codes are
                // skipped, and a later entry on the same day replaces the earlier one, so each
                // day's last reading wins. Two readings on day 19000 and one on day 19001 give two
                // entries: the second reading and the third.
                if(testDataResult.getServerCode().intValue()==156||testDataResult.getServerCode().intValue()==158||
                        testDataResult.getServerCode().intValue()==159||testDataResult.getServerCode().intValue()==163){
                    continue;
                }
                if(testDataResult.isIsvalid()==false){
                    continue;
                }
                Long testTime = testDataResult.getTestTime2().getTime();
                long test_day = TimeUnit.MILLISECONDS.toDays(testTime);//试纸时间(天)
                long test_days = TimeUnit.MILLISECONDS.toDays(testTime);
                // Only consecutive same-day entries merge, so a day that reappears after another
                // day adds a new entry. Because day starts at 0, an entry on epoch day 0 reaches
                // the else branch, where the empty-list case adds it.
                if(day!=test_days){//不是同一天
                    day = test_days;

                    list.add(new Entry(test_day,testDataResult.getValue().floatValue(),testDataResult));
                }else{//同一天
                    if(list.size()==0){//默认添加
                        list.add(new Entry(test_day,testDataResult.getValue().floatValue(),testDataResult));
                    }else{//把前一条去掉
                        list.remove(list.size()-1);
                        list.add(new Entry(test_day,testDataResult.getValue().floatValue(),testDataResult));
                    }
                }
            }
        }
        return list;
    }
    public static long getIntervalHours(TestDataResult testData,Long otherTime){
        // -1 marks missing input. Each time is truncated to whole hours before subtracting, so
        // 10:59 and 11:01 give 1, and the argument order does not matter.
        if(testData==null||otherTime==null||testData.getTestTime()==null){
            return -1;
        }
        long oDay = TimeUnit.MILLISECONDS.toHours(testData.getTestTime().getTime());//试纸时间(小时)
        long nDay = TimeUnit.MILLISECONDS.toHours(otherTime);//试纸时间(小时)
        return Math.abs(oDay-nDay);
    }
    public static List<Entry> getChartEntryList2(List<TestDataResult> lhTestDatas){
        // Plots the curve value rather than the reading value, with one entry per valid reading
        // that has a curve value. Server codes are not filtered and same-day readings are not
        // merged.
        List<Entry> list = new ArrayList<>();
        if(lhTestDatas==null||lhTestDatas.size()==0){
            return list;
        }else{
            for(TestDataResult testDataResult:lhTestDatas){
                if(testDataResult.isIsvalid()==false){
                    continue;
                }
                if(testDataResult.getCurveValue()==null){
                    continue;
                }
                long test_day = TimeUnit.MILLISECONDS.toDays(testDataResult.getTestTime2().getTime());//试纸时间(天)
                list.add(new Entry(test_day,testDataResult.getCurveValue().floatValue()));
            }
        }
        return list;
    }
    /**
     * 获取检测天数
     * @param testDatas
     */
    public static int getTestDays(List<TestDataResult> testDatas){
        int days = 0;
        if(testDatas==null||testDatas.size()==0){
            return days;
        }else{
            // A single reading counts as one day. Otherwise getTimeDistance counts calendar days
            // from the first reading to the last, with both ends included.
            if(testDatas.size()==1){
                return 1;
            }
            Date start = new Date(testDatas.get(0).getTestTime().getTime());
            Date end = new Date(testDatas.get(testDatas.size()-1).getTestTime().getTime());
            return UserUtil.getTimeDistance(start, end);
        }
    }
    /**
     * 获取检测天数
     * @param lastTestData
     */
    public static int getTestDays(List<TestDataResult> testDatas,TestDataResult lastTestData){
        int days = 0;
        if(testDatas==null||testDatas.size()==0||lastTestData==null){
            return days;
        }else{
            // Same as above, but the span ends at lastTestData instead of the list's last element.
            if(testDatas.size()==1){
                return 1;
            }
            Date start = new Date(testDatas.get(0).getTestTime().getTime());
            Date end = new Date(lastTestData.getTestTime().getTime());
            return UserUtil.getTimeDistance(start, end);
        }
    }
    /**
     * 获取翻稿倍数
     * @param testDatas
     */
    public static String getHcgMulti(List<TestDataResult> testDatas){
        if(testDatas==null||testDatas.size()<=1){
            return null;
        }
        // The ratio is the last per-day value from getChartEntryList divided by the first, so
        // fewer than two distinct days gives null. Below 10 it keeps one decimal (500 to 2500
        // gives "5.0"); from 10 up it is truncated (500 to 6000 gives "12").
        List<Entry> list = getChartEntryList(testDatas);
        if(list.size()<=1){
            return null;
        }
        DecimalFormat format = new DecimalFormat("0.0");
        Float value = list.get(list.size()-1).getY()/list.get(0).getY();
        if(value<10) {
            return format.format(value);
        }else{
            return value.intValue()+"";
        }
    }
    /**
     * 获取翻稿倍数
     * @param lastTestData
     */
    public static String getHcgMulti(List<TestDataResult> testDatas,TestDataResult lastTestData){
        if(testDatas==null||testDatas.size()<=1||lastTestData==null){
            return null;
        }
        List<Entry> list = getChartEntryList(testDatas);
        if(list.size()<=1){
            return null;
        }
        DecimalFormat format = new DecimalFormat("0.0");
        // Here the numerator is lastTestData's value, but the denominator is still the first day's
        // value from the filtered list, which must still span at least two days.
        Double value = lastTestData.getValue()/list.get(0).getY();
        if(value<10) {
            return format.format(value);
        }else{
            return value.intValue()+"";
        }
    }
    /**
     * 获取当天数据
     * @param testData
     */
    public static List<TestDataResult> getOneDayData(List<TestDataResult> testDatas,TestDataResult testData){
        List<TestDataResult> list = new ArrayList<TestDataResult>();
        // Collects entries on the same epoch day as testData and stops at the first later day,
        // which relies on ascending time order.
        long testDate = TimeUnit.MILLISECONDS.toDays(testData.getTestTime().getTime());//试纸时间(天)
        for(TestDataResult td:testDatas){
            long testDate2 = TimeUnit.MILLISECONDS.toDays(td.getTestTime().getTime());//试纸时间(天)
            if(testDate2==testDate){
                list.add(td);
            }
            if(testDate2>testDate){//日期大于当天跳出循环
                break;
            }
        }
        return list;
    }

}
