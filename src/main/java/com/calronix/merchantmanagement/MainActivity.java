package com.calronix.merchantmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.calronix.merchantmanagement.database.SmsLogEntity;
import com.calronix.merchantmanagement.scheduler.SyncScheduler;
import com.calronix.merchantmanagement.security.EncryptedPrefsManager;
import com.calronix.merchantmanagement.service.SmsForegroundService;
import com.calronix.merchantmanagement.utils.SmsPermissionHelper;
import com.calronix.merchantmanagement.viewmodel.DashboardViewModel;
import com.calronix.merchantmanagement.viewmodel.PairingViewModel;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Asks for the permissions, pairs the phone, then shows the dashboard and starts the background work. */
public class MainActivity extends ComponentActivity {
    private static final int PERMISSION_REQUEST_CODE = 1;

    private DashboardViewModel dashboardViewModel;
    private List<LiveData<Integer>> counts;
    private LiveData<List<SmsLogEntity>> recentLogs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (!SmsPermissionHelper.hasPermissions(this)) {
            SmsPermissionHelper.requestPermissions(this, PERMISSION_REQUEST_CODE);
        }
        PairingViewModel pairingViewModel = new ViewModelProvider(this).get(PairingViewModel.class);
        if (pairingViewModel.isDevicePaired()) {
            showDashboard();
            return;
        }
        EncryptedPrefsManager prefs = EncryptedPrefsManager.getInstance(this);
        TextView baseUrl = findViewById(R.id.base_url);
        TextView pairingCode = findViewById(R.id.pairing_code);
        TextView pairButton = findViewById(R.id.pair_button);
        TextView message = findViewById(R.id.pairing_message);
        baseUrl.setText(prefs.getBaseUrl());
        findViewById(R.id.pairing_form).setVisibility(View.VISIBLE);
        pairingViewModel.getLoading().observe(this, loading -> pairButton.setEnabled(!loading));
        pairingViewModel.getPairingResult().observe(this, result -> {
            if (pairingViewModel.isDevicePaired()) {
                showDashboard();
            } else {
                message.setText(result.getMessage());
            }
        });
        pairButton.setOnClickListener(v -> {
            prefs.setBaseUrl(baseUrl.getText().toString().trim());
            pairingViewModel.pairDevice(pairingCode.getText().toString().trim(), UUID.randomUUID().toString());
        });
    }

    private void showDashboard() {
        findViewById(R.id.pairing_form).setVisibility(View.GONE);
        findViewById(R.id.dashboard).setVisibility(View.VISIBLE);
        dashboardViewModel = new ViewModelProvider(this).get(DashboardViewModel.class);
        counts = Arrays.asList(dashboardViewModel.getPendingCount(), dashboardViewModel.getRetryingCount(),
                dashboardViewModel.getSyncedCount(), dashboardViewModel.getFailedCount(),
                dashboardViewModel.getSyncedTodayCount());
        recentLogs = dashboardViewModel.getRecentLogs();
        for (LiveData<?> live : counts) {
            live.observe(this, value -> render());
        }
        recentLogs.observe(this, logs -> render());
        findViewById(R.id.sync_button).setOnClickListener(v -> dashboardViewModel.triggerManualSync());
        SyncScheduler.schedulePeriodicHeartbeat(this);
        ContextCompat.startForegroundService(this, new Intent(this, SmsForegroundService.class));
    }

    private void render() {
        Object[] values = {0, 0, 0, 0, 0, dashboardViewModel.getDeviceId(), dashboardViewModel.getUuid(),
                dashboardViewModel.getBaseUrl(), dashboardViewModel.getBatteryLevel(), dashboardViewModel.getNetworkType()};
        for (int i = 0; i < counts.size(); i++) {
            if (counts.get(i).getValue() != null) {
                values[i] = counts.get(i).getValue();
            }
        }
        StringBuilder text = new StringBuilder(getString(R.string.dashboard, values));
        if (recentLogs.getValue() != null) {
            for (SmsLogEntity log : recentLogs.getValue()) {
                text.append(getString(R.string.log_line, log.getTrxId(), log.getAmount(), log.getSyncStatus()));
            }
        }
        ((TextView) findViewById(R.id.dashboard_text)).setText(text);
    }
}
