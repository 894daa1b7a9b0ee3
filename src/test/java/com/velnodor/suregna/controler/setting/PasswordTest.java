/*
 * Covers two password flows against the backend, each run through the screens as a person would.
 * ForgetPasswordActivity resets the password using a captcha and an SMS code, and
 * ChangePasswordActivity changes it for a logged-in user. A further test covers the validation
 * messages. accepts() logs in directly through ApiRest to learn which password the backend now
 * takes, and blocks until one of its callbacks answers. Screens are opened with a fromActivity
 * extra naming the screen that would have opened them.
 */
package com.velnodor.suregna.controler.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.VolleyCallBackImpl;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.LoginReqBean;
import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.LoggedInUser;
import com.velnodor.suregna.R;
import com.velnodor.suregna.StandInAccounts;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.process.manager.UserService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.server.StandIn;
import standin.server.StandInServer;

/** Resetting a forgotten password by SMS from the login screen; changing it from the settings. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest extends DaoTestBase {
    /**
     * OLD is the password the account starts with; NEW replaces it, and NEW plus "x" serves as a
     * mismatched confirmation.
     */
    private static final String PHONE = "13800138040", OLD = "pw1234", NEW = "pw5678";

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void aForgottenPasswordIsResetBySmsCode() {
        StandInAccounts.register(context, PHONE, OLD);
        ForgetPasswordActivity forget = open(ForgetPasswordActivity.class, LoginActivity.class);
        ImageView captcha = forget.findViewById(R.id.capImage);
        // The captcha must be loaded so that cellidImage identifies it before
        // StandInServer.captcha is asked for its answer.
        assertTrue(AppDriver.waitUntil(() -> captcha.getDrawable() != null, 20000));
        type(forget, R.id.phone, PHONE);
        type(forget, R.id.cap_edit, StandInServer.captcha(forget.cellidImage));
        forget.findViewById(R.id.get_sms).performClick();
        assertTrue(AppDriver.waitUntil(() -> StandInServer.lastSms(PHONE) != null, 20000));
        type(forget, R.id.sms, StandInServer.lastSms(PHONE));
        type(forget, R.id.new_forgetpassword, NEW);
        type(forget, R.id.again_forgetpassword, NEW);
        forget.findViewById(R.id.forget_save).performClick();
        // The reset is checked on the backend both ways: the new password logs in and the old one
        // no longer does.
        assertTrue(AppDriver.waitUntil(() -> shows("密码修改成功"), 20000));
        assertTrue(accepts(NEW));
        assertFalse(accepts(OLD));
    }

    @Test
    public void theLoggedInUserChangesThePassword() {
        LoggedInUser.logIn(context, PHONE, OLD);
        ChangePasswordActivity change = open(ChangePasswordActivity.class, SettingActivity.class);
        fill(change, OLD, NEW, NEW);
        assertTrue(AppDriver.waitUntil(() -> shows(change.getString(R.string.change_password_success)), 20000));
        // Besides the backend, the password stored in the local user record is updated.
        assertEquals(NEW, new UserService(context).getAllUser().getPassword());
        assertTrue(accepts(NEW));
    }

    @Test
    public void anEmptyOrMismatchedFieldGetsTheScreensOwnMessage() {
        LoggedInUser.logIn(context, PHONE, OLD);
        ChangePasswordActivity change = open(ChangePasswordActivity.class, SettingActivity.class);
        // These messages are checked without waiting, so both checks run on the screen itself
        // before any request is made.
        fill(change, "", NEW, NEW);
        assertTrue(shows(change.getString(R.string.change_password_oldpwd_null)));
        fill(change, OLD, NEW, NEW + "x");
        assertTrue(shows(change.getString(R.string.change_password_pwd_error)));
        // The forget screen's mismatch check runs before any captcha or SMS request, so an
        // arbitrary code is enough; the message is compared as a literal.
        ForgetPasswordActivity forget = open(ForgetPasswordActivity.class, LoginActivity.class);
        type(forget, R.id.phone, PHONE);
        type(forget, R.id.sms, "123456");
        type(forget, R.id.new_forgetpassword, NEW);
        type(forget, R.id.again_forgetpassword, NEW + "x");
        forget.findViewById(R.id.forget_save).performClick();
        assertTrue(shows("再次确认密码错误！"));
        // None of the rejected attempts changed the backend password.
        assertTrue(accepts(OLD));
    }

    private <T extends Activity> T open(Class<T> screen, Class<?> from) {
        return AppDriver.launch(screen, new Intent(context, screen).putExtra("fromActivity", from.getName()));
    }

    private static void fill(ChangePasswordActivity change, String old, String password, String again) {
        type(change, R.id.old_password, old);
        type(change, R.id.new_password, password);
        type(change, R.id.again_password, again);
        change.findViewById(R.id.save_password).performClick();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Looks only at the dialog AppDriver currently reports, and matches the message anywhere in
     * its text.
     */
    private static boolean shows(String message) {
        return AppDriver.dialog() != null && AppDriver.text(AppDriver.dialog().getWindow().getDecorView()).contains(message);
    }

    /** Whether the backend takes this password now. */
    private boolean accepts(String password) {
        // The reference stays null until one of the callbacks sets it: true on success, false on
        // failure. The wait ends as soon as it is set, for at most 20 s.
        AtomicReference<Boolean> ok = new AtomicReference<>();
        LoginReqBean login = new LoginReqBean();
        login.setUsername(PHONE);
        login.setPassword(password);
        new ApiRest(context).login(login, new VolleyCallBackImpl<Map<String, String>>() {
            @Override
            public void onSuccess(BaseResBean<Map<String, String>> res) {
                ok.set(true);
            }

            @Override
            public void onFailure(BaseResBean<Map<String, String>> res) {
                ok.set(false);
            }
        });
        assertTrue(AppDriver.waitUntil(() -> ok.get() != null, 20000));
        return ok.get();
    }
}
