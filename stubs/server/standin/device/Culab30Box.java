/*
 * Stand-in for the Bluetooth/Wi-Fi box (conn type 30, subtype 1, an outside device) on its BLE link, in the raw
 * (unframed) commands the app writes: NWST/NWSD/NWRM, NWAD with its indexed 19-byte chunks, WPACscan,
 * WPACscan_result and WPAClist_network (wpa_cli text), ADDT with the task JSON, GETF (8 bytes, the length low
 * byte first at 4), and 8-byte block requests [offset][length] (high byte first) answered with the block and its
 * CRC32 (low byte first) from the file last opened (picture, scan result or network list). Anything else gets
 * "NOCOMMAND". Joined to a network, it takes the tasks issued through the backend and uploads their pictures itself.
 */
package standin.device;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

final class Culab30Box extends BleBox {
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private int chunksLeft, contentLeft, nextChunk;
    private byte[] file = new byte[0];
    private volatile String token;

    Culab30Box(String code, String name, String pin) {
        super(Boxes.Kind.BLE30, code, name, pin);
    }

    @Override
    void start() {
        super.start();
        takeTasksOverWifi();
    }

    @Override
    void linkUp() {
        chunksLeft = contentLeft = 0;
        pending.reset();
    }

    @Override
    void received(byte[] v) {
        if (chunksLeft > 0 && v.length > 0 && v[0] == nextChunk) {
            pending.write(v, 1, v.length - 1);
            send(new byte[]{v[0], 'O', 'K'});
            nextChunk++;
            if (--chunksLeft == 0) addNetwork(ByteBuffer.wrap(pending.toByteArray()));
            return;
        }
        if (contentLeft > 0) {
            pending.write(v, 0, v.length);
            contentLeft -= v.length;
            if (contentLeft <= 0) {
                String tk = task(pending.toString());
                if (tk != null) token = tk;
                send(ascii(tk != null ? "TASK200" : "TASK400"));
            }
            return;
        }
        String text = new String(v, StandardCharsets.ISO_8859_1);
        if (text.startsWith("NWST")) {
            send(ascii("NWST" + networkStatus()));
        } else if (text.startsWith("NWSD")) {
            byte[] s = ssid == null ? new byte[0] : ssid.getBytes(StandardCharsets.UTF_8);
            send(ByteBuffer.allocate(5 + s.length).put(ascii("NWSD")).put((byte) s.length).put(s).array());
        } else if (text.startsWith("NWRM")) {
            forgetNetwork();
            send(ascii("NWRMOK"));
        } else if (text.startsWith("NWAD") && v.length == 5 && v[4] > 0) {
            chunksLeft = v[4];
            nextChunk = 0;
            pending.reset();
            send(ascii("NWADOK"));
        } else if (text.startsWith("ADDT") && v.length == 8) {
            contentLeft = ByteBuffer.wrap(v, 4, 4).getInt();
            pending.reset();
            send(ascii(contentLeft > 0 ? "ADDTOK" : "ADDT400"));
        } else if (text.startsWith("GETF")) {
            Picture p = token == null ? null : pictures.get(token);
            file = p != null && p.ready() ? p.bytes : new byte[0];
            open("GETF");
        } else if (text.startsWith("WPACscan_result")) {
            StringBuilder s = new StringBuilder("bssid / frequency / signal level / flags / ssid\n");
            int i = 0;
            for (String network : Boxes.air().keySet()) {
                s.append(String.format("f4:6d:04:11:22:%02x\t2437\t-%d\t[WPA2-PSK-CCMP][ESS]\t%s\n", i, 40 + 7 * i++, network));
            }
            file = s.toString().getBytes(StandardCharsets.UTF_8);
            open("WPAC");
        } else if (text.startsWith("WPACscan")) {
            send(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(ascii("WPAC")).putInt(3).array());
        } else if (text.startsWith("WPAClist_network")) {
            String s = "network id / ssid / bssid / flags\n" + (ssid == null ? "" : "0\t" + ssid + "\tany\t" + (joined ? "[CURRENT]" : "[TEMP-DISABLED]") + "\n");
            file = s.getBytes(StandardCharsets.UTF_8);
            open("WPAC");
        } else if (v.length == 8) {
            int offset = ByteBuffer.wrap(v, 0, 4).getInt(), length = ByteBuffer.wrap(v, 4, 4).getInt();
            if (offset < 0 || length <= 0 || offset + length > file.length) return;
            CRC32 crc = new CRC32();
            crc.update(file, offset, length);
            ByteBuffer block = ByteBuffer.allocate(length + 4).order(ByteOrder.LITTLE_ENDIAN).put(file, offset, length).putInt((int) crc.getValue());
            if (damage()) block.array()[length / 2] ^= 0x04;
            Picture p = token == null ? null : pictures.get(token);
            if (p != null && file == p.bytes && offset + length == file.length) p.fetched = true;
            send(block.array());
        } else {
            send(ascii("NOCOMMAND"));
        }
    }

    /** Answers a file command with [tag][length of the file, low byte first]. */
    private void open(String tag) {
        send(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(ascii(tag)).putInt(file.length).array());
    }

    /** [ssid length][ssid][psk length][psk][type length][type] */
    private void addNetwork(ByteBuffer b) {
        try {
            byte[] s = new byte[b.get() & 255];
            b.get(s);
            byte[] p = new byte[b.get() & 255];
            b.get(p);
            takeNetwork(new String(s, StandardCharsets.UTF_8), new String(p, StandardCharsets.UTF_8));
        } catch (RuntimeException malformed) {
            forgetNetwork();
        }
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
