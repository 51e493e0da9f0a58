package com.sytebex.plugins.essentials;

import android.util.Log;

/**
 * Writes each line to Android's log and, once a plug-in is set, forwards it to that plug-in, which
 * sends it to JavaScript as a retained "log" event. Tags are built as TAG plus "." plus the method.
 */
public final class PluginLogger {

    private static volatile EssentialsPlugin plugin;

    private PluginLogger() {
    }

    public static void setPlugin(EssentialsPlugin essentialsPlugin) {
        plugin = essentialsPlugin;
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
        forward("debug", tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
        forward("warn", tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
        forward("error", tag, message);
    }

    public static void e(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
        forward("error", tag, message + " " + error);
    }

    private static void forward(String level, String tag, String message) {
        EssentialsPlugin target = plugin;
        if (target != null) {
            target.forwardLog(level, tag, message);
        }
    }
}
