package com.calronix.merchantmanagement.model;

/**
 * The gateway's answer to a pairing code.
 */
public class DevicePairResponse {
    private boolean success;
    private int deviceId;
    private String authToken;

    public boolean isSuccess() {
        return success;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getAuthToken() {
        return authToken;
    }
}
