package com.calronix.merchantmanagement.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.calronix.merchantmanagement.database.RoomSmsDatabase;
import com.calronix.merchantmanagement.database.SmsDao;
import com.calronix.merchantmanagement.database.SmsLogEntity;
import com.calronix.merchantmanagement.database.SyncStatus;
import com.calronix.merchantmanagement.model.SyncSmsRequest;
import com.calronix.merchantmanagement.model.SyncSmsResponse;
import com.calronix.merchantmanagement.parser.OperatorMatcher;
import com.calronix.merchantmanagement.repository.NetworkRepository;
import com.calronix.merchantmanagement.security.EncryptedPrefsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Uploads at most BATCH_SIZE pending logs per run, one request each, and enqueues another run
 * while more remain.
 */
public class SyncWorker extends Worker {
    private static final String TAG = "SyncWorker";
    private static final int MAX_RETRY = 5;
    private static final int BATCH_SIZE = 20;

    private final SmsDao smsDao;
    private final NetworkRepository networkRepository;
    private final EncryptedPrefsManager prefs;

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        smsDao = RoomSmsDatabase.getDatabase(context).smsDao();
        networkRepository = new NetworkRepository(context);
        prefs = EncryptedPrefsManager.getInstance(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (!prefs.isPaired()) {
            // Device is not paired, no need to sync
            return Result.success();
        }

        try {
            List<SmsLogEntity> pendingLogs = smsDao.getPendingLogs();
            // An empty queue ends the chain; no follow-up is enqueued.
            if (pendingLogs.isEmpty()) {
                return Result.success();
            }

            // Limit batch size per run
            int processCount = Math.min(pendingLogs.size(), BATCH_SIZE);
            // Counted from the list fetched at the start. Logs this run puts back to PENDING do
            // not affect it.
            boolean hasMore = pendingLogs.size() > BATCH_SIZE;

            for (int i = 0; i < processCount; i++) {
                SmsLogEntity log = pendingLogs.get(i);
                log.setSyncStatus(SyncStatus.RETRYING); // Mark as processing
                smsDao.update(log);

                int deviceId = prefs.getDeviceId();
                String operatorTag = OperatorMatcher.match(log.getSender());
                if (operatorTag == null) {
                    // A sender OperatorMatcher does not recognise is sent with the "bkash" tag.
                    operatorTag = "bkash";
                }

                // Formatted in the device's default time zone with a US locale, same pattern as
                // the heartbeat.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                String formattedTimestamp = sdf.format(new Date(log.getSmsTimestamp()));

                SyncSmsRequest request = new SyncSmsRequest(
                        deviceId,
                        operatorTag,
                        log.getTrxId(),
                        log.getAmount(),
                        log.getSender(),
                        log.getBody(),
                        formattedTimestamp
                );

                com.calronix.merchantmanagement.network.Result<SyncSmsResponse> syncResult = networkRepository.syncSms(request);

                if (syncResult.isSuccess() && syncResult.getData() != null && syncResult.getData().isSuccess()) {
                    // Success
                    log.setSyncStatus(SyncStatus.SYNCED);
                    log.setLastError(null);
                    smsDao.update(log);
                } else {
                    // Failure, increment retry count
                    int retryCount = log.getRetryCount() + 1;
                    log.setRetryCount(retryCount);
                    log.setLastError(syncResult.getMessage() != null ? syncResult.getMessage() : "Unknown gateway error");

                    // With MAX_RETRY 5, failed attempts 1 to 4 return the log to PENDING, and the
                    // fifth marks it FAILED for good.
                    if (retryCount < MAX_RETRY) {
                        log.setSyncStatus(SyncStatus.PENDING);
                    } else {
                        log.setSyncStatus(SyncStatus.FAILED);
                    }
                    smsDao.update(log);
                }
            }

            // If we still have records to process in queue, re-enqueue ourselves
            if (hasMore) {
                // The follow-up waits for a connected network and is enqueued as plain, non-unique
                // work.
                triggerSyncWorker();
            }

            return Result.success();
        } catch (Exception e) {
            Log.e(TAG, "Unhandled exception in SyncWorker execution: " + e.getMessage(), e);
            return Result.failure();
        }
    }
    
    private void triggerSyncWorker() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest syncWork = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance(getApplicationContext()).enqueue(syncWork);
    }
}
