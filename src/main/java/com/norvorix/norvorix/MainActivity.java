/*
 * Hosts the Cordova web app and keeps the device's latest real and predicted coordinates in public
 * static fields for other code to read. Startup, gated by CustomPluginActivity's count so that it
 * runs while count reads zero, registers two in-process broadcast receivers for "LocationUpdated"
 * and "PredictLocation", loads the launch page and records the package version name. Each receiver
 * copies latitude and longitude from the broadcast's "location" extra into its pair of statics.
 * New intents clear the app's notifications, the back key asks before killing the process, and
 * destruction stops the service in mIntent and unregisters both receivers.
 */
package com.norvorix.norvorix;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{   public static boolean isAppLoggedIn = false;
    public static boolean isDialogOpen = false;
    public static AlertDialog openLocDialog;
    public static boolean isDenyClicked = false;
    /**
     * Created and registered in startProcess, unregistered in onDestroy.
     */
    private BroadcastReceiver locationUpdateReceiver;
    private BroadcastReceiver predictedLocationReceiver;
    /**
     * Request code that onRequestPermissionsResult matches before calling startProcess again.
     */
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 102;
    /**
     * Written on each "LocationUpdated" broadcast through storeUserPosition. Being static, it is
     * readable without a reference to the activity and keeps its last value until the next
     * broadcast.
     */
    public static double gpsLatPos;
    public static double gpsLongPos;
    /**
     * Written on each "PredictLocation" broadcast through storePredictedPosition.
     */
    public static double predictedLatPos;
    public static double predictedLongPos;
    /**
     * Set in onCreate and startProcess. startProcess passes it as the context for its permission
     * checks.
     */
    public static MainActivity mainAppActivity;
    float gpsLocAcc = 0f;
    /**
     * Given the instance's serviceConnection in startProcess, so other code can bind with it
     * through this static.
     */
    public static ServiceConnection gpsServiceConnection;
    private ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            if (className.getClassName().endsWith("LocationService")) {
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (className.getClassName().equals("LocationService")) {
            }
        }
    };
    /**
     * When non-null, onDestroy stops the service this intent names.
     */
    public static Intent mIntent;
    /**
     * Stays empty until onCreate or startProcess reads versionName from the package info.
     */
    private static String verName = "";
    /**
     * Base address handed out unchanged by fetchLicenseURL.
     */
    private static String licenseURL = "http://app.license-server.example:8080/Service/";

    /**
     * When count reads zero, this records the activity, runs the Cordova super.onCreate and reads
     * the version. When count is non-zero, that whole branch, super.onCreate included, is skipped.
     * startProcess runs in both cases and applies its own count check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        CustomPluginActivity customPluginActivity = new CustomPluginActivity();
        int count = customPluginActivity.count;
        if(count == 0){
            // Assigned before super.onCreate, so the static is set while Cordova initialises.
            mainAppActivity = this;
            super.onCreate(savedInstanceState);
            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            verName = pInfo.versionName;
        }
        // With count still zero here, startProcess does the one-time setup and raises count to
        // one.
        startProcess();
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onDestroy()
    {
        // Stopping the service comes before unregistering the receivers and before super.onDestroy
        // tears down the Cordova activity.
        if(mIntent != null)
            stopService(mIntent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(predictedLocationReceiver);
        super.onDestroy();
    }

    /**
     * Stores the latest fix in the static fields.
     */
    private void storeUserPosition(Location locObject) {
        gpsLatPos = locObject.getLatitude();
        gpsLongPos = locObject.getLongitude();
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so both coordinate pairs are written from
     * that thread.
     */
    private void storePredictedPosition(Location locObject) {
        predictedLatPos = locObject.getLatitude();			    //Store the Predicted position latitude
        predictedLongPos = locObject.getLongitude();			//Store the Predicted position longitude
    }

    /**
     * Returns an empty string if called before the version has been read.
     */
    public static String fetchVersionName() {
        return verName;
    }
    public static String fetchLicenseURL(){
        return licenseURL;
    }

    /**
     * cancelAll removes every notification this app currently shows, such as when the activity is
     * reopened from one.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        ((NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * super.onBackPressed is never called, so the back key never closes the activity on its own.
     * "Yes" kills the process outright, so onDestroy, its service stop and its receiver cleanup do
     * not run. "No" just dismisses the dialog.
     */
    @Override
    public void onBackPressed()
    {
        TextView title = new TextView(this);
        title.setText("Exit App?");
        title.setPadding(20,30,20,30);
        title.setTextSize(20);
        title.setBackgroundColor(Color.DKGRAY);
        title.setTextColor(Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        AlertDialog d = new AlertDialog.Builder(this)
                .setCustomTitle(title)
                .setMessage("Are you sure you want to exit?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .setNegativeButton("No", null)
                .create();
        // Window size in pixels, set before show so the dialog opens at that size.
        d.getWindow().setLayout(600, 400);
        // DARKEN keeps the darker of each background pixel and the light grey, so light areas
        // become grey.
        d.getWindow().getDecorView().getBackground().setColorFilter(0xFFCCCCCC,PorterDuff.Mode.DARKEN);
        d.show();
        ((TextView)d.findViewById(android.R.id.message)).setTextSize(18);
    }

    /**
     * Both onCreate and the permission result call this. The count guard makes the body run only
     * while count reads zero, and count is set to one at once.
     */
    public void startProcess() {
        CustomPluginActivity customPluginActivity = new CustomPluginActivity();
        int count = customPluginActivity.count;
        if(count == 0){
            // Raised before any setup, so a repeat call that sees the raised count skips
            // registering the receivers a second time.
            customPluginActivity.count = count + 1;
            mainAppActivity = this;
            gpsServiceConnection = serviceConnection;
            // Permission results are only queried here, not acted upon
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                PackageManager pm = mainAppActivity.getPackageManager();
                int hasPerm = pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, mainAppActivity.getPackageName());
                int hasCoarseLocation = pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, mainAppActivity.getPackageName());
            } else {
                int hasAccFineLoc = ContextCompat.checkSelfPermission(mainAppActivity, Manifest.permission.ACCESS_FINE_LOCATION);
                if (hasAccFineLoc == PackageManager.PERMISSION_GRANTED) {
                    int hasAccCoarseLoc = ContextCompat.checkSelfPermission(mainAppActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            }
            locationUpdateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The sender is expected to put a Location under the "location" extra; a
                    // missing extra yields null and storeUserPosition then throws on
                    // getLatitude.
                    Location receivedLocation = intent.getParcelableExtra("location");
                    storeUserPosition(receivedLocation);
                }
            };
            predictedLocationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Location receivedLocation = intent.getParcelableExtra("location");
                    storePredictedPosition(receivedLocation);
                }
            };
            // These registrations are in-process only. Other apps cannot deliver to these
            // receivers, and only broadcasts whose action exactly matches the filter string
            // arrive.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    locationUpdateReceiver, new IntentFilter("LocationUpdated"));
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    predictedLocationReceiver, new IntentFilter("PredictLocation"));
            Bundle b = getIntent().getExtras();
            // Cordova's start-in-background extra moves the task behind other apps while the page
            // still loads.
            if (b != null && b.getBoolean("cdvStartInBackground", false)) {
                moveTaskToBack(true);
            }
            // launchUrl comes from the CordovaActivity configuration. The page is loaded only on
            // this first pass.
            loadUrl(launchUrl);
            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            verName = pInfo.versionName;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Both granted and denied outcomes call startProcess, which does nothing once count is
            // non-zero.
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startProcess();
               }
               else
               {
                    startProcess();
                }
                // Other request codes fall through the switch and only reach the super call.
                return;
            }
        }
    }
}
