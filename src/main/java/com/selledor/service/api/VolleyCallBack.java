package com.selledor.service.api;

import java.util.Map;

/**
 * Result of one request: a 200 answer, another status, a 500, or no answer at all.
 */
public interface VolleyCallBack<T> {
    void onSuccess(BaseResBean<T> t);

    void onFailure(BaseResBean<Map<String, String>> t);

    void onServerException(BaseResBean<Map<String, String>> t);

    void onNetWorkException();
}
