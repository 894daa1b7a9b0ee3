package com.velnodor.suregna;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.VolleyCallBackImpl;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.RegisterReqBean;
import com.selledor.service.api.home.reqbean.SendSMSReqBean;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.server.StandInServer;

/** Makes an account on the backend stand-in as RegisterActivity does: SMS code, then register. */
public final class StandInAccounts {
    private StandInAccounts() {
    }

    /** Returns the token the registration answered with. */
    public static String register(Context context, String phone, String password) {
        ApiRest api = new ApiRest(context);
        // One slot serves both calls, and each wait only checks that it is non-null.
        AtomicReference<BaseResBean<Map<String, ?>>> answer = new AtomicReference<>();
        SendSMSReqBean sms = new SendSMSReqBean();
        sms.setUsername(phone);
        api.sendSMS(sms, new VolleyCallBackImpl<Map<String, ?>>() {
            @Override
            public void onSuccess(BaseResBean<Map<String, ?>> res) {
                answer.set(res);
            }
        });
        assertTrue("SMS sent", AppDriver.waitUntil(() -> answer.get() != null, 20000));
        // Without this reset the registration wait would pass at once on the SMS answer, and the
        // token would be read from the wrong response.
        answer.set(null);
        RegisterReqBean register = new RegisterReqBean();
        register.setUsername(phone);
        register.setPassword(password);
        register.setCountryCode("+86");
        api.register(register, StandInServer.lastSms(phone), ApiRest.CELLID.toString(), new VolleyCallBackImpl<Map<String, ?>>() {
            @Override
            public void onSuccess(BaseResBean<Map<String, ?>> res) {
                answer.set(res);
            }
        });
        assertTrue("registered", AppDriver.waitUntil(() -> answer.get() != null, 20000));
        return (String) answer.get().getResultObj().get("token");
    }
}
