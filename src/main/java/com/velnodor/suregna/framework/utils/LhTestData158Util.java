/*
 * Sets display text, a background colour string and serialized show info on records with server
 * code 158. The values depend on the latest 132 or 133 record before them and on the gap to the
 * preceding record. getTargetList labels every 158 record in a list, and getTarget labels one
 * record against a list. Both reverse the caller's list in place before reading it, and both write
 * through setTestResult, which rewrites the record's show info JSON.
 */
package com.velnodor.suregna.framework.utils;

import com.alibaba.fastjson.JSON;
import com.selledor.service.api.home.resbean.ShowInfoResponse;
import com.velnodor.suregna.db.entity.TestDataResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LhTestData158Util {

    /**
     * Null or empty input is returned as is. The caller's list stays reversed afterwards, while
     * the result holds the same records reversed back to the input order.
     */
    public  static List<TestDataResult> getTargetList(List<TestDataResult> originalList){
        List<TestDataResult> targetList = new ArrayList<TestDataResult>();
        if(originalList==null||originalList.size()==0) return originalList;
        if(originalList.size()>1){
            Collections.reverse(originalList);
        }
        // Latest 132 or 133 code seen so far, including the current record; 0 until one appears.
        int lastFor = 0;
        for(int i =0;i<originalList.size();i++){
            TestDataResult testDataResult = originalList.get(i);
            if(testDataResult.getServerCode() == 132||testDataResult.getServerCode() == 133 ){
                lastFor = testDataResult.getServerCode();
            }
            if(testDataResult.getServerCode() == 158){
                //获取 158 替代排卵文字
            if(i>0){
                //与上一条数据相隔不足 150 分钟时为计划外测试
                TestDataResult firstData = originalList.get(i-1);
                // Whole minutes since the previous record, truncated by integer division. A gap of
                // 149 minutes 59 seconds counts as 149 and is marked out of plan; a negative gap
                // is also below 150.
                long min = (testDataResult.getTestTime().getTime()-firstData.getTestTime().getTime())/(60*1000);

                if(min-150<0){
                    setTestResult(testDataResult, "计划外测试","cccccc",false);
                    targetList.add(testDataResult);
                    continue;
                }
            }

                    // A 158 record that is first, or at least 150 minutes after its predecessor,
                    // takes its text from lastFor. 132 and 133 give their own texts; anything else
                    // gives the base-level text.
                    switch (lastFor){
                        case 132:
                            setTestResult(testDataResult,"建议咨询","cccccc",false);
                            break;
                        case 133:
                            setTestResult(testDataResult,"已排卵","ffa65b",false);
                            break;
                        default:
                            setTestResult(testDataResult, "基础水平","cccccc",false);
                            break;
                    }
            }
            targetList.add(testDataResult);
        }
        Collections.reverse(targetList);
        return targetList;
    }

    public  static TestDataResult getTarget(List<TestDataResult> originalList,TestDataResult testDataResult){
        // With no history, the record gets the base-level text and is158 true, so its show info
        // result type is set to 1.
        if(originalList==null||originalList.size()<=1) {
            setTestResult(testDataResult, "基础水平","cccccc",true);
            return testDataResult;
        }
        Collections.reverse(originalList);
        // After the in-place reversal, this is the element that was at index 1 before it.
        TestDataResult firstData = originalList.get(originalList.size()-2);
        long min = (testDataResult.getTestTime().getTime()-firstData.getTestTime().getTime())/(60*1000);

        if(min-150<0){
            setTestResult(testDataResult, "计划外测试","cccccc",false);
            return testDataResult;
        }
        int lastFor = 0;
        for(int i =0;i<originalList.size()-1;i++){//最后一条不用算进去
            TestDataResult testDataResult1 = originalList.get(i);
            if(testDataResult1.getServerCode() == 132||testDataResult1.getServerCode() == 133 ){
                lastFor = testDataResult1.getServerCode();
            }
        }
        switch (lastFor){
            case 132:
                // Unlike getTargetList, a 132 history here passes is158 true.
                setTestResult(testDataResult,"建议咨询","cccccc",true);
                break;
            case 133:
                setTestResult(testDataResult,"已排卵","ffa65b",false);
                break;
            default:
                setTestResult(testDataResult, "基础水平","cccccc",false);
                break;
        }
        return testDataResult;

    }

    /**
     * 设置 158 数据的结果文字、背景色和 show info
     * @param testDataResult
     */
    private static void setTestResult(TestDataResult testDataResult ,String resultText,String resultTextBackGround,boolean is158) {
        testDataResult.setResultText(resultText);
        //解析 show info，失败时新建
        ShowInfoResponse showInfoResponse;
        // Either outcome leaves an object to re-serialize, so the record's show info is always
        // rewritten, and any parsed fields are kept.
        try {
              showInfoResponse = JSON.parseObject(testDataResult.getShowInfo(), ShowInfoResponse.class);
            } catch (Exception e) {
                showInfoResponse = null;
            }
            if (showInfoResponse == null) {
                showInfoResponse = new ShowInfoResponse();
            }
        // Result type is only ever set to 1, never cleared, so parsed show info keeps its earlier
        // value when is158 is false.
        if(is158){
                showInfoResponse.setResultType(1);
        }
          testDataResult.setResultTextBackGround(resultTextBackGround);
            testDataResult.setShowInfo(JSON.toJSONString(showInfoResponse));
    }


}
