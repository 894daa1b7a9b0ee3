/*
 * Supplies the customer-service SDK with the signed-in user's identity and a product card for
 * consultations started from the home screen. getUserInfo copies the profile uuid and the account
 * token and serializes a single real_name entry with fastjson. getProduct picks a VIP or non-VIP
 * title from the profile's test day limit.
 */
package com.velnodor.suregna.framework.unicorn;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.velnodor.suregna.db.entity.User;
import com.velnodor.suregna.db.entity.UserInfo;
import com.qiyukf.unicorn.api.ProductDetail;
import com.qiyukf.unicorn.api.YSFUserInfo;

import java.util.ArrayList;
import java.util.List;

public class HomeUnicornDataFactory implements IUnicornDataFactory {

    private User user;
    private UserInfo userInfo;
    private Context context;


    public HomeUnicornDataFactory(Context context, User user, UserInfo userInfo) {
        this.context = context;
        this.user = user;
        this.userInfo = userInfo;
    }


    @Override
    public YSFUserInfo getUserInfo() {

        YSFUserInfo userInfo2 = new YSFUserInfo();

        userInfo2.userId = userInfo.getUserUuid();
        userInfo2.authToken = user.getToken();


        // The SDK's data field takes a JSON array string, built here by fastjson from this list.
        List<YSFUserInfoData> data = new ArrayList<>();
        data.add(new YSFUserInfoData("real_name", user.getUsername()));
        userInfo2.data =  JSON.toJSONString(data);



        return userInfo2;
    }

    @Override
    public ProductDetail getProduct() {

        String title = "非VIP用户";
        // Only a limit strictly above 90 days counts as VIP, so exactly 90 gives the non-VIP
        // title.
        if(userInfo.getTestMaxDay() > 90 ) title = "VIP用户";

        ProductDetail.Builder builder = new ProductDetail
                .Builder()
                .setTitle(title)
                .setDesc("首页进入咨询")
                .setActionText("action")
                .setNote("快捷入口备注")
                .setShow(1);

        return builder.build();
    }




}
