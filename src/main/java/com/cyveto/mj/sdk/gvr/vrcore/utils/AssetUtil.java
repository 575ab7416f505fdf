package com.cyveto.mj.sdk.gvr.vrcore.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class AssetUtil {

    /**
     * Reads a bundled asset as UTF-8 text; an absent asset throws IOException.
     */
    public static String loadAssetFileAsString(Context context, String fileName) throws IOException {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = context.getAssets().open(fileName)) {
            return FileUtil.readString(in);
        }
    }
}
