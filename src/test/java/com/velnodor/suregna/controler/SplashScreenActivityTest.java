package com.velnodor.suregna.controler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.viewpager.widget.ViewPager;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.R;
import com.velnodor.suregna.StandInAccounts;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.db.DataBaseHelper;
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

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import standin.server.StandIn;
import standin.server.StandInServer;

/** The start from the launcher, through the privacy dialog, version and token checks, to home. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest extends DaoTestBase {
    private static final String PHONE = "13800138010";

    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void newProcess() {
        // This drops the home model and the application's user and user info, which a new process
        // would not hold.
        MainViewModel.get().onDestroy();
        BaseApplication.setUser(null);
        BaseApplication.setUserInfo(null);
    }

    @Test
    public void firstLaunchAgreesToPrivacyAndReachesTheHomeTabs() throws Exception {
        SplashScreenActivity splash = AppDriver.launch(SplashScreenActivity.class, new Intent());
        // Privacy has not been agreed yet, so this dialog comes first, and agreeing is what lets
        // the splash go on.
        AppDriver.dialog().findViewById(R.id.btnAgree).performClick();
        TestHomeActivity home = (TestHomeActivity) AppDriver.follow(home());
        assertTrue(SpUtil.isAgreePrivacy());
        assertTrue(splash.isFinishing());
        ViewPager pager = home.findViewById(R.id.pager);
        int page = 0;
        // The tabs are clicked in page order; page++ compares first and then counts up, so egu,
        // help and my must show pages 0, 1 and 2.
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
        // With privacy already agreed, the only dialog waited for is the update offer.
        SpUtil.setAgreePrivacy(true);
        AppDriver.launch(SplashScreenActivity.class, new Intent());
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialog() instanceof AlertDialog, 20000));
        AlertDialog offer = (AlertDialog) AppDriver.dialog();
        assertTrue(AppDriver.text(offer.getWindow().getDecorView()).contains("Suregna 9.0.0"));
        // Declining must still lead to home, which home() asserts.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        home();
    }

    @Test
    public void aStoredUserWithAGoodTokenIsSynced() {
        // The token comes from a real registration, so the backend accepts the stored token as
        // valid.
        User user = storedUser(StandInAccounts.register(context, PHONE, "pw1234"), "pw1234");
        startAgreed();
        assertEquals(user.getToken(), BaseApplication.getUser_2().getToken());
        assertEquals(StandInServer.clientInfo(PHONE).get("userUuid"), new UserInfoService(context).queryUserInfo().getUserUuid());
    }

    @Test
    public void aBadTokenLogsInAgainWithTheStoredPassword() {
        String old = StandInAccounts.register(context, PHONE, "pw1234");
        // Expiring after registering makes the stored token bad while the stored password still
        // works.
        StandInServer.expireTokens(PHONE);
        storedUser(old, "pw1234");
        startAgreed();
        User user = new UserService(context).getAllUser();
        // A different token shows the splash logged in again with the stored password and saved
        // the new token.
        assertNotEquals(old, user.getToken());
        assertEquals(StandInServer.clientInfo(PHONE).get("userUuid"), new UserInfoService(context).queryUserInfo().getUserUuid());
    }

    @Test
    public void aFailedReLoginClearsTheLocalData() {
        String old = StandInAccounts.register(context, PHONE, "pw1234");
        StandInServer.expireTokens(PHONE);
        // The stored password no longer matches, so re-login fails. The start still reaches home
        // (startAgreed asserts it), but both the user table and the application user must be
        // empty.
        storedUser(old, "changed-elsewhere");
        startAgreed();
        assertNull(new UserService(context).getAllUser());
        assertNull(BaseApplication.getUser_2());
    }

    /** A phone's version-1 suregna.db, the schema onUpgrade steps from, is upgraded at the start. */
    @Test
    public void aVersionOneDatabaseGetsEveryColumnAndKeepsItsUser() {
        // These are the columns per table that version 1 lacks; removing them from today's CREATE
        // statements rebuilds the old schema.
        Map<String, String> addedSince1 = Map.of(
                "USER_INFO", "testMaxCount testUsedCount testTotalUsedCount testMaxDay testUsedDay connectionType deviceConnType "
                        + "expectedDeviceConnType user_uuid deviceSubConnType bindedDeviceNo freeMaxDay freeUsedDay bleedingDays "
                        + "regularPeriod hcgNewUi wechatBindMode cellId headImgUrl serviceExpireDate serviceBeginDate serviceStatus serviceSource nickName1",
                "TEST_DATA_RESULT", "result_text_rate bg_color_rate text_color_rate showInfo diluteMethod diluted isvalid hide overflow originalValue curveValue",
                "TEST_PLAN_RESULT", "diluteMethod needDiluted",
                "TEST_PLAN_STAGE", "diluteMethod needDiluted toDiluteMethod diluteChangeTime");
        // An in-memory database given today's schema by onCreate is where the expected column sets
        // come from.
        SQLiteDatabase today = SQLiteDatabase.create(null);
        DataBaseHelper.getHelper(context).onCreate(today, new AndroidConnectionSource(today));
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("suregna.db"), null);
        Map<String, Set<String>> want = new HashMap<>();
        try (Cursor tables = today.rawQuery("SELECT name, sql FROM sqlite_master WHERE sql LIKE 'CREATE TABLE `%'", null)) {
            while (tables.moveToNext()) {
                String table = tables.getString(0), sql = tables.getString(1);
                want.put(table, columns(today, table));
                // Each pattern removes the comma, the backticked name and the type up to the next
                // comma or closing paren, for example ", `diluted` BOOLEAN )" becomes ")".
                for (String column : addedSince1.getOrDefault(table, "").split(" ")) sql = sql.replaceAll("\\s*,\\s*`" + column + "` [^,)]*", "");
                if (!table.equals("TEST_DATA_RESULT_MILK")) old.execSQL(sql); // step 2 creates it
            }
        }
        ContentValues user = new ContentValues();
        user.put(User.USERNAME, PHONE);
        user.put(User.TOKEN, StandInAccounts.register(context, PHONE, "pw1234"));
        old.insert("USER", null, user);
        // Version 1 makes the helper run onUpgrade from step 1 when it next opens the file.
        old.setVersion(1);
        old.close();

        startAgreed();
        SQLiteDatabase upgraded = DataBaseHelper.getHelper(context).getReadableDatabase();
        assertEquals(15, upgraded.getVersion());
        // Every table, including the one only the upgrade creates, must end with exactly today's
        // columns.
        want.forEach((table, columns) -> assertEquals(table, columns, columns(upgraded, table)));
        assertEquals(PHONE, new UserService(context).getAllUser().getUsername());
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = new HashSet<>();
        try (Cursor c = db.rawQuery("SELECT name FROM pragma_table_info(?)", new String[]{table})) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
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
        // No dialog may still be open once home is requested, including after a failed re-login.
        assertNull(AppDriver.dialog());
    }

    /**
     * It waits for the next start request and requires it to be TestHomeActivity. It returns the
     * intent without starting it, and callers follow it only when they need the activity.
     */
    private static Intent home() {
        Intent[] next = new Intent[1];
        assertTrue(AppDriver.waitUntil(() -> (next[0] = AppDriver.nextStarted()) != null, 30000));
        assertEquals(TestHomeActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }
}
