/*
 * Stand-in for the ESP32 box (conn type 40, an outside device) on its BLE link: reads framed requests
 * ([4-byte command][length, low byte first][body][CRC32 of the body, low byte first], the length counting body
 * and CRC) and answers [command][length][code 200][body...][CRC32 of the body after the code], as the app's
 * BleRequestUtil writes and BleKitCommandManager / BleResponseUtil read them. A request with a bad CRC, a
 * malformed body or an unknown command gets result 0.
 */
package standin.device;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

final class Esp32Box extends BleBox {
    private static final int OK = 200, REFUSED = 0;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private volatile String token;
    private volatile int voltage = 4020;
    short[] batteryLevels, buttonThresholds;

    Esp32Box(String code, String name, String pin) {
        super(Boxes.Kind.ESP32, code, name, pin);
    }

    @Override
    void linkUp() {
        rx.reset();
    }

    @Override
    void received(byte[] value) {
        rx.write(value, 0, value.length);
        byte[] b = rx.toByteArray();
        if (b.length < 8) return;
        int length = ByteBuffer.wrap(b, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (length < 0 || length > 4096) {
            rx.reset();
            return;
        }
        if (b.length < 8 + length) return;
        rx.reset();
        String cmd = new String(b, 0, 4, StandardCharsets.US_ASCII);
        byte[] body = length == 0 ? new byte[0] : Arrays.copyOfRange(b, 8, 4 + length);
        boolean crcOk = length == 0 || length >= 4 && crc(body) == ByteBuffer.wrap(b, 4 + length, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        try {
            answer(cmd, crcOk ? ByteBuffer.wrap(body) : null);
        } catch (RuntimeException malformed) {
            reply(cmd, REFUSED);
        }
    }

    /** body is null when its CRC did not match. */
    private void answer(String cmd, ByteBuffer body) {
        if (body == null) {
            reply(cmd, REFUSED);
            return;
        }
        switch (cmd) {
            case "DVIF": {
                byte[] c = code.getBytes(StandardCharsets.UTF_8);
                ByteBuffer info = ByteBuffer.allocate(c.length + 5);
                info.put((byte) c.length).put(c).put((byte) 1).put((byte) software).put((byte) 1).put((byte) 2);
                send(frame(cmd, info.array()));
                break;
            }
            case "NWST":
                reply(cmd, networkStatus());
                break;
            case "NWIF": {
                String s = ssid == null ? "" : ssid, p = psk == null ? "" : psk;
                String ip = joined ? "10.77." + (code.hashCode() >> 8 & 255) + "." + (code.hashCode() & 255 | 1) : "";
                byte[] m = new byte[6];
                for (int i = 0; i < 6; i++) m[i] = (byte) Integer.parseInt(mac.substring(i * 3, i * 3 + 2), 16);
                ByteArrayOutputStream info = new ByteArrayOutputStream();
                info.write(networkStatus());
                for (byte[] field : new byte[][]{s.getBytes(StandardCharsets.UTF_8), p.getBytes(StandardCharsets.UTF_8), ip.getBytes(StandardCharsets.UTF_8), m}) {
                    info.write(field.length);
                    info.write(field, 0, field.length);
                }
                send(frame(cmd, info.toByteArray()));
                break;
            }
            case "NWAD":
                takeNetwork(string(body), string(body));
                reply(cmd, OK);
                break;
            case "NWRM":
                forgetNetwork();
                reply(cmd, OK);
                break;
            case "REST":
                forgetNetwork();
                pictures.clear();
                token = null;
                batteryLevels = buttonThresholds = null;
                reply(cmd, OK);
                break;
            case "REBT":
                reply(cmd, OK);
                dropLink();
                break;
            case "TASK":
                task(body);
                reply(cmd, OK);
                break;
            case "IMGL": {
                Picture p = token == null ? null : pictures.get(token);
                boolean ready = p != null && p.ready();
                byte[] t = ready ? token.getBytes(StandardCharsets.UTF_8) : new byte[0];
                ByteBuffer r = ByteBuffer.allocate(6 + t.length).order(ByteOrder.LITTLE_ENDIAN);
                r.put((byte) (ready ? OK : REFUSED)).putInt(ready ? p.bytes.length : 0).put((byte) t.length).put(t);
                send(frame(cmd, r.array()));
                break;
            }
            case "GIMG": {
                body.order(ByteOrder.LITTLE_ENDIAN);
                int offset = body.getInt(), length = body.getInt();
                Picture p = token == null ? null : pictures.get(token);
                boolean ok = p != null && p.ready() && offset >= 0 && length > 0 && offset + length <= p.bytes.length;
                ByteBuffer r = ByteBuffer.allocate(9 + (ok ? length : 0)).order(ByteOrder.LITTLE_ENDIAN);
                r.put((byte) (ok ? OK : REFUSED)).putInt(offset).putInt(ok ? length : 0);
                if (ok) r.put(p.bytes, offset, length);
                if (ok && offset + length == p.bytes.length) p.fetched = true;
                send(frame(cmd, r.array()));
                break;
            }
            case "GVOL":
                send(frame(cmd, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) OK).putInt(voltage).array()));
                break;
            case "STBV":
                batteryLevels = shorts(body, 10);
                reply(cmd, OK);
                break;
            case "STTV":
                buttonThresholds = shorts(body, 3);
                reply(cmd, OK);
                break;
            case "UPSW": {
                int version = body.get() & 255;
                byte[] url = new byte[body.getShort() & 0xFFFF];
                body.get(url);
                software = new String(url, StandardCharsets.UTF_8).contains("://") ? version : software;
                reply(cmd, software == version ? OK : REFUSED);
                break;
            }
            default:
                reply(cmd, REFUSED);
        }
    }

    /** Keeps the task and runs it on the box's clock: the picture is taken {@code time} seconds after now. */
    private void task(ByteBuffer body) {
        int exposure = body.getShort(), time = body.getShort();
        body.get(); // quality
        body.get(); // led, type, compression, size
        body.get(); // blue gain
        body.get(); // red gain
        String t = string(body);
        if (t.isEmpty()) throw new IllegalArgumentException("no token");
        pictures.put(t, new Picture(System.currentTimeMillis() + Math.max(0, time) * 1000L, photo(t, exposure)));
        token = t;
    }

    private static String string(ByteBuffer body) {
        byte[] b = new byte[body.get() & 255];
        body.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static short[] shorts(ByteBuffer body, int count) {
        if (body.remaining() != count * 2) throw new IllegalArgumentException("length");
        short[] s = new short[count];
        for (int i = 0; i < count; i++) s[i] = body.getShort();
        return s;
    }

    private void reply(String cmd, int result) {
        send(frame(cmd, new byte[]{(byte) result}));
    }

    /** [cmd][length][200][body][CRC32 of body], the length counting code, body and CRC. */
    private byte[] frame(String cmd, byte[] body) {
        ByteBuffer f = ByteBuffer.allocate(13 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        f.put(cmd.getBytes(StandardCharsets.US_ASCII), 0, 4).putInt(body.length + 5).put((byte) OK).put(body).putInt(crc(body));
        byte[] out = f.array();
        if (damage()) out[out.length - 1] ^= 0x10;
        return out;
    }

    private static int crc(byte[] b) {
        CRC32 crc = new CRC32();
        crc.update(b);
        return (int) crc.getValue();
    }
}
