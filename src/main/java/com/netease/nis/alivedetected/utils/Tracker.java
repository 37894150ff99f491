package com.netease.nis.alivedetected.utils;

import com.netease.nis.basesdk.Logger;

/**
 * The helper's event reporting. Its tracking server can't be had here, so each event is handed to
 * Logger instead of being sent.
 */
public class Tracker {
    private static final String TAG = "Tracker";
    private static final Tracker INSTANCE = new Tracker();
    private boolean needSample;

    public static Tracker getInstance() {
        return INSTANCE;
    }

    public void setNeedSample(boolean needSample) {
        this.needSample = needSample;
    }

    /**
     * Every field goes into one debug line. needSample is logged with the event and does not
     * filter it.
     */
    public void track(String type, String token, String code, String msg, String ext) {
        Logger.d(TAG, "event " + type + " token=" + token + " code=" + code + " msg=" + msg + " ext=" + ext
                + " sample=" + needSample);
    }

    /**
     * ext is actionCode and objectName joined by "/": "1" and "act1-obj" give "1/act1-obj".
     */
    public void trackUpload(String type, String token, String code, String msg, String actionCode, String objectName) {
        track(type, token, code, msg, actionCode + "/" + objectName);
    }
}
