package com.calronix.merchantmanagement.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.calronix.merchantmanagement.database.RoomSmsDatabase;
import com.calronix.merchantmanagement.database.SmsDao;
import com.calronix.merchantmanagement.database.SmsLogEntity;
import com.calronix.merchantmanagement.database.SyncStatus;
import com.calronix.merchantmanagement.scheduler.SyncScheduler;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

/** The SMS queue as the dashboard sees it, and the hand-off to the upload worker. */
public class SmsRepository {
    private static final int RECENT_LOGS = 50;

    private final Context context;
    private final SmsDao smsDao;

    public SmsRepository(Context context) {
        this.context = context.getApplicationContext();
        smsDao = RoomSmsDatabase.getDatabase(context).smsDao();
    }

    public LiveData<Integer> getPendingCount() {
        return smsDao.countByStatus(SyncStatus.PENDING);
    }

    public LiveData<Integer> getFailedCount() {
        return smsDao.countByStatus(SyncStatus.FAILED);
    }

    public LiveData<Integer> getSyncedCount() {
        return smsDao.countByStatus(SyncStatus.SYNCED);
    }

    public LiveData<Integer> getRetryingCount() {
        return smsDao.countByStatus(SyncStatus.RETRYING);
    }

    public LiveData<Integer> getSyncedToday() {
        ZonedDateTime today = LocalDate.now().atStartOfDay(ZoneId.systemDefault());
        return smsDao.countByStatusBetween(SyncStatus.SYNCED, today.toInstant().toEpochMilli(),
                today.plusDays(1).toInstant().toEpochMilli());
    }

    public LiveData<List<SmsLogEntity>> getRecentLogs() {
        return smsDao.getRecentLogs(RECENT_LOGS);
    }

    public void triggerSyncWorker() {
        SyncScheduler.scheduleOneTimeSync(context);
    }
}
