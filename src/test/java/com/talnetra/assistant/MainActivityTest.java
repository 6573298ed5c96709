/*
 * Starts MainActivity as the launcher would and checks the app name, that the bridge holds each of
 * the four plugins by name, and that the WebView's last load is the bridge's app URL.
 */
package com.talnetra.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTheFourPluginsAndLoadsTheAppUrl() {
        MainActivity activity = new Page().activity;
        assertEquals("Talnetra Assistant", activity.getString(R.string.app_name));
        Bridge bridge = activity.getBridge();
        for (String name : new String[] {"DshHttpStream", "DshUpdater", "DshTts", "DshSms"}) {
            assertNotNull(name, bridge.getPlugin(name));
        }
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
