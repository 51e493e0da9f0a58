// Stand-in for Capacitor's PluginCall: one call from JavaScript, with its data and the way back to
// the caller. A listener call (addListener) is answered once for each event.
package com.getcapacitor;

public class PluginCall {

    /** The caller's side of the call: what the JavaScript promise or listener receives. */
    public interface Callback {
        void resolved(JSObject data);

        void rejected(String message, Exception error);
    }

    private final String methodName;
    private final JSObject data;
    private final Callback callback;

    public PluginCall(String methodName, JSObject data, Callback callback) {
        this.methodName = methodName;
        this.data = data;
        this.callback = callback;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        callback.resolved(data);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, Exception error) {
        callback.rejected(message, error);
    }
}
