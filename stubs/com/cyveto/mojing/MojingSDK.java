/* Stand-in for the Mojing SDK's glasses database (not the real library): only the members this app calls, answered from mojing_glasses.json beside this class. */
package com.cyveto.mojing;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;

/**
 * The data file holds {"ManufacturerList":[{..., "ProductList":[{..., "GlassList":[{...}]}]}]}.
 * Each list call answers one level of that tree as {"<Name>List":[...]}, the entries without
 * their nested list and without the stand-in's own "Code" field. Failures are answered as a
 * string containing "ERROR", never thrown. The language argument is accepted and ignored: the
 * data file holds one Display name per entry.
 */
public class MojingSDK {

    private static final String TAG = "MojingSDK";

    private static final String DATA_FILE = "mojing_glasses.json";

    private static boolean initSDK = false;

    private static JSONArray manufacturers;

    private static String defaultGlassKey;

    public static synchronized boolean GetInitSDK() {
        return initSDK;
    }

    public static synchronized boolean Init(Context context) {
        initSDK = loadData() != null;
        Log.i(TAG, "Init " + initSDK);
        return initSDK;
    }

    public static synchronized String GetManufacturerList(String lang) {
        JSONArray data = loadData();
        if (data == null) {
            return error("no glasses data");
        }
        return list("ManufacturerList", data);
    }

    public static synchronized String GetProductList(String manufacturerKey, String lang) {
        JSONObject manufacturer = findByKey(loadData(), manufacturerKey);
        if (manufacturer == null) {
            return error("unknown manufacturer key " + manufacturerKey);
        }
        return list("ProductList", manufacturer.optJSONArray("ProductList"));
    }

    public static synchronized String GetGlassList(String productKey, String lang) {
        JSONArray data = loadData();
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject product = findByKey(data.optJSONObject(i).optJSONArray("ProductList"), productKey);
                if (product != null) {
                    return list("GlassList", product.optJSONArray("GlassList"));
                }
            }
        }
        return error("unknown product key " + productKey);
    }

    /**
     * {"Manufacturer":{...},"Product":{...},"Glass":{...}} for a glass KEY.
     */
    public static synchronized String GetGlassInfo(String glassKey, String lang) {
        JSONObject[] found = findGlass(glassKey, null);
        if (found == null) {
            return error("unknown glass key " + glassKey);
        }
        try {
            JSONObject info = new JSONObject();
            info.put("Manufacturer", entry(found[0]));
            info.put("Product", entry(found[1]));
            info.put("Glass", entry(found[2]));
            return info.toString();
        } catch (JSONException e) {
            return error(e.toString());
        }
    }

    /**
     * The KEY of the glass whose "Code" in the data file is glassCode. The product code is not
     * used (the app passes "").
     */
    public static synchronized String GenerationGlassKey(String productCode, String glassCode) {
        JSONObject[] found = findGlass(null, glassCode);
        if (found == null) {
            return error("unknown glass code " + glassCode);
        }
        return found[2].optString("KEY");
    }

    /**
     * Keeps the key as the default glasses; GetDefaultMojingWorld answers it.
     */
    public static synchronized void SetDefaultMojingWorld(String glassKey) {
        Log.i(TAG, "SetDefaultMojingWorld " + glassKey);
        defaultGlassKey = glassKey;
    }

    /**
     * The key last given to SetDefaultMojingWorld, or null when none was.
     */
    public static synchronized String GetDefaultMojingWorld() {
        return defaultGlassKey;
    }

    private static JSONArray loadData() {
        if (manufacturers != null) {
            return manufacturers;
        }
        InputStream in = MojingSDK.class.getResourceAsStream(DATA_FILE);
        if (in == null) {
            Log.i(TAG, DATA_FILE + " not found");
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            manufacturers = new JSONObject(out.toString("UTF-8")).getJSONArray("ManufacturerList");
        } catch (Exception e) {
            Log.i(TAG, "cannot read " + DATA_FILE + ": " + e);
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
        return manufacturers;
    }

    /**
     * {manufacturer, product, glass} of the first glass matching the key, or (key null) the code.
     */
    private static JSONObject[] findGlass(String glassKey, String glassCode) {
        JSONArray data = loadData();
        if (data == null) {
            return null;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject manufacturer = data.optJSONObject(i);
            JSONArray products = manufacturer.optJSONArray("ProductList");
            for (int j = 0; products != null && j < products.length(); j++) {
                JSONObject product = products.optJSONObject(j);
                JSONArray glasses = product.optJSONArray("GlassList");
                for (int k = 0; glasses != null && k < glasses.length(); k++) {
                    JSONObject glass = glasses.optJSONObject(k);
                    boolean match = glassKey != null
                            ? glassKey.equals(glass.optString("KEY", null))
                            : glassCode != null && glassCode.equals(glass.optString("Code", null));
                    if (match) {
                        return new JSONObject[]{manufacturer, product, glass};
                    }
                }
            }
        }
        return null;
    }

    private static JSONObject findByKey(JSONArray array, String key) {
        if (array == null || key == null || key.isEmpty()) {
            return null;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && key.equals(item.optString("KEY", null))) {
                return item;
            }
        }
        return null;
    }

    private static String list(String name, JSONArray source) {
        try {
            JSONArray answer = new JSONArray();
            for (int i = 0; source != null && i < source.length(); i++) {
                answer.put(entry(source.getJSONObject(i)));
            }
            return new JSONObject().put(name, answer).toString();
        } catch (JSONException e) {
            return error(e.toString());
        }
    }

    /** A copy of one entry without its nested list and without the stand-in's "Code". */
    private static JSONObject entry(JSONObject source) throws JSONException {
        JSONObject copy = new JSONObject();
        Iterator<String> names = source.keys();
        while (names.hasNext()) {
            String name = names.next();
            if (!name.endsWith("List") && !"Code".equals(name)) {
                copy.put(name, source.get(name));
            }
        }
        return copy;
    }

    private static String error(String message) {
        return "{\"ERROR\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }
}
