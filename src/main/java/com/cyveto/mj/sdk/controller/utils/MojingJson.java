package com.cyveto.mj.sdk.controller.utils;

import android.content.Context;
import android.util.Log;

import com.cyveto.mj.sdk.gvr.vrcore.utils.AssetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the partner configuration: the asset ASSET_NAME holds base64 text encrypted with
 * AESHelper's key and chain (both derived from the application label). Decrypted, it is a JSON
 * object:
 * <pre>
 * {"PackageName":"...",
 *  "GlassesInfoListM":["..."], "GlassesInfoListP":["..."], "GlassesInfoListG":["..."]}
 * </pre>
 * PackageName is required; a missing list is read as empty. The app ships no such asset.
 */
public class MojingJson {
    private static final String TAG = "MojingJson";
    private static final String ASSET_NAME = "mojing.json";

    /** Null when the context is null or the asset is absent, does not decrypt or does not parse. */
    public static JsonHelper getJsonHelper(Context context) {
        if (context == null) {
            return null;
        }
        String content;
        try {
            // An absent asset throws IOException here. This is the expected case, so it is logged
            // at info level only.
            content = AssetUtil.loadAssetFileAsString(context, ASSET_NAME);
        } catch (IOException e) {
            Log.i("GvrController", TAG + " no partner configuration (" + ASSET_NAME + ").");
            return null;
        }
        try {
            // Surrounding whitespace, such as a trailing newline in the asset, is trimmed before
            // decoding. Key and chain both come from the same context.
            String json = AESHelper.AESDncode(AESHelper.getKey(context), content.trim(),
                    AESHelper.getChain(context));
            // A null result from the decryption counts as "does not decrypt", the same as a thrown
            // exception.
            if (json == null) {
                Log.i("GvrController", TAG + " partner configuration does not decrypt.");
                return null;
            }
            return parse(json);
        } catch (JSONException e) {
            Log.i("GvrController", TAG + " partner configuration does not parse: " + e.getMessage());
        } catch (RuntimeException e) {
            // bad base64, no key (no application label) or a key of the wrong size
            Log.i("GvrController", TAG + " partner configuration does not decrypt: " + e);
        }
        // Reached only after one of the caught exceptions above.
        return null;
    }

    private static JsonHelper parse(String json) throws JSONException {
        JSONObject jo = new JSONObject(json);
        // getString throws when PackageName is absent, so the whole configuration is rejected, not
        // just that field.
        return new JsonHelper(jo.getString("PackageName"),
                readList(jo, "GlassesInfoListM"),
                readList(jo, "GlassesInfoListP"),
                readList(jo, "GlassesInfoListG"));
    }

    private static List<String> readList(JSONObject jo, String key) throws JSONException {
        List<String> list = new ArrayList<>();
        // optJSONArray gives null when the key is missing or is not an array. That case yields an
        // empty list.
        JSONArray ja = jo.optJSONArray(key);
        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                // An entry that getString refuses throws out of parse, so getJsonHelper returns
                // null for the whole file.
                list.add(ja.getString(i));
            }
        }
        return list;
    }
}
