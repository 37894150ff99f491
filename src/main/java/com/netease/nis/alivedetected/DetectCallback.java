/*
 * The helper reports through three outcomes: the parsed config on success, a numeric code with a
 * message on failure, and the check verdict together with its token.
 */
package com.netease.nis.alivedetected;

import com.netease.nis.alivedetected.entity.GetConfigResponse;

/**
 * What the caller of AliveDetectedHelper is told of its requests.
 */
public interface DetectCallback {
    void onGetConfigSuccess(String token, String actions, boolean asyncUploadImage, boolean needCloudCheck,
                            String hdActions, GetConfigResponse.NosConfig nosConfig, boolean openEnhance,
                            boolean openUpDevice);

    void onError(int code, String msg);

    void onPassed(boolean passed, String token);
}
