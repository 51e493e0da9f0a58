/*
 * Drives the plug-in's miscellaneous methods through the console host and checks what they do to
 * the simulated Android system. It covers permission states, settings screens (opened, falling
 * back or rejecting), the home role request and its activity result, window and WebView flags, the
 * input device listener, broadcasts and new intents turned into events, and change reports on
 * resume. Screens become openable only through HostTestBase.handle, which installs a handler
 * activity, and nextStarted takes the intents the plug-in started off Robolectric's queue.
 */
package com.sytebex.plugins.essentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class MiscJobsTest extends HostTestBase {

    /**
     * Misc rejection messages are this prefix plus a reason code.
     */
    private static final String KEY = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.";

    @Test
    public void checkPermissionsGivesTheStateOfEachAlias() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Only CAMERA is granted, and it shows up under the alias accessCamera. The whole JSON
        // string is compared, so the aliases must also come back in this exact order.
        assertEquals("checkPermissions resolved {'accessMediaLocation':'prompt','accessCamera':'granted','storage':'prompt',"
                + "'postNotifications':'prompt','location':'prompt','bluetooth':'prompt'}", call("checkPermissions", null));
    }

    @Test
    public void settingsScreensOpenWhereTheDeviceHasThem() {
        // Each row gives the plug-in method, the action it must start and, where present, the data
        // scheme its intent uses. For example, openSettings must send
        // ACTION_APPLICATION_DETAILS_SETTINGS with a package: URI.
        String[][] jobs = {
            { "openSettings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package" },
            { "openAndroidSettings", Settings.ACTION_SETTINGS },
            { "openAccessibilitySettings", Settings.ACTION_ACCESSIBILITY_SETTINGS },
            { "openDateTimeSettings", Settings.ACTION_DATE_SETTINGS },
            { "openNetworkSettings", Settings.ACTION_WIRELESS_SETTINGS },
            { "openDisplayOverOtherAppsSettings", Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "package" },
            { "openPackageUsageStatsSettings", Settings.ACTION_USAGE_ACCESS_SETTINGS },
            { "openDeveloperSettings", Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS },
        };
        for (String[] job : jobs) {
            // copyOfRange from 2 gives an empty scheme list for rows with only two entries, so
            // their filter matches the action alone. Each call installs one more handler, and the
            // handlers stay installed for the rest of the test.
            handle(job[1], java.util.Arrays.copyOfRange(job, 2, job.length));
            assertEquals(job[0] + " resolved {}", call(job[0], null));
            // The method name is the assertion message, so a failure points at its row.
            assertEquals(job[0], job[1], nextStarted().getAction());
        }
        handle(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");
        assertEquals("openPackageSettings resolved {}", call("openPackageSettings", "{'packageName':'com.example.other'}"));
        // openPackageSettings puts the requested package, not the app's own, into a package: URI.
        assertEquals("package:com.example.other", nextStarted().getDataString());
    }

    @Test
    public void settingsScreensFallBackOrRejectWhereTheDeviceLacksThem() {
        // With activity checking on, starting an intent that no installed activity resolves fails.
        // No handler is installed yet, so every screen below fails.
        shadowOf(app).checkActivities(true);
        String[][] rejects = {
            { "openSettings", "could_not_open_app_settings" },
            { "openAndroidSettings", "android_settings_unopenable" },
            { "openAccessibilitySettings", "accessibility_settings_fallback_failed" },
            { "openDateTimeSettings", "datetime_settings_unopenable" },
            { "openNetworkSettings", "network_settings_unopenable" },
            { "openDisplayOverOtherAppsSettings", "overlay_settings_unopenable" },
            { "openPackageUsageStatsSettings", "usage_access_settings_unopenable" },
            { "openDeveloperSettings", "developer_settings_unopenable" },
        };
        for (String[] job : rejects) {
            assertEquals(job[0] + " rejected " + KEY + job[1], call(job[0], null));
        }
        // openPackageSettings rejects with its own plain text, not the KEY prefix, both without a
        // name and when the screen cannot open.
        assertEquals("openPackageSettings rejected PACKAGE NAME IS REQUIRED.", call("openPackageSettings", "{}"));
        assertEquals("openPackageSettings rejected COULD NOT OPEN SETTINGS FOR PACKAGE: x",
                call("openPackageSettings", "{'packageName':'x'}"));

        // Only the fallback targets get handlers; the primary screens stay unresolvable, so these
        // three methods must switch to their fallbacks.
        handle(Settings.ACTION_SETTINGS);
        handle(Settings.ACTION_WIFI_SETTINGS);
        handle(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");
        String[][] fallbacks = {
            { "openAccessibilitySettings", Settings.ACTION_SETTINGS },
            { "openNetworkSettings", Settings.ACTION_WIFI_SETTINGS },
            { "openDisplayOverOtherAppsSettings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS },
        };
        for (String[] job : fallbacks) {
            assertEquals(job[0] + " resolved {}", call(job[0], null));
            assertEquals(job[0], job[1], nextStarted().getAction());
        }
    }

    @Test
    public void requestHomeRoleAsksForTheRoleAndFallsBackToHomeSettings() {
        RoleManager roles = app.getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_HOME);
        // The role is available but not held, so the plug-in must ask for it through an activity
        // started for a result. RESULT_OK maps to success and RESULT_CANCELED to dismissed.
        for (int resultCode : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
            // send returns at once; the answer arrives in the reference only after the result
            // below is delivered.
            AtomicReference<String> answer = host.send("requestHomeRole", null);
            Intent request = awaitStartedForResult();
            assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.getAction());
            // The result goes through the activity's onActivityResult to the bridge, which runs
            // the plug-in's callback for that request code.
            shadowOf(activity).receiveResult(request, resultCode, null);
            assertEquals("requestHomeRole resolved {'status':'" + (resultCode == Activity.RESULT_OK ? "success" : "dismissed")
                    + "'}", await(answer));
        }

        // Once the role is already held, the plug-in opens the home settings screen instead and
        // resolves at once with settings_opened.
        shadowOf(roles).addHeldRole(RoleManager.ROLE_HOME);
        handle(Settings.ACTION_HOME_SETTINGS);
        assertEquals("requestHomeRole resolved {'status':'settings_opened'}", call("requestHomeRole", null));
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void sendToBackgroundStartsTheHomeScreen() {
        assertEquals("sendToBackground resolved {}", call("sendToBackground", null));
        Intent home = nextStarted();
        // Going to the background is done by starting the launcher's main home intent; nothing is
        // finished.
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void screensaverFreezeSetsReadsAndClearsKeepScreenOn() {
        assertEquals("freezeSystemScreensaver resolved {}", call("freezeSystemScreensaver", null));
        // Freezing the screensaver sets FLAG_KEEP_SCREEN_ON on the activity's window, and
        // isSystemScreensaverFrozen reports that flag back.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("isSystemScreensaverFrozen resolved {'isFrozen':true}", call("isSystemScreensaverFrozen", null));
        assertEquals("unfreezeSystemScreensaver resolved {}", call("unfreezeSystemScreensaver", null));
        assertEquals("isSystemScreensaverFrozen resolved {'isFrozen':false}", call("isSystemScreensaverFrozen", null));
    }

    @Test
    public void forceWebViewRerenderGoesToSoftwareAndBackToHardware() {
        View webView = activity.getBridge().getWebView();
        assertEquals("forceWebViewRerender resolved {}", call("forceWebViewRerender", null));
        // The switch to a software layer happens during the call itself.
        assertEquals(View.LAYER_TYPE_SOFTWARE, webView.getLayerType());
        // Running main-looper tasks due within 100 ms restores the hardware layer, so the plug-in
        // switches back after a delay of at most 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.LAYER_TYPE_HARDWARE, webView.getLayerType());
    }

    @Test
    public void mouseConnectionIsReadAndItsChangeReported() {
        // The listener is added before the mouse exists, so the event below comes from the
        // connection change and not from a value sent on subscribing.
        call("addListener", "{'eventName':'mouseConnectionChange'}");
        InputDevice mouse = ShadowInputDevice.makeInputDeviceNamed("mouse");
        // A device made by name has no input sources, so it is marked SOURCE_MOUSE for the plug-in
        // to count it as a mouse.
        ReflectionHelpers.setField(mouse, "mSources", InputDevice.SOURCE_MOUSE);
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(mouse);
        // The plug-in's InputDeviceListener is pulled from the first delegate in
        // InputManagerGlobal's list so the test can call its callbacks directly.
        InputManager.InputDeviceListener listener = ReflectionHelpers.getField(
                ((List<?>) ReflectionHelpers.getField(InputManagerGlobal.getInstance(), "mInputDeviceListeners")).get(0),
                "mListener");

        listener.onInputDeviceAdded(mouse.getId());
        listener.onInputDeviceChanged(mouse.getId());
        assertEquals("isMouseConnected resolved {'isConnected':true}", call("isMouseConnected", null));
        // Two callbacks with the mouse present give a single event, so a callback that leaves the
        // connected state unchanged emits nothing.
        assertEquals(List.of("{'isConnected':true}"), events("mouseConnectionChange"));
    }

    @Test
    public void broadcastsAndNewIntentsBecomeEvents() {
        for (String name : new String[] { "bluetoothConnectionChange", "wifiConnectionChange", "appLaunchTrigger" }) {
            call("addListener", "{'eventName':'" + name + "'}");
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED)));
        // The first new intent has no trigger extra and adds no appLaunchTrigger event; only the
        // one carrying essentials_trigger_reason does.
        host.controller.newIntent(new Intent());
        host.controller.newIntent(new Intent().putExtra("essentials_trigger_reason", "notification"));
        // Idling the main looper delivers the broadcasts and any work posted from them before the
        // events are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("{'isConnected':true}"), events("bluetoothConnectionChange"));
        assertEquals(List.of("{'isConnected':true}"), events("wifiConnectionChange"));
        assertEquals(List.of("{'reason':'notification'}"), events("appLaunchTrigger"));
    }

    @Test
    public void resumeReportsWhatChangedSinceTheLastLookOnly() {
        for (String name : new String[] { "defaultHomeAppChange", "accessibilityPermissionChange", "permissionChange" }) {
            call("addListener", "{'eventName':'" + name + "'}");
        }
        RoleManager roles = app.getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_HOME);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_HOME);
        // The enabled services list is colon-separated and contains another app's service
        // alongside one from this app's package.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.example.other/.Reader:" + app.getPackageName() + "/.Reader");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        host.controller.pause().resume();
        // Two pause/resume cycles with no change between them give exactly one event of each kind.
        // The first resume reports what changed since load, and the second finds nothing new.
        host.controller.pause().resume();

        // The home event carries an empty packageName even though the role is held.
        assertEquals(List.of("{'isDefaultHomeApp':true,'packageName':''}"), events("defaultHomeAppChange"));
        assertEquals(List.of("{'isGranted':true}"), events("accessibilityPermissionChange"));
        assertEquals(List.of("{'permission':'accessCamera','status':'granted'}"), events("permissionChange"));
    }
}
