/*
 * Seeds the logged-in user's local UserInfo with known values, then opens the profile from the
 * More tab's image button and checks each shown field. The values are written through
 * UserInfoService.modifyUserInfo before the home screen opens, so the profile can only have read
 * them from the local table.
 */
package com.velnodor.suregna.controler.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bramefen.generalutil.TimeUtil;
import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.HomeScreen;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.process.manager.UserInfoService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandIn;

/** The profile, opened from the More tab, shows what the local tables hold. */
@RunWith(RobolectricTestRunner.class)
public class UserInformationActivityTest extends DaoTestBase {
    private static final String PHONE = "13900000231";

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void profileShowsTheStoredUserInfo() throws Exception {
        HomeScreen.logIn(context, PHONE);
        UserInfoService infos = new UserInfoService(context);
        UserInfo info = infos.queryUserInfo();
        info.setNickName("小月");
        info.setLastCycle(TimeUtil.getDate("2026-03-05"));
        info.setGirlBirthday(TimeUtil.getDate("1995-07-01"));
        info.setOfenCycle(31L);
        info.setBleedingDays(6);
        info.setRegularPeriod(false);
        // The changes are stored before HomeScreen.open, so nothing already on screen holds the
        // old values.
        infos.modifyUserInfo(info);

        TestHomeActivity home = HomeScreen.open(context);
        home.findViewById(R.id.my).performClick();
        AppDriver.idle(200);
        // The profile opens from the avatar image button in the More tab, not from a list row.
        home.findViewById(R.id.mine_userinfo_imageButton).performClick();
        Intent next = AppDriver.nextStarted();
        assertEquals(UserInformationActivity.class.getName(), next.getComponent().getClassName());
        Activity profile = AppDriver.follow(next);

        assertEquals("小月", text(profile, R.id.information_nick_textView));
        assertEquals(PHONE, text(profile, R.id.information_phone_textView));
        // Dates are shown in the same yyyy-MM-dd form that was parsed with TimeUtil.getDate.
        assertEquals("2026-03-05", text(profile, R.id.information_lastCycle_textView));
        assertEquals("1995-07-01", text(profile, R.id.information_girlBirthday_textView));
        // The boy's birthday was never set, so its view shows an empty string.
        assertEquals("", text(profile, R.id.information_boyBirthday_textView));
        // The view ids don't match the fields: information_minCycle_textView shows ofenCycle (31),
        // and information_longCycle_textView shows bleedingDays (6).
        assertEquals("31", text(profile, R.id.information_minCycle_textView));
        assertEquals("6", text(profile, R.id.information_longCycle_textView));
        // regularPeriod false shows the setting_user_text_no string and leaves the
        // information_ofenCycle_textView2 checkbox unticked.
        assertEquals(profile.getString(R.string.setting_user_text_no), text(profile, R.id.text_bleed_status));
        assertFalse(((CheckBox) profile.findViewById(R.id.information_ofenCycle_textView2)).isChecked());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
