package com.netease.nis.alivedetected.utils;

import android.content.Context;

import com.netease.nis.basesdk.HttpUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The risk service: once initialised with the product number and the host of its API server, it
 * asks that server for a risk token. The token is what the server answers, empty on failure.
 */
public class RiskUtil {
    private static String pn;
    private static String apiServer;

    public interface TokenCallback {
        void onToken(String token);
    }

    /**
     * A null or empty server leaves the service off; see isEnabled.
     */
    public static void init(Context context, String productNumber, String server) {
        pn = productNumber;
        apiServer = server;
    }

    public static boolean isEnabled() {
        return apiServer != null && !apiServer.isEmpty();
    }

    public static void getToken(String businessId, TokenCallback callback) {
        if (!isEnabled()) {
            // Answers at once on the caller's thread, without sending a request.
            callback.onToken("");
            return;
        }
        Map<String, String> formParams = new HashMap<>();
        formParams.put("pn", pn);
        formParams.put("businessId", businessId);
        HttpUtil.doPostRequestByForm("https://" + apiServer, new HashMap<>(), formParams, new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String result) {
                // Surrounding whitespace is dropped; a null body counts as an empty token.
                callback.onToken(result == null ? "" : result.trim());
            }

            @Override
            public void onError(int code, String msg) {
                // The error code is not passed on; the caller only sees an empty token.
                callback.onToken("");
            }
        });
    }
}
