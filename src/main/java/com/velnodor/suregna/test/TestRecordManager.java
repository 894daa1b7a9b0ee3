/*
 * Persists test state as fastjson text in two private SharedPreferences files: the in-progress
 * TestRecord in one, and the finished TestFinishVo in the other. init must supply a context first,
 * and until it does, writes return false and reads return null. Writes use commit, so they
 * complete on the calling thread before returning.
 */
package com.velnodor.suregna.test;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.velnodor.suregna.entity.vo.TestFinishVo;

public class TestRecordManager {
    /**
     * Static context shared by all methods. Each call to init replaces it.
     */
    private static Context mContext;


    public static void init(Context context){
        mContext = context;
    }

    public static boolean setTestRecord(TestRecord testRecord){
        if(mContext == null || testRecord == null){
            return false;
        }
        SharedPreferences baseInfoPreferences = mContext.getSharedPreferences("test_record", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = baseInfoPreferences.edit();
        // The returned flag reports only that no exception was thrown. The boolean that commit
        // returns is not consulted.
        boolean result = false;
        try{
            editor.putString("testRecord", JSON.toJSONString(testRecord));
            editor.commit();
            result = true;
        }catch (Exception e){
            result = false;
            e.fillInStackTrace();
        }
        return result;

    }

    public static TestRecord getTestRecord(){
        if(mContext == null){
            return  null;
        }
        SharedPreferences baseInfoPreferences = mContext.getSharedPreferences("test_record", Context.MODE_PRIVATE);
        String testRecordString = baseInfoPreferences.getString("testRecord",null);
        // A missing key, empty text, and text that fastjson cannot parse all give null, so callers
        // see a single "no record" case.
        if(testRecordString != null && !testRecordString.isEmpty()){
            TestRecord testRecord;
            try{
                testRecord = JSON.parseObject(testRecordString, TestRecord.class);
            }catch (Exception e){
                testRecord = null;
            }
            return testRecord;
        }else{
            return null;
        }
    }

    public static boolean clearTestRecord(){
        if(mContext == null){
            return false;
        }
        SharedPreferences baseInfoPreferences = mContext.getSharedPreferences("test_record", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = baseInfoPreferences.edit();
        boolean result = false;
        try{
            // Overwrites the key instead of removing it, storing the JSON encoding of an empty
            // string.
            editor.putString("testRecord",
                JSON.toJSONString(""));
            editor.commit();
            result = true;
        }catch (Exception e){
            result = false;
            e.fillInStackTrace();
        }
        return result;
    }


    /**
     * Replaces any earlier result, so only one finished result is kept.
     */
    public static boolean setTestResult(TestFinishVo testFinishVo){
        if(mContext == null){
            return false;
        }
        SharedPreferences testResultPreferences = mContext.getSharedPreferences("test_result_record", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = testResultPreferences.edit();
        boolean result = false;
        try{
            editor.putString("testResultRecord", JSON.toJSONString(testFinishVo));
            editor.commit();
            result = true;
        }catch (Exception e){
            result = false;
            e.fillInStackTrace();
        }
        return result;
    }

    public static TestFinishVo getTestResult(){
        if(mContext == null){
            return  null;
        }
        SharedPreferences testResultPreferences = mContext.getSharedPreferences("test_result_record", Context.MODE_PRIVATE);
        String testResultString = testResultPreferences.getString("testResultRecord",null);
        if(testResultString != null && !testResultString.isEmpty()){
            TestFinishVo testFinishVo;
            try{
                testFinishVo = JSON.parseObject(testResultString, TestFinishVo.class);
            }catch (Exception e){
                testFinishVo = null;
            }
            return testFinishVo;
        }else{
            return null;
        }
    }

    public static boolean clearTestResult(){
        if(mContext == null){
            return false;
        }
        SharedPreferences testResultPreferences = mContext.getSharedPreferences("test_result_record", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = testResultPreferences.edit();
        boolean result = false;
        try{
            // Stores plain empty text, which getTestResult reads as no result.
            editor.putString("testResultRecord", "");
            editor.commit();
            result = true;
        }catch (Exception e){
            result = false;
            e.fillInStackTrace();
        }
        return result;
    }


}
