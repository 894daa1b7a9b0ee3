package com.velnodor.suregna;

import android.content.Context;
import android.content.Intent;

import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.framework.ViewModel.MainViewModel;
import com.velnodor.suregna.framework.unicorn.UnicornUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The home screen as login opens it for a logged-in user, after the splash's third-party set-up. */
public final class HomeScreen {
    public static final String PASSWORD = "secret1";

    private HomeScreen() {
    }

    public static void logIn(Context context, String phone) {
        MainViewModel.get().onDestroy(); // a new process: no home model of an earlier test's run
        BaseApplication.initThirdService();
        LoggedInUser.logIn(context, phone, PASSWORD);
        UnicornUtil.setUserInfo();
    }

    public static TestHomeActivity open(Context context) {
        return controller(context).get();
    }

    /** The opened home screen's controller, to send the app to the background and back. */
    public static ActivityController<TestHomeActivity> controller(Context context) {
        Intent intent = new Intent(context, TestHomeActivity.class).putExtra("fromActivity", LoginActivity.class.getName());
        return Robolectric.buildActivity(TestHomeActivity.class, intent).setup();
    }
}
