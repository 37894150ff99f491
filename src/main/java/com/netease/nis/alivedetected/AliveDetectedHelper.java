/*
 * Runs the network side of one liveness-detection session: requestConfig fetches the session
 * configuration, requestCheck submits the detection result, and uploadAbnormalImage sends images
 * of failed actions to object storage. Each request body is a JSON object AES-encrypted with a
 * random 16-character key. That key is RSA-encrypted with the embedded public key and sent beside
 * it. Responses are decrypted with the same aesKey, which only buildConfigParams creates. Config
 * handling, or its local fallback, sets token, nosConfig, riskConfig and openUpDevice, which the
 * check and upload paths then read, so the config step has to finish before check or upload.
 * Config transport errors move through the server hosts in order; once none are left, a locally
 * generated token is used instead.
 */
package com.netease.nis.alivedetected;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.netease.cloud.nos.yidun.core.WanNOSObject;
import com.netease.cloud.nos.yidun.exception.InvalidChunkSizeException;
import com.netease.cloud.nos.yidun.exception.InvalidParameterException;
import com.netease.nis.alivedetected.entity.CheckResponse;
import com.netease.nis.alivedetected.entity.GetConfigResponse;
import com.netease.nis.alivedetected.utils.DetectState;
import com.netease.nis.alivedetected.utils.DeviceUtil;
import com.netease.nis.alivedetected.utils.NosUploader;
import com.netease.nis.alivedetected.utils.RiskUtil;
import com.netease.nis.alivedetected.utils.SampleUtil;
import com.netease.nis.alivedetected.utils.Tracker;
import com.netease.nis.basesdk.EncryptUtil;
import com.netease.nis.basesdk.HttpUtil;
import com.netease.nis.basesdk.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance belongs to one businessKey and sessionId. Its mutable fields are written inside
 * HTTP callbacks and read by later requests, and this class does not synchronize access to them.
 */
public class AliveDetectedHelper {
    /**
     * Shared key for the version value, which goes both inside the encrypted JSON and in the plain
     * form and parameter maps.
     */
    private final static String VERSION_KEY = "version";
    private static final String TAG = "AliveDetectedHelper";


    // sdk类型
    private final static int DEFAULT_SDK_TYPE = 1;
    /**
     * Put in front of each host name from DetectState.getServerHosts() to build the request URLs.
     */
    private static final String PROTOCOL_HTTPS = "https://";
    /**
     * The three message prefixes below are used in logs, in Tracker events and in the text passed
     * to the listener's onError.
     */
    private final static String RESULT_PARSE_ERROR_MSG = "返回值Json解析异常：";
    private final static String AES_DECRYPT_ERROR_MSG = "AES解密异常";
    private final static String PARAM_PARSE_ERROR_MSG = "参数设置Json解析异常";
    // 固定的公钥参数
    private final static String RSA_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjZBIRMtccHrq2VXapzir50diR1uZrR/SHc/mHMvW7sCZ7Bw/VfJkgdYCaNyyLLiIuOGw/OxHiocw95qPayfiMJkkKSR+XUc5KKWQuFSHmw2LNmq9YPdVtsqAjAQ4Qe3XcN1WQnrSpLsLer0WFSI+h0riBnvR9y9kn25RlC/uCvEo0//4r340RgOC1XLr3OPE1Nxc4WbrTN8uEB0hZ6PtWAY0ZQ6X8G+EXecbWHIhgBi9LhKhsZmIx3u/O+z+Jqx54nGgNhxVawsHtUBblT/oUAJzO0NkvYU0zFZ2ses9VnXXo/QwoYqcwnLIcf7zrQg5nVLTNyVpPZAFNdF/WsYJLQIDAQAB";
    /**
     * Maps raw responses to CheckResponse and GetConfigResponse, and their decrypted payloads to
     * the nested Result types.
     */
    private final Gson gson = new GsonBuilder().create();

    /**
     * Starts at the first configured host, or at the built-in endpoint when the host list is null
     * or empty. retryConfigOrFallback moves it to later hosts.
     */
    private String configUrl = DetectState.getServerHosts() != null && DetectState.getServerHosts().length > 0 ? PROTOCOL_HTTPS.concat(DetectState.getServerHosts()[0]).concat("/v1/liveperson/getConf") : "https://verify.dun.163.com/v1/liveperson/getConf";
    // 剩余可重试的服务器数量
    private int remainingServers = DetectState.getServerHosts() != null && DetectState.getServerHosts().length > 0 ? DetectState.getServerHosts().length - 1 : 0;
    /**
     * Index of the host in use. retryConfigOrFallback advances it, and requestCheck reuses it, so
     * the check goes to the host the config request last used.
     */
    private int serverIndex = 0;

    // SDK业务密钥
    private final String businessKey;
    // SDK aes参数
    private String aesKey;
    /**
     * Comes from the config result, or from the locally built fallback token. It goes into the
     * check parameters, every Tracker event and the value passed to onPassed.
     */
    private String token;
    // 会话ID
    private final String sessionId;

    /**
     * Null until a config succeeds, and set back to null on fallback. While it is null,
     * uploadAbnormalImage does nothing.
     */
    private GetConfigResponse.NosConfig nosConfig;
    /**
     * When its enable flag is 1, the risk SDK is initialized during config handling, and
     * handleCheckResult adds a risk token to the result token.
     */
    private GetConfigResponse.IRiskConfig riskConfig;

    // 是否打开设备信息获取
    private int openUpDevice = 0;

    public AliveDetectedHelper(String businessKey, String sessionId) {
        this.businessKey = businessKey;
        this.sessionId = sessionId;
    }

    /**
     * 单独检测接口
     */
    public void requestCheck(final DetectCallback checkApiListener) {
        // Chooses the host at serverIndex, or the built-in endpoint when no hosts are configured.
        String url = DetectState.getServerHosts() != null && DetectState.getServerHosts().length > 0 ? PROTOCOL_HTTPS.concat(DetectState.getServerHosts()[serverIndex]).concat("/v1/liveperson/check") : "https://verify.dun.163.com/v1/liveperson/check";
        Map<String, String> params;
        try {
            // Builds and encrypts the body with the current aesKey. A JSONException here is
            // reported as code 1, and no request is sent.
            params = buildCheckParams(businessKey);
        } catch (Exception exception) {
            Tracker.getInstance().track("1", token, "", PARAM_PARSE_ERROR_MSG + exception.getMessage(), "");
            Logger.e(TAG, PARAM_PARSE_ERROR_MSG + exception.getMessage());
            checkApiListener.onError(1, exception.getMessage());
            return;
        }
        // Plain form fields sent with the encrypted parameters. requestConfig sends the same set.
        Map<String, String> formParams = new HashMap<>();
        formParams.put("terminal", "1");
        // The risk SDK version is only reported when the risk SDK has been enabled.
        if (RiskUtil.isEnabled()) {
            formParams.put("riskVersion", "5.6.7.1");
        }
        formParams.put(VERSION_KEY, "3.3.7");
        formParams.put("model", Build.MODEL);
        formParams.put("osVersion", Build.VERSION.RELEASE);
        if (!TextUtils.isEmpty(this.sessionId)) {
            formParams.put("sessionId", this.sessionId);
        }
        HttpUtil.doPostRequestByForm(url, params, formParams, new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String result) {
                // If parsing throws, onError(2) is called and checkResponse stays null, so the
                // block below is skipped.
                CheckResponse checkResponse = null;
                try {
                    checkResponse = gson.fromJson(result, CheckResponse.class);
                } catch (Exception exception) {
                    Tracker.getInstance().track("1", token, "", RESULT_PARSE_ERROR_MSG + result + exception.getMessage(), "");
                    Logger.e(TAG, RESULT_PARSE_ERROR_MSG + result + exception.getMessage());
                    checkApiListener.onError(2, RESULT_PARSE_ERROR_MSG + result + exception.getMessage());
                }
                if (checkResponse != null) {
                    String resultStr = checkResponse.getResult();
                    try {
                        // The payload is decrypted before the status code is checked, so a non-200
                        // reply also passes decrypted text to onError. A decryption exception ends
                        // in the catch with code 2.
                        resultStr = EncryptUtil.AESDecrypt(resultStr, aesKey, aesKey);
                        if (checkResponse.getCode() == 200) {
                            handleCheckResult(resultStr, checkApiListener);
                        } else {
                            // Tracker event codes in this class: 1 for local parameter, parse or
                            // decrypt errors, 3 for config failures, 4 for check failures, 8 for a
                            // finished image upload.
                            Tracker.getInstance().track("4", token, String.valueOf(checkResponse.getCode()), checkResponse.getMsg(), "");
                            checkApiListener.onError(2, resultStr);
                        }
                    } catch (Exception exception) {
                        Tracker.getInstance().track("1", token, "", AES_DECRYPT_ERROR_MSG + resultStr + exception.getMessage(), "");
                        Logger.e(TAG, AES_DECRYPT_ERROR_MSG + resultStr + exception.getMessage());
                        checkApiListener.onError(2, "返回值AES解密异常：" + resultStr + exception.getMessage());
                    }

                }

            }

            @Override
            public void onError(int code, String errMsg) {
                // Transport errors on check are reported straight away. Unlike config, check does
                // not retry on another host.
                Tracker.getInstance().track("4", token, String.valueOf(code), errMsg, "");
                Logger.e(TAG, "调用check接口检测出错:" + errMsg);
                checkApiListener.onError(2, errMsg);
            }
        });
    }

    /**
     * Every call, retries included, rebuilds the parameters and so replaces aesKey. The response
     * is decrypted with the key from the latest call.
     */
    public void requestConfig(final DetectCallback configApiListener) {
        Map<String, String> params;
        try {
            params = buildConfigParams(businessKey);
        } catch (Exception exception) {
            Tracker.getInstance().track("1", token, "", PARAM_PARSE_ERROR_MSG + exception.getMessage(), "");
            Logger.e(TAG, PARAM_PARSE_ERROR_MSG + exception.getMessage());
            configApiListener.onError(1, exception.getMessage());
            return;
        }

        Map<String, String> formParams = new HashMap<>();
        formParams.put("terminal", "1");
        if (RiskUtil.isEnabled()) {
            formParams.put("riskVersion", "5.6.7.1");
        }
        formParams.put(VERSION_KEY, "3.3.7");
        formParams.put("model", Build.MODEL);
        formParams.put("osVersion", Build.VERSION.RELEASE);
        if (!TextUtils.isEmpty(this.sessionId)) {
            formParams.put("sessionId", this.sessionId);
        }
        // Posts to configUrl, which retryConfigOrFallback may have moved to a later host.
        HttpUtil.doPostRequestByForm(configUrl, params, formParams, new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String result) {
                GetConfigResponse configResponse = null;
                try {
                    configResponse = gson.fromJson(result, GetConfigResponse.class);
                } catch (Exception exception) {
                    Tracker.getInstance().track("1", token, "", RESULT_PARSE_ERROR_MSG + result, "");
                    Logger.e(TAG, RESULT_PARSE_ERROR_MSG + result);
                    configApiListener.onError(2, RESULT_PARSE_ERROR_MSG + result);
                }

                if (configResponse != null) {
                    // Only code 200 goes on to decryption. Other server codes are tracked as 3 and
                    // the raw response goes to onError, without a retry or fallback.
                    if (configResponse.getCode() == 200) {
                        handleConfigResponse(configResponse, configApiListener);
                    } else {
                        Tracker.getInstance().track("3", token, String.valueOf(configResponse.getCode()), configResponse.getMsg(), "");
                        configApiListener.onError(2, result);
                    }

                }

            }

            @Override
            public void onError(int errorCode, String errMsg) {
                // Only transport-level errors take the retry and fallback path.
                retryConfigOrFallback(errorCode, errMsg, configApiListener);
            }
        });
    }

    /**
     * getConf接口参数
     */
    private Map<String, String> buildConfigParams(String businessKey) throws JSONException {
        // These empty defaults are what gets sent as d and rk if encryption throws. That failure
        // is only tracked and logged.
        String aesResult = "";
        String rsaResult = "";
        JSONObject paramObj = new JSONObject();
        paramObj.put("businessKey", businessKey);
        paramObj.put("nonce", EncryptUtil.getRandomString(32));
        paramObj.put("timestamp", System.currentTimeMillis());
        paramObj.put(VERSION_KEY, "3.3.7");
        paramObj.put("sdkType", DEFAULT_SDK_TYPE);
        // reduceType is 1 once the local reduce count has reached the maximum taken from an
        // earlier config response.
        paramObj.put("reduceType", DetectState.getReduceCount() == DetectState.getMaxReduceCount() ? 1 : 0);
        // A fresh key for each config request, reused afterwards by buildCheckParams and by both
        // decryption steps.
        aesKey = EncryptUtil.getRandomString(16);
        try {
            aesResult = EncryptUtil.AESEncrypt(paramObj.toString(), aesKey, aesKey);
            rsaResult = EncryptUtil.RSAEncrypt(aesKey, RSA_PUBLIC_KEY);
        } catch (Exception e) {
            Tracker.getInstance().track("1", token, "", PARAM_PARSE_ERROR_MSG + (aesKey == null), "");
            Logger.e(e.getMessage());
        }
        Map<String, String> map = new HashMap<>();
        map.put("d", aesResult);
        map.put("rk", rsaResult);
        map.put(VERSION_KEY, "3.3.7");
        return map;
    }


    /**
     * Example with three hosts: remainingServers starts at 2. The first failure moves to host 1,
     * leaving 1. The second moves to host 2, leaving 0. The third failure takes the fallback, so
     * three attempts in all. With no hosts configured, the first failure falls back at once.
     */
    public void retryConfigOrFallback(int code, String message, DetectCallback listener) {
        if (this.remainingServers <= 0) {
            Tracker.getInstance().track("3", token, String.valueOf(code), message, "");
            Logger.e(TAG, String.format(Locale.getDefault(), "获取配置文件失败，错误码:%d,原因:%s", code, message));
            try {
                String reduceAction = "";
                // The fallback token is "reduce1", then 24 random characters, then one digit, 32
                // characters in all. At reduce count 3 the digit is 0 and the action string stays
                // empty. Otherwise Math.random()*4+1 lies in [1,5), so the cast gives an action of
                // 1 to 4.
                if (DetectState.getReduceCount() == 3) {
                    token = "reduce1" + EncryptUtil.getRandomString(24) + "0";
                } else {
                    reduceAction = String.valueOf((int) (Math.random() * 4 + 1));
                    token = "reduce1" + EncryptUtil.getRandomString(24) + reduceAction;
                }
                Logger.d(TAG, "降级token生成:" + token);
                DetectState.setFallbackType("2");
                // Clearing nosConfig turns off image uploads for a session that fell back.
                nosConfig = null;
                // The fallback passes reduceAction as the action string, sets async upload and
                // cloud check to true, passes no HD actions and no storage config, and sets
                // enhance and device reporting to true.
                listener.onGetConfigSuccess(token, reduceAction, true, true, null, null, true, true);
                // Counted after the callback and capped at 3, which is the value the branch above
                // tests.
                if (DetectState.getReduceCount() < 3) {
                    DetectState.setReduceCount(DetectState.getReduceCount() + 1);
                }
            } catch (Exception exception) {
                // An exception here is only logged, so the listener gets neither success nor
                // error.
                Logger.e(exception.getMessage());
            }
        } else {
            // The host index moves forward before the retry, and remainingServers drops once the
            // retry request has been issued.
            serverIndex += 1;
            configUrl = PROTOCOL_HTTPS.concat(DetectState.getServerHosts()[serverIndex]).concat("/v1/liveperson/getConf");
            requestConfig(listener);
            remainingServers -= 1;
        }
    }

    /**
     * 处理getConfig接口返回结果
     */
    public void handleConfigResponse(GetConfigResponse configResponse, DetectCallback listener) {
        String result = configResponse.getResult();
        String resultStr;
        try {
            // Uses the aesKey from the latest buildConfigParams call.
            resultStr = EncryptUtil.AESDecrypt(result, aesKey, aesKey);
        } catch (Exception exception) {
            Tracker.getInstance().track("1", token, "", AES_DECRYPT_ERROR_MSG + result + exception.getMessage(), "");
            Logger.e(TAG, AES_DECRYPT_ERROR_MSG + result + exception.getMessage());
            listener.onError(2, "返回值AES解密异常：" + result + exception.getMessage());
            return;
        }
        Logger.d(TAG, "获取配置文件成功");
        try {
            // Any exception in this block goes to onError(2) with the payload text. Examples are a
            // missing sample config or a sampleTime that is not a number.
            GetConfigResponse.Result resultData = gson.fromJson(resultStr, GetConfigResponse.Result.class);
            riskConfig = resultData.getRiskConfig();
            // The risk SDK is only initialized when the config enables it, and it uses the
            // detector's application context.
            if (riskConfig != null && riskConfig.getEnable() == 1) {
                String pn = riskConfig.getPn();
                String apiServer = riskConfig.getApiServer();
                Context context = AliveDetector.getInstance().getContext();
                // 初始化风控sdk
                RiskUtil.init(context, pn, apiServer);
            }
            // 设置埋点是否需要采样
            Tracker.getInstance().setNeedSample(resultData.isNeedSample());
            // 采样配置参数
            SampleUtil.setNeedSample(resultData.isNeedSample());
            if (resultData.isNeedSample()) {
                // sampleTime comes in seconds as a string. For example, "1.5" becomes 1500 ms.
                long sampleTime = (long) (Float.parseFloat(resultData.getSampleConfig().getSampleTime()) * 1000);
                SampleUtil.setSampleTime(sampleTime);
            }

            // 分配检测动作
            String actions = resultData.getActions();
            boolean asyncUploadImage = resultData.isAsyncUploadImage();
            boolean needCloudCheck = resultData.isNeedCloudCheck();
            boolean needHdImage = resultData.isNeedHdImage();
            String hdActions = resultData.getHdActions();
            openUpDevice = resultData.getOpenUpDevice();

            // 无需高清图片时，置空高清检测动作
            if (!needHdImage) {
                // Examples: with HD images off, hdActions is null. With them on, "13" becomes
                // "013", and a null value becomes "0".
                hdActions = null;
            } else if (hdActions != null) {
                hdActions = "0".concat(hdActions);
            } else {
                hdActions = "0";
            }

            // Stored before the callback, so uploads and the later check can see them.
            nosConfig = resultData.getNosConfig();
            token = resultData.getToken();

            if (!TextUtils.isEmpty(resultData.getRgbActions())) {
                // sequenceType 1 puts the RGB actions first. With actions "23" and RGB actions
                // "9", that gives "923", and any other type gives "239".
                if (resultData.getSequenceType() == 1) {
                    actions = resultData.getRgbActions() + actions;
                } else {
                    actions = actions + resultData.getRgbActions();
                }
            }

            listener.onGetConfigSuccess(token, actions, asyncUploadImage, needCloudCheck, hdActions, nosConfig, resultData.getOpenEnhance() == 1, resultData.getOpenUpDevice() == 1);
            // The server sets the maximum reduce count. The local count then rises by one per
            // successful config until it reaches that maximum. For example, with a maximum of 2,
            // the count goes 0, 1, 2 and then stays at 2.
            if (resultData.isNeedReduceCheck()) {
                DetectState.setMaxReduceCount(resultData.getReduceCount());
            }

            if (resultData.isNeedReduceCheck() && DetectState.getReduceCount() < resultData.getReduceCount()) {
                DetectState.setReduceCount(DetectState.getReduceCount() + 1);
            }
        } catch (Exception exception) {
            Tracker.getInstance().track("1", token, "", RESULT_PARSE_ERROR_MSG + resultStr + exception.getMessage(), "");
            Logger.e(TAG, RESULT_PARSE_ERROR_MSG + resultStr + exception.getMessage());
            listener.onError(2, RESULT_PARSE_ERROR_MSG + resultStr + exception.getMessage());
        }
    }

    /**
     * 上传异常动作图片到服务器
     */
    public void uploadAbnormalImage(String sourcePath, int imageId, String actionCode, Context context) {
        String imageObjectName;
        final File imageFile = new File(sourcePath);
        // Without the file or a storage config, nothing happens and nothing is reported.
        if (imageFile.exists() && nosConfig != null) {
            final WanNOSObject wanNOSObject = new WanNOSObject();
            wanNOSObject.setNosBucketName(nosConfig.getBucketName());
            String nosToken;
            // imageId 0 selects the avatar slot. imageId n of 1 or more selects
            // errorImageDatas[n-1], so imageId 2 uses index 1.
            if (imageId == 0) {
                nosToken = nosConfig.getAvatarErrorData().getxNosToken();
                imageObjectName = nosConfig.getAvatarErrorData().getObjectName();
                wanNOSObject.setNosObjectName(imageObjectName);
            } else {
                imageId = imageId - 1;
                GetConfigResponse.ActionImageData[] actionImageDatas = nosConfig.getErrorImageDatas();
                nosToken = actionImageDatas[imageId].getxNosToken();
                imageObjectName = actionImageDatas[imageId].getObjectName();
                wanNOSObject.setNosObjectName(imageObjectName);
            }

            try {
                // On success the local file is deleted and event 8 is tracked with the action code
                // and object name. On failure the error is only logged and the file is kept.
                NosUploader.upload(context, wanNOSObject, nosToken, sourcePath, new HttpUtil.ResponseCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        Logger.d(TAG, "异常动作图片上传成功" + sourcePath);
                        Logger.d(TAG, "删除本地图片结果:" + imageFile.delete());
                        // 上传成功埋点
                        Tracker.getInstance().trackUpload("8", token, "", "", actionCode, wanNOSObject.getNosObjectName());
                    }

                    @Override
                    public void onError(int errorCode, String error) {
                        Logger.e(TAG, "异常动作图片上传失败:" + error);
                    }
                });
            } catch (InvalidParameterException | InvalidChunkSizeException exception) {
                Logger.e(TAG, "上传异常动作图片到nos服务器失败:" + exception.getMessage());
            }

        }
    }

    private void handleCheckResult(String jsonString, DetectCallback listener) {
        try {
            // The action index, fail count and retry count are reset before parsing, so they are
            // cleared even if parsing fails.
            DetectState.setActionIndex(0);
            DetectState.setFailCount(0);
            DetectState.setRetryCount(0);
            final CheckResponse.Result resultData = gson.fromJson(jsonString, CheckResponse.Result.class);
            if (riskConfig != null && riskConfig.getEnable() == 1) {
                final String riskToken = riskConfig.getToken();
                final String offlineToken = riskConfig.getOfflineToken();
                // The passed flag is status == 1. An empty risk token falls back to the config's
                // risk token, and one longer than 41 characters, for example 42, is replaced by
                // the offline token. Anything else is added as token + "_" + s.
                RiskUtil.getToken(this.riskConfig.getIriskBusinessId(), s -> {
                    if (TextUtils.isEmpty(s)) {
                        listener.onPassed(resultData.getStatus() == 1, this.token + "_" + riskToken);
                    } else if (s.length() > 41) {
                        listener.onPassed(resultData.getStatus() == 1, this.token + "_" + offlineToken);
                    } else {
                        listener.onPassed(resultData.getStatus() == 1, this.token + "_" + s);
                    }
                });
            } else {
                listener.onPassed(resultData.getStatus() == 1, token);
            }
        } catch (Exception exception) {
            // Parse failures of the check payload are reported with code 2 under the decryption
            // message prefix.
            Tracker.getInstance().track("1", token, "", AES_DECRYPT_ERROR_MSG + jsonString + exception.getMessage(), "");
            Logger.e(TAG, AES_DECRYPT_ERROR_MSG + jsonString + exception.getMessage());
            listener.onError(2, "返回值AES解密异常：" + jsonString + exception.getMessage());
        }
    }

    /**
     * check接口参数
     */
    private Map<String, String> buildCheckParams(String businessKey) throws JSONException {
        // Uses the same scheme as the config parameters but does not create a new key: it encrypts
        // with the aesKey left by the latest config request.
        String aesResult = "";
        String rsaResult = "";
        JSONObject paramObj = new JSONObject();
        paramObj.put("businessKey", businessKey);
        paramObj.put("timestamp", System.currentTimeMillis());
        paramObj.put("nonce", EncryptUtil.getRandomString(32));
        paramObj.put(VERSION_KEY, "3.3.7");
        paramObj.put("picType", DetectState.getPicType());
        paramObj.put("sdkFlag", 3);

        // 图片类型为2时, 需要把图片数据都传上去
        if (DetectState.getPicType().equals("2")) {
            JSONArray jsonArray = new JSONArray();
            // 需要遍历数组，第一张为头像，后面的是传输的图片
            for (int i = 0; i < DetectState.getCheckImages().size(); i++) {
                if (i == 0) {
                    paramObj.put("avatar", DetectState.getCheckImages().get(i));
                } else {
                    jsonArray.put(DetectState.getCheckImages().get(i));
                }
            }
            paramObj.put("checkImages", jsonArray);
        }
        // The token from the config response, or the fallback token if the config failed.
        paramObj.put("token", token);
        paramObj.put("sdkType", DEFAULT_SDK_TYPE);
        paramObj.put("terminal", "1");

        // 设备敏感信息
        paramObj.put("model", DeviceUtil.getModel());
        paramObj.put("systemVersion", DeviceUtil.getSystemVersion());
        if (!TextUtils.isEmpty(sessionId)) {
            paramObj.put("sessionId", sessionId);
        }
        // Device risk flags are only sent when the config turned on device reporting. They are
        // sent as a nested JSON object converted to a string.
        if (openUpDevice == 1) {
            JSONObject object = new JSONObject();
            object.put("isRoot", DetectState.isRoot());
            object.put("isHook", DetectState.isHook());
            object.put("isCloudPhone", DetectState.isCloudPhone());
            object.put("ext", DetectState.getExt());
            paramObj.put("suspiciousInfo", object.toString());
        }

        // As in buildConfigParams, an encryption failure leaves d and rk empty, and the failure is
        // only tracked and logged.
        try {
            aesResult = EncryptUtil.AESEncrypt(paramObj.toString(), aesKey, aesKey);
            rsaResult = EncryptUtil.RSAEncrypt(aesKey, RSA_PUBLIC_KEY);
        } catch (Exception e) {
            Tracker.getInstance().track("1", token, "", PARAM_PARSE_ERROR_MSG + (aesKey == null), "");
            Logger.e(e.getMessage());
        }
        Map<String, String> map = new HashMap<>();
        map.put("d", aesResult);
        map.put("rk", rsaResult);
        map.put(VERSION_KEY, "3.3.7");
        return map;
    }

}
