package com.netease.nis.basesdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Replacement for the base SDK's HTTP helper, which can't be had here: real requests on their own
 * thread, whose answer or error reaches the callback after the call has returned.
 */
public class HttpUtil {
    private static final int TIMEOUT_MS = 10000;

    public interface ResponseCallBack {
        void onSuccess(String result);

        void onError(int code, String msg);
    }

    /**
     * Sets a request's method and headers and writes its body.
     */
    public interface Request {
        void send(HttpURLConnection connection) throws IOException;
    }

    /**
     * POSTs formParams as a form to url, with params in its query string.
     */
    public static void doPostRequestByForm(String url, Map<String, String> params, Map<String, String> formParams,
                                           ResponseCallBack callBack) {
        String query = encode(params);
        execute(query.isEmpty() ? url : url + "?" + query, connection -> {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(encode(formParams).getBytes(StandardCharsets.UTF_8));
            }
        }, callBack);
    }

    /**
     * Sends one request to url on a thread of its own; an answer of 200 is a success.
     */
    public static void execute(String url, Request request, ResponseCallBack callBack) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setDoOutput(true);
                request.send(connection);
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    callBack.onSuccess(read(connection.getInputStream()));
                } else {
                    callBack.onError(code, connection.getResponseMessage());
                }
            } catch (Exception e) {
                callBack.onError(-1, String.valueOf(e));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "HttpUtil").start();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String encode(Map<String, String> values) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
        }
        return builder.toString();
    }
}
