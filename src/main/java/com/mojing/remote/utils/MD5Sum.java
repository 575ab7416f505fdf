/*
 * Computes a file's MD5 by streaming it through MessageDigest in 8 KB chunks, so memory use stays
 * fixed whatever the file size.
 */
package com.mojing.remote.utils;

import android.util.Log;

import com.cyveto.mj.sdk.controller.utils.ByteUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Sum {

    private static final String TAG = "MD5Sum";

    /**
     * MD5 of the file's content as 32 lowercase hex characters, or null when the file cannot be
     * read.
     */
    public String getFileMD5Sum(File file) {
        // try-with-resources closes the stream on every path, including a failed read.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return ByteUtil.bytes2hex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.i("GvrController", TAG + " getFileMD5Sum failed: " + e.getMessage());
            return null;
        }
    }
}
