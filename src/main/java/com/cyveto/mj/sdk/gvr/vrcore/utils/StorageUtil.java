package com.cyveto.mj.sdk.gvr.vrcore.utils;

import android.os.Environment;

import java.io.File;

public class StorageUtil {

    /**
     * The external storage root, where the selected glasses files are kept.
     */
    public static File getSdcardDir() {
        // This is the shared external root, not an app-specific directory such as
        // getExternalCacheDir.
        return Environment.getExternalStorageDirectory();
    }
}
