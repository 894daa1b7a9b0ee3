/*
 * Stand-in for the classic-Bluetooth "Domuscope" box (conn type 20, an outside device) and the discovery and
 * pairing broadcasts the phone's stack would send for it. Found by discovery (ACTION_FOUND while the adapter
 * discovers), paired with its PIN (PAIRING_REQUEST once bonding starts; a wrong PIN refuses the connection),
 * then served on Robolectric's RFCOMM socket streams (ShadowBluetoothSocket). Requests are an ASCII command,
 * its payload and the low 4 bytes of the CRC32 (high byte first), as DomuscopeCommand writes them; answers are
 * the command, a 4-byte length and the payload (upgrade commands: the lower-case command and 16 bytes), as
 * DomuscopeReceive reads them. A picture goes in blocks, each acknowledged with "ZWb"; a bad CRC is answered
 * "CRCE", an unknown command "EROR".
 */
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

final class SppBox extends Box {
    private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final List<String> BARE = Arrays.asList("HTBT", "BARC", "LST0", "LST1", "LST2", "INFO", "LED1", "LED0",
            "SED1", "SED0", "DEL0", "XXXR", "XXXV", "XDUP", "XINF", "XMD5");
    private final String mac;
    private BluetoothDevice device;
    private BluetoothSocket phoneSocket;
    private ShadowBluetoothSocket socket;
    private volatile boolean running = true;
    private boolean led, sed;
    private byte[] firmware = new byte[0];
    private int firmwareAt, firmwareGot;

    SppBox(String code, String name, String pin) {
        super(Boxes.Kind.SPP, code, name, pin);
        int h = code.hashCode();
        mac = String.format("98:D3:31:%02X:%02X:%02X", h >> 16 & 255, h >> 8 & 255, h & 255);
    }

    @Override
    void start() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setCreatedBond(true);
        try {
            phoneSocket = device.createRfcommSocketToServiceRecord(SERIAL);
            socket = shadowOf(phoneSocket);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            socket.blockConnect();
        } catch (IllegalStateException alreadyHeld) {
            // the phone's one socket was held back already
        }
        daemon("box air", this::air);
        daemon("box serial", this::serve);
    }

    @Override
    void stop() {
        running = false;
        try {
            socket.getOutputStreamSink().close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** What the phone's stack broadcasts about this box: discovery and the pairing request; checks the PIN. */
    private void air() {
        boolean discovering = false, asked = false;
        while (running) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            boolean now = adapter != null && adapter.isDiscovering();
            if (now && !discovering) {
                broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
                // EXTRA_RSSI is always -52 here, on every discovery. Android puts the signal
                // strength measured during that scan into this extra.
                broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_NAME, name).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -52));
            } else if (!now && discovering) {
                broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            discovering = now;
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                asked = false;
            } else if (!asked) {
                asked = true;
                // The pairing request goes out only once the shadow reports BOND_BONDED, and then
                // only once until the bond is lost. Android broadcasts ACTION_PAIRING_REQUEST
                // while the bond is still being made, before the device reaches BOND_BONDED.
                broadcast(new Intent("android.bluetooth.device.action.PAIRING_REQUEST").putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
            }
            byte[] given = shadowOf(device).getPin();
            if (given != null) {
                device.setPin((byte[]) null);
                if (new String(given, StandardCharsets.UTF_8).equals(pin)) {
                    unblock();
                } else {
                    // A wrong PIN drops the bond by setting the shadow's state directly, and this
                    // code sends no ACTION_BOND_STATE_CHANGED broadcast. Android announces every
                    // bond state change with that broadcast.
                    shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
                    try {
                        phoneSocket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            pause(20);
        }
    }

    private void unblock() {
        try {
            socket.unblockConnect();
        } catch (IllegalStateException notHeld) {
            // nothing held back
        }
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** Reads requests from the phone and answers each, until the box is switched off. */
    private void serve() {
        InputStream in = socket.getOutputStreamSink();
        OutputStream out = socket.getInputStreamFeeder();
        while (running) {
            try {
                request(in, out);
            } catch (IOException e) {
                if ("Pipe closed".equals(e.getMessage())) return;
                pause(20);
            }
        }
    }

    private void request(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(read(in, 3));
        if (frame.toString("ISO-8859-1").equals("ZWb")) {
            read(in, 4);
            return;
        }
        frame.write(read(in, 1));
        String cmd = garbled() ? "?" + frame.toString("ISO-8859-1").substring(1) : frame.toString("ISO-8859-1");
        byte[] crc = null;
        if (BARE.contains(cmd)) {
            // no payload
        } else if (cmd.equals("TKPH")) {
            frame.write(read(in, 19));
        } else if (cmd.equals("XPOS")) {
            frame.write(read(in, 12));
        } else if (cmd.equals("GETP") || cmd.equals("BSET")) {
            for (int ends = cmd.equals("GETP") ? 1 : 2; ends > 0; ) {
                byte b = read(in, 1)[0];
                frame.write(b);
                if (b == ';') ends--;
            }
            if (cmd.equals("GETP")) frame.write(read(in, 2));
        } else {
            pause(30);
            byte[] rest = read(in, in.available());
            if (!cmd.equals("ECHO") && !cmd.equals("XUPB") || rest.length < 4) {
                send(out, "EROR", null);
                return;
            }
            frame.write(rest, 0, rest.length - 4);
            crc = Arrays.copyOfRange(rest, rest.length - 4, rest.length);
        }
        byte[] body = frame.toByteArray();
        if (crc == null) crc = read(in, 4);
        CRC32 c = new CRC32();
        c.update(body);
        boolean ok = !damage() && ByteBuffer.wrap(crc).getInt() == (int) c.getValue();
        answer(cmd, ByteBuffer.wrap(body, 4, body.length - 4).slice(), ok, in, out);
    }

    private void answer(String cmd, ByteBuffer p, boolean ok, InputStream in, OutputStream out) throws IOException {
        if (!ok) {
            boolean upgrade = cmd.startsWith("X");
            send(out, upgrade ? cmd.toLowerCase() : cmd, upgrade ? sixteen(text("CRCE")) : text("CRCE"));
            return;
        }
        switch (cmd) {
            case "HTBT":
            case "LED1":
            case "LED0":
            case "SED1":
            case "SED0":
                led = cmd.equals("LED1") || !cmd.equals("LED0") && led;
                sed = cmd.equals("SED1") || !cmd.equals("SED0") && sed;
                send(out, cmd, text("OK"));
                break;
            case "DEL0":
                pictures.clear();
                send(out, cmd, text("OK"));
                break;
            case "BARC":
                send(out, cmd, text(strip == null ? "0" : strip));
                break;
            case "INFO":
                send(out, cmd, text(name + ";V" + software + ";" + (led ? "LED1" : "LED0") + ";" + pictures.size()));
                break;
            case "ECHO":
                send(out, cmd, Arrays.copyOfRange(p.array(), p.arrayOffset(), p.arrayOffset() + p.remaining()));
                break;
            case "BSET": {
                String[] np = new String(p.array(), p.arrayOffset(), p.remaining(), StandardCharsets.UTF_8).split(";");
                name = np[0];
                pin = np.length > 1 ? np[1] : pin;
                shadowOf(device).setName(name);
                send(out, cmd, text("OK"));
                break;
            }
            case "TKPH": {
                long shot = (p.getInt() + p.getShort()) * 1000L;
                p.position(p.position() + 2 + 2 + 1 + 6);
                int exposure = p.getShort();
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
                f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                String file = f.format(new Date(shot)) + "_" + (strip == null ? "0" : strip);
                pictures.put(file, new Picture(shot, photo(file, exposure)));
                send(out, cmd, text("OK"));
                break;
            }
            case "GETP":
                photo(p, in, out);
                break;
            case "LST0":
            case "LST1":
            case "LST2": {
                List<String> names = pictures.entrySet().stream().filter(e -> cmd.equals("LST2") ? e.getValue().fetched
                        : cmd.equals("LST0") && e.getValue().ready() && !e.getValue().fetched).map(e -> e.getKey()).sorted().collect(Collectors.toList());
                byte[] list = text(String.join(";", names));
                send(out, cmd, ByteBuffer.allocate(1 + list.length).put((byte) names.size()).put(list).array());
                break;
            }
            case "XXXR":
                send(out, "xxxr", sixteen(text("OK")));
                pause(200);
                write(out, text("AT+AB BootUp\r\nconfig HostEvents = false\n"));
                break;
            case "XXXV":
                send(out, "xxxv", sixteen(text("V" + software)));
                break;
            case "XPOS":
                firmwareAt = p.getInt();
                p.getInt();
                if (firmwareAt == 0) firmware = new byte[p.getInt()];
                send(out, "xpos", sixteen(text("OK")));
                break;
            case "XUPB": {
                int n = Math.min(p.remaining(), firmware.length - firmwareAt);
                p.get(firmware, firmwareAt, n);
                CRC32 c = new CRC32();
                c.update(firmware, firmwareAt, n);
                firmwareGot = Math.max(firmwareGot, firmwareAt + n);
                send(out, "xupb", ByteBuffer.allocate(16).putInt(firmwareAt).putInt(n).putInt((int) c.getValue()).array());
                firmwareAt += n;
                break;
            }
            case "XDUP":
                send(out, "xdup", sixteen(text("OK")));
                break;
            case "XINF":
                send(out, "xinf", ByteBuffer.allocate(16).putInt(firmwareGot).array());
                break;
            case "XMD5":
                try {
                    send(out, "xmd5", MessageDigest.getInstance("MD5").digest(Arrays.copyOf(firmware, firmwareGot)));
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new IllegalStateException(e);
                }
                break;
            default:
                send(out, "EROR", null);
        }
    }

    /** GETP "/mnt/f/untr/<name>;" + block size: the length, then the picture in blocks, each acknowledged "ZWb". */
    private void photo(ByteBuffer p, InputStream in, OutputStream out) throws IOException {
        String path = new String(p.array(), p.arrayOffset(), p.remaining() - 2, StandardCharsets.UTF_8);
        String file = path.substring(path.lastIndexOf('/') + 1, path.length() - 1);
        p.position(p.remaining() - 2);
        int block = Math.max(1, p.getShort() & 0xFFFF);
        Picture picture = pictures.get(file);
        if (picture == null || !picture.ready()) {
            send(out, "GETP", new byte[0]);
            return;
        }
        byte[] b = picture.bytes;
        write(out, ByteBuffer.allocate(8).put(text("GETP")).putInt(b.length).array());
        for (int at = 0; at < b.length; at += block) {
            write(out, Arrays.copyOfRange(b, at, Math.min(b.length, at + block)));
            long until = System.currentTimeMillis() + 10000;
            while (in.available() < 7 && System.currentTimeMillis() < until) pause(5);
            if (in.available() < 7 || !new String(read(in, 7), 0, 3, StandardCharsets.ISO_8859_1).equals("ZWb")) return;
        }
        picture.fetched = true;
    }

    private static void send(OutputStream out, String echo, byte[] payload) throws IOException {
        if (payload == null) {
            write(out, text(echo));
        } else if (Character.isLowerCase(echo.charAt(0))) {
            write(out, ByteBuffer.allocate(4 + payload.length).put(text(echo)).put(payload).array());
        } else {
            write(out, ByteBuffer.allocate(8 + payload.length).put(text(echo)).putInt(payload.length).put(payload).array());
        }
    }

    private static void write(OutputStream out, byte[] b) throws IOException {
        out.write(b);
        out.flush();
    }

    private static byte[] sixteen(byte[] b) {
        return Arrays.copyOf(b, 16);
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] read(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int got = 0; got < n; ) {
            int r = in.read(b, got, n - got);
            if (r < 0) throw new IOException("end of stream");
            got += r;
        }
        return b;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
