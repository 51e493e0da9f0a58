package com.sytebex.plugins.essentials.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sytebex.plugins.essentials.PluginLogger;

import java.util.concurrent.ExecutorService;

/**
 * Tells whether a Bluetooth device is connected. From Android 12 the caller must hold
 * BLUETOOTH_CONNECT; the plug-in asks for it before calling here.
 */
public class Bluetooth {

    private static final String TAG = "CustomLog.EssentialsPlugin.Bluetooth";

    // The profiles a phone connects over: headsets, A2DP audio, hearing aids and LE audio.
    private static final int[] PROFILES = {
        BluetoothProfile.HEADSET, BluetoothProfile.A2DP, BluetoothProfile.HEARING_AID, BluetoothProfile.LE_AUDIO
    };

    private final Context context;
    private final ExecutorService executor;

    public Bluetooth(Context context, ExecutorService executor) {
        this.context = context;
        this.executor = executor;
    }

    /**
     * Resolves {isConnected}: true when the adapter is on and a device is connected on one of the
     * profiles above, false with no adapter or the adapter off.
     * @param call The plugin call
     */
    public void isBluetoothConnected(PluginCall call) {
        PluginLogger.d(TAG + ".isBluetoothConnected", "isBluetoothConnected called");
        executor.execute(() -> {
            try {
                BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
                boolean isConnected = false;
                if (adapter != null && adapter.isEnabled()) {
                    for (int profile : PROFILES) {
                        if (adapter.getProfileConnectionState(profile) == BluetoothProfile.STATE_CONNECTED) {
                            isConnected = true;
                            break;
                        }
                    }
                }
                JSObject ret = new JSObject();
                ret.put("isConnected", isConnected);
                call.resolve(ret);
            } catch (Exception e) {
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.BLUETOOTH.could_not_check_connection";
                PluginLogger.e(TAG + ".isBluetoothConnected", "An unexpected error occurred while checking the Bluetooth connection.", e);
                call.reject(errorCode, e);
            }
        });
    }
}
