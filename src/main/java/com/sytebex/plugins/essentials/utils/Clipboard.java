package com.sytebex.plugins.essentials.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sytebex.plugins.essentials.PluginLogger;

import java.util.concurrent.ExecutorService;

/**
 * Plain-text access to the system clipboard. Each public method settles its PluginCall exactly
 * once, on the executor thread.
 */
public class Clipboard {

    private static final String TAG = "CustomLog.EssentialsPlugin.Clipboard";

    private final Context context;
    private final ExecutorService executor;

    public Clipboard(Context context, ExecutorService executor) {
        this.context = context;
        this.executor = executor;
    }

    /**
     * Resolves {text} with the primary clip's text, or "" when the clipboard holds none.
     * @param call The plugin call
     */
    public void readClipboardText(PluginCall call) {
        PluginLogger.d(TAG + ".readClipboardText", "readClipboardText called");
        executor.execute(() -> {
            try {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboard.getPrimaryClip();
                String text = "";
                if (clip != null && clip.getItemCount() > 0) {
                    // coerceToText also turns a URI or intent item into text.
                    text = clip.getItemAt(0).coerceToText(context).toString();
                }
                JSObject ret = new JSObject();
                ret.put("text", text);
                call.resolve(ret);
            } catch (Exception e) {
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.CLIPBOARD.could_not_read_clipboard";
                PluginLogger.e(TAG + ".readClipboardText", "An unexpected error occurred while reading the clipboard.", e);
                call.reject(errorCode, e);
            }
        });
    }

    /**
     * Puts the call's "text" on the clipboard as plain text.
     * @param call The plugin call
     */
    public void writeClipboardText(PluginCall call) {
        PluginLogger.d(TAG + ".writeClipboardText", "writeClipboardText called");
        executor.execute(() -> {
            try {
                String text = call.getString("text");
                if (text == null) {
                    String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.CLIPBOARD.text_required";
                    PluginLogger.e(TAG + ".writeClipboardText", "No text was given to write.");
                    call.reject(errorCode);
                    return;
                }
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
                call.resolve();
            } catch (Exception e) {
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.CLIPBOARD.could_not_write_clipboard";
                PluginLogger.e(TAG + ".writeClipboardText", "An unexpected error occurred while writing the clipboard.", e);
                call.reject(errorCode, e);
            }
        });
    }
}
