/*
 * Both requests return at once: the work runs on a shared cached thread pool, and each result or
 * progress callback is posted to the main looper. Connections come from open(), with 15-second
 * connect and read timeouts, and are disconnected in finally. Any status other than 200 becomes an
 * IOException, so it reaches onError as text such as "HTTP 404".
 */
package com.mirotro.sdk.android;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP calls of the SDK: the work runs on a background thread and every callback comes on the main
 * looper.
 */
public class HttpUtils {
    private static final int TIMEOUT_MS = 15000;
    /**
     * Threads are created on demand and idle ones are reused; the pool has no upper bound on
     * concurrent requests.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public interface HttpCallback {
        void onSuccess(String response);

        void onError(String error);
    }

    public interface DownloadCallback {
        void onProgress(int percent);

        void onSuccess(File file);

        void onError(String error);
    }

    /**
     * Posts the map as a JSON body.
     */
    public static void post(String url, Map<String, Object> data, HttpCallback callback) {
        // The body is serialized on the caller's thread before the task is queued, so changes to
        // the map after post returns cannot alter the request.
        String body = new JSONObject(data).toString();
        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = open(url);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                // Only exactly 200 counts as success; a 201 or 204 goes to onError as "HTTP 201"
                // or "HTTP 204".
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                String response;
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    in.transferTo(bytes);
                    // The whole response is buffered in memory and decoded as UTF-8, whatever
                    // charset the server declares.
                    response = bytes.toString(StandardCharsets.UTF_8.name());
                }
                onMain(() -> callback.onSuccess(response));
            } catch (Exception e) {
                // String.valueOf turns an exception with no message into the text "null", so
                // onError never receives a null.
                onMain(() -> callback.onError(String.valueOf(e.getMessage())));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    public static void downloadFile(String url, File file, DownloadCallback callback) {
        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = open(url);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                // The length is -1 when the server sends none, and the percentage below then stays
                // 0.
                long total = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int lastPercent = -1;
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        done += len;
                        // Example: with total 2,000,000, the first 8192-byte read gives 8192 * 100
                        // / 2,000,000 = 0. Posting only on change keeps it to at most 101 progress
                        // callbacks, and to a single onProgress(0) when the length is unknown.
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            onMain(() -> callback.onProgress(percent));
                        }
                    }
                }
                // Posted after try-with-resources has closed the file, so the file is fully
                // written when onSuccess runs. On failure it may hold a partial download.
                onMain(() -> callback.onSuccess(file));
            } catch (Exception e) {
                onMain(() -> callback.onError(String.valueOf(e.getMessage())));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * All posts go to the same main-looper queue, so callbacks arrive in the order they were
     * posted.
     */
    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Opening does not connect; the request is sent at getOutputStream or getResponseCode.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }
}
