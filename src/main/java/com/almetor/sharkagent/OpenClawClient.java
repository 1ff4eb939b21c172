/*
 * Implements AgentClient by sending each turn as one JSON POST to an HTTP endpoint on a new
 * background thread, then delivering the reply or an error on the main thread. turn builds the
 * payload and writes it with a fixed length. It reads the success or error body through readAll
 * and treats a non-2xx status, or a missing or false ok field, as failure. Each outcome posts one
 * callback, and the connection is disconnected in finally.
 */
package com.almetor.sharkagent;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class OpenClawClient implements AgentClient {
    /**
     * A shared handler on the main looper, so callbacks run on the UI thread whichever worker
     * thread finishes.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String endpoint;

    OpenClawClient(String endpoint) {
        // A null or blank endpoint falls back to the local default on port 18800; otherwise the
        // trimmed value is used.
        this.endpoint = endpoint != null && !endpoint.trim().isEmpty()
                ? endpoint.trim()
                : "http://127.0.0.1:18800/turn";
    }

    @Override
    public void turn(
            String task,
            String observationJson,
            String screenshotBase64,
            String sessionId,
            int step,
            Callback callback
    ) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                JSONObject payload = new JSONObject();
                payload.put("task", task);
                payload.put("observation", observationJson);
                payload.put("screenshot_base64", screenshotBase64);
                payload.put("session_id", sessionId);
                payload.put("step", step);
                // The 205-second read timeout set below exceeds this 180 by 25 seconds, leaving
                // time for the response to arrive.
                payload.put("timeout", 180);
                byte[] body = payload.toString().getBytes("UTF-8");

                connection = (HttpURLConnection) new URL(endpoint).openConnection();
                connection.setConnectTimeout(5_000);
                connection.setReadTimeout(205_000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length streaming sends the body size up front instead of buffering the
                // whole body.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }

                int status = connection.getResponseCode();
                // For a non-2xx status getErrorStream may return null. readAll then yields {},
                // which has no ok field, so the status message below is used.
                InputStream stream =
                        status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
                JSONObject response = new JSONObject(readAll(stream));
                if (status < 200 || status >= 300 || !response.optBoolean("ok", false)) {
                    postError(
                            callback,
                            response.optString("error", "Shark 备用服务请求失败：" + status)
                    );
                    return;
                }
                postReply(callback, response.optString("reply", ""));
            } catch (Exception ignored) {
                postError(callback, "Shark 备用服务暂时不可用。");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "SharkOpenClawTurn").start();
    }

    /**
     * Reads to end of stream and closes it; a null stream yields an empty JSON object.
     */
    private static String readAll(InputStream input) throws Exception {
        if (input == null) {
            return "{}";
        }
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = source.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        }
    }

    private static void postReply(Callback callback, String reply) {
        MAIN.post(() -> callback.onReply(reply));
    }

    private static void postError(Callback callback, String error) {
        MAIN.post(() -> callback.onError(error));
    }
}
