package com.calronix.merchantmanagement.database;

/**
 * Upload state of a queued SMS log; Room stores it by name.
 */
public enum SyncStatus {
    PENDING,
    RETRYING,
    SYNCED,
    FAILED
}
