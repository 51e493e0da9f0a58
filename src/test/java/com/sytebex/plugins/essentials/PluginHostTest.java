/*
 * Checks the host-wide behaviour of the plug-in through the console host: what load registers and
 * destroy removes, how log lines written before any listener are kept, and keyboard visibility
 * events from window insets. Teardown is triggered by driving the activity controller through
 * pause, stop and destroy.
 */
package com.sytebex.plugins.essentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;

import java.util.List;

public class PluginHostTest extends HostTestBase {

    @Test
    public void loadRegistersListenersAndDestroyRemovesThem() {
        // The receiver count is taken after the plug-in has loaded, so the drop after destroy
        // measures only what the plug-in unregisters.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(
                Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)).size());

        host.controller.pause().stop().destroy();

        // Destroy unregisters exactly two receivers and removes the accessibility-settings
        // observer that load registered.
        assertEquals(receivers - 2, shadowOf(app).getRegisteredReceivers().size());
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(
                Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)).isEmpty());
    }

    @Test
    public void logLinesWrittenBeforeAnyListenerReachTheFirstListener() {
        call("addListener", "{'eventName':'log'}");
        // The load message was written before any listener existed, yet it reaches the first log
        // listener as its first event.
        assertEquals("{'level':'debug','tag':'CustomLog.EssentialsPlugin.load','message':'LOADING ESSENTIALS PLUGIN...'}",
                events("log").get(0));
    }

    @Test
    public void keyboardShowingAndHidingGiveOneEventEachUntilTeardown() {
        call("addListener", "{'eventName':'keyboardVisibilityChange'}");
        View decorView = activity.getWindow().getDecorView();
        WindowInsets shown = new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), true)
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build();
        WindowInsets hidden = new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), false).build();

        // Insets that show the IME twice in a row give one event, so only changes in visibility
        // are reported.
        decorView.dispatchApplyWindowInsets(shown);
        decorView.dispatchApplyWindowInsets(shown);
        decorView.dispatchApplyWindowInsets(hidden);
        host.controller.pause().stop().destroy();
        // After destroy the insets listener is gone, so showing the keyboard again adds no event.
        decorView.dispatchApplyWindowInsets(shown);

        assertEquals(List.of("{'isVisible':true}", "{'isVisible':false}"), events("keyboardVisibilityChange"));
    }
}
