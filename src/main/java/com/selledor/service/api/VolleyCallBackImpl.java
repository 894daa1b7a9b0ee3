/*
 * Default VolleyCallBack whose failure callbacks all dismiss an optional progress dialog, while
 * onSuccess does nothing; subclasses override what they need.
 */
package com.selledor.service.api;

import android.app.ProgressDialog;

import java.util.Map;

/**
 * 接口通用返回实现
 */

public class VolleyCallBackImpl<T> implements VolleyCallBack<T> {

    private ProgressDialog progressDialog;

    /**
     * Leaves the dialog showing, so success handling must dismiss it itself.
     */
    @Override
    public void onSuccess(BaseResBean<T> t) {

    }

    @Override
    public void onFailure(BaseResBean<Map<String, String>> t) {
        // 200之外的错误码
        dismissProgressDialog();
    }

    @Override
    public void onServerException(BaseResBean<Map<String, String>> t) {
        // 服务器异常
        dismissProgressDialog();
    }

    @Override
    public void onNetWorkException() {
        // 网络异常
        dismissProgressDialog();
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Cleared so a later callback won't dismiss it again; a dialog that wasn't showing
            // stays referenced.
            progressDialog = null;
        }
    }
}
