// Stand-in for Capacitor's Bridge: the host side that loads plug-ins into the app's activity, calls
// their @PluginMethod methods by name, passes the activity's lifecycle on, and hands permission and
// activity results to the callback method that each request names.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    private final AppCompatActivity activity;
    private final WebView webView;
    private final List<Plugin> plugins = new ArrayList<>();
    /**
     * In this stub, results reach plug-in callbacks through integer request codes counting up from
     * 1; Capacitor's Plugin instead registers an activity result launcher for each callback.
     */
    private final Map<Integer, Request> requests = new HashMap<>();
    private int nextRequestCode = 1;

    private static final class Request {
        final Plugin plugin;
        final PluginCall call;
        final String callbackName;

        Request(Plugin plugin, PluginCall call, String callbackName) {
            this.plugin = plugin;
            this.call = call;
            this.callbackName = callbackName;
        }
    }

    public Bridge(AppCompatActivity activity) {
        this.activity = activity;
        this.webView = new WebView(activity);
    }

    public WebView getWebView() {
        return webView;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    /** Creates the plug-in and loads it, as Capacitor does for each registered plug-in class. */
    public <T extends Plugin> T registerPlugin(Class<T> pluginClass) throws ReflectiveOperationException {
        T plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.add(plugin);
        plugin.load();
        return plugin;
    }

    /** Calls the plug-in's @PluginMethod named by the call; a missing method or a throw rejects. */
    public void callPluginMethod(Plugin plugin, PluginCall call) {
        // This stub invokes the method on the caller's thread; Capacitor's Bridge posts plug-in
        // calls to its own plug-in handler thread.
        try {
            Method method = plugin.getClass().getMethod(call.getMethodName(), PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException(call.getMethodName());
            }
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            call.reject(cause.toString(), cause instanceof Exception ? (Exception) cause : null);
        }
    }

    synchronized void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        requests.put(nextRequestCode, new Request(plugin, call, callbackName));
        activity.requestPermissions(permissions, nextRequestCode++);
    }

    synchronized void startActivityForResult(Plugin plugin, Intent intent, PluginCall call, String callbackName) {
        requests.put(nextRequestCode, new Request(plugin, call, callbackName));
        activity.startActivityForResult(intent, nextRequestCode++);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions) {
        Request request = take(requestCode);
        if (request != null) {
            request.plugin.answeredPermissions.addAll(Arrays.asList(permissions));
            invokeCallback(request, PermissionCallback.class, request.call);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Request request = take(requestCode);
        if (request != null) {
            invokeCallback(request, ActivityCallback.class, request.call, new ActivityResult(resultCode, data));
        }
    }

    public void onNewIntent(Intent intent) {
        for (Plugin plugin : plugins) {
            plugin.handleOnNewIntent(intent);
        }
    }

    public void onResume() {
        for (Plugin plugin : plugins) {
            plugin.handleOnResume();
        }
    }

    public void onDestroy() {
        for (Plugin plugin : plugins) {
            plugin.handleOnDestroy();
        }
    }

    private synchronized Request take(int requestCode) {
        return requests.remove(requestCode);
    }

    private static void invokeCallback(Request request, Class<? extends Annotation> marker, Object... args) {
        try {
            for (Class<?> type = request.plugin.getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(request.callbackName) && method.isAnnotationPresent(marker)) {
                        method.setAccessible(true);
                        method.invoke(request.plugin, args);
                        return;
                    }
                }
            }
            throw new NoSuchMethodException(request.callbackName);
        } catch (ReflectiveOperationException e) {
            request.call.reject(e.toString(), e);
        }
    }
}
