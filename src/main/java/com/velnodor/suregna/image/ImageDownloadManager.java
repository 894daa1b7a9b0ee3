/*
 * Keeps resumable-download state for one image: an ImageInfo record stored as fastjson text under
 * key testImage in the private preferences file test_image_info, plus a file that chunks are
 * appended to. A caller first calls getImageInfo with a token and total length, which resumes a
 * matching record or replaces it and deletes the old file; each saveImage then appends bytes and
 * advances the saved count. One process-wide instance keeps the first context it got.
 */
package com.velnodor.suregna.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ImageDownloadManager {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile ImageDownloadManager _instance;

    private Context context;

    private String TAG = getClass().getSimpleName();

    private ImageDownloadManager(Context ctx) {
        context = ctx;
        // Field initializers run before the constructor body, so this replaces the
        // external-storage default declared below.
        path = context.getFilesDir() + "/suregna-image";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }

    }

    /**
     * Only the first call's context is kept; later ones are ignored.
     */
    public static ImageDownloadManager getInstance(Context ctx) {
        if (_instance == null) {
            synchronized (ImageDownloadManager.class) {
                if (_instance == null) {
                    _instance = new ImageDownloadManager(ctx);
                }
            }
        }
        return _instance;
    }

    /**
     * Null until getInstance(Context) has run.
     */
    public static ImageDownloadManager getInstance() {
        return _instance;
    }

    private String path = Environment.getExternalStorageDirectory()
            .getAbsolutePath()
            + "/suregna-task";

    /**
     * Null for an empty token or non-positive length. A stored record is reused only if its token
     * matches ignoring case and its length is equal, e.g. stored ("ABC", 2048) resumes for ("abc",
     * 2048), while 4096 starts over at zero.
     */
    public ImageInfo getImageInfo(String token, int totalLength) {
        if (token != null && !token.isEmpty() && totalLength > 0) {

            ImageInfo imageInfo = getImageInfo();
            if (imageInfo != null && isSameImage(imageInfo, token, totalLength)) {
                Log.e(TAG, "getImageInfo: true");
                return imageInfo;
            }
            Log.e(TAG, "getImageInfo: false");
            return buildImageInfo(token, totalLength);
        }
        return null;
    }

    public boolean setImageInfo(ImageInfo imageInfo) {
        if (imageInfo == null)
            return false;
        return setImageInfoSp(imageInfo);
    }

    /**
     * The write offset comes from the file's real length, not savedLength. length must not exceed
     * buffer.length.
     */
    public boolean saveImage(byte[] buffer, int length) {
        ImageInfo imageInfo = getImageInfo();

        if (imageInfo == null || imageInfo.getImagePath() == null || buffer == null) {
            return false;
        }

        File imageFile = new File(imageInfo.getImagePath());
        if (!imageFile.exists()) {
            boolean flag = false;
            try {
                flag = imageFile.createNewFile();
                if (!flag) {
                    return flag;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(imageInfo.getImagePath(), "rw");
            long tempLength = raf.length();
            Log.e("IMAGE", "saveImage: " + tempLength);
            raf.seek(tempLength);
            raf.write(buffer, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("IMAGE", "saveImage: " + e.getMessage());
            return false;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("IMAGE", "saveImage: " + e.getMessage());
                }
            }
        }

        // Advanced only after a successful write, e.g. 4096 plus a 1024-byte chunk gives 5120;
        // false can also mean the bytes are on disk but the record was not stored.
        imageInfo.setSavedLength(imageInfo.getSavedLength() + length);

        Log.e("IMAGE", "saveImage: " + imageInfo.getSavedLength() + "|" + imageInfo.getTotalLength());

        return setImageInfoSp(imageInfo);

    }

    /**
     * An empty string reads as no record in getImageInfo; the image file stays on disk.
     */
    public void clear() {
        SharedPreferences shp = context
                .getSharedPreferences("test_image_info",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shp.edit();
        editor.putString("testImage", "");
        editor.commit();
    }

    public ImageInfo getImageInfo() {
        if (context == null) {
            return null;
        }

        SharedPreferences shp = context.getSharedPreferences("test_image_info", Context.MODE_PRIVATE);
        String imageStr = shp.getString("testImage", null);
        // Missing, empty or unparseable text all yield null, which makes the next
        // getImageInfo(token, length) start a new download.
        if (imageStr != null && !imageStr.isEmpty()) {
            try {
                ImageInfo imageInfo = JSON.parseObject(imageStr, ImageInfo.class);
                return imageInfo;
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    private boolean setImageInfoSp(ImageInfo imageInfo) {
        if (context == null || imageInfo == null)
            return false;
        SharedPreferences shp = context.getSharedPreferences("test_image_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shp.edit();

        try {
            editor.putString("testImage", JSON.toJSONString(imageInfo));
            editor.commit();
        } catch (Exception e) {
            e.fillInStackTrace();
            return false;
        }
        return true;
    }

    private boolean isSameImage(ImageInfo imageInfo, String token, int totalLength) {
        Log.e(TAG, "isSameImage: " + JSON.toJSONString(imageInfo));
        if (imageInfo == null || token == null || token.isEmpty() || !token.equalsIgnoreCase(imageInfo.getToken()) || totalLength != imageInfo.getTotalLength()) {
            Log.e(TAG, "isSameImage: false");
            return false;
        }
        Log.e(TAG, "isSameImage: true");
        return true;
    }

    /**
     * Deleting the old file keeps it empty to match savedLength 0; null if the record cannot be
     * stored.
     */
    private ImageInfo buildImageInfo(String token, int totalLength) {
        ImageInfo imageInfo = null;
        if (token != null && !token.isEmpty() && totalLength > 0) {
            imageInfo = new ImageInfo();
            imageInfo.setToken(token);
            imageInfo.setImagePath(buildImagePath(token));
            new File(imageInfo.getImagePath()).delete();
            imageInfo.setSavedLength(0);
            imageInfo.setTotalLength(totalLength);
            if (setImageInfoSp(imageInfo)) {
                return imageInfo;
            } else {
                return null;
            }
        }
        return imageInfo;
    }

    /**
     * e.g. token abc gives <files dir>/suregna-image/image_abc; the directory is re-created if
     * removed.
     */
    private String buildImagePath(String tkeyToken) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        return path + "/image_" + tkeyToken;
    }

}
