/*
 * Watches keyboard visibility in one of two ways, chosen by Android version. startMonitoring
 * either installs an insets listener on the decor view or adds a global-layout listener, which it
 * keeps so that stopMonitoring can remove the same instance. Both listeners pass a boolean to
 * update. update keeps the last reported state and emits an event only when that state flips.
 * stopMonitoring is meant to follow startMonitoring on the same activity.
 */
package com.sytebex.plugins.essentials.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

import com.getcapacitor.JSObject;
import com.sytebex.plugins.essentials.EssentialsPlugin;
import com.sytebex.plugins.essentials.PluginLogger;

/**
 * Watches the activity's window for the on-screen keyboard showing and hiding, and emits
 * keyboardVisibilityChange with {isVisible} on each change only. From Android 11 the IME window
 * insets tell; below, the keyboard counts as shown when it covers more than a sixth of the root
 * view's height of the visible frame.
 */
public class Keyboard {

    private static final String TAG = "CustomLog.EssentialsPlugin.Keyboard";

    private final Activity activity;
    private final EssentialsPlugin plugin;
    /**
     * Set only below Android 11, and cleared when it is removed, so that a second stopMonitoring
     * does nothing.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * The last state reported; because it starts false, a first report of "hidden" emits no event.
     */
    private boolean isVisible = false;

    public Keyboard(Activity activity, EssentialsPlugin plugin) {
        this.activity = activity;
        this.plugin = plugin;
    }

    public void startMonitoring() {
        if (activity == null) {
            PluginLogger.w(TAG + ".startMonitoring", "Activity is null. Keyboard visibility will not be monitored.");
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            decorView.setOnApplyWindowInsetsListener((view, insets) -> {
                update(insets.isVisible(WindowInsets.Type.ime()));
                // Passing the insets on to the view's own handling keeps the default insets
                // behaviour working once this listener takes the view's single insets-listener
                // slot.
                return view.onApplyWindowInsets(insets);
            });
        } else {
            layoutListener = () -> {
                Rect frame = new Rect();
                decorView.getWindowVisibleDisplayFrame(frame);
                int height = decorView.getRootView().getHeight();
                // Example: with a root height of 2400 and frame.bottom of 1500, 900 > 400, so the
                // keyboard counts as shown; with frame.bottom at 2300 (only a navigation bar), 100
                // is not above 400, so it counts as hidden.
                update(height - frame.bottom > height / 6);
            };
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        PluginLogger.d(TAG + ".startMonitoring", "Keyboard visibility monitoring started.");
    }

    public void stopMonitoring() {
        if (activity == null) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A view has one insets listener, so setting null removes whatever listener is
            // installed there.
            decorView.setOnApplyWindowInsetsListener(null);
        } else if (layoutListener != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
        PluginLogger.d(TAG + ".stopMonitoring", "Keyboard visibility monitoring stopped.");
    }

    private void update(boolean visible) {
        // Repeated layouts or insets passes with no change emit nothing.
        if (visible == isVisible) {
            return;
        }
        isVisible = visible;
        JSObject data = new JSObject();
        data.put("isVisible", visible);
        plugin.notifyListeners("keyboardVisibilityChange", data, false);
    }
}
