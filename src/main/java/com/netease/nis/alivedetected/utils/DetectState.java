/*
 * Process-wide detection state kept in plain static fields behind static accessors. Values
 * therefore carry over from one helper instance to the next until they are set again, and the
 * check-image list is one shared list handed out by reference.
 */
package com.netease.nis.alivedetected.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one detection, shared by the helper and its caller.
 */
public class DetectState {
    // Hosts of the liveness servers, tried in order; null means the helper's own default.
    private static String[] serverHosts;
    private static int reduceCount = 0;
    private static int maxReduceCount = 3;
    private static String fallbackType = "";
    private static int actionIndex = 0;
    private static int failCount = 0;
    private static int retryCount = 0;
    // "2" sends the check images inside the check request.
    private static String picType = "1";
    /**
     * Final, so callers add to and clear the same list through getCheckImages rather than
     * replacing it.
     */
    private static final List<String> checkImages = new ArrayList<>();
    private static boolean root = false;
    private static boolean hook = false;
    private static boolean cloudPhone = false;
    private static String ext = "";

    public static String[] getServerHosts() {
        return serverHosts;
    }

    /**
     * Varargs: a call with no arguments stores an empty array, not null. The tests pass either one
     * host or several, tried in order.
     */
    public static void setServerHosts(String... hosts) {
        serverHosts = hosts;
    }

    public static int getReduceCount() {
        return reduceCount;
    }

    public static void setReduceCount(int count) {
        reduceCount = count;
    }

    public static int getMaxReduceCount() {
        return maxReduceCount;
    }

    public static void setMaxReduceCount(int count) {
        maxReduceCount = count;
    }

    public static void setFallbackType(String type) {
        fallbackType = type;
    }

    public static void setActionIndex(int index) {
        actionIndex = index;
    }

    public static void setFailCount(int count) {
        failCount = count;
    }

    public static void setRetryCount(int count) {
        retryCount = count;
    }

    public static String getPicType() {
        return picType;
    }

    public static void setPicType(String type) {
        picType = type;
    }

    public static List<String> getCheckImages() {
        return checkImages;
    }

    public static boolean isRoot() {
        return root;
    }

    public static boolean isHook() {
        return hook;
    }

    public static boolean isCloudPhone() {
        return cloudPhone;
    }

    public static String getExt() {
        return ext;
    }
}
