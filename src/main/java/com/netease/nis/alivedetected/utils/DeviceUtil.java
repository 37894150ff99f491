/*
 * Thin wrappers that return the device model and the Android release string from Build.
 */
package com.netease.nis.alivedetected.utils;

import android.os.Build;

public class DeviceUtil {
    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
