/*
 * Checks the plug-in's key-value store through the console host, with each call answered as
 * "method resolved payload" or "method rejected message". The tests set, read, replace, list,
 * remove and clear items, reject requests missing a key or value, and read a value back after a
 * restart. Every test starts from a fresh host made by HostTestBase.
 */
package com.sytebex.plugins.essentials;

import static org.junit.Assert.assertEquals;

import com.sytebex.plugins.essentials.example.Console;

import org.junit.Test;

public class KeyValueStoreTest extends HostTestBase {

    /**
     * Rejection messages from the store begin with this prefix, followed by a short reason such as
     * key_required.
     */
    private static final String KEY = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.KEY_VALUE_STORE.";

    @Test
    public void itemsAreSetReadReplacedRemovedListedAndCleared() {
        // A key that was never set resolves with a null value rather than rejecting.
        assertEquals("getStorageItem resolved {'value':null}", call("getStorageItem", "{'key':'theme'}"));
        call("setStorageItem", "{'key':'theme','value':'dark'}");
        call("setStorageItem", "{'key':'lang','value':'en'}");
        assertEquals("getStorageItem resolved {'value':'dark'}", call("getStorageItem", "{'key':'theme'}"));
        call("setStorageItem", "{'key':'theme','value':'light'}");
        assertEquals("getStorageItem resolved {'value':'light'}", call("getStorageItem", "{'key':'theme'}"));
        // 'theme' was set before 'lang', yet 'lang' is listed first, so keys do not come back in
        // the order they were set.
        assertEquals("getStorageKeys resolved {'keys':['lang','theme']}", call("getStorageKeys", null));
        assertEquals("removeStorageItem resolved {}", call("removeStorageItem", "{'key':'lang'}"));
        assertEquals("getStorageKeys resolved {'keys':['theme']}", call("getStorageKeys", null));
        assertEquals("clearStorage resolved {}", call("clearStorage", null));
        assertEquals("getStorageKeys resolved {'keys':[]}", call("getStorageKeys", null));
    }

    @Test
    public void aMissingKeyOrValueRejects() {
        assertEquals("setStorageItem rejected " + KEY + "key_required", call("setStorageItem", "{'value':'x'}"));
        // A key with no value is rejected, so a value cannot be set to nothing this way.
        assertEquals("setStorageItem rejected " + KEY + "value_required", call("setStorageItem", "{'key':'x'}"));
        assertEquals("getStorageItem rejected " + KEY + "key_required", call("getStorageItem", "{}"));
        assertEquals("removeStorageItem rejected " + KEY + "key_required", call("removeStorageItem", "{}"));
    }

    @Test
    public void itemsSurviveTheAppRestarting() throws Exception {
        call("setStorageItem", "{'key':'token','value':'abc'}");
        // The first activity is fully destroyed before the second Console is built, so the value
        // must come from storage that outlives the activity.
        host.controller.pause().stop().destroy();
        Console restarted = new Console(lines::add);
        // The answer is compared with double quotes because restarted.call goes straight to the
        // Console and skips the quote swap in HostTestBase.call.
        assertEquals("getStorageItem resolved {\"value\":\"abc\"}", restarted.call("getStorageItem", "{'key':'token'}"));
    }
}
