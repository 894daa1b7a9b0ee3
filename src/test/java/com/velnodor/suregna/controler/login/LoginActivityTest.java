/*
 * Tests LoginActivity's password and SMS paths against the account registered before each test. A
 * password login must store the user, the token and the user info and then start TestHomeActivity;
 * a wrong password must store nothing. The SMS path picks another country code through
 * CountryCodeListActivity, answers the captcha and asks for a code. Every screen is launched with
 * fromActivity naming TestHomeActivity.
 */
package com.velnodor.suregna.controler.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.R;
import com.velnodor.suregna.StandInAccounts;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.culab.activity.CountryCodeListActivity;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.db.entity.User;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.process.manager.UserService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;

import standin.server.StandIn;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends DaoTestBase {
    /**
     * Credentials registered with StandInAccounts before each test.
     */
    private static final String PHONE = "13800138000";
    private static final String PASSWORD = "secret1";

    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void account() {
        StandInAccounts.register(context, PHONE, PASSWORD);
    }

    @Test
    public void passwordLoginStoresUserAndTokenThenSyncsAndGoesOn() {
        login(PASSWORD);
        AtomicReference<Intent> next = new AtomicReference<>();
        // Polls for up to 30 seconds for a started activity; the reference keeps the first
        // non-null intent so later polls don't replace it.
        assertTrue(AppDriver.waitUntil(() -> {
            if (next.get() == null) next.set(AppDriver.nextStarted());
            return next.get() != null;
        }, 30000));
        assertEquals(TestHomeActivity.class.getName(), next.get().getComponent().getClassName());

        User user = new UserService(context).getAllUser();
        assertEquals(PHONE, user.getUsername());
        // The password is stored as typed, and the stored token is the same one the app holds in
        // memory.
        assertEquals(PASSWORD, user.getPassword());
        assertNotNull(user.getToken());
        assertEquals(user.getToken(), BaseApplication.getUser_2().getToken());
        UserInfo info = new UserInfoService(context).queryUserInfo();
        // The local user info takes its uuid from the server; a new account has no test days and
        // service status 0.
        assertEquals(StandInServer.clientInfo(PHONE).get("userUuid"), info.getUserUuid());
        assertEquals(0, info.getTestMaxDay());
        assertEquals(0, info.getServiceStatus());
        // The app config is loaded as part of the sync.
        assertNotNull(BaseApplication.getAppConfigResponse());
    }

    @Test
    public void wrongPasswordShowsTheLoginErrorAndStoresNothing() {
        LoginActivity activity = login("wrong-password");
        String message = activity.getString(R.string.login_text_error);
        assertTrue(AppDriver.waitUntil(() -> {
            Dialog d = AppDriver.dialog();
            return d != null && AppDriver.text(d.getWindow().getDecorView()).contains(message);
        }, 20000));
        // The failed login leaves no stored user and starts no activity.
        assertNull(new UserService(context).getAllUser());
        assertNull(AppDriver.nextStarted());
    }

    @Test
    public void anSmsCodeForAnotherCountryIsSentAndTheDialogCloses() throws Exception {
        LoginActivity activity = AppDriver.launch(LoginActivity.class,
                new Intent(context, LoginActivity.class).putExtra("fromActivity", TestHomeActivity.class.getName()));
        activity.findViewById(R.id.county_code).performClick();
        // The country list is started for a result. It is launched and row 1 is tapped, then its
        // result code and intent are handed back to LoginActivity.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        CountryCodeListActivity list = (CountryCodeListActivity) AppDriver.follow(pick.intent);
        ((ListView) list.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        shadowOf(activity).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Row 1 of the list gives the +852 code.
        assertTrue(AppDriver.screen(activity).contains("+852"));
        ImageView captcha = activity.findViewById(R.id.capImage);
        // The captcha must finish loading before its answer is read.
        assertTrue(AppDriver.waitUntil(() -> captcha.getDrawable() != null, 20000));
        ((EditText) activity.findViewById(R.id.username)).setText(PHONE);
        ((EditText) activity.findViewById(R.id.cap_edit)).setText(StandInServer.captcha(activity.cellidImage));
        // The code request carries the answer StandInServer holds for activity.cellidImage.
        activity.findViewById(R.id.getSMSCode).performClick();
        // Success means the server logged an SMS for the phone and no dialog is left open.
        assertTrue(AppDriver.waitUntil(() -> StandInServer.lastSms(PHONE) != null && AppDriver.dialog() == null, 20000));
    }

    private LoginActivity login(String password) {
        Intent intent = new Intent(context, LoginActivity.class).putExtra("fromActivity", TestHomeActivity.class.getName());
        LoginActivity activity = AppDriver.launch(LoginActivity.class, intent);
        // Switches the form to password login before the fields are filled.
        activity.findViewById(R.id.btnLoginType).performClick();
        ((EditText) activity.findViewById(R.id.username)).setText(PHONE);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
        return activity;
    }
}
