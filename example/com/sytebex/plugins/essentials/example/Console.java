package com.sytebex.plugins.essentials.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sytebex.plugins.essentials.EssentialsPlugin;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The console start: it plays the host app's part on Robolectric's device. It creates the activity
 * and the bridge, registers EssentialsPlugin (so load() runs), then reads lines "<method> <json>"
 * from standard input and calls each as a Capacitor app's JavaScript would. It prints
 * "<method> resolved <json>", "<method> rejected <message>", "event <name> <json>" for each event
 * that reaches a listener ("addListener {"eventName":"log"}" subscribes), and "<method> pending" for
 * a call with no answer after a few seconds, then "screen <intent>" for each screen that the call
 * opened. At the end of input the activity is destroyed.
 */
public class Console {

    public static final long ANSWER_WAIT_MILLIS = 5000;

    public final ActivityController<BridgeActivity> controller;
    public final EssentialsPlugin plugin;
    private final Consumer<String> output;

    public Console(Consumer<String> output) throws ReflectiveOperationException {
        this.output = output;
        // A phone has shared storage; Robolectric's device starts without any.
        ShadowEnvironment.addExternalDir("emulated/0");
        controller = Robolectric.buildActivity(BridgeActivity.class).setup();
        plugin = controller.get().getBridge().registerPlugin(EssentialsPlugin.class);
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run itself, inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void run() throws Exception {
            Console console = new Console(System.out::println);
            Application application = RuntimeEnvironment.getApplication();
            addPhoneScreens(shadowOf(application.getPackageManager()));
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = input.readLine()) != null;) {
                String[] parts = line.trim().split("\\s+", 2);
                if (!parts[0].isEmpty()) {
                    console.call(parts[0], parts.length > 1 ? parts[1] : null);
                    for (Intent screen; (screen = shadowOf(application).getNextStartedActivity()) != null;) {
                        System.out.println("screen " + screen.toUri(0));
                    }
                }
            }
            console.controller.pause().stop().destroy();
        }

        /**
         * Gives Robolectric's device the screens that a phone has out of the box: the settings
         * screens that the plug-in opens, the downloads screen, a browser and a files app.
         */
        private static void addPhoneScreens(ShadowPackageManager packageManager) throws Exception {
            String[][] screens = {
                {Settings.ACTION_SETTINGS}, {Settings.ACTION_ACCESSIBILITY_SETTINGS}, {Settings.ACTION_DATE_SETTINGS},
                {Settings.ACTION_WIRELESS_SETTINGS}, {Settings.ACTION_WIFI_SETTINGS}, {Settings.ACTION_USAGE_ACCESS_SETTINGS},
                {Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS}, {Settings.ACTION_HOME_SETTINGS},
                {Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package"},
                {Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "package"},
                {DownloadManager.ACTION_VIEW_DOWNLOADS}, {Intent.ACTION_VIEW, "http", "https"}, {Intent.ACTION_VIEW, "content"}
            };
            for (int i = 0; i < screens.length; i++) {
                IntentFilter filter = new IntentFilter(screens[i][0]);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                for (int j = 1; j < screens[i].length; j++) {
                    filter.addDataScheme(screens[i][j]);
                }
                if (filter.hasDataScheme("content")) {
                    filter.addDataType("*/*");
                }
                ComponentName component = new ComponentName("com.example.phone", "Screen" + i);
                packageManager.addActivityIfNotPresent(component);
                packageManager.addIntentFilterForActivity(component, filter);
            }
        }
    }

    /**
     * Calls the method and waits for its answer line; prints and returns "<method> pending" without
     * one. A listener is answered once for each event, so addListener is not waited for.
     */
    public String call(String method, String json) {
        AtomicReference<String> answer = send(method, json);
        if (!method.equals("addListener") && await(answer::get, ANSWER_WAIT_MILLIS) == null) {
            answer.set(method + " pending");
            output.accept(answer.get());
        }
        return answer.get();
    }

    /** Sends the call; its answer line is printed, and set in the returned reference, when it comes. */
    public AtomicReference<String> send(String method, String json) {
        AtomicReference<String> answer = new AtomicReference<>();
        JSObject data;
        try {
            data = json == null ? new JSObject() : new JSObject(json);
        } catch (JSONException e) {
            answer.set(method + " rejected " + e.getMessage());
            output.accept(answer.get());
            return answer;
        }
        String eventName = data.optString("eventName");
        PluginCall call = new PluginCall(method, data, new PluginCall.Callback() {
            @Override
            public void resolved(JSObject result) {
                answer(method.equals("addListener") ? "event " + eventName + " " + result
                        : method + " resolved " + result);
            }

            @Override
            public void rejected(String message, Exception error) {
                answer(method + " rejected " + message);
            }

            private void answer(String line) {
                answer.set(line);
                output.accept(line);
            }
        });
        controller.get().getBridge().callPluginMethod(plugin, call);
        return answer;
    }

    /** Runs the main looper until the value (an answer) comes or the wait runs out; null when none came. */
    public static <T> T await(Supplier<T> value, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (value.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return value.get();
    }
}
