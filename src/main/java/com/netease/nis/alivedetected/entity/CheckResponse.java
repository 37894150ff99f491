package com.netease.nis.alivedetected.entity;

/**
 * The check answer: its result is AES-sealed text of a {@link Result}.
 */
public class CheckResponse {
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

    /**
     * The decrypted check outcome; in the tests, status 1 ends in onPassed with true.
     */
    public static class Result {
        private int status;

        public int getStatus() {
            return status;
        }
    }
}
