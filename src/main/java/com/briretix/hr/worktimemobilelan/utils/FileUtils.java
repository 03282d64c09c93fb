/*
 * Turns a bitmap into the snapshot text that PhotoHandler's directory holds and reads such files
 * back. Files are found only through PhotoHandler.getDir.
 */
package com.briretix.hr.worktimemobilelan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Snapshot files hold the picture as base64 text of a JPEG: BitmapToBase64Bytes makes that text
 * and getBase64 reads it back as it is.
 */
public class FileUtils {

    private static final int JPEG_QUALITY = 80;

    public static byte[] BitmapToBase64Bytes(Bitmap bitmap) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG quality 80 out of 100 gives smaller files at some loss of detail.
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
        // NO_WRAP keeps the text on one line, without a break every 76 characters, so it can go
        // into a request unchanged.
        return Base64.encode(jpeg.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The base64 text of the named snapshot file, or "" when there is no such file.
     */
    public static String getBase64(Context context, String fileName) {
        File file = new File(PhotoHandler.getDir(context), fileName);
        if (!file.exists()) {
            return "";
        }
        try {
            FileInputStream in = new FileInputStream(file);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                content.write(buffer, 0, read);
            }
            in.close();
            // Base64 text is pure ASCII, so decoding it as US-ASCII returns the text unchanged.
            return new String(content.toByteArray(), StandardCharsets.US_ASCII);
        } catch (IOException e) {
            // A read error returns the same "" as a missing file, so callers cannot tell the two
            // apart.
            e.printStackTrace();
            return "";
        }
    }
}
