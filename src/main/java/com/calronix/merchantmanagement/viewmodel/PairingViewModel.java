package com.calronix.merchantmanagement.viewmodel;

import android.app.Application;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.calronix.merchantmanagement.model.DevicePairResponse;
import com.calronix.merchantmanagement.network.Result;
import com.calronix.merchantmanagement.repository.NetworkRepository;
import com.calronix.merchantmanagement.security.EncryptedPrefsManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs pairing on one background thread and reports the outcome and a loading flag through
 * LiveData.
 */
public class PairingViewModel extends AndroidViewModel {
    private final NetworkRepository networkRepository;
    private final EncryptedPrefsManager prefs;
    private final ExecutorService executorService;

    private final MutableLiveData<Result<DevicePairResponse>> pairingResult = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);

    public PairingViewModel(@NonNull Application application) {
        super(application);
        networkRepository = new NetworkRepository(application);
        prefs = EncryptedPrefsManager.getInstance(application);
        executorService = Executors.newSingleThreadExecutor();
    }

    public LiveData<Result<DevicePairResponse>> getPairingResult() {
        return pairingResult;
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public boolean isDevicePaired() {
        return prefs.isPaired();
    }

    public void pairDevice(String pairingCode, String uuid) {
        // setValue only works on the main thread, so pairDevice must be called from it. The
        // background task uses postValue instead.
        loading.setValue(true);
        executorService.execute(() -> {
            String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
            Result<DevicePairResponse> result = networkRepository.pairDevice(pairingCode, uuid, deviceName);
            // Credentials are stored only when the call succeeded and the server also reported
            // success. On any failure nothing is saved, but the result is still posted so the
            // screen can show it.
            if (result.isSuccess() && result.getData() != null && result.getData().isSuccess()) {
                // Save details to secure prefs
                prefs.setDeviceId(result.getData().getDeviceId());
                prefs.setAuthToken(result.getData().getAuthToken());
                prefs.setUuid(uuid);
                // The paired flag is written after device id, token and uuid, so isPaired turns
                // true only once those are stored.
                prefs.setPaired(true);
            }
            // The result is posted before loading is cleared.
            pairingResult.postValue(result);
            loading.postValue(false);
        });
    }

    @Override
    protected void onCleared() {
        executorService.shutdown();
    }
}
