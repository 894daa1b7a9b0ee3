/*
 * Walks the VIP screen reached from the More tab's WeChat item through three account states that
 * StandInServer holds for one fixed phone. In the first the phone has no VIP. In the second the
 * VIP's cell id matches the one stored under SpUtil.CEIIID, and in the third it is bound to
 * another id. Each test starts logged in through HomeScreen, and the VIP cases call buyVip before
 * openFromMore. Each test then reads the fragment placed in R.id.container, and sometimes the
 * server record, to see which state the screen chose.
 */
package com.velnodor.suregna.framework.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.HomeScreen;
import com.velnodor.suregna.LoggedInUser;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.MoreFragment;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.scan.CaptureActivity;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.framework.ui.fragment.ErrorVipFragment;
import com.velnodor.suregna.framework.ui.fragment.NonVipFragment;
import com.velnodor.suregna.framework.ui.fragment.VipFragment;
import com.velnodor.suregna.framework.utils.SpUtil;
import com.velnodor.suregna.process.main.SynchronizeService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandIn;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WeChatOAuthActivityTest extends DaoTestBase {
    private static final String PHONE = "13800138020";

    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void user() {
        HomeScreen.logIn(context, PHONE);
    }

    @Test
    public void aNonVipSeesTheOffersAndIHaveABoxLeadsToTheScanner() throws Exception {
        WeChatOAuthActivity vip = openFromMore();
        assertTrue(container(vip) instanceof NonVipFragment);
        assertTrue(AppDriver.screen(vip).contains("您还不是会员"));
        // Tapping "我有仪器" must start CaptureActivity with fromVip set to true and must finish the
        // VIP screen.
        AppDriver.tap(container(vip).getView(), "我有仪器");
        Intent next = AppDriver.nextStarted();
        assertEquals(CaptureActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromVip", false));
        assertTrue(vip.isFinishing());
    }

    @Test
    public void aVipBoundToThisPhoneSeesItsVipCard() throws Exception {
        // Only this test stores an id, and it equals the cell id given to buyVip, which is what
        // makes the VIP belong to this phone.
        SpUtil.putString(SpUtil.CEIIID, "phone-1"); // what this phone's WeChat certification kept
        buyVip("phone-1");
        WeChatOAuthActivity vip = openFromMore();
        assertTrue(container(vip) instanceof VipFragment);
        String card = AppDriver.screen(vip);
        // Compares only the first ten characters of the server's expiry value; the card text is
        // the assertion message, so a failure shows what was drawn.
        assertTrue(card, card.contains(PHONE) && card.contains("服务有效期至：" + ((String) StandInServer.clientInfo(PHONE).get("serviceExpireDate")).substring(0, 10)));
        assertEquals(2, StandInServer.clientInfo(PHONE).get("serviceStatus"));
    }

    @Test
    public void aVipBoundToAnotherPhoneIsMarkedAbnormalAndCannotCertifyWithoutWeChat() throws Exception {
        buyVip("phone-2");
        WeChatOAuthActivity vip = openFromMore();
        // The server status is polled for up to 20000 ms after the screen opens rather than read
        // once.
        assertTrue(AppDriver.waitUntil(() -> Integer.valueOf(4).equals(StandInServer.clientInfo(PHONE).get("serviceStatus")), 20000));
        assertTrue(container(vip) instanceof ErrorVipFragment);
        AppDriver.tap(container(vip).getView(), "微信认证");
        // With no WeChat app present, tapping "微信认证" shows a dialog asking the user to install
        // WeChat first.
        assertTrue(AppDriver.text(AppDriver.dialog().getWindow().getDecorView()).contains("请先安装微信"));
    }

    private void buyVip(String cellId) {
        StandInServer.setVip(PHONE, 30, cellId);
        // The assertion stops the test if the client-info sync fails, before any screen is opened.
        assertTrue(LoggedInUser.sync(() -> new SynchronizeService(context).executeSyncClientInfo(BaseApplication.getUser_2().getToken())));
    }

    private WeChatOAuthActivity openFromMore() throws Exception {
        TestHomeActivity home = HomeScreen.open(context);
        home.getMapFragment().get(MoreFragment.class.getName()).getView().findViewById(R.id.layout_wx_oauth).performClick();
        // The click must have started the VIP screen, or the cast of the followed activity fails.
        return (WeChatOAuthActivity) AppDriver.follow(AppDriver.nextStarted());
    }

    private static androidx.fragment.app.Fragment container(Activity a) {
        return ((WeChatOAuthActivity) a).getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
