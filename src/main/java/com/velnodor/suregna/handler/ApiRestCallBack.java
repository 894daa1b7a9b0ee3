/*
 * Wraps the shared Volley callback so each API response gets UI handling: success dismisses the
 * progress dialog and reaches onSucceed, failures and exceptions show an error dialog, and a 401
 * code starts a silent re-login with the user's stored username and password. The re-login answers
 * to an inner callback that stores the new token, or clears local data and returns to
 * LoginActivity from the Activity or Service the callback was built with. The context is held
 * weakly, so each UI step checks it first.
 */
package com.velnodor.suregna.handler;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.VolleyCallBackImpl;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.LoginReqBean;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.db.DataBaseHelper;
import com.velnodor.suregna.process.manager.MoreService;
import com.velnodor.suregna.process.manager.UserService;
import com.velnodor.suregna.util.ToolUtil;

import java.lang.ref.WeakReference;
import java.util.Map;

public class ApiRestCallBack<T> extends VolleyCallBackImpl<T> {

    private static final String TAG = "ApiRestCallBack";

    /**
     * Used only by the exception dialogs from showDialog; failure dialogs always get the plain
     * dismiss listener, as do exception dialogs while this is null.
     */
    private DialogInterface.OnClickListener exceptionListener;

    /**
     * Held weakly so a pending request does not keep an Activity or Service alive; get() may
     * return null at any use.
     */
    private WeakReference<Context> wrContext;

    /**
     * Created by tokenError on first need unless supplied through setApiRest, then reused.
     */
    private ApiRest apiRest;

    protected ApiRestCallBack(Context context) {
        wrContext = new WeakReference<Context>(context);
    }

    @Override
    public void onSuccess(BaseResBean<T> response) {
        super.onSuccess(response);
        onSucceed(response);
    }

    @Override
    public void onFailure(BaseResBean<Map<String, String>> response) {
        // A 401 skips both the base failure handling and the dialog; every other code is shown to
        // the user with its number.
        if (response.getCode() != 401) {
            super.onFailure(response);
            showFailureDialog(response);
        } else {
            tokenError();
        }
    }

    @Override
    public void onServerException(BaseResBean<Map<String, String>> response) {
        super.onServerException(response);
        LogUtil.e(TAG, "onServerException");
        showDialog(response);
    }

    @Override
    public void onNetWorkException() {
        super.onNetWorkException();
        LogUtil.e(TAG, "onNetWorkException");
        // A null response makes showDialog pick the network-exception text.
        showDialog(null);
    }

    /**
     * An override that does not call super leaves the progress dialog open unless it dismisses it
     * itself.
     */
    public void onSucceed(BaseResBean<T> response) {
        dismissProgressDialog();
    }

    /**
     * Called on a new background thread started by LoginCallBack, so an override must post any UI
     * work to the main thread.
     */
    public void loginSuccess() {
        LogUtil.e(TAG, "loginSuccess");
    }

    private void showDialog(BaseResBean<Map<String, String>> response) {
        // Only a null response switches to the network text; a 500 or any other code keeps the
        // server-exception text.
        int textResId = R.string.server_exception;
        if (response == null) {
            textResId = R.string.network_exception;
        } else {
            switch (response.getCode()) {
                case 500:
                    textResId = R.string.server_exception;
                    break;
            }
        }

        if (wrContext.get() != null) {
            DialogInterface.OnClickListener listener;
            if (exceptionListener == null) {
                listener = this.buildDismissDialogListener();
            } else {
                listener = exceptionListener;
            }
            ToolUtil.buildAlertDialog(
                    wrContext.get(),
                    wrContext.get().getString(R.string.dialog_title_error),
                    wrContext.get().getString(textResId),
                    wrContext.get().getString(R.string.dialog_ok),
                    listener).show();
        } else {
            LogUtil.e(TAG, "context is null");
        }

    }

    /**
     * Appends the code to the server-failure text, e.g. code 403 gives the string followed by
     * "(code:403)"; a null response shows code 0.
     */
    private void showFailureDialog(BaseResBean<Map<String, String>> response) {
        int code = 0;
        if (response != null) {
            code = response.getCode();
        }
        Context context = wrContext.get();
        if (context == null) {
            LogUtil.e(TAG, "context is null");
            return;
        }
        ToolUtil.buildAlertDialog(context,
                context.getString(R.string.dialog_title_error),
                context.getString(R.string.server_failure) + "(code:" + code + ")",
                context.getString(R.string.dialog_ok),
                buildDismissDialogListener()).show();
    }

    private DialogInterface.OnClickListener buildDismissDialogListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
    }

    /**
     * With no application user the request goes out with an empty LoginReqBean; either way the
     * outcome is handled by LoginCallBack.
     */
    private void tokenError() {
        LoginReqBean reqBean = new LoginReqBean();
        if (BaseApplication.getUser_2() != null) {
            reqBean.setUsername(BaseApplication.getUser_2().getUsername());
            reqBean.setPassword(BaseApplication.getUser_2().getPassword());
        }
        LoginCallBack loginCallBack = new LoginCallBack();
        if (apiRest == null) {
            apiRest = new ApiRest(wrContext.get());
        }
        apiRest.login(reqBean, loginCallBack);
    }

    /**
     * Deletes the local database, then opens LoginActivity with a fromActivity extra naming
     * TestHomeActivity and finishes the Activity or stops the Service; any other context gets no
     * navigation.
     */
    private void loginFailure() {
        if (wrContext.get() != null) {
            wrContext.get().deleteDatabase("selledor.db");
            if (wrContext.get() instanceof Activity) {
                Activity activity = (Activity) wrContext.get();
                Intent intent = new Intent(wrContext.get(), LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("fromActivity", TestHomeActivity.class.getName());
                intent.putExtras(bundle);
                activity.startActivity(intent);
                activity.finish();
            } else if (wrContext.get() instanceof Service) {
                Service service = (Service) wrContext.get();
                Bundle bundle = new Bundle();
                bundle.putString("fromActivity", TestHomeActivity.class.getName());
                Intent intent = new Intent(service, LoginActivity.class);
                // Android rejects startActivity from a non-Activity context without this flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(bundle);
                service.startActivity(intent);
                service.stopSelf();
            }
        }
    }

    public void setExceptionListener(DialogInterface.OnClickListener listener) {
        this.exceptionListener = listener;
    }

    public void setApiRest(ApiRest apiRest) {
        this.apiRest = apiRest;
    }

    /**
     * Inner class, so it reads the outer context and calls the outer loginSuccess and
     * loginFailure. Its own onFailure replaces the 401 branch, so a rejected re-login never starts
     * another one.
     */
    private class LoginCallBack extends ApiRestCallBack<Map<String, String>> {

        protected LoginCallBack() {
            super(wrContext.get());
        }

        @Override
        public void onSucceed(BaseResBean<Map<String, String>> response) {
            String token = response.getResultObj().get("token");
            BaseApplication.getUser_2().setToken(token);

            UserService userService = new UserService(wrContext.get());
            int result = userService.modifyUser(BaseApplication.getUser_2());
            // A non-zero result from modifyUser counts as saved; zero deletes the helper's
            // database and falls back to the login screen.
            if (result != 0) {
                new Thread() {
                    @Override
                    public void run() {
                        ApiRestCallBack.this.loginSuccess();
                    }
                }.start();
            } else {
                wrContext.get().deleteDatabase(DataBaseHelper.getHelper(wrContext.get()).getDatabaseName());
                loginFailure();
            }

        }

        @Override
        public void onFailure(BaseResBean<Map<String, String>> response) {
            //使用用户信息中的数据重新登陆失败，使用数据清楚，页面跳转到登陆界面
            LogUtil.i("SplashScreenActivity", "token验证失败,重新登录失败！！");
            new MoreService(wrContext.get()).quitClear();
            loginFailure();
        }
    }


}
