/*
 * Signs a user in, runs SynchronizeService against StandInServer, and checks both the local DAO
 * tables and the values BaseApplication holds. The first test syncs twice through syncAll and
 * changes server data in between, to show that rows are updated rather than added. The other two
 * start the sync from the home screen's sync item, confirm the dialog and wait for the progress
 * dialog to close. One does this with tokens expired on the server, the other with the home
 * activity stopped while the sync runs.
 */
package com.velnodor.suregna.process.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import androidx.fragment.app.Fragment;

import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.HomeScreen;
import com.velnodor.suregna.LoggedInUser;
import com.velnodor.suregna.R;
import com.velnodor.suregna.StandInAccounts;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.db.dao.BaseReagentDao;
import com.velnodor.suregna.db.dao.BaseTestTypeDao;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.db.dao.UserInfoDao;
import com.velnodor.suregna.db.entity.User;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.process.manager.UserService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import standin.server.StandIn;
import standin.server.StandInServer;

/** What a sync puts in the local tables and in BaseApplication, and how a later sync updates it. */
@RunWith(RobolectricTestRunner.class)
public class SynchronizeServiceTablesTest extends DaoTestBase {
    private static final String PHONE = "13900000271";

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void syncFillsTablesConfigAndPapersAndASecondSyncUpdatesThem() {
        User user = new User();
        user.setUsername(PHONE);
        user.setToken(StandInAccounts.register(context, PHONE, "pw1234"));
        new UserService(context).createUser(user);
        SynchronizeService service = new SynchronizeService(context);
        // syncAll chains three calls with &&, so the later ones are skipped once one fails, and
        // the whole chain must return true.
        assertTrue(syncAll(service, user.getToken()));

        Map<String, Object> server = StandInServer.clientInfo(PHONE);
        UserInfo info = new UserInfoService(context).queryUserInfo();
        // The local user row was created with only a username and token, so these values can only
        // have come from the sync.
        assertEquals(server.get("userUuid"), info.getUserUuid());
        assertEquals(server.get("userNo"), BaseApplication.getUserNo());
        assertEquals(Long.valueOf(480), info.getPreferTestTime());
        assertEquals(10, new BaseReagentDao(context).queryForAll().size());
        assertEquals(8, new BaseTestTypeDao(context).queryForAll().size());
        assertEquals("https://www.shop.example/?shop=suregna", BaseApplication.getAppConfigResponse().getShopUrl());
        assertEquals("LH", BaseApplication.getPaper("lh_jc").getShortTitle());

        // Between the two syncs the server gains 5 test days and a new shop URL.
        StandInServer.addTestDays(PHONE, 5);
        StandInServer.setConfig("shopUrl", "https://www.shop.example/?shop=spring");
        assertTrue(syncAll(service, user.getToken()));
        // One UserInfo row with an unchanged id shows the second sync updated it in place. Reagent
        // and test-type counts that stay at 10 and 8 show the base tables gained no duplicates.
        assertEquals(1, new UserInfoDao(context).queryForAll().size());
        assertEquals(info.getId(), new UserInfoService(context).queryUserInfo().getId());
        assertEquals(5, new UserInfoService(context).queryUserInfo().getTestMaxDay());
        assertEquals(10, new BaseReagentDao(context).queryForAll().size());
        assertEquals(8, new BaseTestTypeDao(context).queryForAll().size());
        assertEquals("https://www.shop.example/?shop=spring", BaseApplication.getAppConfigResponse().getShopUrl());
    }

    @Test
    public void homeSyncWithAnExpiredTokenLogsInAgainAndSyncs() {
        HomeScreen.logIn(context, PHONE);
        String oldToken = BaseApplication.getUser_2().getToken();
        TestHomeActivity home = HomeScreen.open(context);
        // Tokens are expired only after home has opened, so the sync triggered next is the first
        // request to meet a rejected token.
        StandInServer.expireTokens(PHONE);
        StandInServer.addTestDays(PHONE, 2);
        home.findViewById(R.id.layout_home_sync).performClick();
        ((AlertDialog) AppDriver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        // After 100 ms of idling the progress dialog must be showing; the wait of up to 60000 ms
        // ends once no dialog remains.
        assertTrue(AppDriver.dialog() instanceof ProgressDialog);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialog() == null, 60000));

        // The stored token must differ from the old one, showing a fresh login. The days added
        // after expiry must also have synced, and no new activity may have been started from home.
        String token = new UserService(context).getAllUser().getToken();
        assertNotNull(token);
        assertNotEquals(oldToken, token);
        assertEquals(2, new UserInfoService(context).queryUserInfo().getTestMaxDay());
        assertNull(AppDriver.nextStarted());
    }

    @Test
    public void aHomeSyncThatEndsWhileTheAppIsInTheBackgroundIsKeptAndTheCardsComeBack() {
        HomeScreen.logIn(context, PHONE);
        ActivityController<TestHomeActivity> home = HomeScreen.controller(context);
        StandInServer.addTestDays(PHONE, 2);
        home.get().findViewById(R.id.layout_home_sync).performClick();
        ((AlertDialog) AppDriver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The card fragment is kept before the activity stops, so it can be compared with the one
        // present after resume.
        Fragment card = home.get().getSupportFragmentManager().findFragmentById(R.id.fragment_two);
        // Pausing and stopping right after confirming makes the sync finish while home is in the
        // background, and its data must still be saved.
        home.pause().stop();
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialog() == null, 60000));
        assertEquals(2, new UserInfoService(context).queryUserInfo().getTestMaxDay());

        home.start().resume();
        AppDriver.idle(300);
        // After resume a different fragment instance sits in fragment_two, showing the cards were
        // rebuilt.
        assertNotSame(card, home.get().getSupportFragmentManager().findFragmentById(R.id.fragment_two));
    }

    private static boolean syncAll(SynchronizeService service, String token) {
        // Run through LoggedInUser.sync, whose result is returned.
        return LoggedInUser.sync(() -> service.executeSyncAll(token) && service.executeSyncAppConfigInfo(token)
                && service.executeSyncPapersInfo());
    }
}
