/*
 * Drives the register screen end to end against StandInServer, which the test reads back for the
 * captcha answer, the SMS code it sent and the client info it stored. form() fills the screen the
 * way a person would and submits it. One test then follows the started stage-select screen through
 * to home. The other test waits for the app's error dialog and checks that no account exists.
 * next() polls AppDriver for the next started activity, so each step is asserted on the intent the
 * app actually issued.
 */
package com.velnodor.suregna.controler.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.framework.ui.activity.TestStageTypeSelectActivity;
import com.velnodor.suregna.framework.utils.SpUtil;
import com.velnodor.suregna.process.manager.UserService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandIn;
import standin.server.StandInServer;

/** Registering by SMS code from the login screen's link, then choosing what to track. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends DaoTestBase {
    /**
     * PHONE is not registered beforehand: the wrong-code test asserts afterwards that the server
     * holds no client info for it and the local database no user.
     */
    private static final String PHONE = "13800138030", PASSWORD = "pw1234";

    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * Runs before each test so the register flow starts with neither a user nor user info set in
     * BaseApplication.
     */
    @Before
    public void noUser() {
        BaseApplication.setUser(null);
        BaseApplication.setUserInfo(null);
    }

    @Test
    public void registersBySmsCodeThenChoosesHcgTracking() throws Exception {
        // form(true) enters the SMS code the server really sent, so the registration succeeds and
        // the app moves on to the stage-select screen.
        form(true);
        Intent started = next();
        assertEquals(TestStageTypeSelectActivity.class.getName(), started.getComponent().getClassName());
        // The registered account is also written to the local user table, with the phone number as
        // its username.
        assertEquals(PHONE, new UserService(context).getAllUser().getUsername());
        // The userUuid the server recorded for this client must equal the one the app now holds,
        // showing the registration response was stored in BaseApplication.
        assertEquals(StandInServer.clientInfo(PHONE).get("userUuid"), BaseApplication.getUserInfo().getUserUuid());
        TestStageTypeSelectActivity select = (TestStageTypeSelectActivity) AppDriver.follow(started);
        // Tapping the hCG layout stores stage type 1 in SpUtil and starts home, and the select
        // screen finishes itself.
        select.findViewById(R.id.layoutHcg).performClick();
        assertEquals(1, SpUtil.getTestStageType());
        assertEquals(TestHomeActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(select.isFinishing());
    }

    @Test
    public void aWrongSmsCodeGetsTheAppsMessageAndNoAccount() throws Exception {
        RegisterActivity register = form(false);
        String message = register.getString(R.string.register_sms_error);
        // The error text is taken from the app's own string resource rather than a literal, and
        // any dialog shown within 20 s counts if its text contains it.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialog() != null
                && AppDriver.text(AppDriver.dialog().getWindow().getDecorView()).contains(message), 20000));
        assertNull(StandInServer.clientInfo(PHONE));
        assertNull(new UserService(context).getAllUser());
    }

    /** Fills the form as a person does: captcha, SMS code (the one sent, or a wrong one), password; declines the phone permission. */
    private RegisterActivity form(boolean rightCode) {
        Intent intent = new Intent(context, RegisterActivity.class).putExtra("fromActivity", LoginActivity.class.getName());
        RegisterActivity register = AppDriver.launch(RegisterActivity.class, intent);
        ImageView captcha = register.findViewById(R.id.capImage);
        // The captcha image loads asynchronously. Once its drawable is set, the screen's
        // cellidImage identifies the captcha, so StandInServer.captcha can give its answer.
        assertTrue(AppDriver.waitUntil(() -> captcha.getDrawable() != null, 20000));
        ((EditText) register.findViewById(R.id.registerPhone)).setText(PHONE);
        ((EditText) register.findViewById(R.id.cap_edit)).setText(StandInServer.captcha(register.cellidImage));
        register.findViewById(R.id.getSMSCode).performClick();
        // Sending the SMS is asynchronous; the code is read back only after the server has
        // recorded one for PHONE.
        assertTrue(AppDriver.waitUntil(() -> StandInServer.lastSms(PHONE) != null, 20000));
        // For a wrong code the next line enters 000000, or 111111 when the real code happens to be
        // 000000, so the entered code never matches the sent one.
        String sms = StandInServer.lastSms(PHONE);
        ((EditText) register.findViewById(R.id.sms_edit)).setText(rightCode ? sms : sms.equals("000000") ? "111111" : "000000");
        ((EditText) register.findViewById(R.id.et_pwd)).setText(PASSWORD);
        ((EditText) register.findViewById(R.id.et_pwd_again)).setText(PASSWORD);
        ((CheckBox) register.findViewById(R.id.checkbox)).setChecked(true);
        // Submitting brings up an AlertDialog; its negative button is the one that declines the
        // phone permission, after which the registration request proceeds.
        register.findViewById(R.id.next).performClick();
        ((AlertDialog) AppDriver.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        return register;
    }

    /**
     * A one-slot array carries the polled intent out of the lambda, which can only capture
     * effectively final locals. The wait allows up to 30 s because registration includes network
     * round trips.
     */
    private static Intent next() {
        Intent[] next = new Intent[1];
        assertTrue(AppDriver.waitUntil(() -> (next[0] = AppDriver.nextStarted()) != null, 30000));
        return next[0];
    }
}
