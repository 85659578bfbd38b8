package com.norvorix.norvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomPluginActivityTest {
    private CordovaHarness app;

    @Before
    public void launch() {
        app = new CordovaHarness();
    }

    /** Calls the plugin as the page does and returns the reply as JSON. */
    private JSONObject call(String action, Object... args) throws Exception {
        assertTrue(app.exec("CustomPluginActivity", action, args));
        return new JSONObject(app.lastMessage());
    }

    @Test
    public void showToastMsgShowsTheTextAndNothingWhenEmpty() throws Exception {
        app.exec("CustomPluginActivity", "showToastMsg", "");
        assertEquals(0, ShadowToast.shownToastCount());
        app.exec("CustomPluginActivity", "showToastMsg", "Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void registerGcmRepliesEmptyAndCancelNotificationsClearsThem() throws Exception {
        assertEquals(0, call("registerGCM").length());
        NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, new Notification.Builder(app.activity, "roaming").build());
        manager.notify(2, new Notification.Builder(app.activity, "roaming").build());
        app.exec("CustomPluginActivity", "cancelNotifications");
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void versionAndServerUrlReplies() throws Exception {
        app.exec("CustomPluginActivity", "fetchVersionName");
        assertEquals("\"1.0.0\"", app.lastMessage());
        JSONObject reply = call("fetchServerURL");
        assertEquals(MainActivity.fetchLicenseURL(), reply.getString("licenseURL"));
        assertEquals("1.0.0", reply.getString("appVersion"));
    }

    @Test
    public void checkNetworkFollowsTheActiveNetwork() throws Exception {
        assertTrue(call("checkNetwork").getBoolean("Status"));
        ConnectivityManager manager = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(call("checkNetwork").getBoolean("Status"));
    }

    @Test
    public void positionsComeFromTheLastKnownFix() throws Exception {
        LocationManager manager = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        fix.setAccuracy(25f);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        JSONObject reply = call("getNWLocation");
        assertEquals(12.97, reply.getDouble("latitude"), 1e-9);
        assertEquals(77.59, reply.getDouble("longitude"), 1e-9);
        assertEquals(25, reply.getDouble("accuracy"), 1e-6);
        assertEquals(77.59, call("fetchLocation").getDouble("longitude"), 1e-9);
        assertEquals(12.97, call("getNetworkLoc").getDouble("latitude"), 1e-9);

        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        assertEquals(0, call("getNWLocation").getDouble("latitude"), 0);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        reply = call("getNetworkLoc");
        assertEquals(0, reply.getDouble("latitude"), 0);
        assertEquals(0, reply.getDouble("accuracy"), 0);
    }

    @Test
    public void networkPositionFollowsLaterFixes() throws Exception {
        LocationManager manager = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        for (String action : new String[]{"getNetworkLoc", "getNetworkLoc_New"}) {
            CustomPluginActivity.lat = 0d;
            CustomPluginActivity.lon = 0d;
            Location first = new Location(LocationManager.NETWORK_PROVIDER);
            first.setLatitude(12.97);
            first.setLongitude(77.59);
            shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, first);
            assertEquals(action, 12.97, call(action).getDouble("latitude"), 1e-9);

            Location later = new Location(LocationManager.NETWORK_PROVIDER);
            later.setLatitude(13.08);
            later.setLongitude(80.27);
            shadowOf(manager).simulateLocation(later);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(action, 13.08, call(action).getDouble("latitude"), 1e-9);
            manager.removeUpdates(((CustomPluginActivity) app.plugin("CustomPluginActivity")).networkLocationListener);
        }
    }

    @Test
    public void permissionChecksReplyAndRequestWhenMissing() throws Exception {
        String[][] cases = {
                {"isPermissionGranted", Manifest.permission.ACCESS_COARSE_LOCATION, "200"},
                {"isMicPermissionGranted", Manifest.permission.RECORD_AUDIO, "200"},
                {"isCamPermGranted", Manifest.permission.CAMERA, "100"}};
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        for (String[] c : cases) {
            assertEquals(c[0], "false", call(c[0]).getString("permissionGranted"));
            ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
            assertEquals(c[0], c[1], request.requestedPermissions[0]);
            assertEquals(c[0], Integer.parseInt(c[2]), request.requestCode);

            application.grantPermissions(c[1]);
            assertEquals(c[0], "true", call(c[0]).getString("permissionGranted"));
        }
    }

    @Test
    public void getLocationModeAsksForHighAccuracy() throws Exception {
        ContentResolver resolver = app.activity.getContentResolver();
        Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        assertEquals("false", call("getLocationMode", "false").getString("isHighAccuracyEnabled"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Enable Location", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        call("getLocationMode", "true");
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());

        call("getLocationMode", "false");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        call("getLocationMode", "false");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertEquals("true", call("getLocationMode", "false").getString("isHighAccuracyEnabled"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void decodeBase64RepliesBothUrlsAndNothingOnBadInput() throws Exception {
        JSONObject reply = call("decodeBase64", "aHR0cDovL2xpY2Vuc2U=", "aHR0cDovL3dlYg==");
        assertEquals("http://license", reply.getString("serverUrl"));
        assertEquals("http://web", reply.getString("webServiceUrl"));
        app.results.clear();
        assertTrue(app.exec("CustomPluginActivity", "decodeBase64", "A", "A"));
        assertNull(app.lastMessage());
    }

    @Test
    public void otherActions() throws Exception {
        assertThrows(NumberFormatException.class, () -> app.exec("CustomPluginActivity",
                "invokeRoamingService", "5000", "abc", "m", "4", "k", "http://127.0.0.1:9/"));
        assertFalse(app.exec("CustomPluginActivity", "noSuchAction"));
        assertTrue(app.exec("CustomPluginActivity", "getLocationAddress"));
        assertTrue(app.exec("CustomPluginActivity", "startLocationListener"));
        assertTrue(app.results.isEmpty());
    }
}
