package com.calronix.merchantmanagement.scheduler;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.calronix.merchantmanagement.worker.HeartbeatWorker;
import com.calronix.merchantmanagement.worker.SyncWorker;

import java.util.concurrent.TimeUnit;

/** Enqueues the upload and heartbeat workers, each waiting for a connected network. */
public class SyncScheduler {
    private static final String HEARTBEAT_WORK = "heartbeat";

    public static void scheduleOneTimeSync(Context context) {
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setConstraints(connected())
                .build());
    }

    public static void schedulePeriodicHeartbeat(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(HeartbeatWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(connected())
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(HEARTBEAT_WORK,
                ExistingPeriodicWorkPolicy.KEEP, request);
    }

    private static Constraints connected() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }
}
