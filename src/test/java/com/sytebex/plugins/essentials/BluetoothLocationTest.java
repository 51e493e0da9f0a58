/*
 * Drives the plug-in's Bluetooth and location methods through the host test harness under
 * Robolectric shadows. call returns a one-line "method resolved/rejected …" answer, while
 * host.send starts a call without waiting so that a permission prompt can be answered first. The
 * first two tests grant permissions up front and change the shadow adapter or location manager
 * between calls. The third test leaves permissions ungranted and simulates the system's permission
 * result to check that the pending call goes on.
 */
package com.sytebex.plugins.essentials;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class BluetoothLocationTest extends HostTestBase {

    private static final String KEY = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.";

    @Test
    public void bluetoothIsConnectedOnlyWithTheAdapterOnAndADeviceConnected() {
        // Granting before the call keeps the plug-in from asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ShadowBluetoothAdapter adapter = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter());
        adapter.setEnabled(true);
        assertEquals("isBluetoothConnected resolved {'isConnected':false}", call("isBluetoothConnected", null));
        // An A2DP profile connection stands in as "a device connected".
        adapter.setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        assertEquals("isBluetoothConnected resolved {'isConnected':true}", call("isBluetoothConnected", null));
        // Turning the adapter off gives false, even though the profile state is still connected.
        adapter.setEnabled(false);
        assertEquals("isBluetoothConnected resolved {'isConnected':false}", call("isBluetoothConnected", null));
    }

    @Test
    public void locationGivesTheCurrentFixAndRejectsWhenOff() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setLocationEnabled(true);
        // GPS is the one enabled non-passive provider, so it is the one getCurrentLocation asks.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(9.25);
        fix.setAccuracy(4);
        fix.setAltitude(310);
        fix.setTime(1_700_000_000_000L);
        // Stamps the fix with the current elapsed-realtime clock so that it reads as just taken.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(fix);
        assertEquals("getLocation resolved {'latitude':48.5,'longitude':9.25,'accuracy':4,'altitude':310,"
                + "'timestamp':1700000000000}", call("getLocation", null));

        // Turning location off leaves no enabled provider, which takes the location_disabled path.
        locations.setLocationEnabled(false);
        assertEquals("getLocation rejected " + KEY + "LOCATION.location_disabled", call("getLocation", null));
    }

    @Test
    public void permissionIsAskedForAndTheCallbackContinuesTheCall() {
        String[] location = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
        // The answer reference fills in only once the permission result has been delivered.
        AtomicReference<String> answer = host.send("getLocation", null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(location, request.requestedPermissions);
        // A denied location permission rejects with a key that has no LOCATION section.
        answer(request, PackageManager.PERMISSION_DENIED);
        assertEquals("getLocation rejected " + KEY + "location_permission_required", await(answer));

        answer = host.send("isBluetoothConnected", null);
        request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.BLUETOOTH_CONNECT }, request.requestedPermissions);
        // The permission is granted before the result is delivered, so the check that runs after
        // the callback finds it held.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        answer(request, PackageManager.PERMISSION_GRANTED);
        assertEquals("isBluetoothConnected resolved {'isConnected':false}", await(answer));
    }

    /** Answers the request as the system's permission screen does. */
    private void answer(ShadowActivity.PermissionsRequest request, int result) {
        // Gives every requested permission the same result.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // Permission results reach an activity as an activity result under this who-string,
        // carrying the names and results as extras.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        request.requestedPermissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }
}
