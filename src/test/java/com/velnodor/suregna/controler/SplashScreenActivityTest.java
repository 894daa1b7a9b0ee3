package com.velnodor.suregna.controler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.R;
import com.velnodor.suregna.StandInAccounts;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.db.entity.User;
import com.velnodor.suregna.framework.ViewModel.MainViewModel;
import com.velnodor.suregna.framework.utils.SpUtil;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.process.manager.UserService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandIn;
import standin.server.StandInServer;

/** Job 1: the start from the launcher, through the privacy dialog, version and token checks, to home. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest extends DaoTestBase {
    private static final String PHONE = "13800138010";

    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void newProcess() {
        MainViewModel.get().onDestroy();
        BaseApplication.setUser(null);
        BaseApplication.setUserInfo(null);
    }

    @Test
    public void firstLaunchAgreesToPrivacyAndReachesTheHomeTabs() throws Exception {
        SplashScreenActivity splash = AppDriver.launch(SplashScreenActivity.class, new Intent());
        AppDriver.dialog().findViewById(R.id.btnAgree).performClick();
        TestHomeActivity home = (TestHomeActivity) AppDriver.follow(home());
        assertTrue(SpUtil.isAgreePrivacy());
        assertTrue(splash.isFinishing());
        ViewPager pager = home.findViewById(R.id.pager);
        int page = 0;
        for (int tab : new int[]{R.id.egu, R.id.help, R.id.my}) {
            home.findViewById(tab).performClick();
            AppDriver.idle(200);
            assertEquals(page++, pager.getCurrentItem());
        }
        assertTrue(AppDriver.screen(home).contains("检测历史"));
    }

    @Test
    public void aNewerVersionIsOfferedAndDecliningGoesOn() throws Exception {
        StandInServer.setAppVersion("9.0.0");
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SpUtil.setAgreePrivacy(true);
        AppDriver.launch(SplashScreenActivity.class, new Intent());
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialog() instanceof AlertDialog, 20000));
        AlertDialog offer = (AlertDialog) AppDriver.dialog();
        assertTrue(AppDriver.text(offer.getWindow().getDecorView()).contains("Suregna 9.0.0"));
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        home();
    }

    @Test
    public void aStoredUserWithAGoodTokenIsSynced() {
        User user = storedUser(StandInAccounts.register(context, PHONE, "pw1234"), "pw1234");
        startAgreed();
        assertEquals(user.getToken(), BaseApplication.getUser_2().getToken());
        assertEquals(StandInServer.clientInfo(PHONE).get("userUuid"), new UserInfoService(context).queryUserInfo().getUserUuid());
    }

    @Test
    public void aBadTokenLogsInAgainWithTheStoredPassword() {
        String old = StandInAccounts.register(context, PHONE, "pw1234");
        StandInServer.expireTokens(PHONE);
        storedUser(old, "pw1234");
        startAgreed();
        User user = new UserService(context).getAllUser();
        assertNotEquals(old, user.getToken());
        assertEquals(StandInServer.clientInfo(PHONE).get("userUuid"), new UserInfoService(context).queryUserInfo().getUserUuid());
    }

    @Test
    public void aFailedReLoginClearsTheLocalData() {
        String old = StandInAccounts.register(context, PHONE, "pw1234");
        StandInServer.expireTokens(PHONE);
        storedUser(old, "changed-elsewhere");
        startAgreed();
        assertNull(new UserService(context).getAllUser());
        assertNull(BaseApplication.getUser_2());
    }

    private User storedUser(String token, String password) {
        User user = new User();
        user.setUsername(PHONE);
        user.setPassword(password);
        user.setToken(token);
        new UserService(context).createUser(user);
        return user;
    }

    private void startAgreed() {
        SpUtil.setAgreePrivacy(true);
        AppDriver.launch(SplashScreenActivity.class, new Intent());
        home();
        assertNull(AppDriver.dialog());
    }

    private static Intent home() {
        Intent[] next = new Intent[1];
        assertTrue(AppDriver.waitUntil(() -> (next[0] = AppDriver.nextStarted()) != null, 30000));
        assertEquals(TestHomeActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }
}
