/*
 * Sends log reports to the older report service by posting a LogInfoReqBean through the Volley
 * wrapper, which is taken from the context when the object is built.
 */
package com.selledor.service.api.udoctor;

import android.content.Context;

import com.selledor.service.api.VolleyCallBackImpl;
import com.selledor.service.api.VolleyWrap;
import com.selledor.service.api.udoctor.reqbean.LogInfoReqBean;

import java.util.Map;

/**
 * Rest access of the older report service (log reports).
 */
public class ApiRest {
    private VolleyWrap volleyWrap;

    public ApiRest(Context context) {
        volleyWrap = VolleyWrap.getVolleyWrap(context);
    }

    public void logInfoUpload(LogInfoReqBean logInfoReqBean, VolleyCallBackImpl<Map<String, String>> volleyCallBack) {
        String path = "https://api.service.example/api/v4/log_info";
        // All three header arguments are null, and the wrapper decides what headers that yields.
        Map<String, String> headMap = volleyWrap.buildHeaderMap(null, null, null);
        volleyWrap.postHttpBase(path, headMap, logInfoReqBean, volleyCallBack);
    }
}
