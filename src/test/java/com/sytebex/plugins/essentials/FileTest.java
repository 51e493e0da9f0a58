/*
 * Exercises the file calls against a local HTTP server and the app's files directory. Each test
 * gets a fresh notes.txt holding "hello" and a server whose contexts stand for a normal upload,
 * named and unnamed downloads, a slow stream, a cross-scheme redirect and a 404. The two latches
 * let the slow-stream handler and the test take turns, so that cancelDownload lands after the
 * first bytes have arrived. call waits for an answer, while host.send lets the test act on a
 * pending call. Answers are compared as the harness's one-line text.
 */
package com.sytebex.plugins.essentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class FileTest extends HostTestBase {

    private static final String KEY = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.FILE.";

    /**
     * The upload body as the server received it, read after the call has finished.
     */
    private final AtomicReference<String> received = new AtomicReference<>();
    /**
     * Counted down once the slow handler has flushed its first 100 bytes.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    /**
     * Released by the test after cancelling, so the slow handler can finish.
     */
    private final CountDownLatch cancelled = new CountDownLatch(1);
    private HttpServer server;
    private String url;
    private java.io.File notes;

    @Before
    public void startServer() throws Exception {
        // FileProvider keeps each authority's roots for the process; each test has new directories.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        notes = new java.io.File(app.getFilesDir(), "notes.txt");
        Files.write(notes.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // Port 0 binds a free port; url is built from the real port once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The length 6 matches "stored", so the client reads a complete body.
            exchange.sendResponseHeaders(201, 6);
            exchange.getResponseBody().write("stored".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.createContext("/report.txt", exchange -> {
            exchange.sendResponseHeaders(200, 14);
            exchange.getResponseBody().write("report content".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.createContext("/export", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/csv; charset=utf-8");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("a,b\n".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.createContext("/slow.bin", exchange -> {
            // A length of 0 makes the response chunked, with no total size known ahead.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[100]);
            body.flush();
            firstChunkSent.countDown();
            try {
                cancelled.await(5, TimeUnit.SECONDS);
                // Usually fails, because the cancelled client has closed the connection.
                body.write(new byte[100]);
            } catch (Exception ignored) {
                // The client has gone.
            }
            exchange.close();
        });
        // The connection follows no redirect from http to https.
        server.createContext("/moved", exchange -> {
            // The Location header has the same host and port with https, which the connection will
            // not follow.
            exchange.getResponseHeaders().add("Location", url.replace("http:", "https:") + "/report.txt");
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void pickedDocumentIsDescribedAndACancelledPickRejects() {
        // The authority is the package name plus ".fileprovider", matching the content URI checked
        // later in openFile.
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", notes);
        AtomicReference<String> answer = host.send("pickFile", "{'mimeType':'text/plain'}");
        Intent picker = awaitStartedForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("text/plain", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // JSON output escapes "/" as "\/", so the expected URI is escaped the same way.
        assertEquals("pickFile resolved {'uri':'" + uri.toString().replace("/", "\\/") + "','name':'notes.txt','size':5,"
                + "'mimeType':'text\\/plain'}", await(answer));

        answer = host.send("pickFile", null);
        // A cancelled picker gives a null data intent, and the call rejects as
        // file_pick_cancelled.
        shadowOf(activity).receiveResult(awaitStartedForResult(), Activity.RESULT_CANCELED, null);
        assertEquals("pickFile rejected " + KEY + "file_pick_cancelled", await(answer));
    }

    @Test
    public void uploadSendsTheFileAsMultipartAndRejectsErrors() {
        assertEquals("uploadFile resolved {'status':201,'body':'stored'}",
                call("uploadFile", "{'url':'" + url + "/upload','uri':'" + notes + "'}"));
        // The part header names the file and is followed by its Content-Type.
        assertTrue(received.get().contains("filename=\"notes.txt\"\r\nContent-Type: "));
        // The headers end with a blank line, then the file bytes, then CRLF and the next boundary.
        assertTrue(received.get().contains("\r\n\r\nhello\r\n--"));

        assertEquals("uploadFile rejected " + KEY + "upload_failed",
                call("uploadFile", "{'url':'" + url + "/missing','uri':'" + notes + "'}"));
        // The 302 that is not followed counts as a failed upload.
        assertEquals("uploadFile rejected " + KEY + "upload_failed",
                call("uploadFile", "{'url':'" + url + "/moved','uri':'" + notes + "'}"));
        // A path that does not exist fails before any request is sent.
        assertEquals("uploadFile rejected " + KEY + "file_unreadable",
                call("uploadFile", "{'url':'" + url + "/upload','uri':'" + notes + ".gone'}"));
    }

    @Test
    public void downloadIsSavedAndNothingIsLeftOnErrorOrCancel() throws Exception {
        JSONObject saved = new JSONObject(call("downloadFile", "{'url':'" + url + "/report.txt'}")
                .substring("downloadFile resolved ".length()));
        assertEquals("report.txt", saved.getString("fileName"));
        assertEquals(14, saved.getLong("size"));
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(saved.getString("uri")))) {
            assertEquals("report content", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The /export path has no extension; the server gives only a Content-Type.
        JSONObject export = new JSONObject(call("downloadFile", "{'url':'" + url + "/export'}")
                .substring("downloadFile resolved ".length()));
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(export.getString("uri")))) {
            assertEquals("a,b\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        assertEquals("downloadFile rejected " + KEY + "download_failed",
                call("downloadFile", "{'url':'" + url + "/missing'}"));
        assertEquals("downloadFile rejected " + KEY + "download_failed",
                call("downloadFile", "{'url':'" + url + "/moved'}"));
        AtomicReference<String> answer = host.send("downloadFile", "{'url':'" + url + "/slow.bin'}");
        // Waiting for the first chunk makes sure the download is under way before it is cancelled.
        assertTrue(firstChunkSent.await(5, TimeUnit.SECONDS));
        assertEquals("cancelDownload resolved {}", call("cancelDownload", null));
        // Lets the slow handler return, so the server is not held up.
        cancelled.countDown();
        assertEquals("downloadFile rejected " + KEY + "download_cancelled", await(answer));
        // The cancelled flag stays set after the rejected download has returned.
        assertEquals("isDownloadCancelled resolved {'isCancelled':true}", call("isDownloadCancelled", null));
        try (Cursor downloads = app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null,
                null, null, null)) {
            // Only the two finished downloads are in Downloads; the 404, the redirect and the
            // cancelled download left no entry.
            assertEquals(2, downloads.getCount());
        }
    }

    @Test
    public void openFileNeedsAHandlerAndDeleteNeedsAFile() throws Exception {
        // A path with no viewer installed rejects as no_app_to_open_file.
        assertEquals("openFile rejected " + KEY + "no_app_to_open_file", call("openFile", "{'uri':'" + notes + "'}"));
        IntentFilter viewer = new IntentFilter(Intent.ACTION_VIEW, "text/plain");
        // The file is handed out as a content URI, so the handler must accept the content scheme.
        viewer.addDataScheme("content");
        handle(viewer);
        assertEquals("openFile resolved {}", call("openFile", "{'uri':'" + notes + "','mimeType':'text/plain'}"));
        Intent view = nextStarted();
        assertEquals("content://com.sytebex.plugins.essentials.fileprovider/files/notes.txt", view.getDataString());
        // The viewer gets read access to the content URI through the intent's flag.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        assertEquals("deleteFile resolved {'deleted':true}", call("deleteFile", "{'uri':'" + notes + "'}"));
        assertFalse(notes.exists());
        // A second delete of the same file rejects as file_not_found instead of resolving with
        // false.
        assertEquals("deleteFile rejected " + KEY + "file_not_found", call("deleteFile", "{'uri':'" + notes + "'}"));
    }
}
