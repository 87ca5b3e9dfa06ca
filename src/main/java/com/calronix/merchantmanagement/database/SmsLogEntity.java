package com.calronix.merchantmanagement.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One payment SMS in the upload queue; smsTimestamp is the SMS's own, in epoch ms. */
@Entity(tableName = "sms_logs")
public class SmsLogEntity {
    @PrimaryKey(autoGenerate = true)
    long id;
    String sender;
    String body;
    String trxId;
    double amount;
    long smsTimestamp;
    SyncStatus syncStatus;
    int retryCount;
    String lastError;

    public String getSender() {
        return sender;
    }

    public String getBody() {
        return body;
    }

    public String getTrxId() {
        return trxId;
    }

    public double getAmount() {
        return amount;
    }

    public long getSmsTimestamp() {
        return smsTimestamp;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }
}
