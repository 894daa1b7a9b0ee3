/*
 * Appends incoming byte blocks to files in a "suregna-task" directory on external storage, through
 * one lazily created instance. Two separate append streams share that directory. saveBlock appends
 * to a log file whose name is fixed on the first write and kept until cleanLogPath. saveImage
 * appends to a per-token image file chosen by setImageInfo, which must be called first and which
 * restarts both the file and the byte count when the token or the total changes. Each write opens
 * the file, seeks to its end, writes and closes it again.
 */
package com.velnodor.suregna.culab.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

public class ImageManager {
    private static ImageManager _instance = null;
    private String path;
    private String token;
    private String imagePath;
    private String logPath;

    /**
     * Builds the directory path once and creates the directory if it is absent. Every later path
     * is derived from this.path.
     */
    private ImageManager(){
        this.path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/suregna-task";
        File file = new File(this.path);
        if(!file.exists())
            file.mkdir();
    }

    /**
     * Because the method is synchronized, concurrent first calls still produce a single instance.
     */
    public static synchronized ImageManager getInstance(){
        if(_instance == null){
            _instance = new ImageManager();
        }
        return _instance;
    }

    /**
     * Produces a new name from the current epoch milliseconds on each call, such as
     * ".../suregna-task/<millis>.jpg". It neither creates the file nor changes imagePath.
     */
    public String getImagePath(){
        return this.path+"/"+(new Date()).getTime()+".jpg";
    }

    /**
     * Appends data[0..length) to the log file. A length outside data's bounds makes
     * RandomAccessFile.write throw IndexOutOfBoundsException, which is not an IOException and so
     * is not caught here.
     */
    public boolean saveBlock(byte[] data,int length){
        File _path = new File(this.path);
        if(!_path.exists())
            _path.mkdir();
        RandomAccessFile raf = null;
        // The log name is chosen only while logPath is null. Later calls reuse it, so successive
        // blocks join in call order.
        if(this.logPath == null){
            this.logPath = this.path+"/log_"+(new Date()).getTime()+".zip";
        }
        File file = new File(this.logPath);
        if(!file.exists()){
            try {
                if(!file.createNewFile()){
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        try {
            raf = new RandomAccessFile(this.logPath,"rw");
            // Writing at the current length means each block is appended after the earlier ones
            // instead of overwriting them.
            long pos = raf.length();
            Log.e("IMAGE", "saveBlock: "+pos);
            raf.seek(pos);
            raf.write(data,0,length);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("IMAGE", "saveBlock: "+e.getMessage());
            return false;
        }finally {
            if(raf!=null){
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("IMAGE", "saveBlock: "+e.getMessage());
                }
            }
        }
        // False comes from failing to create, open or write the file. Errors are also logged.
        return true;
    }

    /**
     * Returns null before the first saveBlock and after cleanLogPath.
     */
    public String getLogPath(){
        return this.logPath;
    }

    /**
     * The next saveBlock starts a new log file named with a fresh timestamp. The previous file is
     * left on disk.
     */
    public void cleanLogPath(){
        this.logPath = null;
    }

    /**
     * Returns false for a null token or for a total of 0 or less, and in that case leaves every
     * field unchanged.
     */
    public boolean setImageInfo(String token,int total){
        if(token == null || total <= 0){
            return false;
        }
        // Tokens are compared ignoring case. For example, "A1" with total 500 after "a1" with
        // total 500 keeps the current file and saveLength, so appending continues. A different
        // total of 600 restarts both.
        if(!(token.equalsIgnoreCase(this.token) && total ==this.totalLength)){
            this.token = token;
            this.totalLength = total;
            this.saveLength = 0;
            File path = new File(this.path);
            if(!path.exists()){
                path.mkdir();
            }
            // For example, token "a1" gives ".../suregna-task/image_a1". An existing file at that
            // path is deleted, so saveImage starts from an empty file.
            this.imagePath = this.path+"/image_"+this.token;
            new File(this.imagePath).delete();
        }
        return true;
    }

    /**
     * Inside this class, totalLength is read only by setImageInfo's comparison.
     */
    private int totalLength;
    /**
     * Counts the bytes appended since the last reset. It is not read back from the file on disk.
     */
    private int saveLength;

    public int getSaveLength() {
        return saveLength;
    }

    /**
     * Returns false until setImageInfo has set imagePath.
     */
    public boolean saveImage(byte[] data,int length){
        if(this.imagePath ==null || data==null){
            return false;
        }
        File file = new File(this.imagePath);
        if(!file.exists()){
            try {
                if(!file.createNewFile()){
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(this.imagePath,"rw");
            raf.seek(raf.length());
            raf.write(data,0,length);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }finally {
            if(raf!=null){
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Added only after a successful write, and never capped at totalLength. For example, total
        // 1000 followed by blocks of 600 and 600 leaves saveLength at 1200.
        this.saveLength+=length;
        return true;
    }

    public String getSaveImagePath(){
        return this.imagePath;
    }
}
