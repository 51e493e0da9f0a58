// Stand-in for Capacitor's Plugin base class: what a plug-in reaches of its host (context, activity,
// bridge, events to JavaScript listeners, permission aliases, activity results) and the lifecycle
// hooks that the host calls.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Plugin {

    Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    // Events sent with retain while nobody listened, handed to the event's first listener.
    private final Map<String, List<JSObject>> retainedEvents = new HashMap<>();
    // Permissions the user has answered; one still not granted after that reads as denied.
    final Set<String> answeredPermissions = new HashSet<>();

    public void load() {
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public AppCompatActivity getActivity() {
        return bridge.getActivity();
    }

    public Bridge getBridge() {
        return bridge;
    }

    protected void handleOnNewIntent(Intent intent) {
    }

    protected void handleOnResume() {
    }

    protected void handleOnDestroy() {
    }

    @PluginMethod
    public synchronized void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
        List<JSObject> retained = retainedEvents.remove(eventName);
        if (retained != null) {
            for (JSObject data : retained) {
                call.resolve(data);
            }
        }
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    protected synchronized void notifyListeners(String eventName, JSObject data, boolean retain) {
        List<PluginCall> calls = listeners.get(eventName);
        if (calls != null) {
            for (PluginCall call : calls) {
                call.resolve(data);
            }
        } else if (retain) {
            retainedEvents.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
        }
    }

    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject states = new JSObject();
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            states.put(permission.alias(), getPermissionState(permission.alias()).toString());
        }
        call.resolve(states);
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionStrings(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                if (getActivity().shouldShowRequestPermissionRationale(permission)) {
                    return PermissionState.PROMPT_WITH_RATIONALE;
                }
                return answeredPermissions.contains(permission) ? PermissionState.DENIED : PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    public boolean isPermissionDeclared(String alias) {
        return permissionStrings(alias).length > 0;
    }

    /** Asks the device for the alias's permissions; the answer goes to the named @PermissionCallback. */
    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, permissionStrings(alias), call, callbackName);
    }

    /** Starts the intent; its result goes to the named @ActivityCallback. */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, intent, call, callbackName);
    }

    private String[] permissionStrings(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) {
                return permission.strings();
            }
        }
        return new String[0];
    }
}
