/*
 * The stand-in's non-API answers: the remote UI texts and settings JSON, downloads (apk, firmware), the shop
 * page, the help and static pages, and PNG images (captcha digits, strip pictures) drawn with java.awt.
 */
package standin.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import standin.server.StandInServer.Request;
import standin.server.StandInServer.Response;

/**
 * Serves fixed pages and made-up content in place of the real backend's: manual, help and static
 * pages are a heading plus one fixed sentence; the shop page lists fixed items; each .apk or .bin
 * download is 64 chained SHA-256 digests of its path (2048 bytes, the same for the same path), not
 * a real package or firmware image; and every /img/ or /avatar/ request gets the same generated
 * 160×48 strip picture instead of a stored file.
 */
final class Pages {
    /** Seven-segment masks (bits a..g) of 0-9. */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    static Response vendor(Request r) {
        if (r.path.startsWith("/static/manual/")) {
            String name = r.path.substring("/static/manual/".length()).replace(".html", "");
            String title = name.equals("main") ? "使用说明" : name.equals("case") ? "常见问题" : name.equals("lh") ? "LH检测说明"
                    : name.equals("hcg") ? "HCG检测说明" : null;
            return title == null ? notFound(r) : Response.html(200, page(title, "<p>" + title + "：请按试剂卡说明取样，插入分析仪后等待结果。</p>"));
        }
        if (r.path.startsWith("/me_test")) {
            StringBuilder rows = new StringBuilder();
            for (Map<String, Object> x : Backend.testData(r.q("username"))) {
                rows.append("<tr><td>").append(x.get("testDate")).append("</td><td>").append(x.get("testPaper")).append("</td><td>")
                        .append(x.get("value")).append("</td><td>").append(x.get("resultText")).append("</td></tr>");
            }
            return Response.html(200, page("我的检测", "<table>" + rows + "</table>"));
        }
        return notFound(r);
    }

    static Response resources(Request r) {
        Map<String, Object> c = Backend.config();
        switch (r.path) {
            case "/res/appAndroidUi.json":
                Map<String, Object> line = Backend.map("title", "HCG趋势线", "title2", "如何看趋势", "content", "HCG翻倍增长说明胚胎发育良好。");
                Map<String, Object> value = Backend.map("title", "HCG数值", "title2", "数值说明", "content", "数值为定量检测结果，仅供参考。");
                return Response.json(200, Backend.map("hcg", Backend.map("resultChartPage",
                        Backend.map("dialogTrendLine", line, "dialogTrendValue", value))));
            case "/res/geninfo/zh/common_settings.json":
                return Response.json(200, Backend.map("buyDeviceUrl", c.get("buyDeviceUrl"), "testDayGoodUrl", c.get("testDayGoodUrl"),
                        "shopUrl", c.get("shopUrl"), "wechatName", c.get("wechatName")));
            default:
                if (!r.path.startsWith("/res/") || !(r.path.endsWith(".apk") || r.path.endsWith(".bin"))) return notFound(r);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] block = r.path.getBytes();
                for (int i = 0; i < 64; i++) out.write(block = Backend.sha256(block), 0, 32);
                return new Response(200, "application/octet-stream", out.toByteArray());
        }
    }

    static Response shop(Request r) {
        Map<String, Object> user = Backend.shopUser(r.q("ser_phone"), r.q("ser_timestamp"), r.q("ser_token"), r.q("ser_auth"));
        String who = user == null ? "<p>请登录后购买</p>" : "<p>用户 " + user.get("username") + "，剩余测试天数 "
                + ((int) user.get("testMaxDay") - (int) user.get("testUsedDay")) + " 天</p>";
        return Response.html(200, page("Suregna商城", who + "<ul><li>Suregna分析仪</li><li>测试天数 30天</li><li>测试天数 90天</li></ul>"));
    }

    static Response statics(Request r) {
        String p = r.path;
        if (p.startsWith("/img/") || p.startsWith("/avatar/")) return new Response(200, "image/png", png(null, 160, 48));
        String title = p.equals("/html/layegg_phase.html") ? "排卵期说明" : p.equals("/html/faq.html") ? "常见问题"
                : p.equals("/html/intro.html") ? "产品介绍" : null;
        return title == null ? notFound(r) : Response.html(200, page(title, "<p>" + title + "</p>"));
    }

    /** The digits of text drawn as seven-segment figures on a noisy background; without text, a test strip. */
    static byte[] png(String text, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Random noise = new Random(text == null ? 0 : text.hashCode());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, noise.nextInt(12) == 0 ? 0xB0B0C0 : 0xF4F4F8);
        }
        if (text == null) {
            fill(image, 0, height / 3, width, height / 3, 0xFFFFFF);
            fill(image, width / 2, height / 3, 4, height / 3, 0xD04060);
            fill(image, width * 2 / 3, height / 3, 4, height / 3, 0xD04060);
        } else {
            int w = width / (text.length() + 1), h = height * 3 / 4, t = Math.max(2, w / 6);
            for (int i = 0; i < text.length(); i++) {
                int digit = Character.digit(text.charAt(i), 10);
                if (digit < 0) continue;
                int x = w / 2 + i * w + t, y = height / 8, s = w - 3 * t, m = SEGMENTS[digit];
                if ((m & 1) != 0) fill(image, x, y, s, t, 0x202060);
                if ((m & 2) != 0) fill(image, x + s - t, y, t, h / 2, 0x202060);
                if ((m & 4) != 0) fill(image, x + s - t, y + h / 2, t, h / 2, 0x202060);
                if ((m & 8) != 0) fill(image, x, y + h - t, s, t, 0x202060);
                if ((m & 16) != 0) fill(image, x, y + h / 2, t, h / 2, 0x202060);
                if ((m & 32) != 0) fill(image, x, y, t, h / 2, 0x202060);
                if ((m & 64) != 0) fill(image, x, y + h / 2 - t / 2, s, t, 0x202060);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static void fill(BufferedImage image, int x0, int y0, int w, int h, int rgb) {
        for (int y = Math.max(0, y0); y < Math.min(image.getHeight(), y0 + h); y++) {
            for (int x = Math.max(0, x0); x < Math.min(image.getWidth(), x0 + w); x++) image.setRGB(x, y, rgb);
        }
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                + body + "</body></html>";
    }

    private static Response notFound(Request r) {
        return Response.html(404, page("404", "<p>" + r.host + r.path + " not found</p>"));
    }
}
