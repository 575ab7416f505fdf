package com.cyveto.mj.sdk.gvr.vrcore.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.cyveto.mj.sdk.controller.ControllerManager;
import com.cyveto.mj.sdk.controller.utils.Flags;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;

/**
 * The per-app rule (Flags.APP_RULE_*): the rule server decides for each calling package, the last
 * answer is saved per package and used whenever the server cannot be asked. Under the Disable
 * rule the controllers' motion data is disturbed (isDoMass).
 */
public class DaydreamCheckUtil {

    private static final String TAG = "DaydreamCheckUtil";
    /**
     * One preferences file for all apps, keyed by package name.
     */
    private static final String PREFERENCES_NAME = "daydream_app_rule";

    public static String getRule(Context context, String packageName) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A package never saved reads as APP_RULE_UNDEFINED.
        return sp.getString(packageName, Flags.APP_RULE_UNDEFINED);
    }

    public static void saveRule(Context context, String packageName, String rule) {
        Log.i("GvrController", TAG + " saveRule packageName=" + packageName + ",rule=" + rule);
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // apply writes to disk later, but a getRule in this process sees the new value at once.
        sp.edit().putString(packageName, rule).apply();
    }

    /**
     * Asks the rule server for the package's rule. An answer with code 0 and a rule is applied
     * and saved; no network, a failed call or any other answer applies the saved rule.
     */
    public static void daydreamAppCheck(Context context, final String packageName) {
        // The application context is kept because the network callback can outlive the caller.
        final Context appContext = context.getApplicationContext();
        if (!NetworkUtil.networkEnable(appContext)) {
            Log.i("GvrController", TAG + " daydreamAppCheck no network, packageName=" + packageName);
            // Without network the saved rule is applied at once, on the caller's thread. The
            // network path reports later, on the main looper.
            ControllerManager.getInstance(appContext).networkErrorUpdateAppRule(packageName, getRule(appContext, packageName));
            return;
        }
        NetRequestUtil.getAppRule(packageName, new OkHttpUtil.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                Log.i("GvrController", TAG + " daydreamAppCheck onError packageName=" + packageName + ",e=" + e);
                // Runs on the main looper, as OkHttpUtil delivers all callbacks there.
                ControllerManager.getInstance(appContext).networkErrorUpdateAppRule(packageName, getRule(appContext, packageName));
            }

            @Override
            public void onResponse(String response, String url) {
                Log.i("GvrController", TAG + " daydreamAppCheck onResponse packageName=" + packageName + ",response=" + response);
                String rule = null;
                try {
                    JSONObject resultJo = new JSONObject(response);
                    // getInt throws when "code" is missing or not a number, leaving rule null. For
                    // example, {"code":0,"rule":""} and {"code":1,"rule":"x"} both fall back to
                    // the saved rule.
                    if (resultJo.getInt("code") == 0 && resultJo.has("rule")) {
                        rule = resultJo.getString("rule");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Empty and null rules are treated alike: the saved rule is applied instead.
                if (!TextUtils.isEmpty(rule)) {
                    ControllerManager.getInstance(appContext).networkUpdateAppRule(packageName, rule);
                } else {
                    ControllerManager.getInstance(appContext).networkErrorUpdateAppRule(packageName, getRule(appContext, packageName));
                }
            }
        });
    }

    /**
     * True when the rule in force is Disable: with a context and a package, that package's saved
     * rule; otherwise the live ControllerManager's rule (false when there is none).
     */
    public static boolean isDoMass(Context context, String packageName) {
        String rule;
        // The saved per-package rule is used only when both arguments are given.
        if (context != null && packageName != null) {
            rule = getRule(context, packageName);
        } else {
            ControllerManager controllerManager = ControllerManager.getLivedInstance();
            if (controllerManager == null) {
                return false;
            }
            rule = controllerManager.getAppRule();
        }
        // Comparing from the constant side makes a null rule simply false.
        return Flags.APP_RULE_DISABLE.equals(rule);
    }
}
