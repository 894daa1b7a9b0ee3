/*
 * Writes a single line to a file, either appending or replacing its contents, and creates missing
 * parent folders first. It returns false when opening the file fails.
 */
package com.bramefen.generalutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class FileUtil {

    /**
     * Writes one line to the file, creating its folder first. append=false starts the file anew.
     */
    public static boolean writeExternalStorage(File file, String line, boolean append) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        PrintStream printStream = null;
        try {
            printStream = new PrintStream(new FileOutputStream(file, append));
            printStream.println(line);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The stream stays null if opening threw, so close runs only on a stream that was
            // created.
            if (printStream != null) {
                printStream.close();
            }
        }
    }
}
