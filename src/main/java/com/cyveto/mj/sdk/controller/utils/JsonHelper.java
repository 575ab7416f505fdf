package com.cyveto.mj.sdk.controller.utils;

import java.util.List;

/**
 * The partner configuration MojingJson reads: the partner app's package name (allowed to use the
 * controller) and the glasses whitelists by manufacturer (M), product (P) and lens (G) id, which
 * GlassFilter applies; an empty list lets every value through.
 */
public class JsonHelper {
    private String packageName;
    private List<String> glassesInfoListM;
    private List<String> glassesInfoListP;
    private List<String> glassesInfoListG;

    /**
     * The lists are stored as passed, not copied, so later changes by the caller show through the
     * getters.
     */
    public JsonHelper(String packageName, List<String> glassesInfoListM,
                      List<String> glassesInfoListP, List<String> glassesInfoListG) {
        this.packageName = packageName;
        this.glassesInfoListM = glassesInfoListM;
        this.glassesInfoListP = glassesInfoListP;
        this.glassesInfoListG = glassesInfoListG;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<String> getGlassesInfoListM() {
        return glassesInfoListM;
    }

    public List<String> getGlassesInfoListP() {
        return glassesInfoListP;
    }

    public List<String> getGlassesInfoListG() {
        return glassesInfoListG;
    }
}
