/*
 * Keeps the chosen VR viewer profile by joining two catalogs: a glasses list fetched over the
 * network, with a bundled asset as fallback, parsed into GlassesNetBean entries, and a
 * manufacturer, product and glass tree read from MojingSDK into GlassesSdkBean entries. Entries
 * are matched by comparing company_id, product_id and lens_id with the SDK manufacturer, product
 * and glass IDs. A selected pair is written as two JSON files in the sdcard directory, set as the
 * SDK default, and turned into GvrViewerParams that HeadMountedDisplayManager applies. Stored-file
 * reads and writes, plus the selection work after a list arrives, are queued through GlassesProxy.
 */
package com.cyveto.mj.sdk.gvr.vrcore.utils;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.cyveto.mj.sdk.gvr.vrcore.entity.GlassesNetBean;
import com.cyveto.mj.sdk.gvr.vrcore.entity.GlassesSdkBean;
import com.cyveto.mojing.MojingSDK;
import com.google.vr.sdk.base.GvrViewerParams;
import com.google.vr.sdk.base.HeadMountedDisplayManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and no fields hold selection state, so the two stored JSON files are the
 * only state that persists between calls.
 */
public class GlassesManager {

    /**
     * Used only as a prefix for the console output in createGvrViewerParams.
     */
    private static final String TAG = GlassesManager.class.getSimpleName();

    /**
     * Builds one GlassesNetBean per array element. An element that lacks any of the six required
     * keys throws JSONException, is logged and skipped, and the loop goes on. For example, three
     * elements where one has no lens_id yield a list of two. The callback gets the list even when
     * it is empty, and with a null callback the parsed list is dropped.
     */
    private static void parseGlassesData(JSONArray jsonData, LoadGlassesDataCallback callback) {
        List<GlassesNetBean> dataBeanList = new ArrayList<GlassesNetBean>();
        for (int i = 0; i < jsonData.length(); i++) {
            try {
                JSONObject jsonBean = jsonData.getJSONObject(i);

                // The bean is added only after every required read succeeds, so a partly filled
                // bean from a failing element never reaches the list.
                GlassesNetBean dataBean = new GlassesNetBean();
                dataBean.setGlass_id(jsonBean.getString("glass_id"));
                dataBean.setGlass_type(jsonBean.getString("glass_type"));
                dataBean.setGlass_name(jsonBean.getString("glass_name"));

                dataBean.setCompany_id(jsonBean.getString("company_id"));
                dataBean.setProduct_id(jsonBean.getString("product_id"));
                dataBean.setLens_id(jsonBean.getString("lens_id"));

                // The thumbnail and brand fields are optional, so their setters run only when the
                // key is present and otherwise keep the bean's defaults.
                if(jsonBean.has("glass_thumb")){
                    dataBean.setGlass_thumb(jsonBean.getString("glass_thumb"));
                }
                if(jsonBean.has("glass_brand_id")){
                    dataBean.setGlass_brand_id(jsonBean.getString("glass_brand_id"));
                }
                if(jsonBean.has("glass_brand_name")){
                    dataBean.setGlass_brand_name(jsonBean.getString("glass_brand_name"));
                }

                dataBeanList.add(dataBean);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (callback != null) {
            Log.i("GvrController", "callback 0");

            callback.onResult(dataBeanList);
        }
    }

    /**
     * Reads the bundled asset glasses.json, which has the same shape as the network reply: an
     * object holding a "data" array. An empty array, a missing asset, bad JSON or a missing "data"
     * key all end in an empty list. This is the last fallback and never goes back to the network.
     */
    private static void loadLocalGlassesData(Context context, LoadGlassesDataCallback callback) {
        try {
            String strJson = AssetUtil.loadAssetFileAsString(context, "glasses.json");
            JSONObject jsonResult = new JSONObject(strJson);
            JSONArray jsonData = jsonResult.getJSONArray("data");
            // org.json's getJSONArray throws instead of returning null when the key is absent, so
            // that case reaches the catch below, not the else branch.
            if (jsonData != null && jsonData.length() > 0) {
                Log.i("GvrController", "callback 3");

                parseGlassesData(jsonData, callback);
            } else {
                Log.i("GvrController", "callback 1");

                // Unlike parseGlassesData, this path calls the callback without a null check, so
                // callers must pass a non-null callback.
                callback.onResult(new ArrayList<GlassesNetBean>());
            }
        } catch (Exception e) {
            Log.i("GvrController", "callback 2");
            callback.onResult(new ArrayList<GlassesNetBean>());
        }
    }

    /**
     * Entry point for loading the list. With no network it goes straight to the asset. Otherwise
     * it sends the request, and a transport error, an empty "data" array or a reply that cannot be
     * parsed all fall back to the asset.
     */
    public static void loadNetGlassesData(final Context context, final LoadGlassesDataCallback callback) {
        Log.i("GvrController", "loadNetGlassesData");
        if (!NetworkUtil.networkEnable(context)) {
            loadLocalGlassesData(context, callback);
            return;
        }
        NetRequestUtil.getGlassesData(new OkHttpUtil.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                loadLocalGlassesData(context, callback);

            }
            @Override
            public void onResponse(String result, String url) {
                try {
                    Log.i("GvrController", "result=" + result);
                    JSONObject jsonResult = new JSONObject(result);
                    JSONArray jsonData = jsonResult.getJSONArray("data");
                    // A non-empty array is parsed even if every element then fails to parse, which
                    // gives an empty list and no asset fallback. Only an empty array switches to
                    // the asset.
                    if (jsonData != null && jsonData.length() > 0) {
                        Log.i("GvrController", "callback 4");


                        parseGlassesData(jsonData, callback);
                    } else {
                        Log.i("GvrController", "callback 5");

                        loadLocalGlassesData(context, callback);
                    }
                }catch (Exception e){
                    Log.i("GvrController", "callback 6");
                    loadLocalGlassesData(context, callback);

                }

            }

        });
    }

    /**
     * Starts the SDK if it is not running yet, then walks three levels in language "ZH":
     * manufacturers, each manufacturer's products by its KEY, and each product's glasses by its
     * KEY. The result is one flat bean per glass that also carries its parents' ID, Display and
     * KEY. For example, two manufacturers with three products each and one glass per product give
     * six beans. JSON parse failures and missing ID keys propagate to the caller as exceptions.
     */
    public static List<GlassesSdkBean> loadSdkGlassesData(Context context) throws Exception {
        if (!MojingSDK.GetInitSDK()) {
            MojingSDK.Init(context);
        }
        List<GlassesSdkBean> glassesSdkBeanList = new ArrayList<>();
        String manufacturerJson = MojingSDK.GetManufacturerList("ZH");
        // A null top-level reply, or one that contains the text "ERROR" anywhere, gives an empty
        // list. The same substring test guards each lower level.
        if (manufacturerJson != null && !manufacturerJson.contains("ERROR")) {
            JSONArray manufacturerJa = new JSONObject(manufacturerJson).getJSONArray("ManufacturerList");
            // This early return gives the same empty list as falling through the loop would.
            if (manufacturerJa == null || manufacturerJa.length() == 0) {
                return glassesSdkBeanList;
            }
            for (int i = 0; i < manufacturerJa.length(); i++) {
                JSONObject manufacturerJo = manufacturerJa.getJSONObject(i);
                String manufacturerId = manufacturerJo.getString("ID");
                // ID is required, while Display and KEY default to an empty string. A manufacturer
                // without a KEY is still queried, with an empty key.
                String manufacturerName = "";
                if (manufacturerJo.has("Display")) {
                    manufacturerName = manufacturerJo.getString("Display");
                }
                String manufacturerKey = "";
                if (manufacturerJo.has("KEY")) {
                    manufacturerKey = manufacturerJo.getString("KEY");
                }

                String productJson = MojingSDK.GetProductList(manufacturerKey, "ZH");
                if (productJson != null && !productJson.contains("ERROR")) {
                    JSONArray productJa = new JSONObject(productJson).getJSONArray("ProductList");
                    if (productJa == null || productJa.length() == 0) {
                        // Skips only this manufacturer; the outer loop goes on with the next one.
                        continue;
                    }
                    for (int j = 0; j < productJa.length(); j++) {
                        JSONObject productJo = productJa.getJSONObject(j);
                        String productId = productJo.getString("ID");
                        String productName = "";
                        if (productJo.has("Display")) {
                            productName = productJo.getString("Display");
                        }
                        String productKey = "";
                        if (productJo.has("KEY")) {
                            productKey = productJo.getString("KEY");
                        }
                        String glassJson = MojingSDK.GetGlassList(productKey, "ZH");
                        if (glassJson != null && !glassJson.contains("ERROR")) {
                            JSONArray glassJa = new JSONObject(glassJson).getJSONArray("GlassList");
                            if (glassJa == null || glassJa.length() == 0) {
                                // Skips only this product; the other products and manufacturers
                                // are still walked.
                                continue;
                            }
                            for (int k = 0; k < glassJa.length(); k++) {
                                JSONObject glassJo = glassJa.getJSONObject(k);
                                String glassId = glassJo.getString("ID");
                                String glassName = "";
                                if (glassJo.has("Display")) {
                                    glassName = glassJo.getString("Display");
                                }
                                String glassKey = "";
                                if (glassJo.has("KEY")) {
                                    glassKey = glassJo.getString("KEY");
                                }
                                String DURL = "";
                                if (glassJo.has("DURL")) {
                                    DURL = glassJo.getString("DURL");
                                }
                                // A missing or zero DDScale becomes 1, so createGvrViewerParams
                                // leaves the lens distances unchanged. A value of 0.95 is kept as
                                // it is, and so are negative values.
                                double DDScale = 0;
                                if (glassJo.has("DDScale")) {
                                    DDScale = glassJo.getDouble("DDScale");
                                }
                                if (DDScale == 0) {
                                    DDScale = 1;
                                }

                                GlassesSdkBean glassesSdkBean = new GlassesSdkBean();
                                glassesSdkBean.setManufactureID(manufacturerId);
                                glassesSdkBean.setManufacturerName(manufacturerName);
                                glassesSdkBean.setManufacturerKey(manufacturerKey);
                                glassesSdkBean.setProductID(productId);
                                glassesSdkBean.setProductName(productName);
                                glassesSdkBean.setProductKey(productKey);
                                glassesSdkBean.setGlassesID(glassId);
                                glassesSdkBean.setGlassesName(glassName);
                                glassesSdkBean.setGlassesKey(glassKey);
                                glassesSdkBean.setDURL(DURL);
                                glassesSdkBean.setDDScale(DDScale);
                                glassesSdkBeanList.add(glassesSdkBean);
                            }
                        }

                    }

                }

            }
        } else {
            return glassesSdkBeanList;
        }

        return glassesSdkBeanList;
    }

    /**
     * Looks up one glass by key. The reply is a single object with nested Manufacturer, Product
     * and Glass objects instead of the three lists, and Glass also holds DURL and DDScale. It
     * returns null for an empty or "ERROR" reply, or when a nested object or an ID is missing.
     * Unlike loadSdkGlassesData, it does not call MojingSDK.Init first.
     */
    public static GlassesSdkBean getGlassesInfo(String strKey) {
        String infoJson = MojingSDK.GetGlassInfo(strKey, "ZH");
        if (!TextUtils.isEmpty(infoJson) && !infoJson.contains("ERROR")) {
            try {
                JSONObject jsonObj = new JSONObject(infoJson);
                String className = "";
                if (jsonObj.has("ClassName")) {
                    className = jsonObj.getString("ClassName");
                }
                String releaseDate = "";
                if (jsonObj.has("ReleaseDate")) {
                    releaseDate = jsonObj.getString("ReleaseDate");
                }
                // getJSONObject throws when Manufacturer, Product or Glass is absent, and the
                // catch then turns that into a null result.
                JSONObject manufObj = jsonObj.getJSONObject("Manufacturer");
                String manufacturerId = manufObj.getString("ID");
                String manufacturerName = "";
                if (manufObj.has("Display")) {
                    manufacturerName = manufObj.getString("Display");
                }
                String manufacturerKey = "";
                if (manufObj.has("KEY")) {
                    manufacturerKey = manufObj.getString("KEY");
                }
                JSONObject productObj = jsonObj.getJSONObject("Product");
                String productId = productObj.getString("ID");
                String productName = "";
                if (productObj.has("Display")) {
                    productName = productObj.getString("Display");
                }
                String productKey = "";
                if (productObj.has("KEY")) {
                    productKey = productObj.getString("KEY");
                }
                JSONObject GlassObj = jsonObj.getJSONObject("Glass");
                String glassId = GlassObj.getString("ID");
                String glassName = "";
                if (GlassObj.has("Display")) {
                    glassName = GlassObj.getString("Display");
                }
                String glassKey = "";
                if (GlassObj.has("KEY")) {
                    glassKey = GlassObj.getString("KEY");
                }
                String DURL = "";
                if (GlassObj.has("DURL")) {
                    DURL = GlassObj.getString("DURL");
                }
                double DDScale = 0;
                if (GlassObj.has("DDScale")) {
                    DDScale = GlassObj.getDouble("DDScale");
                }
                // The same rule as the catalog walk: a zero or missing scale means 1.
                if (DDScale == 0) {
                    DDScale = 1;
                }

                GlassesSdkBean glassesSdkBean = new GlassesSdkBean();
                glassesSdkBean.setManufactureID(manufacturerId);
                glassesSdkBean.setManufacturerName(manufacturerName);
                glassesSdkBean.setManufacturerKey(manufacturerKey);
                glassesSdkBean.setProductID(productId);
                glassesSdkBean.setProductName(productName);
                glassesSdkBean.setProductKey(productKey);
                glassesSdkBean.setGlassesID(glassId);
                glassesSdkBean.setGlassesName(glassName);
                glassesSdkBean.setGlassesKey(glassKey);
                glassesSdkBean.setDURL(DURL);
                glassesSdkBean.setDDScale(DDScale);
                return glassesSdkBean;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * Adds the bean's DURL to a fixed config URI prefix and lets GvrViewerParams.createFromUri
     * decode it. Both the screen-to-lens distance and the inter-lens distance are then multiplied
     * by DDScale. For example, an inter-lens distance of 0.064 with a DDScale of 0.9 becomes
     * 0.0576. It returns null when DURL is empty, and the bean itself must be non-null.
     */
    public static GvrViewerParams createGvrViewerParams(GlassesSdkBean glassesSdkBean) {
        String DURL = glassesSdkBean.getDURL();
        if (TextUtils.isEmpty(DURL)) {
            return null;
        }
        DURL = "http://google.com/cardboard/cfg?p=" + DURL;
        // Narrowed to float because the GvrViewerParams setters take float values.
        float DDScale = (float) glassesSdkBean.getDDScale();
        GvrViewerParams gvrViewerParams = GvrViewerParams.createFromUri(Uri.parse(DURL));

        // 修改镜片焦距
        gvrViewerParams.setScreenToLensDistance(gvrViewerParams.getScreenToLensDistance() * DDScale);

        // 修改镜片间距
        gvrViewerParams.setInterLensDistance(gvrViewerParams.getInterLensDistance() * DDScale);

        // Console output only; the values already set on gvrViewerParams do not depend on it.
        System.out.println(TAG + "  DURL=" + DURL);
        System.out.println(TAG + "  DDScale=" + DDScale);
        System.out.println(TAG + "  改变后的screenToLensDistance=" + gvrViewerParams.getScreenToLensDistance());
        System.out.println(TAG + "  改变后的interLensDistance=" + gvrViewerParams.getInterLensDistance());
        System.out.println(TAG + "  GlassesKey=" + glassesSdkBean.getGlassesKey());
        return gvrViewerParams;
    }

    /**
     * Asks the SDK to build a key from glassCode, passing an empty string as the first argument.
     * It keeps the key only if getGlassesInfo can turn it into a full record, and otherwise
     * returns an empty string, not null.
     */
    public static String getGenerationGlassKey(String productcode, String glassCode) {
        String glassKey = MojingSDK.GenerationGlassKey("", glassCode);
        if (!TextUtils.isEmpty(glassKey) && !glassKey.contains("ERROR")) {
            GlassesSdkBean info = getGlassesInfo(glassKey);
            if (info != null) {
                return glassKey;
            }
        }
        return "";
    }

    /**
     * Queues a write of each non-null bean as JSON to the hidden files .glassesNetBean and
     * .glassesSdkBean in the sdcard directory, replacing their contents. A null bean leaves its
     * file as it was. The method returns before the write runs.
     */
    public static void saveGlassesBean(final GlassesNetBean dataBean, final GlassesSdkBean glassesSdkBean) {
        GlassesProxy.getInstance().addProxyRunnable(new SingleThreadProxy.ProxyRunnable() {
            @Override
            public void run() {
                if(dataBean != null) {
                    try {
                        JSONObject glassJo = new JSONObject();

                        glassJo.put("glass_id", dataBean.getGlass_id());
                        glassJo.put("glass_type", dataBean.getGlass_type());
                        glassJo.put("glass_name", dataBean.getGlass_name());
                        // With org.json, putting a null value removes the key, so absent optional
                        // fields are left out and the reader's has() checks skip them.
                        glassJo.put("glass_thumb", dataBean.getGlass_thumb());
                        glassJo.put("glass_brand_id", dataBean.getGlass_brand_id());
                        glassJo.put("glass_brand_name", dataBean.getGlass_brand_name());

                        glassJo.put("company_id", dataBean.getCompany_id());
                        glassJo.put("product_id", dataBean.getProduct_id());
                        glassJo.put("lens_id", dataBean.getLens_id());

                        // Persisted so that getGlassesNetBean and resetSelected can restore the
                        // flag later.
                        glassJo.put("isSelected", dataBean.isSelected());

                        File file = new File(StorageUtil.getSdcardDir(), ".glassesNetBean");
                        FileUtil.writeFileString(glassJo.toString(), file);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(glassesSdkBean != null) {
                    try {
                        JSONObject glassJo = new JSONObject();

                        glassJo.put("ManufactureID", glassesSdkBean.getManufactureID());
                        glassJo.put("ManufacturerName", glassesSdkBean.getManufacturerName());
                        glassJo.put("ManufacturerKey", glassesSdkBean.getManufacturerKey());
                        glassJo.put("ProductID", glassesSdkBean.getProductID());
                        glassJo.put("ProductName", glassesSdkBean.getProductName());
                        // This key is spelled with a lower-case p, unlike the keys around it, and
                        // getGlassesSdkBean reads the same spelling, so a rename must change both
                        // places.
                        glassJo.put("productKey", glassesSdkBean.getProductKey());
                        glassJo.put("GlassesID", glassesSdkBean.getGlassesID());
                        glassJo.put("GlassesName", glassesSdkBean.getGlassesName());
                        glassJo.put("GlassesKey", glassesSdkBean.getGlassesKey());
                        glassJo.put("DURL", glassesSdkBean.getDURL());
                        glassJo.put("DDScale", glassesSdkBean.getDDScale());

                        File file = new File(StorageUtil.getSdcardDir(), ".glassesSdkBean");
                        FileUtil.writeFileString(glassJo.toString(), file);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Reads .glassesSdkBean through GlassesProxy.addProxyExecute, whose return value is the result
     * of execute. Every key is read with a required getter, so a missing file, empty text or any
     * absent key gives null. Files written by saveGlassesBean store Display and KEY values as
     * strings, even empty ones.
     */
    public static GlassesSdkBean getGlassesSdkBean() {
        return GlassesProxy.getInstance().addProxyExecute(new SingleThreadProxy.ProxyExecute<GlassesSdkBean>() {
            @Override
            public GlassesSdkBean execute() {
                File file = new File(StorageUtil.getSdcardDir(), ".glassesSdkBean");
                String strJson = FileUtil.readFileString(file);
                if (!TextUtils.isEmpty(strJson)) {
                    try {
                        JSONObject glassJo = new JSONObject(strJson);
                        GlassesSdkBean glassesSdkBean = new GlassesSdkBean();
                        glassesSdkBean.setManufactureID(glassJo.getString("ManufactureID"));
                        glassesSdkBean.setManufacturerName(glassJo.getString("ManufacturerName"));
                        glassesSdkBean.setManufacturerKey(glassJo.getString("ManufacturerKey"));
                        glassesSdkBean.setProductID(glassJo.getString("ProductID"));
                        glassesSdkBean.setProductName(glassJo.getString("ProductName"));
                        glassesSdkBean.setProductKey(glassJo.getString("productKey"));
                        glassesSdkBean.setGlassesID(glassJo.getString("GlassesID"));
                        glassesSdkBean.setGlassesName(glassJo.getString("GlassesName"));
                        glassesSdkBean.setGlassesKey(glassJo.getString("GlassesKey"));
                        glassesSdkBean.setDURL(glassJo.getString("DURL"));
                        glassesSdkBean.setDDScale(glassJo.getDouble("DDScale"));

                        return glassesSdkBean;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        });
    }

    /**
     * The reverse of the net-bean half of saveGlassesBean. The six ID, type and name keys are
     * required. The thumbnail, brand and isSelected keys are optional and keep the bean's defaults
     * when absent. A missing file or bad JSON gives null.
     */
    public static GlassesNetBean getGlassesNetBean() {
        return GlassesProxy.getInstance().addProxyExecute(new SingleThreadProxy.ProxyExecute<GlassesNetBean>() {
            @Override
            public GlassesNetBean execute() {
                File file = new File(StorageUtil.getSdcardDir(), ".glassesNetBean");
                String strJson = FileUtil.readFileString(file);
                if (!TextUtils.isEmpty(strJson)) {
                    try {
                        JSONObject glassJo = new JSONObject(strJson);
                        GlassesNetBean dataBean = new GlassesNetBean();
                        dataBean.setGlass_id(glassJo.getString("glass_id"));
                        dataBean.setGlass_type(glassJo.getString("glass_type"));
                        dataBean.setGlass_name(glassJo.getString("glass_name"));
                        if(glassJo.has("glass_thumb")){
                            dataBean.setGlass_thumb(glassJo.getString("glass_thumb"));
                        }
                        if(glassJo.has("glass_brand_id")){
                            dataBean.setGlass_brand_id(glassJo.getString("glass_brand_id"));
                        }
                        if(glassJo.has("glass_brand_name")){
                            dataBean.setGlass_brand_name(glassJo.getString("glass_brand_name"));
                        }
                        dataBean.setCompany_id(glassJo.getString("company_id"));
                        dataBean.setProduct_id(glassJo.getString("product_id"));
                        dataBean.setLens_id(glassJo.getString("lens_id"));

                        if(glassJo.has("isSelected")){
                            dataBean.setIsSelected(glassJo.getBoolean("isSelected"));
                        }
                        Log.i("GvrController", " read File getGlassesNetBean " + dataBean.getGlass_name());
                        return dataBean;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        });
    }

    /**
     * Checks only that .glassesNetBean exists, not what it holds and not the SDK file, so a
     * net-bean file on its own counts as saved data.
     */
    public static boolean glassDataExists() {
        return GlassesProxy.getInstance().addProxyExecute(new SingleThreadProxy.ProxyExecute<Boolean>() {
            @Override
            public Boolean execute() {
                File file = new File(StorageUtil.getSdcardDir(), ".glassesNetBean");
                return file.exists();
            }
        });
    }

    /**
     * Picks a default viewer. If needJudgeFile is set and a net-bean file exists, the current
     * choice is kept. Otherwise it loads the list and, on the proxy, first tries GLASSES_ID
     * against glass_id. Only if no explicit id is given, or it is not in the list, does it fall
     * back to the viewer mapped from CHANNEL_ID.
     */
    public static void setDefaultGlasses(final Context context, final String CHANNEL_ID, final String GLASSES_ID, final boolean needJudgeFile) {
        if (needJudgeFile) {
            if (glassDataExists()) {
                return;
            }
        }

        loadNetGlassesData(context, new LoadGlassesDataCallback() {
            @Override
            public void onResult(final List<GlassesNetBean> dataBeanList) {
                GlassesProxy.getInstance().addProxyRunnable(new SingleThreadProxy.ProxyRunnable() {
                    @Override
                    public void run() {

                        // An empty GLASSES_ID or "0" counts as no explicit choice and goes
                        // straight to the channel mapping.
                        if (!TextUtils.isEmpty(GLASSES_ID) && !"0".equals(GLASSES_ID)) {
                            for (int i = 0; i < dataBeanList.size(); i++) {
                                GlassesNetBean dataBean = dataBeanList.get(i);
                                if (GLASSES_ID.equals(dataBean.getGlass_id())) {
                                    String company_id = dataBean.getCompany_id();
                                    String product_id = dataBean.getProduct_id();
                                    String lens_id = dataBean.getLens_id();
                                    GlassesSdkBean glassesSdkBean = getGlassesSdkBean(context, company_id, product_id, lens_id);
                                    // no SDK glasses match the ids of the listed entry
                                    if (glassesSdkBean == null) {
                                        // This also skips the channel fallback below, so nothing
                                        // is saved and the stored choice stays as it was.
                                        return;
                                    }
                                    // Only this explicit-id path marks the entry as selected. The
                                    // channel path saves the entry with whatever flag it already
                                    // has.
                                    dataBean.setIsSelected(true);
                                    saveSelectedGlass(context, dataBean, glassesSdkBean);
                                    // Returning here skips the channel fallback, so an explicit id
                                    // always wins when it is found in the list.
                                    return;

                                }
                            }
                        }
                        // For example, channel 238 resolves to the SDK entry whose three IDs are
                        // all "217". The loop below then looks for a list entry with company_id,
                        // product_id and lens_id all set to "217".
                        GlassesSdkBean glassesSdkBean = getGlassesSdkBean(context, CHANNEL_ID);
                        // no SDK glasses match the channel
                        if (glassesSdkBean == null) {
                            return;
                        }
                        // The first list entry matching all three IDs is saved. If none match,
                        // nothing is written.
                        for (int i = 0; i < dataBeanList.size(); i++) {
                            GlassesNetBean dataBean = dataBeanList.get(i);
                            if (glassesSdkBean.getManufactureID().equals(dataBean.getCompany_id()) &&
                                    glassesSdkBean.getProductID().equals(dataBean.getProduct_id()) &&
                                    glassesSdkBean.getGlassesID().equals(dataBean.getLens_id())) {

                                saveSelectedGlass(context, dataBean, glassesSdkBean);
                                return;
                            }
                        }

                    }
                });

            }
        });
    }

    /**
     * Selects a viewer by explicit SDK IDs, whether or not a saved choice exists. It resolves the
     * SDK entry first and then the list entry with the same three IDs. If either lookup fails,
     * nothing is saved.
     */
    public static void setSpecialGlasses(final Context context, final String Manufacture_ID, final String Product_ID, final String Glasses_ID) {
        loadNetGlassesData(context, new LoadGlassesDataCallback() {
            @Override
            public void onResult(final List<GlassesNetBean> dataBeanList) {
                GlassesProxy.getInstance().addProxyRunnable(new SingleThreadProxy.ProxyRunnable() {
                    @Override
                    public void run() {

                        GlassesSdkBean glassesSdkBean = getGlassesSdkBean(context, Manufacture_ID, Product_ID, Glasses_ID);
                        // no SDK glasses match the given ids
                        if (glassesSdkBean == null) {
                            return;
                        }

                        for (int i = 0; i < dataBeanList.size(); i++) {
                            GlassesNetBean dataBean = dataBeanList.get(i);
                            if (glassesSdkBean.getManufactureID().equals(dataBean.getCompany_id()) &&
                                    glassesSdkBean.getProductID().equals(dataBean.getProduct_id()) &&
                                    glassesSdkBean.getGlassesID().equals(dataBean.getLens_id())) {

                                // Copies the isSelected flag from the currently stored file onto
                                // the new entry, so the flag carries over to the new choice. This
                                // read happens inside the proxy task, and the write from
                                // saveSelectedGlass is queued as a separate task after it.
                                resetSelected(dataBean);

                                saveSelectedGlass(context, dataBean, glassesSdkBean);
                                break;
                            }
                        }

                    }
                });

            }
        });

    }

    /**
     * Refreshes the stored SDK data for the same manufacturer, product and glass IDs from the
     * current SDK catalog, while keeping the given net bean unchanged. The three IDs are read on
     * the caller's thread before the task is queued, so oldGlassesSdkBean must be non-null. If
     * there is no match or the SDK fails, the files are left alone.
     */
    public static void updateSpecialGlasses(final Context context, final GlassesNetBean oldGlassesNetBean, final GlassesSdkBean oldGlassesSdkBean) {
        final String oldManufactureID = oldGlassesSdkBean.getManufactureID();
        final String oldProductID = oldGlassesSdkBean.getProductID();
        final String oldGlassesID = oldGlassesSdkBean.getGlassesID();

        GlassesProxy.getInstance().addProxyRunnable(new SingleThreadProxy.ProxyRunnable() {
            @Override
            public void run() {
                try {
                    // The application context is passed so the SDK init inside loadSdkGlassesData
                    // does not hold a reference to a shorter-lived context.
                    List<GlassesSdkBean> glassesSdkBeanList = loadSdkGlassesData(context.getApplicationContext());

                    for (int i = 0; i < glassesSdkBeanList.size(); i++) {
                        GlassesSdkBean newGlassesSdkBean = glassesSdkBeanList.get(i);

                        if (oldManufactureID.equals(newGlassesSdkBean.getManufactureID()) &&
                                oldProductID.equals(newGlassesSdkBean.getProductID()) &&
                                oldGlassesID.equals(newGlassesSdkBean.getGlassesID())) {

                            saveSelectedGlass(context, oldGlassesNetBean, newGlassesSdkBean);

                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Copies the isSelected value from the stored net-bean file onto dataBean, or leaves the bean
     * unchanged if there is no file, no flag or bad JSON. It reads the file directly on the
     * caller's thread, not through GlassesProxy.
     */
    public static void resetSelected(GlassesNetBean dataBean) {
        Log.i("GvrController", " resetSelected" + dataBean);
        File file = new File(StorageUtil.getSdcardDir(), ".glassesNetBean");
        final String strJson = FileUtil.readFileString(file);
        if (!TextUtils.isEmpty(strJson)) {
            try {
                JSONObject glassJo = new JSONObject(strJson);
                if(glassJo.has("isSelected")){
                    dataBean.setIsSelected(glassJo.getBoolean("isSelected"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs only when the external-storage write permission is granted; without it, nothing is
     * saved, the SDK default is not set and the viewer is not updated. The file write is queued,
     * while the SDK default and the viewer update happen at once on this thread. glassesSdkBean
     * must be non-null.
     */
    public static void saveSelectedGlass(final Context context, final GlassesNetBean glassesNetBean, final GlassesSdkBean glassesSdkBean) {
        Log.i("GvrController", " saveSelectedGlass");
        if (PermissionUtil.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            saveGlassesBean(glassesNetBean, glassesSdkBean);
            MojingSDK.SetDefaultMojingWorld(glassesSdkBean.getGlassesKey());

            // createGvrViewerParams returns null when the bean has no DURL, and that result is
            // passed on unchanged.
            final GvrViewerParams gvrViewerParams = createGvrViewerParams(glassesSdkBean);
            HeadMountedDisplayManager headMountedDisplayManager = new HeadMountedDisplayManager(context);
            headMountedDisplayManager.updateGvrViewerParams(gvrViewerParams);
        }
    }

    /**
     * Maps a numeric channel to a fixed ID triple and returns the first SDK entry that matches it.
     * The pairs are 237 to "214", 238 to "217", 239 to "216" and 240 to "206" for all three IDs,
     * and 242 to manufacturer "206" with product and glass "2060". Any other channel uses "1" for
     * all three. It returns null if no entry matches or the SDK load throws.
     */
    private static GlassesSdkBean getGlassesSdkBean(Context context, String CHANNEL_ID) {
        // The parse sits before the try, so a null or non-numeric CHANNEL_ID throws
        // NumberFormatException to the caller instead of giving a null result.
        int INT_CHANNEL_ID = Integer.valueOf(CHANNEL_ID);
        try {
            List<GlassesSdkBean> glassesSdkBeanList = loadSdkGlassesData(context.getApplicationContext());

            for (int i = 0; i < glassesSdkBeanList.size(); i++) {
                GlassesSdkBean glassesSdkBean = glassesSdkBeanList.get(i);
                // 制造商ID
                String ManufactureID = glassesSdkBean.getManufactureID();
                // 产品ID
                String ProductID = glassesSdkBean.getProductID();
                // 头盔ID
                String GlassesID = glassesSdkBean.getGlassesID();

                if (INT_CHANNEL_ID == 237) {
                    if ("214".equals(ManufactureID) &&
                            "214".equals(ProductID) &&
                            "214".equals(GlassesID)) {
                        return glassesSdkBean;
                    }

                } else if (INT_CHANNEL_ID == 238) {
                    if ("217".equals(ManufactureID) &&
                            "217".equals(ProductID) &&
                            "217".equals(GlassesID)) {
                        return glassesSdkBean;
                    }

                } else if (INT_CHANNEL_ID == 239) {
                    if ("216".equals(ManufactureID) &&
                            "216".equals(ProductID) &&
                            "216".equals(GlassesID)) {
                        return glassesSdkBean;
                    }

                } else if (INT_CHANNEL_ID == 240) {
                    if ("206".equals(ManufactureID) &&
                            "206".equals(ProductID) &&
                            "206".equals(GlassesID)) {
                        return glassesSdkBean;
                    }

                } else if (INT_CHANNEL_ID == 242) {
                    if ("206".equals(ManufactureID) &&
                            "2060".equals(ProductID) &&
                            "2060".equals(GlassesID)) {
                        return glassesSdkBean;
                    }

                } else {
                    // For example, channel "241" has no branch of its own and looks for the entry
                    // whose three IDs are all "1".
                    if ("1".equals(ManufactureID) &&
                            "1".equals(ProductID) &&
                            "1".equals(GlassesID)) {
                        return glassesSdkBean;
                    }
                }


            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the first SDK entry whose three IDs all equal the arguments exactly, as strings.
     * equals is called on the arguments, so a null argument throws NullPointerException, which the
     * catch turns into null once the list is non-empty.
     */
    private static GlassesSdkBean getGlassesSdkBean(Context context, String Manufacture_ID, String Product_ID, String Glasses_ID) {
        try {
            List<GlassesSdkBean> glassesSdkBeanList = loadSdkGlassesData(context.getApplicationContext());
            for (int i = 0; i < glassesSdkBeanList.size(); i++) {
                GlassesSdkBean glassesSdkBean = glassesSdkBeanList.get(i);
                // 制造商ID
                String ManufactureID = glassesSdkBean.getManufactureID();
                // 产品ID
                String ProductID = glassesSdkBean.getProductID();
                // 头盔ID
                String GlassesID = glassesSdkBean.getGlassesID();

                if (Manufacture_ID.equals(ManufactureID) &&
                        Product_ID.equals(ProductID) &&
                        Glasses_ID.equals(GlassesID)) {
                    return glassesSdkBean;
                }


            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Receives the parsed glasses list. Each call site shown in this class passes a non-null list,
     * which may be empty.
     */
    public interface LoadGlassesDataCallback {
        void onResult(List<GlassesNetBean> dataBeanList);
    }

}
