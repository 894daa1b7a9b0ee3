package com.velnodor.suregna.controler;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Common base of the home cards and the framework fragments. The host must be a BaseActivity.
 */
public class BaseFragment extends Fragment {

    protected BaseActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (BaseActivity) context;
    }

    protected boolean isLogin() {
        return BaseApplication.getUser_2() != null;
    }

    /**
     * Opens the screen with the host as "fromActivity", so the login screen can return to it.
     */
    protected void gotoActivity(Class<?> cls) {
        activity.gotoNextActivity(activity.getClass().getName(), cls.getName());
    }
}
