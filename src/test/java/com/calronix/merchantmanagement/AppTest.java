package com.calronix.merchantmanagement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.calronix.merchantmanagement.database.RoomSmsDatabase;
import com.calronix.merchantmanagement.database.SmsLogEntity;
import com.calronix.merchantmanagement.database.SyncStatus;
import com.calronix.merchantmanagement.security.EncryptedPrefsManager;
import com.calronix.merchantmanagement.service.SmsForegroundService;
import com.calronix.merchantmanagement.viewmodel.DashboardViewModel;
import com.calronix.merchantmanagement.viewmodel.PairingViewModel;
import com.calronix.merchantmanagement.worker.HeartbeatWorker;
import com.calronix.merchantmanagement.worker.SyncWorker;
import com.google.gson.JsonObject;

import gateway.GatewayStub;
import keystore.AndroidKeyStoreStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** The jobs against the gateway stand-in; the app's singletons outlive a test: each resets them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String[] PERMISSIONS = {
            Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.POST_NOTIFICATIONS};

    private Application app;
    private GatewayStub gateway;
    private EncryptedPrefsManager prefs;
    private SupportSQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        Security.addProvider(new AndroidKeyStoreStub());
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        gateway = new GatewayStub("PAIR-2468");
        prefs = EncryptedPrefsManager.getInstance(app);
        prefs.setPaired(false);
        db = RoomSmsDatabase.getDatabase(app).getOpenHelper().getWritableDatabase();
        db.execSQL("DELETE FROM sms_logs");
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void startPairsOnlyWithTheRightCodeThenSyncsFromTheDashboard() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(activity.findViewById(R.id.pairing_form).isShown());

        TextView code = activity.findViewById(R.id.pairing_code);
        View pair = activity.findViewById(R.id.pair_button);
        activity.<TextView>findViewById(R.id.base_url).setText(gateway.url());
        code.setText("WRONG");
        pair.performClick();
        idleUntil(pair::isEnabled);
        assertEquals("Invalid pairing code", activity.<TextView>findViewById(R.id.pairing_message).getText().toString());
        assertFalse(prefs.isPaired());

        code.setText(gateway.pairingCode);
        pair.performClick();
        idleUntil(() -> activity.findViewById(R.id.dashboard).isShown());
        String dashboard = activity.<TextView>findViewById(R.id.dashboard_text).getText().toString();
        assertTrue(dashboard.contains("Device ID: " + gateway.devices.get(prefs.getAuthToken())));
        assertTrue(dashboard.contains("UUID: " + prefs.getUuid()));

        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity paired = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(paired).getLastRequestedPermission());
        assertTrue(paired.findViewById(R.id.dashboard).isShown());
        paired.findViewById(R.id.sync_button).performClick();
        assertEnqueuedSyncRuns(1);
    }

    @Test
    public void dashboardCountsTheQueueAndReadsThePhone() throws Exception {
        long now = System.currentTimeMillis();
        insert("P1", "bKash", SyncStatus.PENDING, 0, now);
        insert("R1", "bKash", SyncStatus.RETRYING, 1, now - 1000);
        insert("S1", "bKash", SyncStatus.SYNCED, 0, now - 2000);
        insert("F1", "bKash", SyncStatus.FAILED, 5, now - 3000);
        insert("S0", "bKash", SyncStatus.SYNCED, 0, now - 2 * 24 * 3600 * 1000L);
        setPhoneReadings();
        DashboardViewModel viewModel = new DashboardViewModel(app);

        assertEquals(1, (int) await(viewModel.getPendingCount()));
        assertEquals(1, (int) await(viewModel.getRetryingCount()));
        assertEquals(2, (int) await(viewModel.getSyncedCount()));
        assertEquals(1, (int) await(viewModel.getFailedCount()));
        assertEquals(1, (int) await(viewModel.getSyncedTodayCount()));
        List<SmsLogEntity> recent = await(viewModel.getRecentLogs());
        assertEquals("P1", recent.get(0).getTrxId());
        assertEquals(74, viewModel.getBatteryLevel());
        assertEquals("WiFi", viewModel.getNetworkType());
    }

    @Test
    public void syncUploadsABatchRetriesRefusedLogsAndEnqueuesTheRest() throws Exception {
        insert("T0", "SomeBank", SyncStatus.PENDING, 0, 1000);
        run(SyncWorker.class);
        assertTrue(gateway.sms.isEmpty());

        pair();
        insert("T1", "NAGAD", SyncStatus.PENDING, 0, 1001);
        for (int i = 2; i <= 20; i++) {
            insert("T" + i, "bKash", SyncStatus.PENDING, i == 3 ? 4 : 0, 1000 + i);
        }
        gateway.sms.put("T2", new JsonObject());
        gateway.sms.put("T3", new JsonObject());
        run(SyncWorker.class);
        assertEquals(20, gateway.sms.size());
        assertEquals("bkash", gateway.sms.get("T0").get("operator").getAsString());
        assertEquals("nagad", gateway.sms.get("T1").get("operator").getAsString());
        String outcome = "syncStatus || ' ' || retryCount || ' ' || lastError";
        assertEquals("PENDING 1 Duplicate trxId", row("T2", outcome));
        assertEquals("FAILED 5 Duplicate trxId", row("T3", outcome));
        assertEquals("SYNCED", row("T19", "syncStatus"));
        assertEquals("PENDING", row("T20", "syncStatus"));
        assertEnqueuedSyncRuns(1);
    }

    @Test
    public void heartbeatReportsThePhoneAndSavesTheGatewayRules() throws Exception {
        run(HeartbeatWorker.class);
        assertTrue(gateway.heartbeats.isEmpty());

        pair();
        setPhoneReadings();
        insert("S1", "bKash", SyncStatus.SYNCED, 0, 1000);
        run(HeartbeatWorker.class);
        JsonObject report = gateway.heartbeats.get(0);
        assertEquals(74, report.get("battery_level").getAsInt());
        assertEquals("WIFI", report.get("network_state").getAsString());
        assertNotNull(report.get("last_sync_time"));
        Field field = EncryptedPrefsManager.class.getDeclaredField("prefs");
        field.setAccessible(true);
        SharedPreferences stored = (SharedPreferences) field.get(prefs);
        assertTrue(stored instanceof EncryptedSharedPreferences);
        assertEquals(gateway.rules.get("nagad"), stored.getString("regex_nagad", null));
    }

    @Test
    public void foregroundServiceKicksSyncAndStops() throws Exception {
        SmsForegroundService service = Robolectric.buildService(SmsForegroundService.class)
                .create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        assertNotNull(shadow.getLastForegroundNotification());
        assertTrue(shadow.isStoppedBySelf());
        assertEnqueuedSyncRuns(1);
    }

    private void insert(String trxId, String sender, SyncStatus status, int retryCount, long smsTimestamp) {
        db.execSQL("INSERT INTO sms_logs (sender, body, trxId, amount, smsTimestamp, syncStatus, retryCount)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[] {sender, trxId, trxId, 500.0, smsTimestamp, status.name(), retryCount});
    }

    private String row(String trxId, String column) {
        try (Cursor rows = db.query("SELECT " + column + " FROM sms_logs WHERE trxId = ?", new Object[] {trxId})) {
            rows.moveToNext();
            return rows.getString(0);
        }
    }

    private void run(Class<? extends Worker> worker) throws Exception {
        TestWorkerBuilder.from(app, worker, Executors.newSingleThreadExecutor()).build().startWork().get();
    }

    private void pair() throws InterruptedException {
        prefs.setBaseUrl(gateway.url());
        PairingViewModel viewModel = new PairingViewModel(app);
        viewModel.pairDevice(gateway.pairingCode, "uuid-1");
        idleUntil(viewModel::isDevicePaired);
    }

    private void setPhoneReadings() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    private void assertEnqueuedSyncRuns(int runs) throws Exception {
        assertEquals(runs, WorkManager.getInstance(app).getWorkInfosByTag(SyncWorker.class.getName()).get().size());
    }

    private static <T> T await(LiveData<T> live) throws InterruptedException {
        live.observeForever(value -> { });
        idleUntil(() -> live.getValue() != null);
        return live.getValue();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
