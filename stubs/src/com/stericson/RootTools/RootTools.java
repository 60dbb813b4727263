/*
 * Stand-in for the RootTools library (not served by any registry). Root is available when an su
 * binary exists in one of the device's system binary folders; the copy is a plain file copy (there
 * is nothing to remount or to preserve).
 */
package com.stericson.RootTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RootTools {
    private static final String[] SU_FOLDERS = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sbin/", "/vendor/bin/"};

    public static boolean isRootAvailable() {
        for (String folder : SU_FOLDERS) {
            if (new File(folder + "su").exists())
                return true;
        }
        return false;
    }

    public static boolean copyFile(String source, String destination, boolean remountAsRw, boolean preserveFileAttributes) {
        try {
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(destination);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
