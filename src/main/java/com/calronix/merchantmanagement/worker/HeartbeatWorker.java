package com.calronix.merchantmanagement.worker;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.calronix.merchantmanagement.database.RoomSmsDatabase;
import com.calronix.merchantmanagement.database.SmsDao;
import com.calronix.merchantmanagement.model.HeartbeatResponse;
import com.calronix.merchantmanagement.model.OperatorRegexResponse;
import com.calronix.merchantmanagement.repository.NetworkRepository;
import com.calronix.merchantmanagement.security.EncryptedPrefsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Sends device status to the server and, when the heartbeat is accepted, refreshes the operator
 * regex rules kept in prefs.
 */
public class HeartbeatWorker extends Worker {
    private static final String TAG = "HeartbeatWorker";
    private final SmsDao smsDao;
    private final NetworkRepository networkRepository;
    private final EncryptedPrefsManager prefs;

    public HeartbeatWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        smsDao = RoomSmsDatabase.getDatabase(context).smsDao();
        networkRepository = new NetworkRepository(context);
        prefs = EncryptedPrefsManager.getInstance(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Without pairing there is no device id to report. Success keeps WorkManager from
        // retrying.
        if (!prefs.isPaired()) {
            return Result.success();
        }

        try {
            int deviceId = prefs.getDeviceId();
            int batteryLevel = getBatteryLevel();
            String appVersion = getAppVersion();
            String androidVersion = Build.VERSION.RELEASE;
            String networkState = getNetworkState();
            String lastSyncTime = getLastSyncTime();

            com.calronix.merchantmanagement.network.Result<HeartbeatResponse> heartbeatResult = networkRepository.sendHeartbeat(
                    deviceId,
                    batteryLevel,
                    appVersion,
                    androidVersion,
                    networkState,
                    lastSyncTime
            );

            // Regex rules are fetched only after an accepted heartbeat. A rejected heartbeat is
            // logged and still ends in success, so nothing retries before the next scheduled run.
            if (heartbeatResult.isSuccess() && heartbeatResult.getData() != null && heartbeatResult.getData().isSuccess()) {
                // Now perform operator-regex-sync
                syncOperatorRegex();
            } else {
                Log.w(TAG, "Heartbeat request failed: " + heartbeatResult.getMessage());
            }

            return Result.success();
        } catch (Exception e) {
            Log.e(TAG, "Exception during HeartbeatWorker: " + e.getMessage(), e);
            // Only an exception while gathering or sending yields failure, which ends this request
            // without retry.
            return Result.failure();
        }
    }

    /**
     * Same calculation as the dashboard: percent from level and scale, -1 when unreadable.
     */
    private int getBatteryLevel() {
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);
            if (batteryStatus != null) {
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                if (scale > 0 && level >= 0) {
                    return (int) ((level / (float) scale) * 100);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private String getAppVersion() {
        try {
            Context context = getApplicationContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            // Fallback version string when the package lookup throws.
            return "1.0.0";
        }
    }

    /**
     * Reports WIFI, MOBILE, CONNECTED or DISCONNECTED. A network without internet capability
     * counts as DISCONNECTED.
     */
    private String getNetworkState() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network activeNetwork = cm.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
                    if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            return "WIFI";
                        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            return "MOBILE";
                        }
                        return "CONNECTED";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "DISCONNECTED";
    }

    /**
     * Returns null when no SMS has been synced or the timestamp is not positive.
     */
    private String getLastSyncTime() {
        try {
            Long lastSyncedTimestamp = smsDao.getLastSyncedSmsTimestamp();
            if (lastSyncedTimestamp != null && lastSyncedTimestamp > 0) {
                // The US locale keeps digits ASCII. The time zone is the device default.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                return sdf.format(new Date(lastSyncedTimestamp));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void syncOperatorRegex() {
        try {
            com.calronix.merchantmanagement.network.Result<OperatorRegexResponse> regexResult = networkRepository.getOperatorRegex();
            if (regexResult.isSuccess() && regexResult.getData() != null && regexResult.getData().isSuccess()) {
                Map<String, String> rulesMap = regexResult.getData().getRules();
                if (rulesMap != null) {
                    for (Map.Entry<String, String> entry : rulesMap.entrySet()) {
                        // Every rule is stored with the same fixed arguments 1 and 2. Existing
                        // keys are overwritten one by one, and rules absent from the response are
                        // left untouched.
                        prefs.saveRegexRule(entry.getKey(), entry.getValue(), 1, 2);
                    }
                    // Sync time is updated whenever a rules map arrived, even an empty one.
                    prefs.setLastRegexSyncTime(System.currentTimeMillis());
                }
            } else {
                Log.w(TAG, "Failed to sync operator regex: " + regexResult.getMessage());
            }
        } catch (Exception e) {
            // Swallowed so a regex failure never turns an accepted heartbeat into worker failure.
            Log.e(TAG, "Error syncing operator regex: " + e.getMessage(), e);
        }
    }
}
