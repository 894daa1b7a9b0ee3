/*
 * Sends a POST assembled from a multipart builder that the caller fills before Volley writes the
 * request. The response body is decoded as a String and passed to an optional listener.
 */
package com.selledor.service.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * POST whose body is the multipart entity the caller fills through getMultipartEntityBuilder().
 * The entity is built once, on first use, when Volley asks for the content type or body.
 */
public class VolleyMultipartRequest extends Request<String> {
    /**
     * Parts added after the entity is first built are ignored, because getEntity keeps that first
     * build.
     */
    private final MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
    private final Response.Listener<String> listener;
    private Map<String, String> headers;
    private HttpEntity entity;

    public VolleyMultipartRequest(String url, Response.Listener<String> listener) {
        // In this short form, null headers become an empty map in getHeaders, and no error
        // listener is set.
        this(url, null, listener, null);
    }

    public VolleyMultipartRequest(String url, Map<String, String> headers, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.headers = headers;
        this.listener = listener;
    }

    public MultipartEntityBuilder getMultipartEntityBuilder() {
        return multipartEntityBuilder;
    }

    private HttpEntity getEntity() {
        if (entity == null) {
            entity = multipartEntityBuilder.build();
        }
        return entity;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : new HashMap<String, String>();
    }

    @Override
    public String getBodyContentType() {
        // The content type carries the multipart boundary, which must match the one getBody
        // writes; both come from the same cached entity.
        return getEntity().getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            getEntity().writeTo(bos);
        } catch (IOException e) {
            // Volley lets getBody throw only AuthFailureError, so a write failure is wrapped in
            // it.
            throw new AuthFailureError("multipart body not written", e);
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The charset comes from the Content-Type header and is ISO-8859-1 when none is given;
            // an unknown name falls back to the platform default.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // A null listener silently drops the parsed body.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
