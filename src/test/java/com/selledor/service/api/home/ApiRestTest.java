package com.selledor.service.api.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.toolbox.NoCache;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.VolleyCallBackImpl;
import com.selledor.service.api.VolleyWrap;
import com.selledor.service.api.home.bean.ReagentResponse;
import com.selledor.service.api.home.reqbean.UploadImageRequest;
import com.selledor.service.api.home.resbean.UploadPictureResponse;
import com.selledor.service.utils.LogUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives ApiRest through VolleyWrap with a queue whose network answers from the test.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRestTest {
    private Request<?> sent;
    private byte[] sentBody;

    private ApiRest apiRest(int status, String body) throws Exception {
        Network network = request -> {
            sent = request;
            sentBody = request.getBody();
            NetworkResponse response = new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8),
                    Collections.singletonMap("Content-Type", "application/json; charset=utf-8"), false);
            if (status != 200) throw new ServerError(response);
            return response;
        };
        RequestQueue queue = new RequestQueue(new NoCache(), network, 1, new ExecutorDelivery(Runnable::run));
        queue.start();
        LogUtil.init(RuntimeEnvironment.getApplication());
        ApiRest apiRest = new ApiRest(RuntimeEnvironment.getApplication());
        Field field = VolleyWrap.class.getDeclaredField("mQueue");
        field.setAccessible(true);
        field.set(VolleyWrap.getVolleyWrap(RuntimeEnvironment.getApplication()), queue);
        return apiRest;
    }

    @After
    public void dropQueue() throws Exception {
        // Later tests in this JVM get a VolleyWrap with the real network again.
        Field instance = VolleyWrap.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void paperParamAnswerParsesIntoReagentResponse() throws Exception {
        String json = "{\"code\":200,\"barcode\":\"6938444900027\",\"reactiveTime\":600,\"title\":\"LH\","
                + "\"paperInfo\":{\"title\":\"LH paper\",\"testMethod\":{\"steps\":[{\"title\":\"s1\",\"memo\":\"m1\"}]}}}";
        CountDownLatch done = new CountDownLatch(1);
        BaseResBean<?>[] got = new BaseResBean<?>[1];
        apiRest(200, json).getPaperParam(30, "6938444900027", "lh", 0, new VolleyCallBackImpl<ReagentResponse>() {
            @Override
            public void onSuccess(BaseResBean<ReagentResponse> t) {
                got[0] = t;
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        ReagentResponse reagent = (ReagentResponse) got[0].getResultObj();
        assertEquals(200, got[0].getCode());
        assertEquals(600, reagent.getReactiveTime());
        assertEquals("6938444900027", reagent.getBarcode());
        assertEquals("LH paper", reagent.getPaperInfo().getTitle());
        assertEquals("m1", reagent.getPaperInfo().getTestMethod().getSteps().get(0).getMemo());
        assertTrue(sent.getUrl().startsWith("https://api.service.example/api/v4/paperparam?barcode=6938444900027&test_type=lh"));
        assertEquals("suregna", sent.getHeaders().get("APPCODE"));
    }

    @Test
    public void imageUploadSendsBytesAndParsesResultOrError() throws Exception {
        UploadImageRequest p = new UploadImageRequest();
        p.setBarCode("B1");
        p.setTestType("lh");
        p.setTestTime("t");
        p.setPicByte("PICTURE-BYTES".getBytes());
        String json = "{\"testResult\":[{\"code\":200,\"testPaper\":\"lh\",\"showInfo\":{\"title\":\"Positive\",\"brief\":{\"text\":\"x\",\"exp\":\"y\"}}}]}";
        CountDownLatch done = new CountDownLatch(1);
        Object[] got = new Object[2];
        apiRest(200, json).sendImage(p, "tok", "DEV1", new VolleyCallBackImpl<UploadPictureResponse>() {
            @Override
            public void onSuccess(BaseResBean<UploadPictureResponse> t) {
                got[0] = t.getResultObj();
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        UploadPictureResponse res = (UploadPictureResponse) got[0];
        assertEquals("lh", res.getTestResult().get(0).getTestPaper());
        assertEquals("x", res.getTestResult().get(0).getShowInfo().getBrief().getText());
        assertTrue(new String(sentBody, StandardCharsets.ISO_8859_1).contains("PICTURE-BYTES"));
        assertEquals("DEV1", sent.getHeaders().get("deviceId"));

        CountDownLatch failed = new CountDownLatch(1);
        apiRest(500, "{\"msg\":\"boom\"}").sendImage(p, "tok", "DEV1", new VolleyCallBackImpl<UploadPictureResponse>() {
            @Override
            public void onSuccess(BaseResBean<UploadPictureResponse> t) {
                got[1] = t;
            }

            @Override
            public void onServerException(BaseResBean<Map<String, String>> t) {
                got[1] = t.getResultObj().get("msg");
                failed.countDown();
            }
        });
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        assertEquals("boom", got[1]);
    }
}
