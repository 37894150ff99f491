package com.netease.cloud.nos.yidun.core;

import com.netease.cloud.nos.yidun.exception.InvalidChunkSizeException;
import com.netease.cloud.nos.yidun.exception.InvalidParameterException;
import com.netease.nis.basesdk.HttpUtil;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Replacement for the object-storage SDK's upload, which can't be had here: a real HTTPS PUT of the
 * file, in chunks, with its token, to bucket/object on the host that the setting names, on its own
 * thread.
 */
public class NosUpload {
    // The upload host; the system property "nos.upload.host" points it elsewhere.
    private static final String HOST_PROPERTY = "nos.upload.host";

    public static void putFile(File file, String token, WanNOSObject object, int chunkSize,
                               HttpUtil.ResponseCallBack callBack)
            throws InvalidParameterException, InvalidChunkSizeException {
        if (!file.isFile() || isEmpty(token) || isEmpty(object.getNosBucketName()) || isEmpty(object.getNosObjectName())) {
            throw new InvalidParameterException("file, token, bucket and object are needed");
        }
        if (chunkSize <= 0) {
            throw new InvalidChunkSizeException("chunk size " + chunkSize);
        }
        String url = "https://" + System.getProperty(HOST_PROPERTY, "localhost") + "/"
                + object.getNosBucketName() + "/" + object.getNosObjectName();
        HttpUtil.execute(url, connection -> {
            connection.setRequestMethod("PUT");
            connection.setChunkedStreamingMode(chunkSize);
            connection.setRequestProperty("x-nos-token", token);
            try (OutputStream out = connection.getOutputStream()) {
                Files.copy(file.toPath(), out);
            }
        }, callBack);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
