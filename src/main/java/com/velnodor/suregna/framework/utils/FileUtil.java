package com.velnodor.suregna.framework.utils;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.framework.bean.ServerUiConfig;
import com.velnodor.suregna.util.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Log packing for upload and the locally kept copy of the server's UI config.
 */
public class FileUtil {

    public static String zipLog() {
        return zipLog(BaseApplication.getApplication());
    }

    /**
     * Zips the app log (LogUtil's all_log.txt in the files dir) to all_log.zip beside it and
     * returns the zip's path, or null when that fails.
     */
    public static String zipLog(Context context) {
        File log = context.getFileStreamPath(LogUtil.ALL_LOG_NAME);
        File zip = context.getFileStreamPath(LogUtil.ALL_LOG_NAME_ZIP);
        try (InputStream in = new FileInputStream(log);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(log.getName()));
            copy(in, out);
            out.closeEntry();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return zip.getAbsolutePath();
    }

    /**
     * Parses the UI config JSON and keeps it at AppConfig.UI_CONFIG_PATH; null when it does not
     * parse.
     */
    public static ServerUiConfig getUiConfig(String json) {
        ServerUiConfig config;
        try {
            config = JSON.parseObject(json, ServerUiConfig.class);
        } catch (Exception e) {
            return null;
        }
        if (config != null) {
            File file = new File(AppConfig.UI_CONFIG_PATH);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(json.getBytes("UTF-8"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return config;
    }

    /**
     * The UI config kept by getUiConfig(String), or null when there is none.
     */
    public static ServerUiConfig getUiConfig() {
        File file = new File(AppConfig.UI_CONFIG_PATH);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return JSON.parseObject(out.toString("UTF-8"), ServerUiConfig.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
