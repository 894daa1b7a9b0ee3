/*
 * Stand-in for the app's backend servers, which can't be had here. It serves HTTPS on 127.0.0.1:443 (the address stubs/hosts gives) for
 * every host the app names (the JVM's hosts file points them here), HTTPS on 7443 (device logs), plain
 * HTTP on 80 (the shop page) and the TCP online check on 127.0.0.1:18123.
 * State is kept in memory (Backend); each answer is computed from what was sent.
 */
package standin.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    public static final int HTTPS_PORT = 443, LOG_PORT = 7443, HTTP_PORT = 80, TCP_PORT = 18123;

    private final List<ServerSocket> sockets = new ArrayList<>();
    private final List<Integer> unbound = new ArrayList<>();
    private ExecutorService pool;

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        server.start();
        System.out.println("stand-in serving on 127.0.0.1: https " + HTTPS_PORT + ", " + LOG_PORT + ", http " + HTTP_PORT
                + ", tcp " + TCP_PORT + (server.unbound.isEmpty() ? "" : "; not bound: " + server.unbound));
        Thread.currentThread().join();
    }

    // ---- Controls for tests and the device stand-ins (the server's state is static, one per class loader). ----

    /** Forgets every account, device, code, plan, result, token, task and upload; restores the default config. */
    public static void reset() {
        Backend.reset();
    }

    /** The last SMS code sent to a phone number and not used yet, as the person reads it from the SMS. */
    public static String lastSms(String phone) {
        synchronized (Backend.class) {
            return Backend.sms.get(phone);
        }
    }

    /** The code drawn on the captcha image last fetched for this cellid. */
    public static String captcha(String cellId) {
        synchronized (Backend.class) {
            return Backend.captchas.get(cellId);
        }
    }

    /** A box as the factory made it: unpaid, not activated, offline. Returns its BLE password (derived from its code). */
    public static String addDevice(String code, int connType, int subConnType) {
        byte[] h = Backend.sha256(code.getBytes(StandardCharsets.UTF_8));
        String password = String.format("%06d", (((h[0] & 0xff) << 16) | ((h[1] & 0xff) << 8) | (h[2] & 0xff)) % 1000000);
        addDevice(code, connType, subConnType, password, connType == 20 ? code : "SureBox-" + code);
        return password;
    }

    public static void addDevice(String code, int connType, int subConnType, String blePassword, String name) {
        synchronized (Backend.class) {
            Backend.devices.put(code, new Backend.Device(code, connType, subConnType, blePassword, name));
        }
    }

    /** The device as device_status answers it (null when unknown). */
    public static Map<String, Object> device(String code) {
        synchronized (Backend.class) {
            Backend.Device d = Backend.devices.get(code);
            return d == null ? null : d.json();
        }
    }

    /** What the TCP online check answers for the box ("ok" when online). */
    public static void setOnline(String code, boolean online) {
        synchronized (Backend.class) {
            Backend.devices.get(code).online = online;
        }
    }

    /** The box was bought: take_device_owner may now activate it. */
    public static void payDevice(String code) {
        synchronized (Backend.class) {
            Backend.devices.get(code).paid = true;
        }
    }

    /** 4, 410 and 420 block the box. */
    public static void setDeviceUseStatus(String code, int useStatus) {
        synchronized (Backend.class) {
            Backend.devices.get(code).useStatus = useStatus;
        }
    }

    /** Test days were bought for the account. */
    public static void addTestDays(String username, int days) {
        synchronized (Backend.class) {
            Backend.accounts.get(username).testMaxDay += days;
        }
    }

    /** VIP bought for the account for the given days (service status 2), bound to the phone with this cellId. */
    public static void setVip(String username, int days, String cellId) {
        synchronized (Backend.class) {
            Backend.Account a = Backend.accounts.get(username);
            a.serviceStatus = 2;
            a.serviceSource = 1;
            a.serviceBegin = Backend.now();
            a.serviceExpire = a.serviceBegin.plusDays(days);
            a.cellId = cellId;
        }
    }

    /** Whether clientinfo has the app show hCG results in its new screens (true by default). */
    public static void setHcgNewUi(String username, boolean on) {
        synchronized (Backend.class) {
            Backend.accounts.get(username).hcgNewUi = on;
        }
    }

    /** Makes the account's tokens invalid, so its next call gets 401. */
    public static void expireTokens(String username) {
        synchronized (Backend.class) {
            Backend.tokens.values().removeIf(username::equals);
        }
    }

    /** The version app_info announces; null (default) answers with the version the app sent. */
    public static void setAppVersion(String version) {
        synchronized (Backend.class) {
            Backend.appVersion = version;
        }
    }

    /** The firmware device_upgrade offers when newer than the box's (0, the default, offers none). */
    public static void setFirmware(int versionInt) {
        synchronized (Backend.class) {
            Backend.firmware = versionInt;
        }
    }

    /** Changes a get_app_config key (showTestDay, allowImmediateTest, shopUrl...). */
    public static void setConfig(String key, Object value) {
        synchronized (Backend.class) {
            Backend.config.put(key, value);
        }
    }

    /** The account as clientinfo answers it (null when unknown). */
    public static Map<String, Object> clientInfo(String username) {
        synchronized (Backend.class) {
            Backend.Account a = Backend.accounts.get(username);
            return a == null ? null : Backend.clientInfo(a);
        }
    }

    /** The account's plans as test_schedule answers them. */
    public static List<Map<String, Object>> schedule(String username) {
        return Backend.schedule(username);
    }

    /** The account's results (milk included) as test_data answers them. */
    public static List<Map<String, Object>> testData(String username) {
        return Backend.testData(username);
    }

    /** Uploaded app logs (upload_app_log): username, data. */
    public static List<Map<String, Object>> appLogs() {
        synchronized (Backend.class) {
            return new ArrayList<>(Backend.appLogs);
        }
    }

    /** Uploaded device logs (upload_devlog): device_no, username, code, data. */
    public static List<Map<String, Object>> deviceLogs() {
        synchronized (Backend.class) {
            return new ArrayList<>(Backend.deviceLogs);
        }
    }

    /** A box on its network takes the tasks issued to it (issue_device_task) and not taken or cancelled yet: their options (JSON). */
    public static List<String> takeTasks(String deviceNo) {
        synchronized (Backend.class) {
            List<String> list = new ArrayList<>();
            for (Backend.Task t : Backend.tasks) {
                if (t.deviceNo.equals(deviceNo) && !t.cancelled && !t.taken) {
                    t.taken = true;
                    list.add(String.valueOf(t.option));
                }
            }
            return list;
        }
    }

    /** A box on its network uploads the picture it took for a test token (as the app's app_upload_testtoken_pic with code 200). */
    public static void uploadPicture(String testToken, byte[] picture) {
        synchronized (Backend.class) {
            Backend.TestToken t = Backend.testTokens.get(testToken);
            if (t != null && !"cancelled".equals(t.status)) Backend.measure(t, 200, picture);
        }
    }

    public void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        String path = System.getProperty("standin.keystore", System.getProperty("javax.net.ssl.trustStore", "target/standin.p12"));
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        });
        listen(ssl.getServerSocketFactory(), HTTPS_PORT, true, this::http);
        listen(ServerSocketFactory.getDefault(), TCP_PORT, true, this::tcp);
        listen(ssl.getServerSocketFactory(), LOG_PORT, false, this::http);
        listen(ServerSocketFactory.getDefault(), HTTP_PORT, false, this::http);
    }

    /** Ports that could not be bound (only the optional 7443 and 80 may be missing). */
    public List<Integer> unboundPorts() {
        return unbound;
    }

    public void stop() {
        for (ServerSocket s : sockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        sockets.clear();
        if (pool != null) pool.shutdownNow();
    }

    private void listen(ServerSocketFactory factory, int port, boolean required, Consumer<Socket> handler) throws IOException {
        ServerSocket ss = factory.createServerSocket();
        try {
            ss.setReuseAddress(true);
            // The address the hosts file (-Djdk.net.hosts.file) gives the app's hosts: loopback.
            ss.bind(new InetSocketAddress(InetAddress.getByName("api.service.example"), port), 50);
        } catch (IOException e) {
            ss.close();
            if (required) throw e;
            unbound.add(port);
            return;
        }
        sockets.add(ss);
        pool.execute(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    try {
                        pool.execute(() -> handler.accept(s));
                    } catch (RejectedExecutionException e) {
                        s.close(); // accepted as the server stopped: refused, not left waiting
                    }
                } catch (IOException | RuntimeException e) {
                    if (ss.isClosed()) return;
                }
            }
        });
    }

    /** The online check of ble/TcpServiceImpl: "do__<code>" gets "ok" or "fail"; "ado__<code>" gets "ok". */
    private void tcp(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            for (String line; (line = readLine(in)) != null; ) {
                String answer;
                if (line.startsWith("do__")) answer = Backend.isOnline(line.substring(4).trim()) ? "ok" : "fail";
                else if (line.startsWith("ado__")) answer = Backend.reportOffline(line.substring(5).trim()) ? "ok" : "fail";
                else continue;
                out.write((answer + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private void http(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            Request r = read(in, s.getLocalPort());
            if (r == null) return;
            Response resp;
            try {
                resp = dispatch(r);
            } catch (RuntimeException e) {
                e.printStackTrace();
                resp = Response.json(500, Backend.map("code", "500", "message", String.valueOf(e)));
            }
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + resp.status + " " + (resp.status < 300 ? "OK" : "Error") + "\r\nContent-Type: " + resp.type
                    + "\r\nContent-Length: " + resp.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(resp.body);
            out.flush();
        } catch (IOException ignored) {
        }
    }

    static Response dispatch(Request r) {
        switch (r.host) {
            case "api.service.example":
            case "api.vendor.example":
            case "api.registration.example":
            case "backend.example":
                if (r.path.startsWith("/api/v4/")) return Backend.api(r);
                return Pages.vendor(r);
            case "apk.vendor.example":
            case "mbg.vendor.example":
                return Pages.resources(r);
            case "www.shop.example":
                return Pages.shop(r);
            case "static.vendor.example":
                return Pages.statics(r);
            default:
                return Response.json(404, Backend.map("code", "404", "message", "unknown host " + r.host));
        }
    }

    /** Lenient HTTP/1.1 request reading: the target may hold characters a strict parser refuses ({, ", even spaces). */
    static Request read(InputStream in, int port) throws IOException {
        String line = readLine(in);
        if (line == null || line.isEmpty()) return null;
        int a = line.indexOf(' '), b = line.lastIndexOf(' ');
        Request r = new Request();
        r.method = line.substring(0, a);
        String target = b > a && line.startsWith("HTTP/", b + 1) ? line.substring(a + 1, b) : line.substring(a + 1);
        if (target.startsWith("http")) target = target.substring(target.indexOf('/', target.indexOf("//") + 2));
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) {
            for (String kv : target.substring(q + 1).split("&")) {
                int e = kv.indexOf('=');
                if (!kv.isEmpty()) r.query.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
            }
        }
        for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
            int c = h.indexOf(':');
            if (c > 0) r.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
        }
        String host = r.header("host");
        r.host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
        r.port = port;
        String length = r.header("content-length");
        if (length != null) {
            r.body = in.readNBytes(Integer.parseInt(length));
        } else if ("chunked".equalsIgnoreCase(r.header("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                body.write(in.readNBytes(n));
            }
            readLine(in);
            r.body = body.toByteArray();
        }
        return r;
    }

    /** Form decoding (UTF-8): %XX and '+' as space (URLEncoder's dates); a lone '%' stays. */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && isHex(s, i + 1) && isHex(s, i + 2)) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                out.write(' ');
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(String s, int i) {
        return i < s.length() && Character.digit(s.charAt(i), 16) >= 0;
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; ) {
            if (c == '\n') return line.toString(StandardCharsets.UTF_8).replaceAll("\r$", "");
            line.write(c);
        }
        return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    static final class Request {
        String method, host, path;
        int port;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        String q(String name) {
            return query.get(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** Multipart parts as name → bytes, split at the boundary that the Content-Type header names. */
        Map<String, byte[]> parts() {
            Map<String, byte[]> parts = new LinkedHashMap<>();
            String text = new String(body, StandardCharsets.ISO_8859_1), type = String.valueOf(header("Content-Type"));
            int boundary = type.indexOf("boundary=");
            if (!type.startsWith("multipart/") || boundary < 0) return parts;
            String delimiter = "\r\n--" + type.substring(boundary + 9).split(";")[0].replace("\"", "");
            text = "\r\n" + text;
            for (int at = 0, next; (next = text.indexOf(delimiter, at + delimiter.length())) > 0; at = next) {
                String part = text.substring(at + delimiter.length() + 2, next);
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                int n = head.indexOf("name=\"");
                String name = n < 0 ? "" : head.substring(n + 6, head.indexOf('"', n + 6));
                parts.put(name, part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1));
            }
            return parts;
        }
    }

    static final class Response {
        final int status;
        final String type;
        final byte[] body;

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Response json(int status, Object value) {
            return new Response(status, "application/json; charset=utf-8", Backend.GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        static Response html(int status, String html) {
            return new Response(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }
}
