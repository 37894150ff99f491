package com.netease.cloud.nos.yidun.core;

/**
 * Replacement for the object-storage SDK's object description, which can't be had here: the
 * bucket and the object name of one upload.
 */
public class WanNOSObject {
    private String nosBucketName;
    private String nosObjectName;

    public String getNosBucketName() {
        return nosBucketName;
    }

    public void setNosBucketName(String nosBucketName) {
        this.nosBucketName = nosBucketName;
    }

    public String getNosObjectName() {
        return nosObjectName;
    }

    public void setNosObjectName(String nosObjectName) {
        this.nosObjectName = nosObjectName;
    }
}
