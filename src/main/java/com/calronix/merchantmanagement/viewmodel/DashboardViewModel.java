package com.calronix.merchantmanagement.viewmodel;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.calronix.merchantmanagement.database.SmsLogEntity;
import com.calronix.merchantmanagement.repository.SmsRepository;
import com.calronix.merchantmanagement.scheduler.SyncScheduler;
import com.calronix.merchantmanagement.security.EncryptedPrefsManager;

import java.util.List;

/**
 * Pass-through from the dashboard screen to the SMS repository, encrypted prefs and a few live
 * device readings.
 */
public class DashboardViewModel extends AndroidViewModel {
    private final SmsRepository smsRepository;
    private final EncryptedPrefsManager prefs;

    public DashboardViewModel(@NonNull Application application) {
        super(application);
        smsRepository = new SmsRepository(application);
        prefs = EncryptedPrefsManager.getInstance(application);
    }

    public LiveData<Integer> getPendingCount() {
        return smsRepository.getPendingCount();
    }

    public LiveData<Integer> getFailedCount() {
        return smsRepository.getFailedCount();
    }

    public LiveData<Integer> getSyncedCount() {
        return smsRepository.getSyncedCount();
    }

    public LiveData<Integer> getRetryingCount() {
        return smsRepository.getRetryingCount();
    }

    public LiveData<Integer> getSyncedTodayCount() {
        return smsRepository.getSyncedToday();
    }

    public LiveData<List<SmsLogEntity>> getRecentLogs() {
        return smsRepository.getRecentLogs();
    }

    public int getDeviceId() {
        return prefs.getDeviceId();
    }

    public String getUuid() {
        return prefs.getUuid();
    }

    public String getBaseUrl() {
        return prefs.getBaseUrl();
    }

    /**
     * Manual sync goes through SyncScheduler, not through the repository's trigger.
     */
    public void triggerManualSync() {
        SyncScheduler.scheduleOneTimeSync(getApplication());
    }
    
    /**
     * Returns the battery percentage, or -1 when it cannot be read. A null receiver returns the
     * sticky battery intent without registering anything.
     */
    public int getBatteryLevel() {
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = getApplication().registerReceiver(null, ifilter);
            if (batteryStatus != null) {
                int level = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);
                // Missing extras come back as -1, and a zero scale would divide to infinity.
                // Example: level 37, scale 50 gives 74.
                if (level >= 0 && scale > 0) {
                    return (int) ((level / (float) scale) * 100);
                }
            }
        } catch (Exception ignored) {}
        return -1;
    }

    /**
     * Labels differ from HeartbeatWorker's ("WiFi" vs "WIFI"), and internet capability is not
     * required here. "Connected" covers any other transport.
     */
    public String getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "Offline";
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) return "Offline";
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
            if (capabilities == null) return "Offline";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "WiFi";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "Mobile";
            return "Connected";
        } catch (Exception e) {
            return "Offline";
        }
    }
}
