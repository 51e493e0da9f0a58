package com.sytebex.plugins.essentials;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.getcapacitor.BridgeActivity;
import com.sytebex.plugins.essentials.example.Console;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** Starts the host as the console does; answers are compared with ' for ". */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

    protected final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    protected Application app;
    protected Console host;
    protected BridgeActivity activity;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new Console(lines::add);
        activity = host.controller.get();
    }

    protected String call(String method, String json) {
        return String.valueOf(host.call(method, json)).replace('"', '\'');
    }

    protected String await(AtomicReference<String> answer) {
        return Console.await(answer::get, Console.ANSWER_WAIT_MILLIS).replace('"', '\'');
    }

    /** The intent that the plug-in started for a result, once it has. */
    protected Intent awaitStartedForResult() {
        Console.await(shadowOf(activity)::peekNextStartedActivityForResult, Console.ANSWER_WAIT_MILLIS);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Payloads of the events of that name that reached a listener. */
    protected List<String> events(String name) {
        synchronized (lines) {
            return lines.stream().filter(line -> line.startsWith("event " + name + " "))
                    .map(line -> line.substring(name.length() + 7).replace('"', '\'')).collect(Collectors.toList());
        }
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Installs an app with an activity that handles the action, for data of the schemes if any. */
    protected void handle(String action, String... schemes) {
        IntentFilter filter = new IntentFilter(action);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        handle(filter);
    }

    /** Installs an app with an activity that handles the filter. */
    protected void handle(IntentFilter filter) {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName component = new ComponentName("com.example.handler", "Handler" + filter.hashCode());
        packageManager.addActivityIfNotPresent(component);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(component, filter);
    }
}
