/*
 * Stand-in for one of the app's test boxes (an outside device): what every kind keeps — its code, Bluetooth name
 * and PIN, the strip inside, the Wi-Fi it was given, the pictures it took — and its agreement with the backend
 * stand-in: a box that joined a network is online there, and a Wi-Fi box takes its tasks from there and uploads their
 * pictures to it.
 */
package standin.device;

import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

public abstract class Box {
    public final Boxes.Kind kind;
    public final String code;
    String name, pin;
    volatile String strip;
    volatile int level;
    volatile String ssid, psk;
    volatile boolean joined;
    volatile int software = 10;
    volatile int noise, garble;
    volatile boolean cameraFault;
    final Map<String, Picture> pictures = new ConcurrentHashMap<>();
    private ScheduledExecutorService wifi;

    /** A picture the box took or will take at {@code due} (milliseconds of the box's clock). */
    static final class Picture {
        final long due;
        final byte[] bytes;
        boolean fetched;

        Picture(long due, byte[] bytes) {
            this.due = due;
            this.bytes = bytes;
        }

        boolean ready() {
            return System.currentTimeMillis() >= due;
        }
    }

    Box(Boxes.Kind kind, String code, String name, String pin) {
        this.kind = kind;
        this.code = code;
        this.name = name;
        this.pin = pin;
    }

    abstract void start();

    void stop() {
        if (wifi != null) wifi.shutdownNow();
    }

    /** Puts a strip with this barcode into the box (null takes it out); its test line is half as dark as its control line. */
    public void insertStrip(String barcode) {
        insertStrip(barcode, 50);
    }

    /** Puts a strip whose test line is {@code level} percent (0 to 100) as dark as its control line; the backend reads it in steps of 5. */
    public void insertStrip(String barcode, int level) {
        strip = barcode;
        this.level = level;
    }

    /** A task as TaskTokenResponse JSON: its first step's time (seconds) says when the picture is taken. Returns its token, null when it has none. */
    String task(String json) {
        try {
            JSONObject t = JSON.parseObject(json);
            String tk = t.getString("token");
            JSONArray steps = t.getJSONArray("steps");
            JSONObject step = steps == null || steps.isEmpty() ? new JSONObject() : steps.getJSONObject(0);
            JSONObject option = step.getJSONObject("option");
            if (tk == null || tk.isEmpty()) return null;
            int exposure = option == null ? 0 : option.getIntValue("exposure");
            pictures.put(tk, new Picture(System.currentTimeMillis() + Math.max(0, step.getIntValue("time")) * 1000L, photo(tk, exposure)));
            return tk;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** While joined to a network the box takes the tasks the backend holds for it and uploads each picture, when taken, for its test token. */
    void takeTasksOverWifi() {
        wifi = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "box wifi");
            t.setDaemon(true);
            return t;
        });
        wifi.scheduleWithFixedDelay(() -> {
            if (!joined) return;
            for (String option : StandInServer.takeTasks(code)) {
                String token = task(option);
                Picture p = token == null ? null : pictures.get(token);
                if (p != null) wifi.schedule(() -> StandInServer.uploadPicture(token, p.bytes), p.due - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            }
        }, 0, 200, TimeUnit.MILLISECONDS);
    }

    /** The link damages one bit in each of the next {@code frames} frames that carry a CRC. */
    public void noise(int frames) {
        noise = frames;
    }

    boolean damage() {
        synchronized (this) {
            if (noise <= 0) return false;
            noise--;
            return true;
        }
    }

    /** The link garbles the command letters of the next {@code frames} requests: the box does not know them. */
    public void garble(int frames) {
        garble = frames;
    }

    boolean garbled() {
        synchronized (this) {
            if (garble <= 0) return false;
            garble--;
            return true;
        }
    }

    /** While the camera is faulty, what it sends is bytes that are no picture of a strip. */
    public void cameraFault(boolean fault) {
        cameraFault = fault;
    }

    /** The camera's picture of the strip inside at this exposure, under the shot's name. */
    byte[] photo(String shot, int exposure) {
        return cameraFault ? ("camera fault " + shot).getBytes(StandardCharsets.UTF_8) : Boxes.photo(shot, strip, level, exposure);
    }

    /** Only the QR-setup box has a camera to hold up to the phone's screen; the others see nothing. */
    public String look(View screen) {
        return null;
    }

    public String name() {
        return name;
    }

    public String pin() {
        return pin;
    }

    public boolean online() {
        return joined;
    }

    /** The network the box holds (null when none). */
    public String ssid() {
        return ssid;
    }

    /** The picture taken under this key (task token or file name), as the box would send it; null when none. */
    public byte[] picture(String key) {
        Picture p = pictures.get(key);
        return p == null ? null : p.bytes;
    }

    /** Keeps the network and joins it when the air has it with this password. */
    void takeNetwork(String ssid, String psk) {
        this.ssid = ssid;
        this.psk = psk;
        setJoined(ssid != null && psk != null && psk.equals(Boxes.air().get(ssid)));
    }

    void forgetNetwork() {
        ssid = null;
        psk = null;
        setJoined(false);
    }

    /** 200 joined, 103 no network kept, 100 still trying a network it cannot join. */
    int networkStatus() {
        return joined ? 200 : ssid == null ? 103 : 100;
    }

    private void setJoined(boolean on) {
        joined = on;
        if (StandInServer.device(code) != null) StandInServer.setOnline(code, on);
    }
}
