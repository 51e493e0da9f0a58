/*
 * Checks device info, clipboard and link-opening calls through the host harness. Device fields
 * come from ShadowBuild and the app's own resources. Clipboard text is written and read back. Each
 * link call is tried first with no handler and then after a matching handler is registered, with
 * the started intent checked.
 */
package com.sytebex.plugins.essentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.DownloadManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class DeviceAppClipboardTest extends HostTestBase {

    private static final String KEY = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.";

    @Test
    public void deviceInfoIsReadFromTheDevice() throws Exception {
        // ShadowBuild sets the Build fields that getDeviceInfo reads.
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 7");
        String answer = call("getDeviceInfo", null);
        // Drops the fixed prefix so the rest parses as JSON.
        JSONObject info = new JSONObject(answer.substring("getDeviceInfo resolved ".length())).getJSONObject("deviceInfo");
        assertEquals("Acme", info.getString("manufacturer"));
        assertEquals("Phone 7", info.getString("model"));
        // This is the SDK level the test runs under.
        assertEquals(35, info.getInt("sdkVersion"));
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, info.getInt("screenWidth"));
        assertEquals("com.sytebex.plugins.essentials", info.getString("packageName"));
        assertEquals("1.0.0", info.getString("versionName"));
    }

    @Test
    public void clipboardTextIsWrittenAndReadBack() {
        // An empty clipboard resolves with an empty string, not null.
        assertEquals("readClipboardText resolved {'text':''}", call("readClipboardText", null));
        assertEquals("writeClipboardText resolved {}", call("writeClipboardText", "{'text':'copied words'}"));
        assertEquals("readClipboardText resolved {'text':'copied words'}", call("readClipboardText", null));
        // A missing text field rejects before anything is written.
        assertEquals("writeClipboardText rejected " + KEY + "CLIPBOARD.text_required", call("writeClipboardText", "{}"));
    }

    @Test
    public void linksOpenWhereTheDeviceHasAHandlerAndRejectElse() {
        // With no handler registered, each call rejects and no activity is started.
        assertEquals("showDownloadsFolder rejected " + KEY + "APP.downloads_folder_unopenable", call("showDownloadsFolder", null));
        assertEquals("openAppOnGooglePlay rejected " + KEY + "APP.store_page_unopenable", call("openAppOnGooglePlay", null));
        assertEquals("openDeepLink rejected " + KEY + "APP.deep_link_unopenable", call("openDeepLink", "{'url':'shop://item/4'}"));
        // An empty url counts as missing, like an absent one.
        assertEquals("openDeepLink rejected " + KEY + "APP.url_required", call("openDeepLink", "{'url':''}"));
        assertNull(nextStarted());

        handle(DownloadManager.ACTION_VIEW_DOWNLOADS);
        assertEquals("showDownloadsFolder resolved {}", call("showDownloadsFolder", null));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, nextStarted().getAction());

        // With only an https handler, a call with no packageName opens the store web page for this
        // app's own package.
        handle(Intent.ACTION_VIEW, "https");
        assertEquals("openAppOnGooglePlay resolved {}", call("openAppOnGooglePlay", null));
        assertEquals("https://play.google.com/store/apps/details?id=com.sytebex.plugins.essentials",
                nextStarted().getDataString());
        // Once a market handler exists, the call with a packageName gets a market: link for that
        // package.
        handle(Intent.ACTION_VIEW, "market");
        assertEquals("openAppOnGooglePlay resolved {}", call("openAppOnGooglePlay", "{'packageName':'com.example.game'}"));
        assertEquals("market://details?id=com.example.game", nextStarted().getDataString());

        handle(Intent.ACTION_VIEW, "shop");
        assertEquals("openDeepLink resolved {}", call("openDeepLink", "{'url':'shop://item/4'}"));
        assertEquals("shop://item/4", nextStarted().getDataString());
    }
}
