package com.norvorix.norvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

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

    @Test
    public void startInBackgroundMovesTheTaskBack() {
        CordovaHarness app = new CordovaHarness(new Intent().putExtra("cdvStartInBackground", true));
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
    }

    @Test
    public void backKeyAsksBeforeExit() {
        CordovaHarness app = new CordovaHarness();
        app.activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        app.activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void newIntentClearsNotifications() {
        CordovaHarness app = new CordovaHarness();
        NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, new Notification.Builder(app.activity, "roaming").build());
        app.controller.newIntent(new Intent());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void permissionAnswerReachesThePluginThatAsked() throws Exception {
        CordovaHarness app = new CordovaHarness();
        int[] answered = {-1};
        CordovaPlugin asker = new CordovaPlugin() {
            @Override
            public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                answered[0] = requestCode;
            }
        };
        app.plugin("CustomPluginActivity").cordova.requestPermission(asker, 7, Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(7, answered[0]);
    }
}
