package com.calronix.merchantmanagement.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/** The SMS upload queue's queries, for the workers and the dashboard. */
@Dao
public abstract class SmsDao {

    public List<SmsLogEntity> getPendingLogs() {
        return getLogsByStatus(SyncStatus.PENDING);
    }

    public Long getLastSyncedSmsTimestamp() {
        return getNewestTimestamp(SyncStatus.SYNCED);
    }

    @Query("SELECT * FROM sms_logs WHERE syncStatus = :status ORDER BY smsTimestamp")
    abstract List<SmsLogEntity> getLogsByStatus(SyncStatus status);

    @Query("SELECT MAX(smsTimestamp) FROM sms_logs WHERE syncStatus = :status")
    abstract Long getNewestTimestamp(SyncStatus status);

    @Update
    public abstract void update(SmsLogEntity log);

    @Query("SELECT COUNT(*) FROM sms_logs WHERE syncStatus = :status")
    public abstract LiveData<Integer> countByStatus(SyncStatus status);

    @Query("SELECT COUNT(*) FROM sms_logs WHERE syncStatus = :status AND smsTimestamp >= :from AND smsTimestamp < :to")
    public abstract LiveData<Integer> countByStatusBetween(SyncStatus status, long from, long to);

    @Query("SELECT * FROM sms_logs ORDER BY smsTimestamp DESC LIMIT :limit")
    public abstract LiveData<List<SmsLogEntity>> getRecentLogs(int limit);
}
