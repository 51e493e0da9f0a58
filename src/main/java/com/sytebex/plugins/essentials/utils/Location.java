/*
 * Finds a location in three steps: it lists the enabled providers, tries for a fresh fix, then
 * falls back to the newest last-known fix. All of this runs on the given executor, and the call is
 * resolved or rejected from there. On Android 11 and later, the executor thread blocks on a latch
 * for up to FIX_TIMEOUT_SECONDS while the system delivers the fix. The call rejects with distinct
 * codes when no provider is enabled, when no fix exists, and when anything throws.
 */
package com.sytebex.plugins.essentials.utils;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sytebex.plugins.essentials.PluginLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the device's current position. The plug-in holds the location permission before calling
 * here.
 */
public class Location {

    private static final String TAG = "CustomLog.EssentialsPlugin.Location";
    // How long a fresh fix is waited for before the newest last-known fix is used instead.
    private static final long FIX_TIMEOUT_SECONDS = 10;

    private final Context context;
    private final ExecutorService executor;

    public Location(Context context, ExecutorService executor) {
        this.context = context;
        this.executor = executor;
    }

    /**
     * Resolves {latitude, longitude, accuracy, altitude, timestamp} of a fresh fix from an enabled
     * provider (Android 11 and later), else of the newest last-known fix of the enabled providers.
     * @param call The plugin call
     */
    public void getLocation(PluginCall call) {
        PluginLogger.d(TAG + ".getLocation", "getLocation called");
        executor.execute(() -> {
            try {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // The list is copied because the provider list may not be mutable, and the passive
                // provider is removed from it next.
                List<String> providers = new ArrayList<>(manager.getProviders(true));
                // The passive provider only relays fixes that other requests produce, so if it is
                // the only one enabled, the call rejects as location_disabled.
                providers.remove(LocationManager.PASSIVE_PROVIDER);
                if (providers.isEmpty()) {
                    String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.LOCATION.location_disabled";
                    PluginLogger.e(TAG + ".getLocation", "Location is turned off: no provider is enabled.");
                    call.reject(errorCode);
                    return;
                }

                android.location.Location fix = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The consumer runs on the delivering thread, since this executor thread waits.
                    AtomicReference<android.location.Location> fresh = new AtomicReference<>();
                    CountDownLatch arrived = new CountDownLatch(1);
                    // Only the first remaining provider is asked. No cancellation signal is
                    // passed, so if the wait times out, the request still runs and its late result
                    // is simply ignored.
                    manager.getCurrentLocation(providers.get(0), null, Runnable::run, location -> {
                        fresh.set(location);
                        arrived.countDown();
                    });
                    // The await returns false on timeout and its result is not checked, so a
                    // timeout and a null delivery both leave fix null and lead to the fallback
                    // below.
                    arrived.await(FIX_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                    fix = fresh.get();
                }
                if (fix == null) {
                    // Keeps the fix with the greatest time; for example, a gps fix at 1000 and a
                    // network fix at 2000 give the network fix.
                    for (String provider : providers) {
                        android.location.Location lastKnown = manager.getLastKnownLocation(provider);
                        if (lastKnown != null && (fix == null || lastKnown.getTime() > fix.getTime())) {
                            fix = lastKnown;
                        }
                    }
                }
                if (fix == null) {
                    String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.LOCATION.location_unavailable";
                    PluginLogger.e(TAG + ".getLocation", "No location fix arrived in time and none is known.");
                    call.reject(errorCode);
                    return;
                }

                JSObject ret = new JSObject();
                ret.put("latitude", fix.getLatitude());
                ret.put("longitude", fix.getLongitude());
                // accuracy is a float and timestamp is milliseconds since the epoch, both taken
                // unchanged from the fix.
                ret.put("accuracy", fix.getAccuracy());
                ret.put("altitude", fix.getAltitude());
                ret.put("timestamp", fix.getTime());
                call.resolve(ret);
            } catch (Exception e) {
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.LOCATION.could_not_get_location";
                PluginLogger.e(TAG + ".getLocation", "An unexpected error occurred while getting the location.", e);
                call.reject(errorCode, e);
            }
        });
    }
}
