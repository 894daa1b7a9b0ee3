/*
 * Keeps the current task's state in the private SharedPreferences file "taskrecord". It stores a
 * TaskTokenResponse and a TestPlanResult as fastjson JSON, a ReagentResponse JSON with an
 * isDiluted flag, and an integer task id. The setters write with commit(), and each JSON getter
 * returns null when its key is missing, blank or unparsable. clearTaskRecord blanks the three JSON
 * keys and the flag but leaves taskId, so after clearing, isEmpty reports true while getTaskId
 * still returns the last id.
 */
package com.velnodor.suregna.culab.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.selledor.service.api.home.bean.ReagentResponse;
import com.velnodor.suregna.culab.mode.TaskTokenResponse;
import com.velnodor.suregna.db.entity.TestPlanResult;

public class TaskRecordManager {

    /**
     * Task and plan are written through one editor and one commit(). If either argument is null,
     * the method returns false and nothing is written.
     */
    public static boolean setTaskRecord(Context context, TaskTokenResponse task, TestPlanResult plan) {
        if (context == null || task == null || plan == null) {
            return false;
        }

        SharedPreferences mySharedPreferences = context.getSharedPreferences("taskrecord", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        try {
            String taskJson = JSON.toJSONString(task);
            String planJson = JSON.toJSONString(plan);

            editor.putString("task", taskJson);
            editor.putString("plan", planJson);

            editor.commit();
        } catch (Exception e) {
            e.fillInStackTrace();
            return false;
        }
        return true;
    }

    /**
     * No range check is done. A stored 0 cannot be told apart from "never set", because getTaskId
     * also defaults to 0.
     */
    public static boolean setTaskId(Context context, int taskId) {
        if (context == null) {
            return false;
        }

        SharedPreferences mySharedPreferences = context.getSharedPreferences("taskrecord", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();

        editor.putInt("taskId", taskId);
        editor.commit();
        return true;

    }

    public static int getTaskId(Context context) {

        SharedPreferences mySharedPreferences = context.getSharedPreferences("taskrecord", Activity.MODE_PRIVATE);
        int result = mySharedPreferences.getInt("taskId", 0);
        return result;
    }

    /**
     * The reagent JSON and the dilution flag are saved in one commit() and cleared together by
     * clearTaskRecord.
     */
    public static boolean setTaskReagent(Context context, ReagentResponse reagentResponse, boolean isDiluted) {
        if (context == null || reagentResponse == null) {
            return false;
        }
        SharedPreferences mySharedPreferences = context.getSharedPreferences("taskrecord", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        try {
            String json = JSON.toJSONString(reagentResponse);
            editor.putString("reagent", json);
            editor.putBoolean("isDiluted", isDiluted);
            editor.commit();
            return true;
        } catch (Exception e) {
            e.fillInStackTrace();
            return false;
        }
    }

    /**
     * This writes empty strings rather than removing the keys. The getters and isEmpty treat an
     * empty string the same as a missing key.
     */
    public static boolean clearTaskRecord(Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences mySharedPreferences = context.getSharedPreferences("taskrecord", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();

        editor.putString("task", "");
        editor.putString("plan", "");
        editor.putString("reagent", "");
        editor.putBoolean("isDiluted", false);
        editor.commit();

        return true;
    }

    /**
     * Returns null after clearTaskRecord, because the stored task is then an empty string.
     */
    public static TaskTokenResponse getTaskRecord(Context context) {

        SharedPreferences mySharedPreferences = context.getSharedPreferences("taskrecord", Activity.MODE_PRIVATE);
        String result = mySharedPreferences.getString("task", "");

        if (!result.isEmpty()) {
            try {
                return JSON.parseObject(result, TaskTokenResponse.class);
            } catch (Exception e) {
                e.fillInStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Follows the same empty-means-null rule as getTaskRecord, for the "plan" key.
     */
    public static TestPlanResult getTaskPlan(Context context) {

        SharedPreferences mySharedPreferences = context.getSharedPreferences("taskrecord", Activity.MODE_PRIVATE);
        String result = mySharedPreferences.getString("plan", "");

        if (!result.isEmpty()) {
            try {
                return JSON.parseObject(result, TestPlanResult.class);
            } catch (Exception e) {
                e.fillInStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Follows the same rule for the "reagent" key. The dilution flag is read separately through
     * isDiluted.
     */
    public static ReagentResponse getTaskReagent(Context context) {

        SharedPreferences mySharedPreferences = context.getSharedPreferences("taskrecord", Activity.MODE_PRIVATE);
        String result = mySharedPreferences.getString("reagent", "");

        if (!result.isEmpty()) {
            try {
                return JSON.parseObject(result, ReagentResponse.class);
            } catch (Exception e) {
                e.fillInStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Reads false when the flag was never set and after clearTaskRecord.
     */
    public static boolean isDiluted(Context context) {
        SharedPreferences mySharedPreferences = context.getSharedPreferences("taskrecord", Activity.MODE_PRIVATE);
        return mySharedPreferences.getBoolean("isDiluted", false);
    }

    /**
     * Returns true only when all three JSON keys are empty. For example, after setTaskReagent
     * alone this returns false, even though getTaskRecord still returns null.
     */
    public static boolean isEmpty(Context context) {
        SharedPreferences mySharedPreferences = context.getSharedPreferences("taskrecord", Activity.MODE_PRIVATE);
        String taskPlan = mySharedPreferences.getString("plan", "");
        String taskReagent = mySharedPreferences.getString("reagent", "");
        String task = mySharedPreferences.getString("task", "");
        return taskPlan.isEmpty() && taskReagent.isEmpty() && task.isEmpty();
    }

}
