package com.bravovik;

import android.net.VpnService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the native tunnel engine, which is not rebuilt here. It moves no packets: it keeps
 * the config array and the work path it is given, and answers an interface query with one entry
 * per config element's "if_tag", up (status 1) while it is started.
 */
public class XosLite {
    private static JSONArray config = new JSONArray();
    private static String workPath = "";
    private static int tunFd = -1;
    private static boolean started;

    public static synchronized int start(VpnService vpnService, int fd, String configArray) {
        if (reload(configArray) != 0) {
            return -1;
        }
        tunFd = fd;
        started = true;
        return 0;
    }

    public static synchronized void stop() {
        started = false;
        tunFd = -1;
    }

    public static synchronized int reload(String configArray) {
        try {
            config = new JSONArray(configArray);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized void setWorkPath(String path) {
        workPath = path;
    }

    public static synchronized String doCmd(String cmd) {
        try {
            String name = new JSONObject(cmd).optString("cmd");
            if (!"interface query".equals(name)) {
                return new JSONObject().put("error", "unknown cmd: " + name).toString();
            }
            JSONArray result = new JSONArray();
            for (int i = 0; i < config.length(); i++) {
                JSONObject element = config.optJSONObject(i);
                if (element != null && element.has("if_tag")) {
                    result.put(new JSONObject().put("if_tag", element.getString("if_tag")).put("status", started ? 1 : 0));
                }
            }
            return new JSONObject().put("result", result).toString();
        } catch (Exception e) {
            return "{\"error\":\"bad cmd\"}";
        }
    }
}
