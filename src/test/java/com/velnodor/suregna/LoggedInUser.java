package com.velnodor.suregna;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.VolleyCallBackImpl;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.LoginReqBean;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.db.entity.User;
import com.velnodor.suregna.framework.ViewModel.MainViewModel;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.manager.UserService;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** An account on the backend stand-in, logged in as LoginActivity's LoginCallBack does: user stored, tables synced. */
public final class LoggedInUser {
    private LoggedInUser() {
    }

    public static User logIn(Context context, String phone, String password) {
        StandInAccounts.register(context, phone, password);
        BaseApplication.setUser(null);
        BaseApplication.setUserInfo(null);
        MainViewModel.get().onDestroy(); // drops the DAOs of an earlier test's database
        // Only the onSuccess below sets this, so if login never succeeds it stays null and the
        // "logged in" assertion fails; a null token is never stored.
        AtomicReference<String> token = new AtomicReference<>();
        LoginReqBean request = new LoginReqBean();
        request.setUsername(phone);
        request.setPassword(password);
        new ApiRest(context).login(request, new VolleyCallBackImpl<Map<String, String>>() {
            @Override
            public void onSuccess(BaseResBean<Map<String, String>> res) {
                token.set(res.getResultObj().get("token"));
            }
        });
        assertTrue("logged in", AppDriver.waitUntil(() -> token.get() != null, 20000));
        User user = new User();
        user.setUsername(phone);
        user.setPassword(password);
        user.setToken(token.get());
        new UserService(context).createUser(user);
        // The && chain short-circuits: the first sync that returns false skips the rest, and the
        // "synced" assertion fails.
        assertTrue("synced", sync(() -> {
            SynchronizeService service = new SynchronizeService(context);
            return service.executeSyncAll(user.getToken()) && service.executeSyncAppConfigInfo(user.getToken())
                    && service.executeSyncPapersInfo();
        }));
        return user;
    }

    /** Runs a blocking sync off the main thread, as the app does, while the main looper runs. */
    public static boolean sync(java.util.function.BooleanSupplier work) {
        // A null value means the work has not finished; the worker thread sets it and the caller's
        // thread polls it.
        AtomicReference<Boolean> done = new AtomicReference<>();
        new Thread(() -> done.set(work.getAsBoolean())).start();
        // If the work throws, done is never set and this assertion fails when the 60000 wait runs
        // out, instead of the thread's exception reaching the test.
        assertTrue(AppDriver.waitUntil(() -> done.get() != null, 60000));
        // This is non-null here because the assertion above passed, so unboxing it cannot fail.
        return done.get();
    }
}
