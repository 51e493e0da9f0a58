package com.sytebex.plugins.essentials.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sytebex.plugins.essentials.EssentialsPlugin;
import com.sytebex.plugins.essentials.PluginLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/**
 * Picks, uploads, downloads, opens and deletes files. Network and disk work runs on the executor;
 * cancel and is-cancelled are answered at once on the caller's thread, so they are not queued
 * behind a running transfer. A file is named either by a content URI or by a path.
 */
public class File {

    private static final String TAG = "CustomLog.EssentialsPlugin.File";
    private static final int BUFFER_SIZE = 8192;

    private final EssentialsPlugin plugin;
    private final ExecutorService executor;
    // Each flag is cleared when its transfer is asked for and set by its cancel method, so it
    // tells about the last transfer of its kind.
    private volatile boolean uploadCancelled = false;
    private volatile boolean downloadCancelled = false;

    public File(EssentialsPlugin plugin, ExecutorService executor) {
        this.plugin = plugin;
        this.executor = executor;
    }

    /**
     * Opens the system document picker for the call's "mimeType" (any type by default). The
     * result comes back through the plug-in's pickFileResult callback.
     * @param call The plugin call
     */
    public void pickFile(PluginCall call) {
        PluginLogger.d(TAG + ".pickFile", "pickFile called");
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(call.getString("mimeType", "*/*"));
            // "pickFileResult" is looked up by method name on the plug-in.
            plugin.startActivityForResult(call, intent, "pickFileResult");
        } catch (Exception e) {
            String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.FILE.could_not_open_file_picker";
            PluginLogger.e(TAG + ".pickFile", "An unexpected error occurred while opening the file picker.", e);
            call.reject(errorCode, e);
        }
    }

    /**
     * Resolves {uri, name, size, mimeType} of the picked document; a cancelled pick rejects.
     * @param call The plugin call
     * @param result The picker's result
     */
    public void handlePickFileResult(PluginCall call, ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.FILE.file_pick_cancelled";
            PluginLogger.w(TAG + ".handlePickFileResult", "No file was picked.");
            call.reject(errorCode);
            return;
        }
        executor.execute(() -> {
            try {
                call.resolve(describe(data.getData()));
            } catch (Exception e) {
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.FILE.could_not_read_picked_file";
                PluginLogger.e(TAG + ".handlePickFileResult", "An unexpected error occurred while reading the picked file.", e);
                call.reject(errorCode, e);
            }
        });
    }

    /**
     * Sends the file at the call's "uri" to its "url" as multipart/form-data in an HTTP POST,
     * streaming it, and resolves {status, body}.
     * @param call The plugin call
     */
    public void uploadFile(PluginCall call) {
        PluginLogger.d(TAG + ".uploadFile", "uploadFile called");
        uploadCancelled = false;
        executor.execute(() -> {
            String url = call.getString("url");
            String value = call.getString("uri");
            if (url == null || value == null) {
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.FILE.url_and_uri_required";
                PluginLogger.e(TAG + ".uploadFile", "Both url and uri are required.");
                call.reject(errorCode);
                return;
            }
            Uri uri = toUri(value);
            JSObject file;
            InputStream input;
            try {
                file = describe(uri);
                input = resolver().openInputStream(uri);
            } catch (Exception e) {
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.FILE.file_unreadable";
                PluginLogger.e(TAG + ".uploadFile", "The file to upload cannot be read: " + value, e);
                call.reject(errorCode, e);
                return;
            }
            HttpURLConnection connection = null;
            try (InputStream in = input) {
                String boundary = "EssentialsBoundary" + System.nanoTime();
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setChunkedStreamingMode(BUFFER_SIZE);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                try (OutputStream out = connection.getOutputStream()) {
                    String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                            + file.optString("name", "file") + "\"\r\nContent-Type: "
                            + file.optString("mimeType", "application/octet-stream") + "\r\n\r\n";
                    out.write(head.getBytes(StandardCharsets.UTF_8));
                    if (copy(in, out, () -> uploadCancelled) < 0) {
                        String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.FILE.upload_cancelled";
                        PluginLogger.w(TAG + ".uploadFile", "The upload was cancelled.");
                        call.reject(errorCode);
                        return;
                    }
                    out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                if (status >= 300) {
                    String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.FILE.upload_failed";
                    PluginLogger.e(TAG + ".uploadFile", "The server answered the upload with HTTP " + status);
                    call.reject(errorCode);
                    return;
                }
                String body;
                try (InputStream response = connection.getInputStream()) {
                    body = new String(response.readAllBytes(), StandardCharsets.UTF_8);
                }
                JSObject ret = new JSObject();
                ret.put("status", status);
                ret.put("body", body);
                call.resolve(ret);
            } catch (Exception e) {
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.FILE.could_not_upload_file";
                PluginLogger.e(TAG + ".uploadFile", "An unexpected error occurred while uploading the file.", e);
                call.reject(errorCode, e);
            } finally {
                // Disconnecting also ends a cancelled request that the server is still reading.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Saves the body of the call's "url" in the shared Downloads as its "fileName" (the URL's last
     * segment by default) and resolves {uri, fileName, size}. A failed or cancelled download
     * leaves no partial file.
     * @param call The plugin call
     */
    public void executeDownload(PluginCall call) {
        PluginLogger.d(TAG + ".executeDownload", "executeDownload called");
        downloadCancelled = false;
        executor.execute(() -> {
            String url = call.getString("url");
            if (url == null) {
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.FILE.url_required";
                PluginLogger.e(TAG + ".executeDownload", "No url was given.");
                call.reject(errorCode);
                return;
            }
            String fileName = call.getString("fileName", Uri.parse(url).getLastPathSegment());
            HttpURLConnection connection = null;
            Uri target = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                int status = connection.getResponseCode();
                // A redirect between http and https is not followed, and its body is not the file.
                if (status >= 300) {
                    String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.FILE.download_failed";
                    PluginLogger.e(TAG + ".executeDownload", "The server answered the download with HTTP " + status);
                    call.reject(errorCode);
                    return;
                }
                OutputStream output;
                // From Android 10 the file goes into MediaStore's Downloads, hidden while pending;
                // below, into the public Downloads directory behind the storage permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                    String contentType = connection.getContentType();
                    values.put(MediaStore.Downloads.MIME_TYPE,
                            contentType != null ? contentType.split(";")[0].trim() : "application/octet-stream");
                    values.put(MediaStore.Downloads.IS_PENDING, 1);
                    target = resolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    output = resolver().openOutputStream(target);
                } else {
                    java.io.File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    directory.mkdirs();
                    java.io.File file = new java.io.File(directory, fileName);
                    target = Uri.fromFile(file);
                    output = new FileOutputStream(file);
                }
                long size;
                try (InputStream in = connection.getInputStream(); OutputStream out = output) {
                    size = copy(in, out, () -> downloadCancelled);
                }
                if (size < 0) {
                    remove(target);
                    String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.FILE.download_cancelled";
                    PluginLogger.w(TAG + ".executeDownload", "The download was cancelled.");
                    call.reject(errorCode);
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.IS_PENDING, 0);
                    resolver().update(target, values, null, null);
                }
                JSObject ret = new JSObject();
                ret.put("uri", target.toString());
                ret.put("fileName", fileName);
                ret.put("size", size);
                call.resolve(ret);
            } catch (Exception e) {
                if (target != null) {
                    remove(target);
                }
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.FILE.could_not_download_file";
                PluginLogger.e(TAG + ".executeDownload", "An unexpected error occurred while downloading the file.", e);
                call.reject(errorCode, e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Opens the call's "uri" for viewing, with its "mimeType" or the one its provider gives,
     * granting the viewer read access. A path is handed on through the app's FileProvider.
     * @param call The plugin call
     */
    public void openFile(PluginCall call) {
        PluginLogger.d(TAG + ".openFile", "openFile called");
        executor.execute(() -> {
            try {
                String value = call.getString("uri");
                if (value == null || value.isEmpty()) {
                    String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.FILE.uri_required";
                    PluginLogger.e(TAG + ".openFile", "No uri was given.");
                    call.reject(errorCode);
                    return;
                }
                Context context = plugin.getContext();
                Uri uri = toUri(value);
                if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                            new java.io.File(uri.getPath()));
                }
                String mimeType = call.getString("mimeType", resolver().getType(uri));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                    call.resolve();
                } else {
                    String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.FILE.no_app_to_open_file";
                    PluginLogger.e(TAG + ".openFile", "Could not find an activity to open " + uri + " as " + mimeType);
                    call.reject(errorCode);
                }
            } catch (Exception e) {
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.FILE.could_not_open_file";
                PluginLogger.e(TAG + ".openFile", "An unexpected error occurred while opening the file.", e);
                call.reject(errorCode, e);
            }
        });
    }

    /**
     * Deletes the content URI or file at the call's "uri" and resolves {deleted}.
     * @param call The plugin call
     */
    public void deleteFile(PluginCall call) {
        PluginLogger.d(TAG + ".deleteFile", "deleteFile called");
        executor.execute(() -> {
            try {
                String value = call.getString("uri");
                if (value == null || !remove(toUri(value))) {
                    String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.FILE.file_not_found";
                    PluginLogger.e(TAG + ".deleteFile", "There is no file to delete at " + value);
                    call.reject(errorCode);
                    return;
                }
                JSObject ret = new JSObject();
                ret.put("deleted", true);
                call.resolve(ret);
            } catch (Exception e) {
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.FILE.could_not_delete_file";
                PluginLogger.e(TAG + ".deleteFile", "An unexpected error occurred while deleting the file.", e);
                call.reject(errorCode, e);
            }
        });
    }

    public void cancelDownload(PluginCall call) {
        PluginLogger.d(TAG + ".cancelDownload", "cancelDownload called");
        downloadCancelled = true;
        call.resolve();
    }

    public void isDownloadCancelled(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("isCancelled", downloadCancelled);
        call.resolve(ret);
    }

    public void cancelUpload(PluginCall call) {
        PluginLogger.d(TAG + ".cancelUpload", "cancelUpload called");
        uploadCancelled = true;
        call.resolve();
    }

    public void isUploadCancelled(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("isCancelled", uploadCancelled);
        call.resolve(ret);
    }

    private ContentResolver resolver() {
        return plugin.getContext().getContentResolver();
    }

    /** A content or file URI as given, or a plain path as a file URI. */
    private static Uri toUri(String value) {
        Uri uri = Uri.parse(value);
        return uri.getScheme() != null ? uri : Uri.fromFile(new java.io.File(value));
    }

    /** {uri, name, size, mimeType} of a content or file URI. */
    private JSObject describe(Uri uri) {
        JSObject ret = new JSObject();
        ret.put("uri", uri.toString());
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            java.io.File file = new java.io.File(uri.getPath());
            ret.put("name", file.getName());
            ret.put("size", file.length());
            ret.put("mimeType", MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString())));
            return ret;
        }
        try (Cursor cursor = resolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE },
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                ret.put("name", cursor.getString(0));
                ret.put("size", cursor.getLong(1));
            }
        }
        ret.put("mimeType", resolver().getType(uri));
        return ret;
    }

    /** Deletes a content URI or a file; false when there was nothing to delete. */
    private boolean remove(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new java.io.File(uri.getPath()).delete();
        }
        return resolver().delete(uri, null, null) > 0;
    }

    /** Copies until the end of input; -1 when cancelled first. */
    private static long copy(InputStream in, OutputStream out, BooleanSupplier cancelled) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (cancelled.getAsBoolean()) {
                return -1;
            }
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }
}
