package com.sytebex.plugins.essentials.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.PluginCall;
import com.sytebex.plugins.essentials.PluginLogger;

import java.util.concurrent.ExecutorService;

/**
 * Opens other apps' screens: the downloads folder, a store page and deep links. Each intent is
 * checked with resolveActivity first, so a missing handler rejects with its own mapping key.
 */
public class App {

    private static final String TAG = "CustomLog.EssentialsPlugin.App";

    private final Context context;
    private final Activity activity;
    private final ExecutorService executor;

    /**
     * The activity may be null. Intents start from it when it is there, else from the context, and
     * always carry FLAG_ACTIVITY_NEW_TASK.
     */
    public App(Context context, Activity activity, ExecutorService executor) {
        this.context = context;
        this.activity = activity;
        this.executor = executor;
    }

    /**
     * Opens the system downloads screen.
     * @param call The plugin call
     */
    public void showDownloadsFolder(PluginCall call) {
        PluginLogger.d(TAG + ".showDownloadsFolder", "showDownloadsFolder called");
        executor.execute(() -> {
            try {
                if (!start(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))) {
                    String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.APP.downloads_folder_unopenable";
                    PluginLogger.e(TAG + ".showDownloadsFolder", "Could not find an activity to show the downloads folder.");
                    call.reject(errorCode);
                    return;
                }
                call.resolve();
            } catch (Exception e) {
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.APP.could_not_show_downloads_folder";
                PluginLogger.e(TAG + ".showDownloadsFolder", "An unexpected error occurred while showing the downloads folder.", e);
                call.reject(errorCode, e);
            }
        });
    }

    /**
     * Opens the store page of the call's "packageName" (this app when absent) in the store app,
     * or in a browser when no store app is installed.
     * @param call The plugin call
     */
    public void openAppOnGooglePlay(PluginCall call) {
        PluginLogger.d(TAG + ".openAppOnGooglePlay", "openAppOnGooglePlay called");
        executor.execute(() -> {
            try {
                String packageName = call.getString("packageName");
                if (packageName == null || packageName.isEmpty()) {
                    packageName = context.getPackageName();
                }
                if (start(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
                        || start(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)))) {
                    call.resolve();
                    return;
                }
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.APP.store_page_unopenable";
                PluginLogger.e(TAG + ".openAppOnGooglePlay", "Neither a store app nor a browser can open the store page.");
                call.reject(errorCode);
            } catch (Exception e) {
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.APP.could_not_open_store_page";
                PluginLogger.e(TAG + ".openAppOnGooglePlay", "An unexpected error occurred while opening the store page.", e);
                call.reject(errorCode, e);
            }
        });
    }

    /**
     * Opens the call's "url" with whatever app handles it.
     * @param call The plugin call
     */
    public void openDeepLink(PluginCall call) {
        PluginLogger.d(TAG + ".openDeepLink", "openDeepLink called");
        executor.execute(() -> {
            try {
                String url = call.getString("url");
                if (url == null || url.isEmpty()) {
                    String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.APP.url_required";
                    PluginLogger.e(TAG + ".openDeepLink", "No url was given.");
                    call.reject(errorCode);
                    return;
                }
                if (!start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)))) {
                    String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.APP.deep_link_unopenable";
                    PluginLogger.e(TAG + ".openDeepLink", "Could not find an activity to open the link: " + url);
                    call.reject(errorCode);
                    return;
                }
                call.resolve();
            } catch (Exception e) {
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.APP.could_not_open_deep_link";
                PluginLogger.e(TAG + ".openDeepLink", "An unexpected error occurred while opening the link.", e);
                call.reject(errorCode, e);
            }
        });
    }

    /** Starts the intent when an activity handles it; returns false, starting nothing, otherwise. */
    private boolean start(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        (activity != null ? activity : context).startActivity(intent);
        return true;
    }
}
