package com.norvorix.norvorix;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class CustomPluginLibrary {

    public static Context mContext;
    Intent mServiceIntent;
    Boolean isHighAccuracyTurned = false;

    /**
     * Returns 0 (off) when the setting cannot be read.
     */
    public int getLocationMode(Context context) {
        int mLocationMode = 0;

        try {
            mLocationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Settings.SettingNotFoundException e) {
            System.out.println("------------------------------" + e.getMessage());
            e.printStackTrace();
        }
        return mLocationMode;

        /**
         * HIGH_ACCURACY=3;
         * SENSORS_ONLY=1;
         * BATTERY_SAVING=2;
         */
    }

    public Boolean setHighAccuracyLocation(Context context, Activity mainActivityInstance){
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        // Required for setting location in High Accuracy
        return openGPSSettings(intent, context, mainActivityInstance);
    }

    /**
     * Stores the context and starts the background roaming service unless it already runs;
     * MainActivity stops it through mIntent when it is destroyed.
     */
    public void invokeBGServices(Activity mainActivityInstance, Context context) {
        mContext = context;
        mServiceIntent = new Intent(context, LocationService.class);
        if (!isBGServiceRunning(LocationService.class, mainActivityInstance))
            context.startService(mServiceIntent);
        MainActivity.mIntent = mServiceIntent;
        mainActivityInstance.bindService(mServiceIntent, MainActivity.gpsServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public static void onDestroyMainActivity(Activity mainActivityInstance, Intent mServiceIntent,
                                             Context mContext, String employeeID){
        mServiceIntent.putExtra("employeeID", employeeID);

        // Extras are attached to the intent, which is then used to stop the service.
        mServiceIntent.getExtras();

        // stop the Background Roaming service
        mainActivityInstance.stopService(mServiceIntent);
        Log.i("MAINACT", "onDestroy!");

    }

    private Boolean openGPSSettings(final Intent intent, final Context mContext, Activity mainActivityInstance) {
        // Closes any earlier prompt so that two location dialogs never stack.
        if(MainActivity.isDialogOpen)
            MainActivity.openLocDialog.dismiss();

        String customMessage = "";
        // On versions above N the settings intent gets a new-task flag, because it is started from
        // an application context.
        if(Build.VERSION.SDK_INT> Build.VERSION_CODES.N){
            customMessage = "Please enable Location services to continue";
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }else{
            customMessage = "Please enable High Accuracy mode in Location settings";
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivityInstance);

        alertDialog.setTitle("Enable Location")
                .setMessage("Location highly depends on Google's location service.\n\n" + customMessage)
                .setPositiveButton("Location Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        mContext.startActivity(intent);

                        MainActivity.isDialogOpen=false;

                        MainActivity.isDenyClicked = false;

                        // The mode is read right after the settings screen launches, before the
                        // user can change anything there.
                        if(getLocationMode(mContext) != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                            isHighAccuracyTurned = false;
                        }else {
                            isHighAccuracyTurned = true;
                        }

                    }
                });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                MainActivity.isDialogOpen=false;
                MainActivity.isDenyClicked = true;
                isHighAccuracyTurned = false;
            }
        });

        AlertDialog alert = alertDialog.create();
        // Stored in MainActivity so that getLocationMode in the plugin can dismiss it later.
        MainActivity.openLocDialog = alert;

        // keep the dialog open when touching outside of it
        alert.setCanceledOnTouchOutside(false);
        alert.show();
        MainActivity.isDialogOpen=true;

        // Returns the value from a previous click, because show() does not block.
        return isHighAccuracyTurned;
    }

    /**
     * Check the Background Service is already running or not
     */
    private boolean isBGServiceRunning(Class<?> serviceClass, Activity mainActivityInstance) {
        ActivityManager manager = (ActivityManager) mainActivityInstance.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service the system reports, matching by class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("isBGServiceRunning?", "true");
                return true;
            }
        }
        Log.i("isBGServiceRunning?", "false");
        return false;
    }


}
