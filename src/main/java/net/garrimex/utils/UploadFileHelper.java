/*
 * Talks to the customer-service server over HttpURLConnection. send makes one blocking request to
 * the configured server address plus a path and returns the body, throwing on any status of 400 or
 * more; the task presenter calls it directly too. upload reads a file whole, posts it on a single
 * background thread, takes the "url" field of the JSON answer, and tells the current listener on
 * the main thread.
 */
package net.garrimex.utils;

import android.os.Handler;
import android.os.Looper;

import net.garrimex.common.CustomConfig;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads an attachment to the customer-service server off the main thread and tells its one
 * listener, on the main thread, the address that the server gives it or the failure.
 */
public enum UploadFileHelper {
    INSTANCE;

    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Read when the answer is delivered, not when the upload started, so whichever listener is set
     * at that moment gets the result.
     */
    private OnUploadFileListener listener;

    public interface OnUploadFileListener {
        void onUploadSuccess(String address);

        void onUploadFailed(String reason);
    }

    public void setOnUploadFileListener(OnUploadFileListener listener) {
        this.listener = listener;
    }

    public void upload(File file) {
        network.execute(() -> {
            Runnable answer;
            try {
                // The file name is URL-encoded as a query value, e.g. "a b.png" as "a+b.png".
                String reply = send("POST", "/upload?name=" + URLEncoder.encode(file.getName(), "UTF-8"), Files.readAllBytes(file.toPath()));
                String address = new JSONObject(reply).getString("url");
                answer = () -> {
                    if (listener != null) listener.onUploadSuccess(address);
                };
            } catch (Exception e) {
                answer = () -> {
                    // String.valueOf turns a null exception message into "null" instead of passing
                    // null on.
                    if (listener != null) listener.onUploadFailed(String.valueOf(e.getMessage()));
                };
            }
            new Handler(Looper.getMainLooper()).post(answer);
        });
    }

    /**
     * One exchange with the customer-service server (CustomConfig.serverAddress + path): the
     * answer's body, or an IOException when the server cannot be reached or refuses.
     */
    public static String send(String method, String path, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(CustomConfig.serverAddress + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int code = connection.getResponseCode();
        // The error stream carries a refused request's body and may be null, which is read as an
        // empty body.
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + text);
            }
            return text;
        }
    }
}
