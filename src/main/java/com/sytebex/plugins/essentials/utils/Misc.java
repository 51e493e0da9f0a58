/*
 * Bridges plugin calls to Android system features: it launches settings screens through intents,
 * sends the app to the home screen, sets or reads the keep-screen-on flag on the activity window,
 * returns device information and forces a WebView repaint. Each public method settles its
 * PluginCall with resolve or reject, and most rejections carry a SHARED.ERROR_MAPPINGS key as the
 * message. openSettings and sendToBackground run on the calling thread, the window and WebView
 * methods post their work to the UI thread through the activity, and the remaining methods run on
 * the supplied executor. The only shared state is the three constructor fields, which are final
 * and only read, so callers need no set-up order beyond construction.
 */
package com.sytebex.plugins.essentials.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sytebex.plugins.essentials.PluginLogger;

import java.util.concurrent.ExecutorService;

/**
 * The class holds no mutable state of its own, so concurrent calls on the executor and the UI
 * thread only share the three references set in the constructor.
 */
public class Misc {

    /**
     * Every log call appends "." and the method name to this prefix, so each entry names the
     * method that wrote it.
     */
    private static final String TAG = "CustomLog.EssentialsPlugin.Misc";
    
    /**
     * Used for the package name, the package manager and startActivity; since it need not be an
     * Activity, every launch here adds FLAG_ACTIVITY_NEW_TASK, which Android requires when
     * starting an activity from a non-Activity context.
     */
    private final Context context;
    /**
     * May be null; every method that needs it (sending to background, window flags, WebView
     * rerender) checks first and rejects with activity_not_available instead of throwing.
     */
    private final Activity activity;
    /**
     * Supplied by the caller and never shut down here; the settings and device-info methods hand
     * their work to it, so their calls are settled after the method has returned.
     */
    private final ExecutorService executor;
    
    /**
     * Stores the references without validating them, so a null context or executor only fails
     * later, inside the first method that uses it.
     */
    public Misc(Context context, Activity activity, ExecutorService executor) {
        this.context = context;
        this.activity = activity;
        this.executor = executor;
    }
    
    /**
     * Opens the system details settings page of this application.
     * @param call The plugin call
     */
    public void openSettings(PluginCall call) {
        PluginLogger.d(TAG + ".openSettings", "openSettings called");
        
        // Runs synchronously with no resolveActivity check; if no activity handles the intent,
        // startActivity throws ActivityNotFoundException, which the catch below turns into
        // could_not_open_app_settings.
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Builds a "package:" URI with this app's package name, which scopes the details
            // screen to this app rather than showing a list.
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // Resolves with no payload as soon as the launch request is handed to the system; it
            // does not wait for the user to leave the screen.
            call.resolve();
        } catch (Exception e) {
            String logMsg = "An unexpected error occurred while trying to open the application settings.";
            String errorMessage = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.could_not_open_app_settings";
            PluginLogger.e(TAG + ".openSettings", logMsg, e);
            // The mapping key is passed as the rejection message and the exception is attached so
            // the caller can see the cause.
            call.reject(errorMessage, e);
        }
    }
    
    /**
     * Opens the Android settings page.
     * @param call The plugin call
     */
    public void openAndroidSettings(PluginCall call) {
        PluginLogger.d(TAG + ".openAndroidSettings", "openAndroidSettings called");
        // Resolution and launch run on the executor, so the call is settled from that thread after
        // openAndroidSettings has already returned.
        executor.execute(() -> {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // resolveActivity returns null when nothing handles the action, which lets a
                // missing settings screen produce android_settings_unopenable, kept apart from the
                // could_not_open_android_settings code used when launching throws.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                    call.resolve();
                } else {
                    String logMsg = "Could not find an activity to open the main Android settings.";
                    String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.android_settings_unopenable";
                    PluginLogger.e(TAG + ".openAndroidSettings", logMsg);
                    call.reject(errorCode);
                }
            } catch (Exception e) {
                String logMsg = "An unexpected error occurred while trying to open the main Android settings.";
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.could_not_open_android_settings";
                PluginLogger.e(TAG + ".openAndroidSettings", logMsg, e);
                call.reject(errorCode, e);
            }
        });
    }

    /**
     * Opens the Accessibility settings page.
     * @param call The plugin call
     */
    public void openAccessibilitySettings(PluginCall call) {
        PluginLogger.d(TAG + ".openAccessibilitySettings", "openAccessibilitySettings called");
        // Two attempts in sequence: a failure of the accessibility screen only logs a warning, and
        // the call is rejected only if the main settings fallback also fails.
        executor.execute(() -> {
            // Attempt 1: Try to open ACTION_ACCESSIBILITY_SETTINGS
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                    call.resolve();
                    // Returning here stops the fallback from opening a second screen and settling
                    // the same call twice.
                    return;
                } else {
                    // An unresolved intent is not an error at this stage; control falls through to
                    // the main settings attempt.
                    PluginLogger.w(TAG + ".openAccessibilitySettings", "Accessibility settings activity not found. Fallback to default settings.");
                }
            } catch (Exception e) {
                // Only the exception message is logged here, because the exception is not passed
                // on; the caller never sees this first failure.
                PluginLogger.w(TAG + ".openAccessibilitySettings", "Failed to open accessibility settings: " + e.getMessage() + ". Fallback to default settings.");
            }

            // Attempt 2: Fallback to ACTION_SETTINGS (Main Settings Screen)
            try {
                // The fallback has its own error codes, accessibility_settings_fallback_failed and
                // could_not_open_accessibility_settings_fallback, so the caller can tell that both
                // screens were tried.
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                    call.resolve();
                } else {
                    String logMsg = "Could not find an activity to open the main Android settings (fallback).";
                    String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.accessibility_settings_fallback_failed";
                    PluginLogger.e(TAG + ".openAccessibilitySettings", logMsg);
                    call.reject(errorCode);
                }
            } catch (Exception e) {
                String logMsg = "An unexpected error occurred while trying to open the main Android settings as fallback.";
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.could_not_open_accessibility_settings_fallback";
                PluginLogger.e(TAG + ".openAccessibilitySettings", logMsg, e);
                call.reject(errorCode, e);
            }
        });
    }
    
    /**
     * Opens the Date and Time settings page.
     * @param call The plugin call
     */
    public void openDateTimeSettings(PluginCall call) {
        PluginLogger.d(TAG + ".openDateTimeSettings", "openDateTimeSettings called");
        executor.execute(() -> {
            try {
                // Same single-attempt pattern as the main settings method: an unresolved intent
                // gives datetime_settings_unopenable and an exception gives
                // could_not_open_datetime_settings.
                Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                    call.resolve();
                } else {
                    String logMsg = "Could not find an activity to open the Date and Time settings.";
                    String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.datetime_settings_unopenable";
                    PluginLogger.e(TAG + ".openDateTimeSettings", logMsg);
                    call.reject(errorCode);
                }
            } catch (Exception e) {
                String logMsg = "An unexpected error occurred while trying to open the Date and Time settings.";
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.could_not_open_datetime_settings";
                PluginLogger.e(TAG + ".openDateTimeSettings", logMsg, e);
                call.reject(errorCode, e);
            }
        });
    }

    /**
     * Opens the Network settings page.
     * @param call The plugin call
     */
    public void openNetworkSettings(PluginCall call) {
        PluginLogger.d(TAG + ".openNetworkSettings", "openNetworkSettings called");
        executor.execute(() -> {
            // Try each intent in turn until one resolves
            Intent[] intentsToTry = {
                new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS),
                new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)
            };

            // Intents are tried in array order, so the wireless screen wins whenever it resolves
            // and the Wi-Fi screen is used only when it does not.
            for (Intent intent : intentsToTry) {
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                        call.resolve();
                        // Returning on the first success ends the loop and the lambda, so the
                        // rejection below runs only when no intent launched.
                        return;
                    }
                } catch (Exception e) {
                    // A thrown exception logs the failing action and moves on to the next intent;
                    // an intent that simply does not resolve moves on without any log line.
                    PluginLogger.w(TAG + ".openNetworkSettings", "Failed to launch intent action: " + intent.getAction());
                }
            }

            // If we reach here, nothing worked
            String logMsg = "Could not find an activity to open the Network settings.";
            // Reached when every intent was unresolved or threw; a single code covers both causes
            // and no exception is attached.
            String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.network_settings_unopenable";
            PluginLogger.e(TAG + ".openNetworkSettings", logMsg);
            call.reject(errorCode);
        });
    }

    /**
     * Opens the "Display over other apps" (Overlay) settings page for this app.
     * @param call The plugin call
     */
    public void openDisplayOverOtherAppsSettings(PluginCall call) {
        PluginLogger.d(TAG + ".openDisplayOverOtherAppsSettings", "openDisplayOverOtherAppsSettings called");
        // Up to four attempts, each ending in return on success; only the last attempt can reject
        // the call.
        executor.execute(() -> {
            // Attempt 1: Try to open the specific settings page for this app
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // No resolveActivity check in the first three attempts: an unhandled intent makes
                // startActivity throw ActivityNotFoundException, and the catch moves on to the
                // next attempt.
                context.startActivity(intent);
                call.resolve();
                return;
            } catch (Exception e) {
                PluginLogger.w(TAG + ".openDisplayOverOtherAppsSettings", "Specific overlay intent failed: " + e.getMessage());
            }

            // Attempt 2: Try generic manage overlay permission settings (without data uri)
            try {
                // Same action without the package URI, so the screen opened is not scoped to this
                // app.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                call.resolve();
                return;
            } catch (Exception e) {
                PluginLogger.w(TAG + ".openDisplayOverOtherAppsSettings", "Generic overlay intent failed: " + e.getMessage());
            }

            // Attempt 3: Try to open overlay settings in com.android.settings package (FORCED)
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                // setPackage restricts resolution to activities in that one package, so this
                // attempt fails if that package does not handle the action.
                intent.setPackage("com.android.settings");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                call.resolve();
                return;
            } catch (Exception e) {
                PluginLogger.w(TAG + ".openDisplayOverOtherAppsSettings", "Forced com.android.settings intent failed: " + e.getMessage());
            }

            // Attempt 4: Final Fallback - Open this app's details settings page
            PluginLogger.w(TAG + ".openDisplayOverOtherAppsSettings", "All overlay intents failed. Fallback to App Details Settings.");
            
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
                // Unlike the overlay attempts, this one checks resolution first, so a missing app
                // details screen gives overlay_settings_unopenable instead of an exception code.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                    call.resolve();
                } else {
                    String logMsg = "Could not find an activity to open the overlay settings or app details.";
                    String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.overlay_settings_unopenable";
                    PluginLogger.e(TAG + ".openDisplayOverOtherAppsSettings", logMsg);
                    call.reject(errorCode);
                }
            } catch (Exception e) {
                String logMsg = "An unexpected error occurred while trying to open the overlay settings.";
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.could_not_open_overlay_settings";
                PluginLogger.e(TAG + ".openDisplayOverOtherAppsSettings", logMsg, e);
                call.reject(errorCode, e);
            }
        });
    }

    /**
     * Opens the "Usage Access" settings page (for App Usage Stats).
     * @param call The plugin call
     */
    public void openPackageUsageStatsSettings(PluginCall call) {
        PluginLogger.d(TAG + ".openPackageUsageStatsSettings", "openPackageUsageStatsSettings called");
        executor.execute(() -> {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Same single-attempt pattern: unresolved gives usage_access_settings_unopenable
                // and an exception gives could_not_open_usage_access_settings.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                    call.resolve();
                } else {
                    String logMsg = "Could not find an activity to open the usage access settings.";
                    String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.usage_access_settings_unopenable";
                    PluginLogger.e(TAG + ".openPackageUsageStatsSettings", logMsg);
                    call.reject(errorCode);
                }
            } catch (Exception e) {
                String logMsg = "An unexpected error occurred while trying to open the usage access settings.";
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.could_not_open_usage_access_settings";
                PluginLogger.e(TAG + ".openPackageUsageStatsSettings", logMsg, e);
                call.reject(errorCode, e);
            }
        });
    }

    /**
     * Opens the Developer Options settings page.
     * @param call The plugin call
     */
    public void openDeveloperSettings(PluginCall call) {
        PluginLogger.d(TAG + ".openDeveloperSettings", "openDeveloperSettings called");
        executor.execute(() -> {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Same single-attempt pattern: unresolved gives developer_settings_unopenable and
                // an exception gives could_not_open_developer_settings.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                    call.resolve();
                } else {
                    String logMsg = "Could not find an activity to open developer settings.";
                    String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.developer_settings_unopenable";
                    PluginLogger.e(TAG + ".openDeveloperSettings", logMsg);
                    call.reject(errorCode);
                }
            } catch (Exception e) {
                String logMsg = "An unexpected error occurred while trying to open developer settings.";
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.could_not_open_developer_settings";
                PluginLogger.e(TAG + ".openDeveloperSettings", logMsg, e);
                call.reject(errorCode, e);
            }
        });
    }
    
    /**
     * Opens the Home Settings (Launcher selection).
     * Uses a multi-tier fallback strategy:
        1. (Android <= 9, more than one launcher) Open a chooser listing the installed home launchers.
        2. Try to open the System Home Settings.
        3. Open App Details Settings of this app.
        4. (Last Resort) Open the generic System Settings.
     *
     * @param call The plugin call
     */
    public void openHomeSettings(PluginCall call) {
        // Read on the calling thread and captured by the lambda; it is not reread on the executor.
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        PluginLogger.d(TAG + ".openHomeSettings", "openHomeSettings fallback called. SDK: " + sdkVersion);
        
        executor.execute(() -> {
            // One result object serves every strategy; its status is "chooser_opened" for the
            // launcher chooser and "settings_opened" for any settings screen, so the caller learns
            // which path ran.
            JSObject result = new JSObject();
            android.content.pm.PackageManager pm = context.getPackageManager();

            // --- STRATEGY 1: MANUAL LAUNCHER CHOOSER (Only for Android P and below) ---
            if (sdkVersion <= android.os.Build.VERSION_CODES.P) {
                PluginLogger.d(TAG + ".openHomeSettings", "Android P or lower detected. Attempting Manual Chooser Strategy.");
                try {
                    Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                    mainIntent.addCategory(Intent.CATEGORY_HOME);
                    
                    // Flags of 0 return every activity that answers MAIN with the HOME category,
                    // which is the list of installed launchers.
                    java.util.List<android.content.pm.ResolveInfo> resInfos = pm.queryIntentActivities(mainIntent, 0);
                    
                    PluginLogger.d(TAG + ".openHomeSettings", "Found " + resInfos.size() + " HOME launchers.");
                    
                    // Only bother opening a chooser if there are multiple options.
                    if (resInfos.size() > 1) {
                        java.util.List<Intent> intents = new java.util.ArrayList<>();
                        for (android.content.pm.ResolveInfo resInfo : resInfos) {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setPackage(resInfo.activityInfo.packageName);
                            // The explicit component pins each intent to the exact launcher
                            // activity found by the query, so the chooser lists each launcher
                            // once.
                            intent.setComponent(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
                            intents.add(intent);
                            PluginLogger.d(TAG + ".openHomeSettings", "  Launcher candidate: " + resInfo.activityInfo.packageName);
                        }
                        
                        if (!intents.isEmpty()) {
                            // createChooser takes the first intent as its target, and removing it
                            // from the list keeps it from appearing twice; with launchers A, B and
                            // C, A is the target and B and C become EXTRA_INITIAL_INTENTS.
                            Intent chooser = Intent.createChooser(intents.remove(0), "Select Home Launcher");
                            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new android.os.Parcelable[0]));
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(chooser);
                            
                            PluginLogger.d(TAG + ".openHomeSettings", "Manual chooser opened successfully.");
                            result.put("status", "chooser_opened");
                            call.resolve(result);
                            return;
                        }
                    } else {
                        PluginLogger.d(TAG + ".openHomeSettings", "Single or zero launchers found. Skipping manual chooser.");
                    }
                } catch (Exception e) {
                    // A failure here is only logged; control continues to the home settings
                    // strategy instead of rejecting.
                    PluginLogger.w(TAG + ".openHomeSettings", "Failed to create launcher chooser: " + e.getMessage());
                }
            } else {
                PluginLogger.d(TAG + ".openHomeSettings", "Skipping Manual Chooser (Android Q+).");
            }

            // --- STRATEGY 2: System Home Settings ---
            PluginLogger.d(TAG + ".openHomeSettings", "Attempting ACTION_HOME_SETTINGS.");
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_HOME_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
                // Checked against the package manager fetched once above; an unresolved intent
                // logs a warning and falls through to app details.
                if (intent.resolveActivity(pm) != null) {
                    context.startActivity(intent);
                    PluginLogger.d(TAG + ".openHomeSettings", "ACTION_HOME_SETTINGS opened.");
                    result.put("status", "settings_opened");
                    call.resolve(result);
                    return;
                } else {
                    PluginLogger.w(TAG + ".openHomeSettings", "ACTION_HOME_SETTINGS not resolved.");
                }
            } catch (Exception e) {
                PluginLogger.w(TAG + ".openHomeSettings", "ACTION_HOME_SETTINGS failed: " + e.getMessage());
            }

            // --- STRATEGY 3: Generic Application Details Settings ---
            PluginLogger.d(TAG + ".openHomeSettings", "Attempting ACTION_APPLICATION_DETAILS_SETTINGS.");
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
                // Reached when the home settings screen was unresolved or threw; this opens this
                // app's own details page instead.
                if (intent.resolveActivity(pm) != null) {
                    context.startActivity(intent);
                    PluginLogger.d(TAG + ".openHomeSettings", "ACTION_APPLICATION_DETAILS_SETTINGS opened.");
                    result.put("status", "settings_opened");
                    call.resolve(result);
                    return;
                } else {
                    PluginLogger.w(TAG + ".openHomeSettings", "APP_DETAILS not resolved.");
                }
            } catch (Exception e) {
                PluginLogger.w(TAG + ".openHomeSettings", "APP_DETAILS failed: " + e.getMessage());
            }

            // Last fallback: the generic "Settings" screen
            PluginLogger.d(TAG + ".openHomeSettings", "Attempting Generic ACTION_SETTINGS.");
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Last strategy; a failure here is logged as an error, and an unresolved intent
                // falls silently to the rejection below.
                if (intent.resolveActivity(pm) != null) {
                    context.startActivity(intent);
                    PluginLogger.d(TAG + ".openHomeSettings", "Generic ACTION_SETTINGS opened.");
                    result.put("status", "settings_opened");
                    call.resolve(result);
                    return;
                }
            } catch (Exception e) {
                PluginLogger.e(TAG + ".openHomeSettings", "Generic Settings failed.", e);
            }

            PluginLogger.e(TAG + ".openHomeSettings", "All fallback strategies exhausted.");
            // Unlike the other methods, this rejection uses a plain sentence rather than a mapping
            // key and attaches no exception.
            call.reject("Cannot open home settings.");
        });
    }
    
    /**
     * Gathers and returns detailed information about the device.
     * @param call The plugin call
     */
    public void getDeviceInfo(PluginCall call) {
        PluginLogger.d(TAG + ".getDeviceInfo", "getDeviceInfo called");
        executor.execute(() -> {
            try {
                // DeviceInfo is built on the executor, so any exception it throws while gathering
                // data rejects the call with failed_to_get_device_info.
                DeviceInfo deviceInfo = new DeviceInfo(context);
                JSObject ret = new JSObject();
                // The device data is nested under the "deviceInfo" key rather than spread over the
                // top level of the result.
                ret.put("deviceInfo", deviceInfo.toJSObject());
                call.resolve(ret);
            } catch (Exception e) {
                String logMsg = "An unexpected error occurred while gathering device information.";
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.failed_to_get_device_info";
                PluginLogger.e(TAG + ".getDeviceInfo", logMsg, e);
                call.reject(errorCode, e);
            }
        });
    }
    
    /**
     * Sends the application to the background.
     * This does not close the app but simulates pressing the Home button.
     * @param call The plugin call
     */
    public void sendToBackground(PluginCall call) {
        PluginLogger.d(TAG + ".sendToBackground", "sendToBackground called");
        
        // Runs on the calling thread; only the activity is needed, so context and executor are not
        // used here.
        try {
            if (activity != null) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                // setFlags replaces any flags on the intent with NEW_TASK only; starting the HOME
                // intent brings the launcher to the front while this app's task stays alive behind
                // it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                call.resolve();
            } else {
                String logMsg = "The main activity is not available, so the app cannot be sent to the background.";
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.activity_not_available";
                PluginLogger.e(TAG + ".sendToBackground", logMsg);
                call.reject(errorCode);
            }
        } catch (Exception e) {
            String logMsg = "An unexpected error occurred while trying to send the app to the background.";
            String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.could_not_send_to_background";
            PluginLogger.e(TAG + ".sendToBackground", logMsg, e);
            call.reject(errorCode, e);
        }
    }
    
    /**
     * Prevent the device from going to screen saver/sleep mode.
     * Uses FLAG_KEEP_SCREEN_ON, which is the Android equivalent.
     * @param call The plugin call
     */
    public void freezeSystemScreensaver(PluginCall call) {
        PluginLogger.d(TAG + ".freezeSystemScreensaver", "freezeSystemScreensaver called");
        
        try {
            if (activity != null) {
                // Window flags are changed on the UI thread; the call is settled inside the
                // runnable, so it resolves only after the flag has been added.
                activity.runOnUiThread(() -> {
                    try {
                        // addFlags ORs the bit in, so freezing an already frozen window leaves the
                        // flags as they were and still resolves.
                        activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        call.resolve();
                    } catch (Exception e) {
                        String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.failed_to_freeze_screensaver";
                        PluginLogger.e(TAG + ".freezeSystemScreensaver", "Error adding keep screen on flag", e);
                        call.reject(errorCode, e);
                    }
                });
            } else {
                String logMsg = "Activity is null.";
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.activity_not_available";
                PluginLogger.e(TAG + ".freezeSystemScreensaver", logMsg);
                call.reject(errorCode);
            }
        } catch (Exception e) {
            String logMsg = "Error in freezeSystemScreensaver";
            String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.error_in_freeze_screensaver";
            PluginLogger.e(TAG + ".freezeSystemScreensaver", logMsg, e);
            call.reject(errorCode, e);
        }
    }
    
    /**
     * Allow the device to go to screen saver/sleep mode again.
     * Clears FLAG_KEEP_SCREEN_ON.
     * @param call The plugin call
     */
    public void unfreezeSystemScreensaver(PluginCall call) {
        PluginLogger.d(TAG + ".unfreezeSystemScreensaver", "unfreezeSystemScreensaver called");
        
        try {
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    try {
                        // clearFlags removes only this bit and leaves the other window flags as
                        // they were; clearing a bit that is not set is harmless and still
                        // resolves.
                        activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        call.resolve();
                    } catch (Exception e) {
                        String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.failed_to_unfreeze_screensaver";
                        PluginLogger.e(TAG + ".unfreezeSystemScreensaver", "Error clearing keep screen on flag", e);
                        call.reject(errorCode, e);
                    }
                });
            } else {
                String logMsg = "Activity is null.";
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.activity_not_available";
                PluginLogger.e(TAG + ".unfreezeSystemScreensaver", logMsg);
                call.reject(errorCode);
            }
        } catch (Exception e) {
            String logMsg = "Error in unfreezeSystemScreensaver";
            String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.error_in_unfreeze_screensaver";
            PluginLogger.e(TAG + ".unfreezeSystemScreensaver", logMsg, e);
            call.reject(errorCode, e);
        }
    }
    
    /**
     * Check if the system screensaver is currently frozen.
     * @param call The plugin call
     */
    public void isSystemScreensaverFrozen(PluginCall call) {
        PluginLogger.d(TAG + ".isSystemScreensaverFrozen", "isSystemScreensaverFrozen called");
        
        try {
            if (activity != null) {
                // The flag is read on the UI thread, the same thread on which freeze and unfreeze
                // change it.
                activity.runOnUiThread(() -> {
                    try {
                        // Read the flag directly from the window attributes
                        int flags = activity.getWindow().getAttributes().flags;
                        // Masks out every other window flag: any flags value containing the
                        // keep-screen-on bit gives true, and any value without it gives false,
                        // whatever else is set.
                        boolean isFrozen = (flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
                        
                        JSObject ret = new JSObject();
                        ret.put("isFrozen", isFrozen);
                        call.resolve(ret);
                    } catch (Exception e) {
                        String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.failed_to_check_screensaver";
                        PluginLogger.e(TAG + ".isSystemScreensaverFrozen", "Error checking screen on flag", e);
                        call.reject(errorCode, e);
                    }
                });
            } else {
                String logMsg = "Activity is null.";
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.activity_not_available";
                PluginLogger.e(TAG + ".isSystemScreensaverFrozen", logMsg);
                call.reject(errorCode);
            }
        } catch (Exception e) {
            String logMsg = "Error in isSystemScreensaverFrozen";
            String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.error_in_check_screensaver";
            PluginLogger.e(TAG + ".isSystemScreensaverFrozen", logMsg, e);
            call.reject(errorCode, e);
        }
    }

    /**
     * Forces the WebView to rerender/refresh its visual state without reloading the content.
     * 
     * Technique: Switches the Layer Type to Software, then back to Hardware after a short delay,
     * forcing a full repaint.
     *
     * @param webView The WebView instance to refresh
     * @param call The plugin call
     */
    public void forceWebViewRerender(View webView, PluginCall call) {
        PluginLogger.d(TAG + ".forceWebViewRerender", "forceWebViewRerender called");
        
        // Both checks run on the calling thread before anything is posted; the activity is checked
        // first, so when both are null the code is activity_not_available.
        if (activity == null) {
            String logMsg = "Activity is null.";
            String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.activity_not_available";
            PluginLogger.e(TAG + ".forceWebViewRerender", logMsg);
            call.reject(errorCode);
            return;
        }

        if (webView == null) {
            String logMsg = "WebView is null.";
            String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.webview_not_available";
            PluginLogger.e(TAG + ".forceWebViewRerender", logMsg);
            call.reject(errorCode);
            return;
        }

        // Layer type changes are made on the UI thread because they touch the view.
        activity.runOnUiThread(() -> {
            try {
                // 1. Switch to Software Layer (LAYER_TYPE_SOFTWARE).
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                // 2. Switch back to Hardware Layer after a short delay.
                webView.postDelayed(() -> {
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    PluginLogger.d(TAG + ".forceWebViewRerender", "WebView layer type toggled (SW -> HW) to clear visual glitches.");
                }, 100);
                
                // Resolves right after scheduling, so the promise settles before the layer is
                // switched back to hardware.
                call.resolve();
            } catch (Exception e) {
                String logMsg = "Error refreshing WebView";
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.MISC.failed_to_rerender_webview";
                PluginLogger.e(TAG + ".forceWebViewRerender", logMsg, e);
                call.reject(errorCode, e);
            }
        });
    }
}
