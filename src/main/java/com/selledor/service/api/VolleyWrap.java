/*
 * Sends the app's HTTP traffic through one lazily created Volley RequestQueue and turns each reply
 * into a BaseResBean holding a status code, the raw body text and an object parsed by a shared
 * Gson. JSON GET and POST requests are inner StringRequest subclasses whose listeners are wrapped
 * in logging proxies before Volley sees them. Multipart uploads fill a MultipartEntityBuilder and
 * use the same proxies, except in the deprecated upload methods. Callback methods report a reply
 * through onSuccess, while MyErrorListener routes failures to onServerException, onFailure or
 * onNetWorkException; the sync methods instead block on a RequestFuture and return the bean.
 * Callers get the single instance from getVolleyWrap before any request, and images are fetched as
 * bitmaps through the same queue.
 */
package com.selledor.service.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.selledor.service.api.udoctor.BitmapCache;
import com.selledor.service.utils.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;

/**
 * Keeps no per-request state; the request methods each build a fresh request and add it to mQueue,
 * so concurrent callers share only the queue and the Gson instance.
 */
public class VolleyWrap
{

    private static final String  TAG                 = "VolleyWrap";

    /**
     * Created on the first getVolleyWrap call and kept for the life of the process; the Context
     * passed on later calls is not used.
     */
    private static VolleyWrap    instance;
    /**
     * One Gson serves every request body, log line and response parse in this class, including
     * those in the inner request and listener classes.
     */
    private Gson                 gson                = new Gson();
    /**
     * Every request from this class runs on this queue, as does the ImageLoader built in
     * getHttpImageByNetwork.
     */
    private RequestQueue         mQueue;

    /**
     * With these three values, Volley's DefaultRetryPolicy gives the first attempt 20000 ms. On a
     * timeout it retries once, growing the timeout by timeout times the multiplier: 20000 + 20000
     * * 1 = 40000 ms. A server that never answers therefore costs about 60 s before the error
     * listener runs.
     */
    public static final int      DEFAULT_TIMEOUT_MS  = 20000;
    public static final int      DEFAULT_MAX_RETRIES = 1;
    public static final float    DEFAULT_BACKOFF_MULT = 1F;

    /**
     * Volley.newRequestQueue builds and starts the queue, so requests added later run without
     * further setup.
     */
    private VolleyWrap(Context context)
    {
        mQueue = Volley.newRequestQueue(context);
    }

    /**
     * Returns the process-wide instance, creating it on first use from the given context. The
     * method is synchronized, so two threads racing on first use still end up with one queue.
     */
    public static synchronized VolleyWrap getVolleyWrap(Context context)
    {
        if (instance == null)
        {
            synchronized (VolleyWrap.class)
            {
                if (instance == null)
                {
                    instance = new VolleyWrap(context);
                }
            }
        }

        return instance;
    }

    /**
     * Posts requestBean as JSON and blocks the calling thread until Volley answers; the wait is
     * bounded only by the request's retry policy. The returned bean holds code 200, the raw body
     * and the object parsed with type on success. On an HTTP error it holds the status and error
     * body, and code 0 when no reply arrived.
     */
    public <T> BaseResBean<T> postHttpSync(String url, Map<String, String> headerMap, Object requestBean, Type type)
    {
        // The future is passed as both listener and error listener, so get() either returns the
        // body string or throws ExecutionException wrapping the VolleyError.
        RequestFuture<String> future = RequestFuture.newFuture();
        PostStringRequest request = new PostStringRequest(url, headerMap, requestBean, future, future);
        LogUtil.w(TAG, "### resquest(sync) : " + url);
        LogUtil.apiI(TAG, "### resquest header(sync) : " + gson.toJson(headerMap));
        LogUtil.apiI(TAG, "### resquest body(sync) : " + gson.toJson(requestBean));
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        // The request is queued before waiting; the get() below is what makes this call
        // synchronous.
        mQueue.add(request);

        BaseResBean<T> baseResBean = new BaseResBean<>();
        try
        {
            // Blocks until delivery. The default queue delivers on the main thread, so this must
            // run on a worker thread.
            String response = future.get();
            // Code and raw text are set before parsing, so a JsonSyntaxException from fromJson
            // still returns code 200 and the raw text, with resultObj left unset.
            baseResBean.setCode(HttpStatus.SC_OK);
            baseResBean.setResult(response);
            baseResBean.setResultObj(gson.fromJson(response, type));
        }
        catch (JsonSyntaxException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            // Restores the interrupt flag that get() cleared, so code higher up still sees the
            // interruption; the bean comes back with none of its fields set here.
            Thread.currentThread().interrupt();
        }
        catch (ExecutionException e)
        {
            e.printStackTrace();

            // RequestFuture stores the VolleyError handed to its error listener as the cause,
            // which is why this cast holds.
            VolleyError error = (VolleyError)e.getCause();
            // networkResponse is present only when the server answered, for example with 404; the
            // status and body text are then copied into the bean.
            if (error.networkResponse != null)
            {
                int code = error.networkResponse.statusCode;
                byte[] body = error.networkResponse.data;
                baseResBean.setCode(code);
                if (body != null)
                {
                    // new String uses the platform charset, which is UTF-8 on Android.
                    baseResBean.setResult(new String(body));
                }
            }
            else
            {
                // Code 0 marks a failure without any HTTP reply, such as a timeout or no
                // connection; result stays unset.
                baseResBean.setCode(0);
            }
        }

        return baseResBean;
    }

    /**
     * Same flow and outcome codes as postHttpSync, but sends a GET carrying only the headers, with
     * no body object.
     */
    public <T> BaseResBean<T> getHttpSync(String url, Map<String, String> headerMap, Type type)
    {
        RequestFuture<String> future = RequestFuture.newFuture();
        GetStringRequest request = new GetStringRequest(url, headerMap, future, future);
        LogUtil.w(TAG, "### resquest(sync) : " + url);
        LogUtil.apiI(TAG, "### resquest header(sync) : " + gson.toJson(headerMap));
        // Ten times the default: 10 * 20000 = 200000 ms for the first try and 400000 ms for the
        // one retry, so a hung call can block the caller for about ten minutes.
        request.setRetryPolicy(new DefaultRetryPolicy(10 * DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        mQueue.add(request);

        BaseResBean<T> baseResBean = new BaseResBean<>();
        try
        {
            String response = future.get();
            baseResBean.setCode(HttpStatus.SC_OK);
            baseResBean.setResult(response);
            baseResBean.setResultObj(gson.fromJson(response, type));
        }
        catch (JsonSyntaxException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        catch (ExecutionException e)
        {
            e.printStackTrace();

            VolleyError error = (VolleyError)e.getCause();
            if (error.networkResponse != null)
            {
                int code = error.networkResponse.statusCode;
                byte[] body = error.networkResponse.data;
                baseResBean.setCode(code);
                if (body != null)
                {
                    baseResBean.setResult(new String(body));
                }
            }
            else
            {
                baseResBean.setCode(0);
            }
        }

        return baseResBean;
    }

    /**
     * Asynchronous POST whose reply type comes from the callback's own class rather than a
     * parameter. onSuccess gets a bean with code 200, the raw text and the parsed object; failures
     * go to MyErrorListener. A null callBack is allowed, and the reply is then only logged by the
     * proxy.
     */
    public <T> void postHttpBase(String url, Map<String, String> headerMap, Object requestBean, final VolleyCallBackImpl<T> callBack)
    {
        PostStringRequest request = new PostStringRequest(url, headerMap,
                requestBean,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        if (callBack != null)
                        {
                            // Reads T from the callback's generic superclass. callBack must
                            // therefore be an instance of a subclass that names the type, such as
                            // an anonymous class with a concrete argument; otherwise the cast to
                            // ParameterizedType throws ClassCastException.
                            Type superClass = callBack.getClass().getGenericSuperclass();
                            Type type = ((ParameterizedType)superClass).getActualTypeArguments()[0];

                            BaseResBean<T> baseResBean = new BaseResBean<>();
                            baseResBean.setCode(HttpStatus.SC_OK);
                            baseResBean.setResult(response);
                            // The cast to T is unchecked; Gson has already built an object of the
                            // type read from the superclass.
                            baseResBean.setResultObj(type != null ? (T)gson.fromJson(response, type) : null);
                            callBack.onSuccess(baseResBean);
                        }
                    }
                },
                new MyErrorListener<>(callBack));
        // Logging happens before the request is queued, so the URL, headers and body are recorded
        // even if the request fails at once.
        LogUtil.apiI(TAG, "### resquest : " + url);
        LogUtil.apiI(TAG, "### resquest header : " + gson.toJson(headerMap));
        LogUtil.apiI(TAG, "### resquest body : " + gson.toJson(requestBean));
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        // Returns right away; Volley runs the request on its network threads and calls the
        // listeners later on its delivery thread.
        mQueue.add(request);
    }

    /**
     * Takes the reply class explicitly instead of reading it from the callback. callBack must not
     * be null: onResponse calls it without a check, while MyErrorListener simply skips a null
     * callback.
     */
    @Deprecated
    public <T> void postHttpBase(String url, Map<String, String> headerMap, Object requestBean, final Class<T> responseBean, final VolleyCallBack<T> callBack)
    {
        PostStringRequest request = new PostStringRequest(url, headerMap,
                requestBean,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        BaseResBean<T> baseResBean = new BaseResBean<>();
                        baseResBean.setCode(HttpStatus.SC_OK);
                        baseResBean.setResult(response);
                        baseResBean.setResultObj(gson.fromJson(response, responseBean));
                        callBack.onSuccess(baseResBean);
                    }
                },
                new MyErrorListener<T>(callBack));
        LogUtil.apiI(TAG, "### resquest : " + url);
        LogUtil.apiI(TAG, "### resquest header : " + gson.toJson(headerMap));
        LogUtil.apiI(TAG, "### resquest body : " + gson.toJson(requestBean));
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    /**
     * Like the Class form but takes a Type, so generic replies such as a list of beans can be
     * parsed when the caller passes a TypeToken type.
     */
    @Deprecated
    public <T> void postHttpBase(String url, Map<String, String> headerMap, Object requestBean, final Type typeOfT, final VolleyCallBack<T> callBack)
    {
        PostStringRequest request = new PostStringRequest(url, headerMap,
                requestBean,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        BaseResBean<T> baseResBean = new BaseResBean<>();
                        baseResBean.setCode(HttpStatus.SC_OK);
                        baseResBean.setResult(response);
                        baseResBean.setResultObj(gson.fromJson(response, typeOfT));
                        callBack.onSuccess(baseResBean);
                    }
                },
                new MyErrorListener<T>(callBack));
        LogUtil.apiI(TAG, "### resquest : " + url);
        LogUtil.apiI(TAG, "### resquest header : " + gson.toJson(headerMap));
        LogUtil.apiI(TAG, "### resquest body : " + gson.toJson(requestBean));
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    /**
     * Fetches an image as a Bitmap decoded to fit within 1080 by 810 pixels, keeping its aspect
     * ratio. RGB_565 uses 2 bytes per pixel, so the largest result is 1080 * 810 * 2 = 1749600
     * bytes. No retry policy is set, so Volley's default applies.
     */
    public void getHttpImage(String url, Response.Listener<Bitmap> listener)
    {
        ImageRequest imageRequest = new ImageRequest(url,
                listener, 1080, 810, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Failures are only printed; the listener hears of successful loads alone.
                volleyError.printStackTrace();
            }
        });
        mQueue.add(imageRequest);
    }

    /**
     * Hands the URL to the view, which loads it through an ImageLoader running on the shared
     * queue. Each call builds a new ImageLoader around a new BitmapCache instance.
     */
    public void getHttpImageByNetwork(NetworkImageView img,String imgUrl)
    {
        ImageLoader imageLoader = new ImageLoader(mQueue, new BitmapCache());
        img.setImageUrl(imgUrl,imageLoader);
    }

    /**
     * Asynchronous GET with the reply type read from the callback's generic superclass, as in the
     * callback form of postHttpBase; no body object is sent.
     */
    public <T> void getHttpBase(String url, Map<String, String> headerMap, final VolleyCallBackImpl<T> callBack)
    {
        GetStringRequest request = new GetStringRequest(url, headerMap,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        if (callBack != null)
                        {
                            Type superClass = callBack.getClass().getGenericSuperclass();
                            Type[] typeArgumentsArr = ((ParameterizedType)superClass).getActualTypeArguments();
                            // Unlike the POST form, an empty type-argument array yields a null
                            // type, so resultObj is set to null and only the raw text is
                            // delivered.
                            Type type = typeArgumentsArr.length > 0 ? typeArgumentsArr[0] : null;

                            BaseResBean<T> baseResBean = new BaseResBean<>();
                            baseResBean.setCode(HttpStatus.SC_OK);
                            baseResBean.setResult(response);
                            baseResBean.setResultObj(type != null ? (T)gson.fromJson(response, type) : null);
                            callBack.onSuccess(baseResBean);
                        }
                    }
                },
                new MyErrorListener<>(callBack));
        LogUtil.apiI(TAG, "### resquest : " + url);
        LogUtil.apiI(TAG, "### resquest header : " + gson.toJson(headerMap));
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    /**
     * Same as the GET above but carries requestBean, which GetStringRequest serializes as a JSON
     * body and which is also logged.
     */
    public <T> void getHttpBase(String url, Map<String, String> headerMap, Object requestBean, final VolleyCallBackImpl<T> callBack)
    {
        GetStringRequest request = new GetStringRequest(url, headerMap,
                requestBean,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        if (callBack != null)
                        {
                            Type superClass = callBack.getClass().getGenericSuperclass();
                            Type[] typeArgumentsArr = ((ParameterizedType)superClass).getActualTypeArguments();
                            Type type = typeArgumentsArr.length > 0 ? typeArgumentsArr[0] : null;

                            BaseResBean<T> baseResBean = new BaseResBean<>();
                            baseResBean.setCode(HttpStatus.SC_OK);
                            baseResBean.setResult(response);
                            baseResBean.setResultObj(type != null ? (T)gson.fromJson(response, type) : null);
                            callBack.onSuccess(baseResBean);
                        }
                    }
                },
                new MyErrorListener<>(callBack));
        LogUtil.apiI(TAG, "### resquest : " + url);
        LogUtil.apiI(TAG, "### resquest header : " + gson.toJson(headerMap));
        LogUtil.apiI(TAG, "### resquest body : " + gson.toJson(requestBean));
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    /**
     * GET that takes the reply class explicitly; callBack must not be null, because onResponse
     * calls it unchecked. No retry policy is set here, so Volley's default policy applies rather
     * than the 20000 ms one used elsewhere.
     */
    @Deprecated
    public <T> void getHttpBase(String url, Map<String, String> headerMap, final Class<T> responseBean, final VolleyCallBack<T> callBack)
    {
        GetStringRequest request = new GetStringRequest(url, headerMap,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        BaseResBean<T> baseResBean = new BaseResBean<>();
                        baseResBean.setCode(HttpStatus.SC_OK);
                        baseResBean.setResult(response);
                        baseResBean.setResultObj(gson.fromJson(response, responseBean));
                        callBack.onSuccess(baseResBean);
                    }
                },
                new MyErrorListener<>(callBack));
        LogUtil.apiI(TAG, "### resquest : " + url);
        LogUtil.apiI(TAG, "### resquest header : " + gson.toJson(headerMap));
        mQueue.add(request);
    }

    /**
     * GET that takes a Type for generic replies; callBack must not be null, because onResponse
     * calls it unchecked.
     */
    @Deprecated
    public <T> void getHttpBase(String url, Map<String, String> headerMap, final Type typeOfT, final VolleyCallBack<T> callBack)
    {
        GetStringRequest request = new GetStringRequest(url, headerMap,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        BaseResBean<T> baseResBean = new BaseResBean<>();
                        baseResBean.setCode(HttpStatus.SC_OK);
                        baseResBean.setResult(response);
                        baseResBean.setResultObj(gson.fromJson(response, typeOfT));
                        callBack.onSuccess(baseResBean);
                    }
                },
                new MyErrorListener<>(callBack));
        LogUtil.apiI(TAG, "### resquest : " + url);
        LogUtil.apiI(TAG, "### resquest header : " + gson.toJson(headerMap));
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    /**
     * Wraps the path in a File and delegates to the File overload below.
     */
    public <T> void multipartHttpBaseJson(String url, String filePath, Map<String, String> headerMap, final VolleyCallBack<T> callBack){
        multipartHttpBaseJson(url, new File(filePath), headerMap, callBack);
    }

    /**
     * Uploads one file as the only multipart part and handles the reply like the other callback
     * methods, reading T from the callback's generic superclass.
     */
    public <T> void multipartHttpBaseJson(String url, File file, Map<String, String> headerMap, final VolleyCallBack<T> callBack)
    {
        VolleyMultipartJsonRequest request = new VolleyMultipartJsonRequest(url, headerMap,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        if (callBack != null)
                        {
                            Type superClass = callBack.getClass().getGenericSuperclass();
                            Type type = ((ParameterizedType)superClass).getActualTypeArguments()[0];

                            BaseResBean<T> baseResBean = new BaseResBean<>();
                            baseResBean.setCode(HttpStatus.SC_OK);
                            baseResBean.setResult(response);
                            baseResBean.setResultObj(type != null ? (T)gson.fromJson(response, type) : null);
                            callBack.onSuccess(baseResBean);
                        }
                    }
                },
                new MyErrorListener<>(callBack));
        // The builder belongs to this request, and every part is added before the request is
        // queued.
        MultipartEntityBuilder builder = request.getMultipartEntityBuilder();
        // A fixed boundary string separates the parts, so it must not occur inside the uploaded
        // data.
        builder.setBoundary("------WebKitFormBoundaryaYKNZdlK4056hCQm");
        // The part has an empty field name, and FileBody sends the file's own name as the
        // filename.
        builder.addPart(new FormBodyPart("", new FileBody(file)));
        LogUtil.apiI(TAG, "### resquest : " + url);
        LogUtil.apiI(TAG, "### resquest header : " + gson.toJson(headerMap));
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    /**
     * Byte-array form of the single-part upload above, with the same boundary and reply handling.
     */
    public <T> void multipartHttpBaseJson(String url, byte[] data, Map<String, String> headerMap, final VolleyCallBack<T> callBack)
    {
        VolleyMultipartJsonRequest request = new VolleyMultipartJsonRequest(url, headerMap,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        if (callBack != null)
                        {
                            Type superClass = callBack.getClass().getGenericSuperclass();
                            Type type = ((ParameterizedType)superClass).getActualTypeArguments()[0];

                            BaseResBean<T> baseResBean = new BaseResBean<>();
                            baseResBean.setCode(HttpStatus.SC_OK);
                            baseResBean.setResult(response);
                            baseResBean.setResultObj(type != null ? (T)gson.fromJson(response, type) : null);
                            callBack.onSuccess(baseResBean);
                        }
                    }
                },
                new MyErrorListener<>(callBack));
        MultipartEntityBuilder builder = request.getMultipartEntityBuilder();
        builder.setBoundary("------WebKitFormBoundaryaYKNZdlK4056hCQm");
        // ByteArrayBody is given no filename, so the part carries only the empty field name and
        // the binary content type.
        builder.addPart(new FormBodyPart("", new ByteArrayBody(data, ContentType.DEFAULT_BINARY, null)));
        LogUtil.apiI(TAG, "### resquest : " + url);
        LogUtil.apiI(TAG, "### resquest header : " + gson.toJson(headerMap));
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    /**
     * Sends the text fields in param followed by one binary part under the given field name, and
     * handles the reply like the other callback methods.
     */
    public <T> void multipartHttpBase(String url, Map<String, String> param, byte[] data, String filename, Map<String, String> headerMap, final VolleyCallBack<T> callBack)
    {
        MyVolleyMultipartRequest request = new MyVolleyMultipartRequest(url, headerMap,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        if (callBack != null)
                        {
                            Type superClass = callBack.getClass().getGenericSuperclass();
                            Type type = ((ParameterizedType)superClass).getActualTypeArguments()[0];

                            BaseResBean<T> baseResBean = new BaseResBean<>();
                            baseResBean.setCode(HttpStatus.SC_OK);
                            baseResBean.setResult(response);
                            baseResBean.setResultObj(type != null ? (T)gson.fromJson(response, type) : null);
                            callBack.onSuccess(baseResBean);
                        }
                    }
                },
                new MyErrorListener<>(callBack));
        MultipartEntityBuilder builder = request.getMultipartEntityBuilder();
        builder.setBoundary("------WebKitFormBoundaryaYKNZdlK4056hCQm");

        // param is optional; when it is null, only the binary part is sent. Otherwise each entry
        // becomes one text part, in the map's iteration order.
        if (param != null)
        {
            for (Map.Entry<String, String> p : param.entrySet())
            {
                builder.addTextBody(p.getKey(), p.getValue());
            }
        }

        // filename is both the field name and the stem of the sent filename. With "photo" the part
        // is field photo with file photo.jpg, whatever format the bytes are in.
        builder.addBinaryBody(filename, data, ContentType.DEFAULT_BINARY, filename + ".jpg");
        LogUtil.apiI(TAG, "### resquest : " + url);
        LogUtil.apiI(TAG, "### resquest header : " + gson.toJson(headerMap));
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    /**
     * File form of the upload above: the text fields from param, then the file under the field
     * name given by filename.
     */
    public <T> void multipartHttpBase(String url, Map<String, String> param, File file, String filename, Map<String, String> headerMap, final VolleyCallBack<T> callBack)
    {
        MyVolleyMultipartRequest request = new MyVolleyMultipartRequest(url, headerMap,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        if (callBack != null)
                        {
                            Type superClass = callBack.getClass().getGenericSuperclass();
                            Type type = ((ParameterizedType)superClass).getActualTypeArguments()[0];

                            BaseResBean<T> baseResBean = new BaseResBean<>();
                            baseResBean.setCode(HttpStatus.SC_OK);
                            baseResBean.setResult(response);
                            baseResBean.setResultObj(type != null ? (T)gson.fromJson(response, type) : null);
                            callBack.onSuccess(baseResBean);
                        }
                    }
                },
                new MyErrorListener<>(callBack));
        MultipartEntityBuilder builder = request.getMultipartEntityBuilder();
        builder.setBoundary("------WebKitFormBoundaryaYKNZdlK4056hCQm");

        if (param != null)
        {
            for (Map.Entry<String, String> p : param.entrySet())
            {
                builder.addTextBody(p.getKey(), p.getValue());
            }
        }

        // Here the sent filename is the file's own name, not filename plus .jpg as in the
        // byte-array form.
        builder.addPart(filename, new FileBody(file));
        LogUtil.apiI(TAG, "### resquest : " + url);
        LogUtil.apiI(TAG, "### resquest header : " + gson.toJson(headerMap));
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    /**
     * Wraps the path in a File and delegates to the File overload.
     */
    public <T> void multipartHttpBase(String url, Map<String, String> param, String filePath, String filename, Map<String, String> headerMap, final VolleyCallBack<T> callBack)
    {
        multipartHttpBase(url, param, new File(filePath), filename, headerMap, callBack);
    }

    /**
     * Upload of imgByte with one text field. It builds a plain VolleyMultipartRequest from only
     * the URL and a listener that does nothing with the reply, so these requests skip the logging
     * proxies.
     */
    @Deprecated
    public <T> void multipartHttpBase(String url, String imgPath, byte[] imgByte, Map<String, String> headerMap, final Type typeOfT)
    {
        VolleyMultipartRequest request = new VolleyMultipartRequest(url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
            }
        });
        MultipartEntityBuilder builder = request.getMultipartEntityBuilder();
        builder.setBoundary("------WebKitFormBoundaryaYKNZdlK4056hCQm");
        // The imgPath string itself travels as the text value; no file is read from that path.
        builder.addTextBody("testResultId", imgPath);
        // The image goes under a fixed field name with a fixed filename.
        builder.addBinaryBody("test_images", imgByte, ContentType.DEFAULT_BINARY, "abc.jpg");

        LogUtil.apiI(TAG, "### resquest : " + url);
        LogUtil.apiI(TAG, "### resquest header : " + gson.toJson(headerMap));
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    /**
     * Same as the upload above, except that imgPath fills a differently named text field.
     */
    @Deprecated
    public <T> void multipartSpermHttpBase(String url, String imgPath, byte[] imgByte, Map<String, String> headerMap, final Type typeOfT)
    {
        VolleyMultipartRequest request = new VolleyMultipartRequest(url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
            }
        });
        MultipartEntityBuilder builder = request.getMultipartEntityBuilder();
        builder.setBoundary("------WebKitFormBoundaryaYKNZdlK4056hCQm");
        builder.addTextBody("testTime", imgPath);
        builder.addBinaryBody("test_images", imgByte, ContentType.DEFAULT_BINARY, "abc.jpg");

        LogUtil.apiI(TAG, "### resquest : " + url);
        LogUtil.apiI(TAG, "### resquest header : " + gson.toJson(headerMap));
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    /**
     * Upload that reads the file at imgPath and sends it alongside a text field.
     */
    @Deprecated
    public <T> void multipartHttpBase(String url, String imgPath, Map<String, String> headerMap, final Type typeOfT)
    {
        VolleyMultipartRequest request = new VolleyMultipartRequest(url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
            }
        });
        File file = new File(imgPath);
        MultipartEntityBuilder builder = request.getMultipartEntityBuilder();
        builder.setBoundary("------WebKitFormBoundaryaYKNZdlK4056hCQm");
        // The field value is a fixed literal, not taken from any argument.
        builder.addTextBody("testResultId", "34");

        builder.addPart("test_images", new FileBody(file));

        LogUtil.apiI(TAG, "### resquest : " + url);
        LogUtil.apiI(TAG, "### resquest header : " + gson.toJson(headerMap));
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    /**
     * Builds a fresh map of fixed client headers and adds cellId, token and deviceId only when
     * non-null, so a null argument drops its header rather than sending an empty value. A new
     * HashMap each call lets a caller add entries without affecting other requests.
     */
    public Map<String, String> buildHeaderMap(String cellId, String token, String deviceId)
    {
        Map<String, String> map = new HashMap<>();
        map.put("APPCODE", "suregna");
        map.put("os", "android");
        map.put("appversion", "1.0.0");
        map.put("osversion", "6.0");
        // These two headers are always present and sent with empty values.
        map.put("deviceversion", "");
        map.put("cellinfo", "");
        map.put("secondFromGMT", "0");

        if (cellId != null)
        {
            map.put("cellId", cellId);
        }
        if (token != null)
        {
            map.put("token", token);
        }
        if (deviceId != null)
        {
            map.put("deviceId", deviceId);
        }

        return map;
    }

    /**
     * GET request that can still carry a JSON body and a caller-supplied header map, with both
     * listeners wrapped in the logging proxies.
     */
    private class GetStringRequest extends StringRequest
    {
        private Object              body;
        private Map<String, String> headerMap;

        public GetStringRequest(String url, Map<String, String> headerMap, Response.Listener<String> listener, Response.ErrorListener errorListener)
        {
            // Applying the proxies in the constructor gives every GET, sync or async, response and
            // error logging.
            super(Method.GET, url, new ResponseListenerProxy(listener), new ResponseErrorListenerProxy(errorListener));
            this.headerMap = headerMap;
        }

        public GetStringRequest(String url, Map<String, String> headerMap, Object requestBean, Response.Listener<String> listener, Response.ErrorListener errorListener)
        {
            super(Method.GET, url, new ResponseListenerProxy(listener), new ResponseErrorListenerProxy(errorListener));
            this.headerMap = headerMap;
            this.body = requestBean;
        }

        /**
         * Returns the map given at construction unchanged, including null, unlike
         * PostStringRequest, which substitutes an empty map.
         */
        @Override
        public Map<String, String> getHeaders() throws AuthFailureError
        {
            return headerMap;
        }

        /**
         * With no requestBean, body is null and Gson writes the text null. String.getBytes uses
         * the platform charset, UTF-8 on Android.
         */
        @Override
        public byte[] getBody() throws AuthFailureError
        {
            String json = gson.toJson(body);
            return json.getBytes();
        }

        @Override
        public String getBodyContentType()
        {
            return "application/json";
        }
    }

    /**
     * POST request whose body is requestBean serialized by the shared Gson and sent as
     * application/json.
     */
    private class PostStringRequest extends StringRequest
    {
        private Map<String, String> headerMap;
        private Object              body;

        public PostStringRequest(String url, Map<String, String> headerMap, Object requestBean, Response.Listener<String> listener, Response.ErrorListener errorListener)
        {
            super(Method.POST, url, new ResponseListenerProxy(listener), new ResponseErrorListenerProxy(errorListener));
            this.headerMap = headerMap;
            this.body = requestBean;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError
        {
            // A null header map is replaced once by an empty one and kept, so Volley always
            // receives a map here.
            if (headerMap == null)
            {
                headerMap = new HashMap<>();
            }
            return headerMap;
        }

        @Override
        public byte[] getBody() throws AuthFailureError
        {
            // The bean is serialized on each call rather than at construction.
            String json = gson.toJson(body);
            return json.getBytes();
        }

        @Override
        public String getBodyContentType()
        {
            return "application/json";
        }
    }

    /**
     * Turns a VolleyError into one of the callback's three failure methods. The two that follow an
     * HTTP reply get a bean holding the status, the body text and the body parsed as a flat string
     * map.
     */
    private class MyErrorListener<T> implements Response.ErrorListener
    {

        private VolleyCallBack<T> callBack;

        public MyErrorListener(VolleyCallBack<T> callBack)
        {
            this.callBack = callBack;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError)
        {
            // With no callback the error is dropped; ResponseErrorListenerProxy has already logged
            // it.
            if (callBack == null) return;

            if (volleyError.networkResponse != null)
            {
                int code = volleyError.networkResponse.statusCode;
                byte[] body = volleyError.networkResponse.data;
                Log.e(TAG, "onErrorResponse: " + volleyError.getMessage());

                BaseResBean<Map<String, String>> baseResBean = new BaseResBean<>();
                baseResBean.setCode(code);
                if (body != null)
                {
                    baseResBean.setResult(new String(body));
                    // The anonymous TypeToken subclass keeps the Map<String, String> type argument
                    // that erasure would otherwise lose.
                    Type type = new TypeToken<Map<String, String>>()
                    {
                    }.getType();
                    try
                    {
                        // A body that is not a JSON object of string values, such as an HTML error
                        // page, fails to parse; resultObj is then null while result keeps the raw
                        // text.
                        baseResBean.setResultObj(gson.<Map<String, String>>fromJson(new String(body), type));
                    }
                    catch (JsonSyntaxException e)
                    {
                        e.printStackTrace();
                        baseResBean.setResultObj(null);
                    }
                }
                // Only status 500 counts as a server exception; 502 or 503, like 401 or 404, go to
                // onFailure.
                if (code == 500)
                {
                    callBack.onServerException(baseResBean);
                }
                else
                {
                    callBack.onFailure(baseResBean);
                }
            }
            else
            {
                Log.e(TAG, "onErrorResponse: VolleyError==null:" + volleyError.getMessage());
                // No networkResponse means no HTTP reply at all, for example a timeout or no
                // connection, so the callback gets no bean.
                callBack.onNetWorkException();
            }
        }
    }

    /**
     * Wraps a success listener so every reply body is logged before the real listener runs;
     * doAfter is an empty hook run after it.
     */
    private class ResponseListenerProxy implements Response.Listener<String>
    {

        private Response.Listener<String> listener;

        public ResponseListenerProxy(Response.Listener<String> listener)
        {
            this.listener = listener;
        }

        @Override
        public void onResponse(String s)
        {
            doBefore(s);
            // The wrapped listener is called without a null check, so one must always be supplied.
            listener.onResponse(s);
            doAfter(s);
        }

        public void doBefore(String responseObj)
        {
            LogUtil.w(TAG, "### response : " + responseObj);
        }

        public void doAfter(String responseObj)
        {

        }
    }

    /**
     * Error-side counterpart: logs the status, headers and body of a failed reply, or a
     * network-failure line when there was no reply, then forwards to the wrapped listener.
     */
    private class ResponseErrorListenerProxy implements Response.ErrorListener
    {

        private Response.ErrorListener listener;

        public ResponseErrorListenerProxy(Response.ErrorListener listener)
        {
            this.listener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError)
        {
            doBefore(volleyError);
            listener.onErrorResponse(volleyError);
            doAfter(volleyError);
        }

        /**
         * Runs before the wrapped listener, so failures are logged even when that listener drops
         * them, as MyErrorListener does without a callback.
         */
        public void doBefore(VolleyError error)
        {
            if (error.networkResponse != null)
            {
                int code = error.networkResponse.statusCode;
                LogUtil.apiE(TAG, "### response : ");
                LogUtil.apiE("API-ERROR-CODE", Integer.toString(code), error);

                Map<String, String> headers = error.networkResponse.headers;
                LogUtil.apiE("API-ERROR-HEADER", gson.toJson(headers), error);

                byte[] body = error.networkResponse.data;
                // An error reply may come without a body, and only a present body is logged.
                if (body != null)
                {
                    LogUtil.apiE("API-ERROR-BODY", new String(body), error);
                }

            }
            else
            {
                // With no networkResponse, logs a fixed network-error text followed by the error's
                // localized message.
                LogUtil.apiE("API-ERROR", "网络异常！" + error.getLocalizedMessage());
            }
        }

        public void doAfter(VolleyError error)
        {

        }
    }

    /**
     * Upload request built with caller headers, whose listeners go through the same logging
     * proxies as the JSON requests.
     */
    private class MyVolleyMultipartRequest extends VolleyMultipartRequest
    {
        public MyVolleyMultipartRequest(String url, Map<String, String> headers, Response.Listener<String> listener, Response.ErrorListener errorListener)
        {
            super(url, headers, new ResponseListenerProxy(listener), new ResponseErrorListenerProxy(errorListener));
        }
    }

    /**
     * Uses the same logging proxies as MyVolleyMultipartRequest. Its content type is the entity's,
     * multipart/form-data with the boundary, so the server can split the parts.
     */
    private class VolleyMultipartJsonRequest extends VolleyMultipartRequest
    {
        public VolleyMultipartJsonRequest(String url, Map<String, String> headers, Response.Listener<String> listener, Response.ErrorListener errorListener)
        {
            super(url, headers, new ResponseListenerProxy(listener), new ResponseErrorListenerProxy(errorListener));
        }

        @Override
        public String getBodyContentType()
        {
            return super.getBodyContentType();
        }
    }

}
