package com.calronix.merchantmanagement.model;

/**
 * The gateway's answer to an uploaded SMS.
 */
public class SyncSmsResponse {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
