package com.velnodor.suregna;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HttpsProbeTest {
    @Test
    public void reach() throws Exception {
        StandInServer s = new StandInServer();
        s.start();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://api.service.example/api/v4/app_info").openConnection();
            InputStream in = c.getInputStream();
            String body = new String(in.readAllBytes());
            System.out.println(body);
            assertTrue(body.contains("app_info"));
        } finally {
            s.stop();
        }
    }
}
