package com.netease.nis.alivedetected.utils;

import android.content.Context;

import com.netease.cloud.nos.yidun.core.WanNOSObject;
import com.netease.cloud.nos.yidun.core.NosUpload;
import com.netease.cloud.nos.yidun.exception.InvalidChunkSizeException;
import com.netease.cloud.nos.yidun.exception.InvalidParameterException;
import com.netease.nis.basesdk.HttpUtil;

import java.io.File;

/**
 * Uploads a local image to the object storage under the bucket and object that the server gave.
 */
public class NosUploader {
    /**
     * Chunks of 32 * 1024 = 32768 bytes, so a 100 KiB image is sent in four chunks.
     */
    private static final int CHUNK_SIZE = 32 * 1024;

    public static void upload(Context context, WanNOSObject wanNOSObject, String nosToken, String filePath,
                              HttpUtil.ResponseCallBack callBack)
            throws InvalidParameterException, InvalidChunkSizeException {
        // The outcome comes to callBack, not as a return value; only bad parameters or a bad chunk
        // size are thrown.
        NosUpload.putFile(new File(filePath), nosToken, wanNOSObject, CHUNK_SIZE, callBack);
    }
}
