package com.calronix.merchantmanagement.model;

/**
 * The gateway's answer to a heartbeat.
 */
public class HeartbeatResponse {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
