package com.netease.nis.alivedetected.utils;

/**
 * Whether the detection samples, and every how many milliseconds.
 */
public class SampleUtil {
    private static boolean needSample;
    private static long sampleTime;

    public static void setNeedSample(boolean need) {
        needSample = need;
    }

    /**
     * In milliseconds; SampleConfig carries it as a String, so it has to be parsed before it comes
     * here.
     */
    public static void setSampleTime(long time) {
        sampleTime = time;
    }
}
