package com.calronix.merchantmanagement.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.calronix.merchantmanagement.repository.SmsRepository;

/**
 * Short-lived foreground service: it posts a notification, hands the sync work to the repository,
 * then stops itself in the same start command.
 */
public class SmsForegroundService extends Service {

    private static final String CHANNEL_ID = "sms_sync_channel";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel has to exist before onStartCommand builds a notification for CHANNEL_ID, or
        // on O and later that notification has no channel to post to.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("SMS Synchronization")
                .setContentText("Actively syncing pending transaction records...")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();

        // From Q the foreground type is passed explicitly as data sync. Older releases only take
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        // Perform immediate sync queue work
        SmsRepository repository = new SmsRepository(this);
        repository.triggerSyncWorker();

        // Stop the service automatically once the sync is initialized
        stopSelf();
        // The system will not recreate the service after it is killed. Another sync needs a fresh
        // start command.
        return START_NOT_STICKY;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from O. Below that no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "SMS Synchronizer",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }
}
