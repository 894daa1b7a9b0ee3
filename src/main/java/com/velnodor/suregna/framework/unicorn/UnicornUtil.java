/*
 * Static wrapper over the Qiyu Unicorn customer-service SDK. init has to run first: it keeps the
 * application context used by setUserInfo and the permission event, and starts the SDK with the
 * app key from the stored app config. Each chat entry reads the user and user info from
 * BaseApplication, returns without action when either is null, and otherwise hands a data factory
 * to open, which sets the user data and opens the service screen with that factory's product card.
 */
package com.velnodor.suregna.framework.unicorn;

import android.app.Activity;
import android.content.Context;

import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.SDKEvents;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnreadCountChangeListener;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.event.EventProcessFactory;
import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.UnicornEventType;
import com.selledor.service.api.home.resbean.AppConfigResponse;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.db.entity.User;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.framework.utils.VipUtil;
import com.velnodor.suregna.qiyu.DemoRequestPermissionEvent;

/**
 * 七鱼客服: set-up, the logged-in user and the entries into the service chat. Without a logged-in
 * user the chat is not opened.
 */
public class UnicornUtil {

    private static final String TITLE = "在线客服";
    private static Context appContext;

    public static void init(Context context) {
        // Keeping the application context instead of the caller's means the static field holds no
        // activity.
        appContext = context.getApplicationContext();
        YSFOptions options = new YSFOptions();
        options.onMessageItemClickListener = new UnicornOnMessageItemClickListener();
        options.sdkEvents = new SDKEvents();
        options.sdkEvents.eventProcessFactory = new EventProcessFactory() {
            @Override
            public UnicornEventBase eventOf(int eventType) {
                // Only permission requests get a handler; every other event type gets null from
                // this factory.
                return eventType == UnicornEventType.REQUEST_PERMISSION ? new DemoRequestPermissionEvent(appContext) : null;
            }
        };
        AppConfigResponse config = BaseApplication.getAppConfigResponse();
        // Without a stored app config the SDK is started with a null app key.
        Unicorn.init(appContext, config == null ? null : config.getCsoAppKey(), options, null);
    }

    public static void setUserInfo() {
        User user = BaseApplication.getUser_2();
        UserInfo userInfo = BaseApplication.getUserInfo();
        if (user != null && userInfo != null) {
            // Does nothing when either the user or the user info is not loaded.
            Unicorn.setUserInfo(new HomeUnicornDataFactory(appContext, user, userInfo).getUserInfo());
        }
    }

    public static void logout() {
        Unicorn.logout();
    }

    public static void gotoUnicornActivity(Context context) {
        User user = BaseApplication.getUser_2();
        UserInfo userInfo = BaseApplication.getUserInfo();
        if (user != null && userInfo != null) {
            open(context, new HomeUnicornDataFactory(context, user, userInfo));
        }
    }

    /**
     * Opens the chat with a product card carrying the message, e.g. a test result's advice.
     */
    public static void gotoUnicornActivity(Context context, String message) {
        User user = BaseApplication.getUser_2();
        UserInfo userInfo = BaseApplication.getUserInfo();
        if (user != null && userInfo != null) {
            // The message travels in the product card built by UnicornDataFactory2, together with
            // the VIP status and a fixed consult title.
            open(context, new UnicornDataFactory2(context, user, userInfo, VipUtil.getVipStatus(userInfo), "测试结果咨询", message));
        }
    }

    public static void gotoUnicornErrorVipActivity(Activity activity) {
        User user = BaseApplication.getUser_2();
        UserInfo userInfo = BaseApplication.getUserInfo();
        if (user != null && userInfo != null) {
            open(activity, new UnicornDataFactory(activity, user, userInfo, VipUtil.getVipStatus(userInfo), "VIP状态异常咨询"));
        }
    }

    public static void addUnreadCountChangeListener(boolean add, UnreadCountChangeListener listener) {
        // Reorders the arguments into the SDK's order: listener first, then the add flag.
        Unicorn.addUnreadCountChangeListener(listener, add);
    }

    private static void open(Context context, IUnicornDataFactory factory) {
        // User data is set again from this factory before every open, so the chat gets the data of
        // this entry and not of an earlier one.
        Unicorn.setUserInfo(factory.getUserInfo());
        // TITLE is both the consult source title and the screen title; the product card comes from
        // the factory.
        ConsultSource source = new ConsultSource(null, TITLE, null);
        source.productDetail = factory.getProduct();
        Unicorn.openServiceActivity(context, TITLE, source);
    }
}
