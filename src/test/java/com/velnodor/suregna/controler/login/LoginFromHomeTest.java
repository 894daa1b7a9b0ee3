/*
 * Tests logging in when a home card needs it, and logging in again when the server rejects a
 * token. Before each test the in-memory user is cleared and an account registered, so the home
 * screen starts logged out. loginFromCard opens LoginActivity from the card and waits for the
 * captcha, smsCode asks for a code, and storedUser saves a local user holding the first token. The
 * 401 tests expire the server's tokens and open the shop, then check whether the stored password
 * wins a new token or the app falls back to the login screen.
 */
package com.velnodor.suregna.controler.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.LoggedInUser;
import com.velnodor.suregna.R;
import com.velnodor.suregna.StandInAccounts;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.test.SuregnaShopActivity;
import com.velnodor.suregna.culab.activity.CountryCodeListActivity;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.db.entity.User;
import com.velnodor.suregna.framework.ViewModel.MainViewModel;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.manager.UserService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.server.StandIn;
import standin.server.StandInServer;

/** Logging in from a home card that needs it; the captcha, the country code picker, the re-login on 401. */
@RunWith(RobolectricTestRunner.class)
public class LoginFromHomeTest extends DaoTestBase {
    private static final String PHONE = "13800138020", PASSWORD = "pw1234";

    @Rule
    public final StandIn standIn = new StandIn();
    /**
     * The token issued at registration, kept to compare against tokens issued later.
     */
    private String token;

    @Before
    public void account() {
        // Clears the view model and BaseApplication's user and user info, so no earlier login
        // carries over and the card's button leads to login.
        MainViewModel.get().onDestroy();
        BaseApplication.setUser(null);
        BaseApplication.setUserInfo(null);
        token = StandInAccounts.register(context, PHONE, PASSWORD);
    }

    @Test
    public void aCardNeedingLoginOpensLoginAndAnSmsCodeLogsInBackHome() throws Exception {
        LoginActivity login = loginFromCard();
        // The captcha answer is the one StandInServer holds for login.cellidImage.
        smsCode(login, StandInServer.captcha(login.cellidImage));
        // Waits up to 20 seconds for the server to log the SMS, then types that code in.
        assertTrue(AppDriver.waitUntil(() -> StandInServer.lastSms(PHONE) != null, 20000));
        ((EditText) login.findViewById(R.id.sms_edit)).setText(StandInServer.lastSms(PHONE));
        login.findViewById(R.id.login).performClick();
        // The SMS login lands on TestHomeActivity.
        assertEquals(TestHomeActivity.class.getName(), next().getComponent().getClassName());
        User user = new UserService(context).getAllUser();
        assertEquals(PHONE, user.getUsername());
        assertEquals(user.getToken(), BaseApplication.getUser_2().getToken());
        // The uuid from the server is kept in BaseApplication's user info.
        assertEquals(StandInServer.clientInfo(PHONE).get("userUuid"), BaseApplication.getUserInfo().getUserUuid());
    }

    @Test
    public void aWrongCaptchaGetsTheAppsMessageAndNoSms() throws Exception {
        LoginActivity login = loginFromCard();
        // Picks a wrong answer: "00000", or "11111" if the real one is "00000", so it never
        // matches.
        smsCode(login, "00000".equals(StandInServer.captcha(login.cellidImage)) ? "11111" : "00000");
        String message = login.getString(R.string.error_cap);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialog() != null
                && AppDriver.text(AppDriver.dialog().getWindow().getDecorView()).contains(message), 20000));
        // The app shows its error_cap message, and the server sends no SMS.
        assertNull(StandInServer.lastSms(PHONE));
    }

    @Test
    public void theCountryCodePickerSetsTheCode() throws Exception {
        LoginActivity login = loginFromCard();
        login.findViewById(R.id.county_code).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(login).getNextStartedActivityForResult();
        CountryCodeListActivity list = (CountryCodeListActivity) AppDriver.follow(pick.intent);
        ListView rows = list.findViewById(R.id.listView);
        // Row 1 of the country list is tapped; its result goes back to the login screen, which
        // then shows +852.
        rows.performItemClick(null, 1, 1);
        shadowOf(login).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertTrue(AppDriver.screen(login).contains("+852"));
    }

    @Test
    public void a401LogsInAgainWithTheStoredPassword() {
        // A local user with the right password and the registered token.
        String old = storedUser(PASSWORD);
        assertTrue(LoggedInUser.sync(() -> new SynchronizeService(context).executeSyncAppConfigInfo(old))); // as the splash does: the shop's pages
        // Every token issued for the phone is now refused, so the shop's request gets a 401.
        StandInServer.expireTokens(PHONE);
        SuregnaShopActivity shop = AppDriver.launch(SuregnaShopActivity.class, new Intent().putExtra("request_type", 98));
        // The app logs in again with the stored password; the stored token changes and the
        // in-memory user gets the same new one.
        assertTrue(AppDriver.waitUntil(() -> !old.equals(new UserService(context).getAllUser().getToken()), 20000));
        assertEquals(new UserService(context).getAllUser().getToken(), BaseApplication.getUser_2().getToken());
        WebView page = shop.findViewById(R.id.webView); // the shop, asked for again with the new token
        // Polls for up to 20 seconds until the web view has loaded any URL.
        assertTrue(AppDriver.waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null, 20000));
    }

    @Test
    public void aFailedReLoginClearsTheDataAndTheNewLoginReturnsHome() throws Exception {
        // The stored password no longer matches the account, so the re-login after the 401 fails.
        storedUser("changed-elsewhere");
        StandInServer.expireTokens(PHONE);
        SuregnaShopActivity shop = AppDriver.launch(SuregnaShopActivity.class, new Intent().putExtra("request_type", 98));
        // The failed re-login opens LoginActivity, finishes the shop and deletes the stored user.
        LoginActivity login = (LoginActivity) AppDriver.follow(next());
        assertTrue(shop.isFinishing());
        assertNull(new UserService(context).getAllUser());
        // A fresh password login from that screen returns home and stores the password.
        login.findViewById(R.id.btnLoginType).performClick();
        ((EditText) login.findViewById(R.id.username)).setText(PHONE);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.login).performClick();
        assertEquals(TestHomeActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(PASSWORD, new UserService(context).getAllUser().getPassword());
        // The new token must differ from the expired one issued at registration.
        assertNotEquals(token, BaseApplication.getUser_2().getToken());
    }

    private LoginActivity loginFromCard() throws Exception {
        // Home is launched with no one logged in, so the card's introduction button opens login.
        TestHomeActivity home = AppDriver.launch(TestHomeActivity.class, new Intent());
        home.findViewById(R.id.introduction_button).performClick();
        Intent intent = next();
        assertEquals(TestHomeActivity.class.getName(), intent.getStringExtra("fromActivity"));
        LoginActivity login = (LoginActivity) AppDriver.follow(intent);
        ImageView captcha = login.findViewById(R.id.capImage);
        // The captcha must load before smsCode can use its answer.
        assertTrue(AppDriver.waitUntil(() -> captcha.getDrawable() != null, 20000));
        return login;
    }

    private static void smsCode(LoginActivity login, String captcha) {
        ((EditText) login.findViewById(R.id.username)).setText(PHONE);
        ((EditText) login.findViewById(R.id.cap_edit)).setText(captcha);
        login.findViewById(R.id.getSMSCode).performClick();
    }

    private String storedUser(String password) {
        // Saves a local user with this password and the registered token, as if that user had
        // logged in before, and returns that token.
        User user = new User();
        user.setUsername(PHONE);
        user.setPassword(password);
        user.setToken(token);
        new UserService(context).createUser(user);
        return user.getToken();
    }

    private static Intent next() {
        // The one-element array lets the lambda store the intent it polls for, for up to 30
        // seconds; the assertion fails if no activity starts.
        Intent[] next = new Intent[1];
        assertTrue(AppDriver.waitUntil(() -> (next[0] = AppDriver.nextStarted()) != null, 30000));
        return next[0];
    }
}
