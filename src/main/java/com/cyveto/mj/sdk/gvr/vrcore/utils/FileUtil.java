package com.cyveto.mj.sdk.gvr.vrcore.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * Reads the whole file as UTF-8 text; null when the file is absent or cannot be read.
     */
    public static String readFileString(File file) {
        // isFile is false for directories as well as absent paths.
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return readString(in);
        } catch (IOException e) {
            Log.i("GvrController", TAG + " readFileString failed file=" + file + ",e=" + e);
            return null;
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text.
     */
    static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        // Decoded once at the end, so a multi-byte UTF-8 character split across two reads stays
        // whole.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Replaces the file's content with the text in UTF-8, creating missing parent folders.
     */
    public static void writeFileString(String content, File file) {
        // A null content or file writes nothing and leaves any old file as it was.
        if (content == null || file == null) {
            return;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is ignored. If the folders could not be made, the open below fails
            // and is logged.
            parent.mkdirs();
        }
        // false means truncate: the old content is replaced, not appended to.
        try (OutputStream out = new FileOutputStream(file, false)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.i("GvrController", TAG + " writeFileString failed file=" + file + ",e=" + e);
        }
    }
}
