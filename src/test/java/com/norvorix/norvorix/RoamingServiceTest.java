package com.norvorix.norvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.TimeUnit;

import webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class RoamingServiceTest {

    private static Location fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(8f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void roamingServiceSendsFixesToMainActivityAndWebService() throws Exception {
        WebServiceStub stub = new WebServiceStub(0);
        try {
            CordovaHarness app = new CordovaHarness();
            ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
            application.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            application.setComponentNameAndServiceForBindService(
                    new ComponentName(app.activity, LocationService.class), new Binder());
            app.exec("CustomPluginActivity", "invokeRoamingService",
                    "1000", "17", "Roaming/save", "4", "map-key", stub.url());

            Intent started = application.getNextStartedService();
            assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
            LocationManager manager = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 12.97, 77.59));
            shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 13.08, 80.27));
            shadowOf(Looper.getMainLooper()).idle();

            app.exec("CustomPluginActivity", "getNetworkLoc_Service", "12.9", "77.5");
            assertEquals(77.59, new JSONObject(app.lastMessage()).getDouble("longitude"), 1e-9);
            app.exec("CustomPluginActivity", "getNetworkLoc_Service", "13.1", "80.2");
            assertEquals(80.27, new JSONObject(app.lastMessage()).getDouble("longitude"), 1e-9);

            JSONObject posted = new JSONObject(stub.bodies.poll(10, TimeUnit.SECONDS));
            assertEquals(17, posted.getInt("employeeId"));
            assertEquals(4, posted.getInt("locationId"));
            assertEquals(12.97, posted.getDouble("latitude"), 1e-9);
            posted = new JSONObject(stub.bodies.poll(10, TimeUnit.SECONDS));
            assertEquals(13.08, posted.getDouble("latitude"), 1e-9);

            app.controller.destroy();
            assertEquals(started, application.getNextStoppedService());
        } finally {
            stub.stop();
        }
    }

    @Test
    public void emptyIntervalStartsNoService() throws Exception {
        CordovaHarness app = new CordovaHarness();
        app.exec("CustomPluginActivity", "invokeRoamingService", "", "17", "m", "4", "k", "http://127.0.0.1:9/");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
