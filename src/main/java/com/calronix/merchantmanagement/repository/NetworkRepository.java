package com.calronix.merchantmanagement.repository;

import android.content.Context;

import com.calronix.merchantmanagement.model.DevicePairResponse;
import com.calronix.merchantmanagement.model.HeartbeatResponse;
import com.calronix.merchantmanagement.model.OperatorRegexResponse;
import com.calronix.merchantmanagement.model.SyncSmsRequest;
import com.calronix.merchantmanagement.model.SyncSmsResponse;
import com.calronix.merchantmanagement.network.Result;
import com.calronix.merchantmanagement.security.EncryptedPrefsManager;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Blocking JSON calls to the gateway at the stored base URL, with the stored auth token. */
public class NetworkRepository {
    private final EncryptedPrefsManager prefs;
    private final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    public NetworkRepository(Context context) {
        prefs = EncryptedPrefsManager.getInstance(context);
    }

    public Result<DevicePairResponse> pairDevice(String pairingCode, String uuid, String deviceName) {
        JsonObject body = new JsonObject();
        body.addProperty("pairing_code", pairingCode);
        body.addProperty("uuid", uuid);
        body.addProperty("device_name", deviceName);
        return call("POST", "/api/device/pair", body, DevicePairResponse.class);
    }

    public Result<HeartbeatResponse> sendHeartbeat(int deviceId, int batteryLevel, String appVersion,
                                                   String androidVersion, String networkState, String lastSyncTime) {
        JsonObject body = new JsonObject();
        body.addProperty("device_id", deviceId);
        body.addProperty("battery_level", batteryLevel);
        body.addProperty("app_version", appVersion);
        body.addProperty("android_version", androidVersion);
        body.addProperty("network_state", networkState);
        body.addProperty("last_sync_time", lastSyncTime);
        return call("POST", "/api/device/heartbeat", body, HeartbeatResponse.class);
    }

    public Result<OperatorRegexResponse> getOperatorRegex() {
        return call("GET", "/api/operator-regex", null, OperatorRegexResponse.class);
    }

    public Result<SyncSmsResponse> syncSms(SyncSmsRequest request) {
        return call("POST", "/api/sms/sync", request, SyncSmsResponse.class);
    }

    private <T> Result<T> call(String method, String path, Object body, Class<T> type) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(prefs.getBaseUrl() + path).openConnection();
            connection.setRequestMethod(method);
            String token = prefs.getAuthToken();
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() / 100 != 2) {
                return new Result<>(false, null, "HTTP " + connection.getResponseCode());
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                JsonElement message = json.get("message");
                return new Result<>(true, gson.fromJson(json, type), message == null || message.isJsonNull() ? null : message.getAsString());
            }
        } catch (Exception e) {
            return new Result<>(false, null, e.toString());
        }
    }
}
