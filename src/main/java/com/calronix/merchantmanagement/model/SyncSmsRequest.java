package com.calronix.merchantmanagement.model;

/**
 * One queued payment SMS as uploaded to the gateway.
 */
public class SyncSmsRequest {
    private final int deviceId;
    private final String operator;
    private final String trxId;
    private final double amount;
    private final String sender;
    private final String body;
    private final String smsTimestamp;

    public SyncSmsRequest(int deviceId, String operator, String trxId, double amount, String sender,
                          String body, String smsTimestamp) {
        this.deviceId = deviceId;
        this.operator = operator;
        this.trxId = trxId;
        this.amount = amount;
        this.sender = sender;
        this.body = body;
        this.smsTimestamp = smsTimestamp;
    }
}
