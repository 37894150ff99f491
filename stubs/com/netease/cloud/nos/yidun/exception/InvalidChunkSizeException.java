package com.netease.cloud.nos.yidun.exception;

/**
 * Replacement for the object-storage SDK's exception, which can't be had here: an upload's chunk
 * size is not positive.
 */
public class InvalidChunkSizeException extends Exception {
    public InvalidChunkSizeException(String message) {
        super(message);
    }
}
