/*
 * Holds a shared, mutable list of device model names stored lower-cased, so a model must be
 * lower-cased before comparing.
 */
package com.cyveto.mj.sdk.controller.utils;

import java.util.ArrayList;

public class BlackPhoneList {
    public static ArrayList<String> list = new ArrayList<>();
    static {
        list.add("H60-L03".toLowerCase());
        list.add("HUAWEI P6-T00".toLowerCase());
    }
}
