/*
 * Builds the same identity payload as UnicornDataFactory, but its product card uses a caller
 * message as the note and folds the device number into the description. It also holds jsonEscape,
 * which both factories use for their hand-built user data JSON. The device is read from
 * BaseApplication on each call. userInfo and vipStatus must be non-null, while user may be null.
 */
package com.velnodor.suregna.framework.unicorn;

import android.content.Context;
import android.util.Log;

import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.db.entity.User;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.framework.utils.VipUtil;
import com.qiyukf.unicorn.api.ProductDetail;
import com.qiyukf.unicorn.api.YSFUserInfo;

public class UnicornDataFactory2 implements IUnicornDataFactory {

    private User user;
    private UserInfo userInfo;
    private Context context;
    private VipUtil.VipStatus vipStatus;
    private String desc;
    private String message;


    public UnicornDataFactory2(Context context, User user, UserInfo userInfo, VipUtil.VipStatus vipStatus, String desc, String message) {
        this.context = context;
        this.user = user;
        this.userInfo = userInfo;
        this.message = message;
        this.vipStatus = vipStatus;
        // A null desc becomes empty. message is kept as given and may be null.
        this.desc = desc == null ? "":desc;
    }


    @Override
    public YSFUserInfo getUserInfo() {

        YSFUserInfo userInfo2 = new YSFUserInfo();
        userInfo2.userId = userInfo.getUserUuid();
        userInfo2.authToken = (user != null ? user.getToken():"");
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();

        userInfo2.userId = userInfo.getUserUuid();
        userInfo2.authToken = (user != null ? user.getToken():"");
        String user_name = vipStatus.getText() + "|";
        if(userInfo.getNickName1() != null && !userInfo.getNickName1().isEmpty())
        {
            user_name += userInfo.getNickName1() + "|";//用户呢称
        }
        // Without an account, the device entry shows a fixed placeholder text instead of a
        // username.
        String device_no = ((user == null) ? "未知":user.getUsername());
        String temp_name = user_name + userInfo.getNickName();

        // The JSON is assembled by hand, and only the interpolated text passes through jsonEscape,
        // so any new text field needs the same escaping.
        userInfo2.data = "[" +
                "{\"key\":\"real_name\", \"value\":\"" +
                jsonEscape(temp_name) +
                "\"}," +
                "{\"key\":\"avatar\", \"value\": \"" +
                (userInfo.getHeadImgUrl() == null ? "https://qiyukf.com/def_avatar.png" : userInfo.getHeadImgUrl()) + "\"}," +
                "{\"index\":\"0\",\"key\":\"surl\", \"value\":\"" +
                jsonEscape(device_no) + "\",\"href\":\"" +
                jsonEscape(getUrl(user,deviceFromServer)) +
                "\"}]";

        Log.e("UNIN","getUserInfo: " + userInfo2.data);
        return userInfo2;
    }

    @Override
    public ProductDetail getProduct() {

        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        String title = userInfo.getNickName() + "(" + vipStatus.getText() + ")";
        String note = "设备号:" + (deviceFromServer == null ? userInfo.getBindedDeviceNo() : deviceFromServer.getDeviceNo());
        ProductDetail.Builder builder = new ProductDetail
                .Builder()
                .setTitle(title)
                .setDesc(desc + "|" + note)
                .setNote(message)
                .setPicture(userInfo.getHeadImgUrl())
                .setUrl(getUrl(user,deviceFromServer))
                .setAlwaysSend(true);

        return builder.build();
    }

    static String jsonEscape(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private String getUrl(User user,DeviceFromServer deviceFromServer) {
        StringBuilder stringBuilder = new StringBuilder("https://api.vendor.example/me_test/?username=");
        if(user !=null)stringBuilder.append(user.getUsername());
        if(deviceFromServer !=null)stringBuilder.append("&device_no=" + deviceFromServer.getDeviceNo());
        return stringBuilder.toString();
    }

}
