/*
 * Checks the data the app hands to the customer-service chat, read back as the ConsultSource and
 * user info Unicorn last received. The tests reach the chat from three entry points: the home
 * service button, the abnormal-VIP screen's contact button and a finished test's consult button.
 * Each test logs the fixed phone in, prepares server state through StandInServer, drives the UI
 * and then inspects what was opened. The first test also taps the chat's app-command links and
 * polls the server and the local tables for their effect.
 */
package com.velnodor.suregna.framework.unicorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.HomeScreen;
import com.velnodor.suregna.LoggedInUser;
import com.velnodor.suregna.R;
import com.velnodor.suregna.TestResults;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.MoreFragment;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.framework.ui.activity.WeChatOAuthActivity;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.manager.UserInfoService;

import android.app.Activity;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandIn;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest extends DaoTestBase {
    private static final String PHONE = "13800138030";

    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void user() {
        HomeScreen.logIn(context, PHONE);
    }

    @Test
    public void theHomeServiceButtonOpensTheChatWithTheUserAndItsCommandsUploadTheLogAndSync() {
        TestHomeActivity home = HomeScreen.open(context);
        home.onUnreadCountChange(2);
        View badge = home.findViewById(R.id.home_message_tip);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Kept so the test can prove the click opened a new chat rather than leaving an earlier
        // one in place.
        ConsultSource before = Unicorn.openedChat();
        home.findViewById(R.id.shop).performClick();
        // Opening the chat hides the badge that an unread count of 2 made visible.
        assertEquals(View.GONE, badge.getVisibility());
        ConsultSource chat = Unicorn.openedChat();
        assertTrue(chat != before && "在线客服".equals(chat.title) && "非VIP用户".equals(chat.productDetail.getTitle()));
        assertEquals(StandInServer.clientInfo(PHONE).get("userUuid"), Unicorn.userInfo().userId);
        // The user data is a JSON array; for this non-VIP user its first entry's value is the
        // plain phone number.
        assertEquals(PHONE, JSON.parseArray(Unicorn.userInfo().data).getJSONObject(0).getString("value"));

        Unicorn.tapLink(home, "suregna://appcmd/log");
        // The log command is checked on the server, which is polled for up to 20000 ms until a log
        // from this username arrives.
        assertTrue(AppDriver.waitUntil(() -> StandInServer.appLogs().stream().anyMatch(l -> PHONE.equals(l.get("username"))), 20000));
        // The 30 days are added on the server only, so the local test max day can reach 30 solely
        // through the sync command.
        StandInServer.addTestDays(PHONE, 30);
        Unicorn.tapLink(home, "suregna://appcmd/sync");
        assertTrue(AppDriver.waitUntil(() -> new UserInfoService(context).queryUserInfo().getTestMaxDay() == 30, 30000));
    }

    @Test
    public void anAbnormalVipsContactOpensTheChatWithItsStatusAndItsTestHistoryLink() throws Exception {
        // Binding the VIP to a cell id this phone never stored produces the abnormal state the
        // contact button is reached from.
        StandInServer.setVip(PHONE, 30, "another-phone");
        assertTrue(LoggedInUser.sync(() -> new SynchronizeService(context).executeSyncClientInfo(BaseApplication.getUser_2().getToken())));
        TestHomeActivity home = HomeScreen.open(context);
        home.getMapFragment().get(MoreFragment.class.getName()).getView().findViewById(R.id.layout_wx_oauth).performClick();
        WeChatOAuthActivity vip = (WeChatOAuthActivity) AppDriver.follow(AppDriver.nextStarted());
        AppDriver.tap(vip.getSupportFragmentManager().findFragmentById(R.id.container).getView(), "联系客服");

        assertEquals("VIP状态异常咨询", Unicorn.openedChat().productDetail.getDesc());
        JSONArray data = JSON.parseArray(Unicorn.userInfo().data);
        // In the abnormal case the first entry's value starts with "异常|" instead of holding the
        // plain phone, and the third entry links to this username's test history.
        assertTrue(data.getJSONObject(0).getString("value").startsWith("异常|"));
        assertEquals("https://api.vendor.example/me_test/?username=" + PHONE, data.getJSONObject(2).getString("href"));
    }

    @Test
    public void aResultsConsultButtonOpensTheChatWithItsAdvice() throws Exception {
        TestResults.event("pregnant", 30);
        assertEquals(14, TestResults.finishTest(TestResults.firstPlan("embryo"), TestResults.HCG, TestResults.photo(TestResults.HCG, 0), 200));
        HomeScreen.open(context);
        AppDriver.idle(500);
        // Home gets 500 ms to start an activity, which is then followed, and 300 ms more passes
        // before the "去咨询" button is searched for and tapped.
        Activity result = AppDriver.follow(AppDriver.nextStarted());
        AppDriver.idle(300);
        assertTrue(AppDriver.tap(result.getWindow().getDecorView(), "去咨询"));

        // The chat description carries the "测试结果咨询|" prefix, and the note must not be empty.
        assertTrue(Unicorn.openedChat().productDetail.getDesc().startsWith("测试结果咨询|"));
        assertTrue(Unicorn.openedChat().productDetail.getNote().length() > 0);
        assertEquals("https://api.vendor.example/me_test/?username=" + PHONE, JSON.parseArray(Unicorn.userInfo().data).getJSONObject(2).getString("href"));
    }
}
