package com.ralsatix.tv;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** The device header on every request to the control host, and the usage heartbeat. */
public final class UsageReporter {
    private UsageReporter() {
    }

    public static void attachDeviceHeader(Context context, HttpURLConnection connection) {
        connection.setRequestProperty("X-Device-Id", deviceId(context));
    }

    /** Posts the heartbeat on a thread of its own; the answer and any failure are ignored. */
    public static void sendHeartbeat(Context context) {
        Context app = context.getApplicationContext();
        String channel = app.getSharedPreferences("playback", Context.MODE_PRIVATE)
                .getString("last_channel_name", "");
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                byte[] body = new JSONObject().put("version", "0.5.2").put("channel", channel)
                        .toString().getBytes(StandardCharsets.UTF_8);
                connection = (HttpURLConnection) new URL(app.getString(R.string.usage_report_url)).openConnection();
                attachDeviceHeader(app, connection);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("User-Agent", "XiaoXiaoTV/0.5.2");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                connection.getResponseCode();
            } catch (Exception ignored) {
                // A lost heartbeat is not worth disturbing playback for.
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "usage-heartbeat").start();
    }

    private static synchronized String deviceId(Context context) {
        SharedPreferences device = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String id = device.getString("device_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            device.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
