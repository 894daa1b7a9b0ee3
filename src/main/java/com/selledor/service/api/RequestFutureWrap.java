/*
 * Adapts a Volley request to a blocking future that yields BaseResBean<T>: Volley calls onResponse
 * or onErrorResponse, which store the outcome under the object's monitor, log it through the
 * doBefore overloads and call notifyAll, while get blocks in doGet until then or a timeout.
 * setRequest must link the Volley request for cancel and isCancelled to act. An error always
 * outranks a result: once mException is set, get throws ExecutionException.
 */
package com.selledor.service.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selledor.service.api.home.ApiDescription;
import com.selledor.service.utils.LogUtil;
import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Volley返回封装类
 * 封装返回类型为:BaseResBean<T>
 * 自动增加转化json格式返回类和日志输出
 * @param <T>
 */
public class RequestFutureWrap<T>  implements Response.Listener<String>,
        Response.ErrorListener {

    private BaseResBean<T> mResult;
    private VolleyError mException;

    /**
     * Marks that a success arrived, since mResult alone can't show this: the error path also
     * writes mResult, either null or a bean holding the HTTP status.
     */
    private boolean mResultReceived = false;
    private Class<T> responseBean;

    /**
     * 缓存请求实例并用于后面的分析来
     * 处理Request.cancel() 的场景
     */
    private Request<?> mRequest;

    private Gson gson;

    private RequestFutureWrap() {
        gson = new Gson();
    }

    /**
     * The private constructor makes this the only way to create one; the type comes from the
     * caller, e.g. RequestFutureWrap.<Foo>newFuture().
     */
    public static <E> RequestFutureWrap<E> newFuture() {
        return new RequestFutureWrap<E>();
    }

    public void setRequest(Request<?> request) {
        mRequest = request;
    }

    /**
     * Cancels only a linked, unfinished request; returns false without setRequest, or once a
     * result, error or cancellation is in.
     */
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (mRequest == null) {
            return false;
        }

        if (!isDone()) {
            mRequest.cancel();
            return true;
        }
        return false;
    }

    public BaseResBean<T> get() throws InterruptedException, ExecutionException {
        try {
            // A null timeout means wait(0), which has no limit, so a TimeoutException here is
            // treated as impossible.
            return doGet(null);
        } catch (TimeoutException e) {
            throw new AssertionError(e);
        }
    }

    public BaseResBean<T> get(long timeout, TimeUnit unit)
            throws InterruptedException,
            ExecutionException,
            TimeoutException {
        // Converted to milliseconds, e.g. 2 SECONDS gives 2000; zero or less skips waiting and
        // times out unless the outcome is already in.
        return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
    }

    private synchronized BaseResBean<T> doGet(Long timeoutMs)
            throws InterruptedException,
            ExecutionException,
            TimeoutException {
        if (mException != null) {
            throw new ExecutionException(mException);
        }

        if (mResultReceived) {
            return mResult;
        }

        if (timeoutMs == null) {
            // wait releases the monitor so the synchronized callbacks can store the outcome and
            // call notifyAll.
            wait(0);
        } else if (timeoutMs > 0) {
            wait(timeoutMs);
        }

        if (mException != null) {
            throw new ExecutionException(mException);
        }

        // After one wait with neither an error nor a result, the call reports a timeout.
        if (!mResultReceived) {
            throw new TimeoutException();
        }

        return mResult;
    }

    public boolean isCancelled() {
        if (mRequest == null) {
            return false;
        }

        return mRequest.isCanceled();
    }

    public synchronized boolean isDone() {
        return mResultReceived || mException != null || isCancelled();
    }

    @Override
    public synchronized void onResponse(String response) {
        mResultReceived = true;

        // 处理结果，设置结果代码和结果对象，responseBean，泛型中的结果对象类
        doBefore(response);

        // On success the code is RESPONSE_CODE_SUCCEED, and the object holds the raw body and,
        // when responseBean is set, the Gson object built from it.
        BaseResBean<T> result = new BaseResBean<>();
        result.setCode(ApiDescription.RESPONSE_CODE_SUCCEED);
        result.setResult(response);
        if (responseBean != null) {
            result.setResultObj(gson.fromJson(response, responseBean));
        }
        mResult = result;

        notifyAll();
    }

    @Override
    public synchronized void onErrorResponse(VolleyError volleyError) {
        // Stored first, so get throws ExecutionException and never returns the mResult built
        // below.
        mException = volleyError;

        // 处理结果
        doBefore(volleyError);

        int code = 0;
        byte[] data = null;
        if (volleyError.networkResponse != null) {
            code = volleyError.networkResponse.statusCode;
            data = volleyError.networkResponse.data;

            BaseResBean<T> result = new BaseResBean<>();
            result.setCode(code);

            if (data != null) {
                // The body bytes are decoded with the platform default charset.
                result.setResult(new String(data));
            }
            mResult = result;
        } else {
            // There is no HTTP response at all, as when the network fails, so there is no status
            // or body to keep.
            mResult = null;
        }

        notifyAll();
    }

    public void doBefore(String result) {
        LogUtil.apiI("RequestFutureWrap", "### response : " + result);
    }

    public void doBefore(VolleyError error) {
        int code = 0;
        if (error.networkResponse != null) {
            code = error.networkResponse.statusCode;

            LogUtil.apiE("RequestFutureWrap", "### response : ");
            LogUtil.apiE("API-ERROR-CODE", Integer.toString(code), error);

            Map<String, String> result = error.networkResponse.headers;
            // The headers are logged as one JSON object built by Gson.
            LogUtil.apiE("API-ERROR-HEADER", gson.toJson(result), error);

            byte[] data = error.networkResponse.data;
            if (data != null) {
                LogUtil.apiE("API-ERROR-BODY", new String(data), error);
            }
        } else {
            // 网络异常
            LogUtil.apiE("API-ERROR", "网络异常！");
        }
    }
}
