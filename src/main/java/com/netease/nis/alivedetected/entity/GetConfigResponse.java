/*
 * Data holders for the getConf reply, read only through getters. The outer code, msg and result
 * wrap the reply. Once decrypted, result maps onto Result, which nests SampleConfig, NosConfig
 * with its ActionImageData entries, and IRiskConfig. The field names match the JSON keys that the
 * tests' played server sends.
 */
package com.netease.nis.alivedetected.entity;

/**
 * The getConf answer: its result is AES-sealed text of a {@link Result}.
 */
public class GetConfigResponse {
    private int code;
    private String msg;
    private String result;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getResult() {
        return result;
    }

    public static class Result {
        private boolean needSample;
        private SampleConfig sampleConfig;
        /**
         * In the tests, actions 123 with rgbActions 9 reach the callback as 9123 when sequenceType
         * is 1, and as 1239 when it is 0.
         */
        private String actions;
        private boolean asyncUploadImage;
        private boolean needCloudCheck;
        /**
         * In the tests, needHdImage true with hdActions 2 reaches the callback's hdActions as 02,
         * and needHdImage false gives null.
         */
        private boolean needHdImage;
        private String hdActions;
        /**
         * Held as an int although the callback takes a boolean. In the tests 0 arrives as false,
         * and openEnhance 1 arrives as true.
         */
        private int openUpDevice;
        /**
         * Absent in a reply means the callback's bucket is null, and abnormal-image uploads then
         * send nothing.
         */
        private NosConfig nosConfig;
        private String token;
        private String rgbActions;
        private int sequenceType;
        private int openEnhance;
        private boolean needReduceCheck;
        private int reduceCount;
        private IRiskConfig riskConfig;

        public boolean isNeedSample() {
            return needSample;
        }

        public SampleConfig getSampleConfig() {
            return sampleConfig;
        }

        public String getActions() {
            return actions;
        }

        public boolean isAsyncUploadImage() {
            return asyncUploadImage;
        }

        public boolean isNeedCloudCheck() {
            return needCloudCheck;
        }

        public boolean isNeedHdImage() {
            return needHdImage;
        }

        public String getHdActions() {
            return hdActions;
        }

        public int getOpenUpDevice() {
            return openUpDevice;
        }

        public NosConfig getNosConfig() {
            return nosConfig;
        }

        public String getToken() {
            return token;
        }

        public String getRgbActions() {
            return rgbActions;
        }

        public int getSequenceType() {
            return sequenceType;
        }

        public int getOpenEnhance() {
            return openEnhance;
        }

        public boolean isNeedReduceCheck() {
            return needReduceCheck;
        }

        public int getReduceCount() {
            return reduceCount;
        }

        public IRiskConfig getRiskConfig() {
            return riskConfig;
        }
    }

    public static class SampleConfig {
        private String sampleTime;

        public String getSampleTime() {
            return sampleTime;
        }
    }

    public static class NosConfig {
        private String bucketName;
        /**
         * In the tests an upload with index 0 goes to this entry, for example PUT /bkt/avatar-obj.
         */
        private ActionImageData avatarErrorData;
        /**
         * In the tests an upload with index 1 uses the first entry of this array.
         */
        private ActionImageData[] errorImageDatas;

        public String getBucketName() {
            return bucketName;
        }

        public ActionImageData getAvatarErrorData() {
            return avatarErrorData;
        }

        public ActionImageData[] getErrorImageDatas() {
            return errorImageDatas;
        }
    }

    public static class ActionImageData {
        /**
         * Sent as the x-nos-token header of the upload request.
         */
        private String xNosToken;
        private String objectName;

        public String getxNosToken() {
            return xNosToken;
        }

        public String getObjectName() {
            return objectName;
        }
    }

    /**
     * In the tests the passed token is the config token plus an underscore plus the risk server's
     * answer. An empty answer is replaced by token, and a 42-character answer by offlineToken.
     */
    public static class IRiskConfig {
        private int enable;
        private String pn;
        private String apiServer;
        private String token;
        private String offlineToken;
        private String iriskBusinessId;

        public int getEnable() {
            return enable;
        }

        public String getPn() {
            return pn;
        }

        public String getApiServer() {
            return apiServer;
        }

        public String getToken() {
            return token;
        }

        public String getOfflineToken() {
            return offlineToken;
        }

        public String getIriskBusinessId() {
            return iriskBusinessId;
        }
    }
}
