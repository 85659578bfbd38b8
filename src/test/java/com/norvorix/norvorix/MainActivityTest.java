package com.norvorix.norvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static void broadcast(CordovaHarness app, String action, double lat, double lon) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        LocalBroadcastManager.getInstance(app.activity)
                .sendBroadcast(new Intent(action).putExtra("location", location));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startSetsUpCordovaPluginsAndLocationReceivers() throws Exception {
        CordovaHarness app = new CordovaHarness();

        assertTrue(app.appView().getUrl().endsWith("index.html"));
        assertTrue(app.plugin("CustomPluginActivity") instanceof CustomPluginActivity);
        assertTrue(app.plugin("InitiatePhonepe") instanceof InitiatePhonepe);
        assertEquals("1.0.0", MainActivity.fetchVersionName());

        broadcast(app, "LocationUpdated", 12.97, 77.59);
        broadcast(app, "PredictLocation", 13.08, 80.27);
        assertEquals(12.97, MainActivity.gpsLatPos, 1e-9);
        assertEquals(77.59, MainActivity.gpsLongPos, 1e-9);
        assertEquals(13.08, MainActivity.predictedLatPos, 1e-9);
        assertEquals(80.27, MainActivity.predictedLongPos, 1e-9);
    }
}
