/*
 * Exposes device utilities to the web layer as a Capacitor plugin and pushes device state changes
 * to it as events. load builds helper objects that share one single-thread executor; the key-value
 * store gets a second executor of its own. load also registers Bluetooth and Wi-Fi receivers, an
 * input-device listener and an accessibility-settings observer, all of which emit events through
 * notifyListeners. Fields prefixed "last" cache the state seen at load, so later checks on resume
 * or on callbacks emit only real changes. Permission-gated methods request an alias and continue
 * in a matching @PermissionCallback, and handleOnDestroy undoes the registrations and shuts down
 * both executors.
 */
package com.sytebex.plugins.essentials;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.role.RoleManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.hardware.input.InputManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.InputDevice;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.sytebex.plugins.essentials.utils.App;
import com.sytebex.plugins.essentials.utils.Bluetooth;
import com.sytebex.plugins.essentials.utils.Clipboard;
import com.sytebex.plugins.essentials.utils.File;
import com.sytebex.plugins.essentials.utils.KeyValueStore;
import com.sytebex.plugins.essentials.utils.Keyboard;
import com.sytebex.plugins.essentials.utils.Location;
import com.sytebex.plugins.essentials.utils.Misc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each alias maps to one or more Android permission strings. getPermissionState and
 * requestPermissionForAlias work on these aliases, and an alias counts as granted only by
 * Capacitor's combined result for its strings.
 */
@CapacitorPlugin(name = "Essentials", permissions = {
        @Permission(alias = EssentialsPlugin.PERMISSION_ACCESS_MEDIA_LOCATION, strings = {
                "android.permission.ACCESS_MEDIA_LOCATION" }),
        @Permission(alias = EssentialsPlugin.PERMISSION_ACCESS_CAMERA, strings = {
                "android.permission.CAMERA" }),
        @Permission(alias = EssentialsPlugin.PERMISSION_STORAGE, strings = {
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE" }),
        @Permission(alias = EssentialsPlugin.PERMISSION_POST_NOTIFICATIONS, strings = {
                "android.permission.POST_NOTIFICATIONS" }),
        @Permission(alias = EssentialsPlugin.PERMISSION_LOCATION, strings = {
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION" }),
        @Permission(alias = EssentialsPlugin.PERMISSION_BLUETOOTH, strings = {
                "android.permission.BLUETOOTH_CONNECT" }) })
public class EssentialsPlugin extends Plugin {

    // Methods append their own suffix such as ".load" to this prefix; the permission callbacks log
    // under a plain "EssentialsPlugin" tag instead.
    private static final String TAG = "CustomLog.EssentialsPlugin";

    // These values must match the aliases in the annotation above. They also become the
    // "permission" field of permissionChange events for runtime permissions.
    public static final String PERMISSION_ACCESS_MEDIA_LOCATION = "accessMediaLocation";
    public static final String PERMISSION_ACCESS_CAMERA = "accessCamera";
    public static final String PERMISSION_STORAGE = "storage";
    public static final String PERMISSION_POST_NOTIFICATIONS = "postNotifications";
    public static final String PERMISSION_LOCATION = "location";
    public static final String PERMISSION_BLUETOOTH = "bluetooth";

    // Helpers are created in load, so every plugin method that delegates to them relies on load
    // having run first.
    private Clipboard clipboardUtils;
    private File fileUtils;
    private App appUtils;
    private Misc miscUtils;
    private Bluetooth bluetoothUtils;
    private Location locationUtils;
    private Keyboard keyboardUtils;
    private KeyValueStore kvStore;
    private BroadcastReceiver bluetoothReceiver;
    private BroadcastReceiver wifiReceiver;
    private InputManager inputManager;
    private InputManager.InputDeviceListener inputDeviceListener;

    // Shared by most helpers and by openPackageSettings and requestHomeRole. Being
    // single-threaded, it runs their tasks one at a time in the order they were submitted.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Key-value work gets its own thread, so storage calls do not queue behind slower work such as
    // downloads on the shared executor.
    private final ExecutorService storageExecutor = Executors.newSingleThreadExecutor();

    // Cached states are compared with fresh reads so an event fires only on a change; load
    // replaces these initial values with real readings.
    private boolean lastMouseConnectionState = false;
    private boolean lastIsDefaultHomeApp = false;
    private String lastDefaultHomePackageName = "";
    private boolean lastAccessibilityPermissionState = false;
    private ContentObserver accessibilityObserver;

    // Holds the string form of PermissionState. Bluetooth stays "prompt" below Android S because
    // only S and later read it, both here and on resume.
    private String lastAccessMediaLocationPermissionState = "prompt";
    private String lastCameraPermissionState = "prompt";
    private String lastNotificationPermissionState = "prompt";
    private String lastLocationPermissionState = "prompt";
    private String lastBluetoothPermissionState = "prompt";
    private String lastStoragePermissionState = "prompt";
    // Special-access grants are booleans, because they are read from Settings, AppOpsManager or
    // Environment rather than from a Capacitor alias.
    private boolean lastSystemAlertWindowGranted = false;
    private boolean lastPackageUsageStatsGranted = false;
    private boolean lastInstallPackagesGranted = false;
    private boolean lastManageAllFilesGranted = false;

    // Lets checkRuntimePermissionChange write back to one specific cached field, since Java cannot
    // pass a field by reference.
    private interface StateUpdater {
        void update(String newState);
    }

    @Override
    public void load() {
        // The plugin is handed to PluginLogger before the first log call below.
        PluginLogger.setPlugin(this);
        PluginLogger.d(TAG + ".load", "LOADING ESSENTIALS PLUGIN...");

        Context context = getContext();
        AppCompatActivity activity = getActivity();
        miscUtils = new Misc(context, activity, executor);
        clipboardUtils = new Clipboard(context, executor);
        fileUtils = new File(this, executor);
        appUtils = new App(context, activity, executor);
        bluetoothUtils = new Bluetooth(context, executor);
        locationUtils = new Location(context, executor);
        // Only the key-value store receives storageExecutor; the other helpers share executor.
        kvStore = new KeyValueStore(context, storageExecutor);
        keyboardUtils = new Keyboard(activity, this);
        // Started here and stopped in handleOnDestroy.
        keyboardUtils.startMonitoring();

        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                    // A missing extra defaults to disconnected. Only STATE_CONNECTED maps to true,
                    // so STATE_CONNECTING and STATE_DISCONNECTING both report isConnected false.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
                            BluetoothAdapter.STATE_DISCONNECTED);
                    boolean isConnected = (state == BluetoothAdapter.STATE_CONNECTED);
                    JSObject resultData = new JSObject();
                    resultData.put("isConnected", isConnected);
                    notifyListeners("bluetoothConnectionChange", resultData);
                }
            }
        };

        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    // A null NetworkInfo extra is treated as not connected instead of throwing.
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    boolean isConnected = networkInfo != null && networkInfo.isConnected();
                    JSObject resultData = new JSObject();
                    resultData.put("isConnected", isConnected);
                    notifyListeners("wifiConnectionChange", resultData);
                }
            }
        };

        // Mouse detection depends on this service; without it checkMouseConnection always returns
        // false.
        inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        if (inputManager != null) {
            inputDeviceListener = new InputManager.InputDeviceListener() {
                @Override
                public void onInputDeviceAdded(int deviceId) {
                    // Added, removed and changed devices all lead to a full rescan;
                    // checkAndNotifyMouseConnection emits only if the overall result flips.
                    checkAndNotifyMouseConnection();
                }

                @Override
                public void onInputDeviceRemoved(int deviceId) {
                    checkAndNotifyMouseConnection();
                }

                @Override
                public void onInputDeviceChanged(int deviceId) {
                    checkAndNotifyMouseConnection();
                }
            };
            // A null handler means callbacks arrive on the looper of the thread that registered,
            // which here is the thread running load.
            inputManager.registerInputDeviceListener(inputDeviceListener, null);
            // The baseline is read after registering, so a device change that happens during load
            // is still compared against a real value.
            lastMouseConnectionState = checkMouseConnection();
        } else {
            PluginLogger.e(TAG + ".load", "INPUTMANAGER IS NULL. MOUSE DETECTION WILL NOT WORK.");
        }

        // Home-app and accessibility baselines are read now, so the first resume reports only
        // changes made since load.
        lastIsDefaultHomeApp = isCurrentAppDefaultHome();
        lastDefaultHomePackageName = getDefaultHomePackageName();
        lastAccessibilityPermissionState = checkAccessibilityPermission(context);

        // Observer callbacks run on the main looper and recompute the accessibility state rather
        // than trusting the change notification.
        accessibilityObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                checkAndNotifyAccessibilityChange();
            }
        };

        // toString yields strings like "granted" or "prompt". checkRuntimePermissionChange
        // compares against the same form, so the two must stay consistent.
        lastAccessMediaLocationPermissionState = getPermissionState(PERMISSION_ACCESS_MEDIA_LOCATION).toString();
        lastCameraPermissionState = getPermissionState(PERMISSION_ACCESS_CAMERA).toString();
        lastNotificationPermissionState = getPermissionState(PERMISSION_POST_NOTIFICATIONS).toString();
        lastLocationPermissionState = getPermissionState(PERMISSION_LOCATION).toString();
        // BLUETOOTH_CONNECT exists only from Android 12 (S), so older versions never query this
        // alias.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            lastBluetoothPermissionState = getPermissionState(PERMISSION_BLUETOOTH).toString();
        }
        lastStoragePermissionState = getPermissionState(PERMISSION_STORAGE).toString();
        // Special-access baselines use the same helpers that checkAndNotifyPermissionChanges calls
        // on resume.
        lastSystemAlertWindowGranted = isDisplayOverOtherAppsEnabled();
        lastPackageUsageStatsGranted = isPackageUsageStatsGranted();
        lastInstallPackagesGranted = isInstallPackagesGranted();
        lastManageAllFilesGranted = isManageAllFilesGranted();

        // All three registrations share one try block, so a failure skips the ones after it.
        // handleOnDestroy still tries to unregister each one and logs any exception.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            context.registerReceiver(bluetoothReceiver, filter);

            IntentFilter wifiFilter = new IntentFilter();
            wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            context.registerReceiver(wifiReceiver, wifiFilter);

            // With notifyForDescendants set to false, only changes to this exact setting URI
            // trigger the observer.
            context.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
                    false,
                    accessibilityObserver);
        } catch (Exception e) {
            PluginLogger.e(TAG + ".load", "FAILED TO REGISTER RECEIVERS/OBSERVERS.", e);
        }
        PluginLogger.d(TAG + ".load", "PLUGIN LOADED AND UTILITIES INITIALIZED.");
    }

    @Override
    public void handleOnNewIntent(Intent intent) {
        // Only intents carrying the "essentials_trigger_reason" extra produce an appLaunchTrigger
        // event; any other new intent is passed to super and otherwise ignored.
        super.handleOnNewIntent(intent);
        if (intent != null) {
            String triggerReason = intent.getStringExtra("essentials_trigger_reason");
            if (triggerReason != null) {
                JSObject ret = new JSObject();
                ret.put("reason", triggerReason);
                notifyListeners("appLaunchTrigger", ret);
            }
        }
    }

    @Override
    public void handleOnResume() {
        // These states can change in system settings while the app is in the background, and only
        // accessibility has an observer. The cached values keep the observer and this recheck from
        // emitting the same change twice.
        super.handleOnResume();
        checkAndNotifyDefaultHomeAppChange();
        checkAndNotifyAccessibilityChange();
        checkAndNotifyPermissionChanges();
    }

    @Override
    public void handleOnDestroy() {
        // Each unregistration has its own try so one failure does not skip the rest. The context
        // null check guards only the receivers and the observer.
        Context context = getContext();
        if (context != null) {
            if (bluetoothReceiver != null) {
                try {
                    context.unregisterReceiver(bluetoothReceiver);
                } catch (Exception e) {
                    PluginLogger.e(TAG, "FAILED TO UNREGISTER BLUETOOTH RECEIVER.", e);
                }
            }
            if (wifiReceiver != null) {
                try {
                    context.unregisterReceiver(wifiReceiver);
                } catch (Exception e) {
                    PluginLogger.e(TAG, "FAILED TO UNREGISTER WIFI RECEIVER.", e);
                }
            }
            if (accessibilityObserver != null) {
                try {
                    context.getContentResolver().unregisterContentObserver(accessibilityObserver);
                } catch (Exception e) {
                    PluginLogger.e(TAG, "FAILED TO UNREGISTER ACCESSIBILITY OBSERVER.", e);
                }
            }
        }
        if (inputManager != null && inputDeviceListener != null) {
            try {
                inputManager.unregisterInputDeviceListener(inputDeviceListener);
            } catch (Exception e) {
                PluginLogger.e(TAG, "FAILED TO UNREGISTER INPUT DEVICE LISTENER.", e);
            }
        }
        if (keyboardUtils != null) {
            // Matches startMonitoring in load.
            keyboardUtils.stopMonitoring();
        }
        if (kvStore != null) {
            kvStore.close();
        }
        // shutdown lets tasks already queued finish but rejects new ones; any plugin call that
        // submits work after this point would fail.
        if (!executor.isShutdown()) {
            executor.shutdown();
        }
        if (!storageExecutor.isShutdown()) {
            storageExecutor.shutdown();
        }
        // Super runs last, after every local resource has been released.
        super.handleOnDestroy();
    }

    @PluginMethod
    public void checkPermissions(PluginCall call) {
        // Delegates to Capacitor, which reports the state of each alias declared in the
        // annotation.
        super.checkPermissions(call);
    }

    // Widens access to public so code outside this class, holding a reference to the plugin, can
    // emit events with the retain flag.
    @Override
    public void notifyListeners(String eventName, JSObject data, boolean retain) {
        super.notifyListeners(eventName, data, retain);
    }

    // Passes true for retain, so log events sent before any JS listener exists are kept and
    // delivered once one is added.
    public void forwardLog(String level, String tag, String message) {
        JSObject data = new JSObject();
        data.put("level", level);
        data.put("tag", tag);
        data.put("message", message);
        notifyListeners("log", data, true);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        miscUtils.openSettings(call);
    }

    @PluginMethod
    public void openAndroidSettings(PluginCall call) {
        miscUtils.openAndroidSettings(call);
    }

    @PluginMethod
    public void openAccessibilitySettings(PluginCall call) {
        miscUtils.openAccessibilitySettings(call);
    }

    @PluginMethod
    public void openDateTimeSettings(PluginCall call) {
        miscUtils.openDateTimeSettings(call);
    }

    @PluginMethod
    public void openNetworkSettings(PluginCall call) {
        miscUtils.openNetworkSettings(call);
    }

    @PluginMethod
    public void openDisplayOverOtherAppsSettings(PluginCall call) {
        miscUtils.openDisplayOverOtherAppsSettings(call);
    }

    @PluginMethod
    public void openPackageUsageStatsSettings(PluginCall call) {
        miscUtils.openPackageUsageStatsSettings(call);
    }

    @PluginMethod
    public void openDeveloperSettings(PluginCall call) {
        miscUtils.openDeveloperSettings(call);
    }

    @PluginMethod
    public void getDeviceInfo(PluginCall call) {
        miscUtils.getDeviceInfo(call);
    }

    @PluginMethod
    public void sendToBackground(PluginCall call) {
        miscUtils.sendToBackground(call);
    }

    @PluginMethod
    public void readClipboardText(PluginCall call) {
        clipboardUtils.readClipboardText(call);
    }

    @PluginMethod
    public void writeClipboardText(PluginCall call) {
        clipboardUtils.writeClipboardText(call);
    }

    @PluginMethod
    public void pickFile(PluginCall call) {
        fileUtils.pickFile(call);
    }

    @PluginMethod
    public void uploadFile(PluginCall call) {
        fileUtils.uploadFile(call);
    }

    @PluginMethod
    public void downloadFile(PluginCall call) {
        // From Android R (11) on, downloads skip the legacy storage permission. On older versions
        // the call pauses for the permission dialog and resumes in downloadFilePermissionCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            fileUtils.executeDownload(call);
        } else {
            if (getPermissionState(PERMISSION_STORAGE) != PermissionState.GRANTED) {
                requestPermissionForAlias(PERMISSION_STORAGE, call, "downloadFilePermissionCallback");
            } else {
                fileUtils.executeDownload(call);
            }
        }
    }

    @PluginMethod
    public void openFile(PluginCall call) {
        fileUtils.openFile(call);
    }

    @PluginMethod
    public void cancelDownload(PluginCall call) {
        fileUtils.cancelDownload(call);
    }

    @PluginMethod
    public void isDownloadCancelled(PluginCall call) {
        fileUtils.isDownloadCancelled(call);
    }

    @PluginMethod
    public void cancelUpload(PluginCall call) {
        fileUtils.cancelUpload(call);
    }

    @PluginMethod
    public void isUploadCancelled(PluginCall call) {
        fileUtils.isUploadCancelled(call);
    }

    @PluginMethod
    public void deleteFile(PluginCall call) {
        fileUtils.deleteFile(call);
    }

    @PluginMethod
    public void isBluetoothConnected(PluginCall call) {
        // Below Android S no runtime Bluetooth permission exists, so the query runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && getPermissionState(PERMISSION_BLUETOOTH) != PermissionState.GRANTED) {
            requestPermissionForAlias(PERMISSION_BLUETOOTH, call, "bluetoothPermissionCallback");
        } else {
            bluetoothUtils.isBluetoothConnected(call);
        }
    }

    @PluginMethod
    public void getLocation(PluginCall call) {
        // If not granted, the call resumes in locationPermissionCallback after the dialog.
        if (getPermissionState(PERMISSION_LOCATION) != PermissionState.GRANTED) {
            requestPermissionForAlias(PERMISSION_LOCATION, call, "locationPermissionCallback");
        } else {
            locationUtils.getLocation(call);
        }
    }

    @PluginMethod
    public void isMouseConnected(PluginCall call) {
        // Reads the live state and leaves lastMouseConnectionState untouched, so it never triggers
        // or suppresses a change event.
        JSObject ret = new JSObject();
        ret.put("isConnected", checkMouseConnection());
        call.resolve(ret);
    }

    // Scans every input device and returns true on the first one whose sources cover a mouse,
    // touchpad or trackball.
    private boolean checkMouseConnection() {
        if (inputManager == null)
            return false;
        for (int deviceId : inputManager.getInputDeviceIds()) {
            InputDevice device = inputManager.getInputDevice(deviceId);
            // A device can disappear between listing its id and fetching it, so a null entry is
            // skipped.
            if (device == null)
                continue;
            int sources = device.getSources();
            // Source constants combine a class bit with device bits, so the test needs every bit
            // of the constant. For example, a device reporting SOURCE_MOUSE | SOURCE_KEYBOARD
            // passes, while a plain touchscreen does not.
            boolean isMouse = (sources & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE;
            boolean isTouchpad = (sources & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD;
            boolean isTrackball = (sources & InputDevice.SOURCE_TRACKBALL) == InputDevice.SOURCE_TRACKBALL;
            if (isMouse || isTouchpad || isTrackball) {
                return true;
            }
        }
        return false;
    }

    // A change to a keyboard or gamepad triggers this too, but no event is sent unless the overall
    // mouse presence flips.
    private void checkAndNotifyMouseConnection() {
        boolean currentState = checkMouseConnection();
        if (currentState != lastMouseConnectionState) {
            lastMouseConnectionState = currentState;
            JSObject data = new JSObject();
            data.put("isConnected", currentState);
            notifyListeners("mouseConnectionChange", data);
        }
    }

    // Either a change in role ownership or a different default package triggers the event, and
    // both cached values are updated together.
    private void checkAndNotifyDefaultHomeAppChange() {
        boolean currentIsDefault = isCurrentAppDefaultHome();
        String currentDefaultPackage = getDefaultHomePackageName();

        boolean defaultChanged = (currentIsDefault != lastIsDefaultHomeApp);
        // getDefaultHomePackageName returns "" rather than null, so this equals call does not
        // throw. A move from "" to a real package counts as a change.
        boolean packageChanged = (!currentDefaultPackage.equals(lastDefaultHomePackageName));

        if (defaultChanged || packageChanged) {
            lastIsDefaultHomeApp = currentIsDefault;
            lastDefaultHomePackageName = currentDefaultPackage;
            JSObject data = new JSObject();
            data.put("isDefaultHomeApp", currentIsDefault);
            data.put("packageName", currentDefaultPackage);
            notifyListeners("defaultHomeAppChange", data);
        }
    }

    // On Android Q and later, RoleManager answers directly. When the role is unavailable or the
    // check throws, the code falls through to resolving the HOME intent and compares its package
    // with this app's.
    private boolean isCurrentAppDefaultHome() {
        Context context = getContext();
        if (context == null)
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                RoleManager roleManager = (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
                if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
                    return roleManager.isRoleHeld(RoleManager.ROLE_HOME);
                }
            } catch (Exception e) {
                PluginLogger.e(TAG, "ERROR CHECKING ROLE MANAGER IN HOME CHECK.", e);
            }
        }
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // Uses flag 0 here, while getDefaultHomePackageName uses MATCH_DEFAULT_ONLY, so the
            // two lookups are not guaranteed to resolve the same activity.
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                return context.getPackageName().equals(resolveInfo.activityInfo.packageName);
            }
        } catch (Exception e) {
            PluginLogger.e(TAG, "ERROR CHECKING DEFAULT HOME APP IN FALLBACK CHECK.", e);
        }
        return false;
    }

    // Returns "" when there is no context, nothing resolves, or the lookup throws.
    private String getDefaultHomePackageName() {
        Context context = getContext();
        if (context == null)
            return "";
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                return resolveInfo.activityInfo.packageName;
            }
        } catch (Exception e) {
            PluginLogger.e(TAG, "ERROR GETTING DEFAULT HOME PACKAGE NAME.", e);
        }
        return "";
    }

    // The setting is a colon-separated list of flattened component names. For
    // "com.a/.Svc:com.b/com.b.Svc" the splitter yields two entries, and each is unflattened and
    // its package compared with this app's. A null setting, or entries that fail to parse, give
    // false.
    private boolean checkAccessibilityPermission(Context context) {
        try {
            String enabledServices = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabledServices != null) {
                TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
                colonSplitter.setString(enabledServices);
                while (colonSplitter.hasNext()) {
                    String componentNameString = colonSplitter.next();
                    ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);
                    // Any enabled service from this package counts; the code does not check for
                    // one specific service class.
                    if (enabledService != null && enabledService.getPackageName().equals(context.getPackageName())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            PluginLogger.e(TAG, "ERROR CHECKING ACCESSIBILITY PERMISSION.", e);
        }
        return false;
    }

    // Shared by the content observer and handleOnResume. The cached flag keeps the two sources
    // from emitting the same change twice.
    private void checkAndNotifyAccessibilityChange() {
        Context context = getContext();
        if (context == null)
            return;
        boolean currentState = checkAccessibilityPermission(context);
        if (currentState != lastAccessibilityPermissionState) {
            lastAccessibilityPermissionState = currentState;
            JSObject data = new JSObject();
            data.put("isGranted", currentState);
            notifyListeners("accessibilityPermissionChange", data);
        }
    }

    @PluginMethod
    public void setStorageItem(PluginCall call) {
        // All key-value calls delegate to the store, which runs on storageExecutor.
        kvStore.setItem(call);
    }

    @PluginMethod
    public void getStorageItem(PluginCall call) {
        kvStore.getItem(call);
    }

    @PluginMethod
    public void removeStorageItem(PluginCall call) {
        kvStore.removeItem(call);
    }

    @PluginMethod
    public void clearStorage(PluginCall call) {
        kvStore.clear(call);
    }

    @PluginMethod
    public void getStorageKeys(PluginCall call) {
        kvStore.getKeys(call);
    }

    @PluginMethod
    public void showDownloadsFolder(PluginCall call) {
        appUtils.showDownloadsFolder(call);
    }

    @PluginMethod
    public void openAppOnGooglePlay(PluginCall call) {
        appUtils.openAppOnGooglePlay(call);
    }

    @PluginMethod
    public void openDeepLink(PluginCall call) {
        appUtils.openDeepLink(call);
    }

    @PluginMethod
    public void openPackageSettings(PluginCall call) {
        // The work runs on the shared executor, so it queues behind any other task already
        // submitted there.
        executor.execute(() -> {
            try {
                String packageName = call.getString("packageName");
                if (packageName == null || packageName.isEmpty()) {
                    call.reject("PACKAGE NAME IS REQUIRED.");
                    return;
                }
                Context context = getContext();
                if (context == null) {
                    call.reject("CONTEXT IS NULL, CANNOT OPEN SETTINGS.");
                    return;
                }
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Produces a URI of the form package:<name>, the data form the app-details
                // settings action expects.
                intent.setData(Uri.fromParts("package", packageName, null));
                // Needed because the activity is started from a Context rather than an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Checking for a handler first turns a missing settings screen into a rejection
                // instead of an ActivityNotFoundException.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                    call.resolve();
                } else {
                    PluginLogger.w(TAG, "NO ACTIVITY FOUND TO HANDLE SETTINGS FOR PACKAGE: " + packageName);
                    call.reject("COULD NOT OPEN SETTINGS FOR PACKAGE: " + packageName);
                }
            } catch (Exception e) {
                PluginLogger.e(TAG, "FAILED TO OPEN PACKAGE SETTINGS", e);
                call.reject("FAILED TO OPEN PACKAGE SETTINGS: " + e.getMessage(), e);
            }
        });
    }

    // Capacitor invokes this by the name passed to startActivityForResult, so the two names must
    // match. Any result other than RESULT_OK, including a back press, resolves with "dismissed"
    // rather than rejecting.
    @ActivityCallback
    private void homeRoleResult(PluginCall call, ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            JSObject resultData = new JSObject();
            resultData.put("status", "success");
            call.resolve(resultData);
        } else {
            JSObject resultData = new JSObject();
            resultData.put("status", "dismissed");
            call.resolve(resultData);
        }
    }

    // Android Q and later with an available, unheld home role opens the system role dialog. Every
    // other case, including a role already held, falls through to miscUtils.openHomeSettings with
    // the same call.
    @PluginMethod
    public void requestHomeRole(PluginCall call) {
        executor.execute(() -> {
            try {
                Context context = getContext();
                if (context == null) {
                    call.reject("CONTEXT IS NULL.");
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    PluginLogger.d(TAG + ".requestHomeRole", "ANDROID 10+ DETECTED. ATTEMPTING ROLEMANAGER.");
                    RoleManager roleManager = (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
                    if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
                        if (!roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                            PluginLogger.d(TAG + ".requestHomeRole", "ROLE NOT HELD. LAUNCHING ROLEMANAGER INTENT.");
                            Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME);
                            // Returning here skips the fallback; the call then completes in
                            // homeRoleResult.
                            startActivityForResult(call, intent, "homeRoleResult");
                            return;
                        } else {
                            PluginLogger.d(TAG + ".requestHomeRole", "HOME ROLE ALREADY HELD.");
                        }
                    } else {
                        PluginLogger.w(TAG + ".requestHomeRole",
                                "ROLEMANAGER UNAVAILABLE OR HOME ROLE NOT AVAILABLE.");
                    }
                }

                PluginLogger.d(TAG + ".requestHomeRole", "DELEGATING TO MISC.OPENHOMESETTINGS FALLBACK.");
                miscUtils.openHomeSettings(call);

            } catch (Exception e) {
                PluginLogger.e(TAG + ".requestHomeRole", "ERROR REQUESTING HOME ROLE.", e);
                call.reject("FAILED TO REQUEST HOME ROLE.", e);
            }
        });
    }

    @PluginMethod
    public void freezeSystemScreensaver(PluginCall call) {
        miscUtils.freezeSystemScreensaver(call);
    }

    @PluginMethod
    public void unfreezeSystemScreensaver(PluginCall call) {
        miscUtils.unfreezeSystemScreensaver(call);
    }

    @PluginMethod
    public void isSystemScreensaverFrozen(PluginCall call) {
        miscUtils.isSystemScreensaverFrozen(call);
    }

    @PluginMethod
    public void forceWebViewRerender(PluginCall call) {
        // The bridge's WebView is passed in because the helper has no other reference to it.
        miscUtils.forceWebViewRerender(getBridge().getWebView(), call);
    }

    // Runtime aliases are checked first, then the four special-access grants. Each one emits its
    // own permissionChange event, so one resume can produce several.
    private void checkAndNotifyPermissionChanges() {
        checkRuntimePermissionChange(PERMISSION_ACCESS_MEDIA_LOCATION, lastAccessMediaLocationPermissionState,
                newState -> lastAccessMediaLocationPermissionState = newState);
        checkRuntimePermissionChange(PERMISSION_ACCESS_CAMERA, lastCameraPermissionState,
                newState -> lastCameraPermissionState = newState);
        checkRuntimePermissionChange(PERMISSION_POST_NOTIFICATIONS, lastNotificationPermissionState,
                newState -> lastNotificationPermissionState = newState);
        checkRuntimePermissionChange(PERMISSION_LOCATION, lastLocationPermissionState,
                newState -> lastLocationPermissionState = newState);
        checkRuntimePermissionChange(PERMISSION_STORAGE, lastStoragePermissionState,
                newState -> lastStoragePermissionState = newState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Mirrors load, where the Bluetooth baseline is read only on S and later.
            checkRuntimePermissionChange(PERMISSION_BLUETOOTH, lastBluetoothPermissionState,
                    newState -> lastBluetoothPermissionState = newState);
        }

        // Special-access results are turned into "granted" or "denied" under their own names
        // rather than aliases, so listeners receive the same event shape as for runtime
        // permissions.
        boolean isSystemAlertWindowGranted = isDisplayOverOtherAppsEnabled();
        if (isSystemAlertWindowGranted != lastSystemAlertWindowGranted) {
            lastSystemAlertWindowGranted = isSystemAlertWindowGranted;
            notifyPermissionChange("systemAlertWindow", isSystemAlertWindowGranted ? "granted" : "denied");
        }

        boolean isPackageUsageStatsGranted = isPackageUsageStatsGranted();
        if (isPackageUsageStatsGranted != lastPackageUsageStatsGranted) {
            lastPackageUsageStatsGranted = isPackageUsageStatsGranted;
            notifyPermissionChange("packageUsageStats", isPackageUsageStatsGranted ? "granted" : "denied");
        }

        boolean isInstallPackagesGranted = isInstallPackagesGranted();
        if (isInstallPackagesGranted != lastInstallPackagesGranted) {
            lastInstallPackagesGranted = isInstallPackagesGranted;
            notifyPermissionChange("installPackages", isInstallPackagesGranted ? "granted" : "denied");
        }

        boolean isManageAllFilesGranted = isManageAllFilesGranted();
        if (isManageAllFilesGranted != lastManageAllFilesGranted) {
            lastManageAllFilesGranted = isManageAllFilesGranted;
            notifyPermissionChange("manageAllFiles", isManageAllFilesGranted ? "granted" : "denied");
        }
    }

    // lastState arrives by value, so the updater writes the new value back into the field before
    // the event fires. For example, with lastCameraPermissionState "prompt" and a current state of
    // granted, the field becomes "granted" and the event carries permission "accessCamera" and
    // status "granted".
    private void checkRuntimePermissionChange(String permissionAlias, String lastState, StateUpdater updater) {
        PermissionState currentState = getPermissionState(permissionAlias);
        String currentStateString = currentState.toString();
        if (!currentStateString.equals(lastState)) {
            updater.update(currentStateString);
            notifyPermissionChange(permissionAlias, currentStateString);
        }
    }

    private void notifyPermissionChange(String permission, String status) {
        JSObject data = new JSObject();
        data.put("permission", permission);
        data.put("status", status);
        notifyListeners("permissionChange", data);
    }

    // Tries canDrawOverlays first and falls back to the SYSTEM_ALERT_WINDOW app op, where only
    // MODE_ALLOWED counts as granted. If no AppOpsManager exists, it returns true.
    private boolean isDisplayOverOtherAppsEnabled() {
        if (Settings.canDrawOverlays(getContext())) {
            return true;
        }

        AppOpsManager manager = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
        if (manager != null) {
            int mode = manager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                    android.os.Process.myUid(), getContext().getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        }
        return true;
    }

    // Usage access has no runtime permission, so the app-op mode is the signal; any exception
    // reads as not granted.
    private boolean isPackageUsageStatsGranted() {
        try {
            AppOpsManager appOpsManager = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager == null)
                return false;
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), getContext().getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    // Reports false whenever the manifest does not request the install permission. Otherwise
    // Android O and later ask PackageManager, and older versions read the global unknown-sources
    // setting, where 1 means allowed and a missing setting counts as allowed.
    private boolean isInstallPackagesGranted() {
        if (!isPermissionDeclared("android.permission.REQUEST_INSTALL_PACKAGES")) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getContext().getPackageManager().canRequestPackageInstalls();
        } else {
            try {
                int value = Settings.Secure.getInt(getContext().getContentResolver(),
                        Settings.Secure.INSTALL_NON_MARKET_APPS);
                return value == 1;
            } catch (Settings.SettingNotFoundException e) {
                return true;
            }
        }
    }

    // Below Android R there is no all-files access grant, so this returns true there.
    private boolean isManageAllFilesGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return true;
    }

    // Looks up this package with GET_PERMISSIONS and scans requestedPermissions for an exact
    // match. The array is null when the manifest requests nothing, which returns false, and any
    // lookup failure is logged and also returns false.
    @Override
    public boolean isPermissionDeclared(String permissionString) {
        try {
            Context context = getContext();
            if (context == null)
                return false;
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions == null)
                return false;
            for (String permission : info.requestedPermissions) {
                if (permissionString.equals(permission)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            PluginLogger.e(TAG, "ERROR CHECKING PERMISSION DECLARATION: " + permissionString, e);
            return false;
        }
    }

    // Capacitor routes an activity result here by this method's name and hands it to the file
    // helper to finish the call.
    @ActivityCallback
    private void pickFileResult(PluginCall call, ActivityResult result) {
        fileUtils.handlePickFileResult(call, result);
    }

    // Runs after the storage permission dialog and checks the state again, because the user may
    // have denied it.
    @PermissionCallback
    private void downloadFilePermissionCallback(PluginCall call) {
        if (getPermissionState(PERMISSION_STORAGE) == PermissionState.GRANTED) {
            PluginLogger.d("EssentialsPlugin", "STORAGE PERMISSION GRANTED. EXECUTING DOWNLOAD.");
            fileUtils.executeDownload(call);
        } else {
            PluginLogger.e("EssentialsPlugin", "STORAGE PERMISSION WAS DENIED BY THE USER.");
            // The rejection message is a lookup key rather than readable text, matching the other
            // two permission callbacks.
            call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.storage_permission_required");
        }
    }

    @PermissionCallback
    private void locationPermissionCallback(PluginCall call) {
        // Runs after the location permission dialog; the user's answer decides between fetching
        // the location and rejecting.
        if (getPermissionState(PERMISSION_LOCATION) == PermissionState.GRANTED) {
            PluginLogger.d("EssentialsPlugin", "LOCATION PERMISSION GRANTED. GETTING LOCATION.");
            locationUtils.getLocation(call);
        } else {
            PluginLogger.e("EssentialsPlugin", "LOCATION PERMISSION WAS DENIED BY THE USER.");
            call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.location_permission_required");
        }
    }

    @PermissionCallback
    private void bluetoothPermissionCallback(PluginCall call) {
        // Runs after the BLUETOOTH_CONNECT dialog, which is requested only on Android S and later.
        if (getPermissionState(PERMISSION_BLUETOOTH) == PermissionState.GRANTED) {
            PluginLogger.d("EssentialsPlugin", "BLUETOOTH CONNECT PERMISSION GRANTED.");
            bluetoothUtils.isBluetoothConnected(call);
        } else {
            PluginLogger.e("EssentialsPlugin", "BLUETOOTH CONNECT PERMISSION WAS DENIED.");
            call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.bluetooth_permission_required");
        }
    }
}
