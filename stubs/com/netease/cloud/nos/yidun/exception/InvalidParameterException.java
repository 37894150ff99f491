package com.netease.cloud.nos.yidun.exception;

/**
 * Replacement for the object-storage SDK's exception, which can't be had here: an upload is
 * missing its file, token, bucket or object name.
 */
public class InvalidParameterException extends Exception {
    public InvalidParameterException(String message) {
        super(message);
    }
}
