/*
 * Stand-in for the app's test boxes and the air around the phone (outside devices and radio): makes boxes of each
 * kind available to the app under Robolectric, holds the Wi-Fi networks in range, and draws the strip pictures
 * the boxes take.
 * Use: Boxes.install(Boxes.Kind.ESP32, "SB0001") in a test (after the backend stand-in's reset), then drive the app.
 */
package standin.device;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

public final class Boxes {
    /** The box kinds, with the connection type and subtype the backend gives them. */
    public enum Kind {
        ESP32(40, 0), BLE30(30, 1), SPP(20, 0), QR(30, 0);

        public final int connType, subConnType;

        Kind(int connType, int subConnType) {
            this.connType = connType;
            this.subConnType = subConnType;
        }
    }

    private static final Map<String, Box> boxes = new LinkedHashMap<>();
    private static Object app;
    private static final Map<String, String> air = new LinkedHashMap<>();

    static {
        air.put("StandIn-WiFi", "12345678");
    }

    private Boxes() {
    }

    /**
     * Makes a box of this kind with this code available: registered with the backend stand-in as the factory
     * would (unless it knows the code already), powered on, unpaired and without a network.
     */
    public static synchronized Box install(Kind kind, String code) {
        if (app != RuntimeEnvironment.getApplication()) {
            // a new run of the app: the boxes of the last one are gone with its Bluetooth stack
            for (Box box : boxes.values()) box.stop();
            boxes.clear();
            app = RuntimeEnvironment.getApplication();
        }
        Box old = boxes.remove(code);
        if (old != null) old.stop();
        Map<String, Object> known = StandInServer.device(code);
        String pin = known != null ? (String) known.get("blePassword") : StandInServer.addDevice(code, kind.connType, kind.subConnType);
        String name = kind == Kind.SPP ? code : "SureBox-" + code; // the SPP box goes by its code: the app looks its name up as the code
        Box box = kind == Kind.ESP32 ? new Esp32Box(code, name, pin) : kind == Kind.BLE30 ? new Culab30Box(code, name, pin)
                : kind == Kind.SPP ? new SppBox(code, name, pin) : new QrBox(code, name, pin);
        boxes.put(code, box);
        box.start();
        return box;
    }

    public static synchronized Box get(String code) {
        return boxes.get(code);
    }

    /** Switches every box off and forgets them; the air keeps only its default network. */
    public static synchronized void reset() {
        for (Box box : boxes.values()) box.stop();
        boxes.clear();
        synchronized (air) {
            air.clear();
            air.put("StandIn-WiFi", "12345678");
        }
    }

    /** Puts a Wi-Fi network in range (a null password takes it away). */
    public static void wifi(String ssid, String password) {
        synchronized (air) {
            if (password == null) air.remove(ssid);
            else air.put(ssid, password);
        }
    }

    static Map<String, String> air() {
        synchronized (air) {
            return new LinkedHashMap<>(air);
        }
    }

    /**
     * A JPEG of the strip as the camera sees it: control line always, test line (when a strip is in) {@code level} percent
     * (0 to 100) as dark as the control line, light from the exposure, sensor noise seeded by the shot.
     */
    public static byte[] photo(String shot, String strip, int level, int exposure) {
        System.setProperty("java.awt.headless", "true");
        Random random = new Random(shot.hashCode());
        BufferedImage image = new BufferedImage(240, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int light = Math.max(120, Math.min(230, 180 + exposure));
        Color paper = new Color(light, light, light - 10), control = new Color(60, 24, 30);
        g.setColor(paper);
        g.fillRect(0, 0, 240, 96);
        g.setColor(control);
        g.fillRect(150, 12, 21, 72);
        if (strip != null) {
            g.setColor(new Color(mix(paper.getRed(), control.getRed(), level), mix(paper.getGreen(), control.getGreen(), level),
                    mix(paper.getBlue(), control.getBlue(), level)));
            g.fillRect(90, 12, 21, 72);
        }
        g.dispose();
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 240; x++) {
                int rgb = image.getRGB(x, y), n = random.nextInt(41) - 20;
                int r = clamp((rgb >> 16 & 255) + n), gr = clamp((rgb >> 8 & 255) + n), b = clamp((rgb & 255) + n);
                image.setRGB(x, y, r << 16 | gr << 8 | b);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static int mix(int paper, int line, int level) {
        return paper + Math.round((line - paper) * level / 100f);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
