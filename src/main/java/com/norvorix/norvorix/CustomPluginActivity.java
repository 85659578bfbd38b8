package com.norvorix.norvorix;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.model.LatLng;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that answers JavaScript actions by name; the static fields hold shared state that
 * other classes read and that persists across calls.
 */
public class CustomPluginActivity extends CordovaPlugin implements LocationListener {
    String regId;
    String text = "";
    String returnValue = "";
    public int count = 0;
    private LocationManager locationManager;
    
    private String provider;
    private android.location.LocationListener locationListener;
    private LatLng latLng;
    private GoogleApiClient mGoogleApiClient;
    public static double lat;
    public static double lon;
    public static double gpsLat;
    public static double gpsLon;
    boolean isNetworkEnabled = false;
    LocationManager gpsLocManager = null;
    float locAccuracy = 0f, gpsLocAccuracy = 0f;
    /**
     * Roaming poll interval in milliseconds; replaced by invokeRoamingService when it receives a
     * non-empty value.
     */
    public static int roamingInterval = 5000;
    public static int employeeId;
    public static String methodName = "";
    public static int locationID;
    public static double locationDistance;
	public static double predictedDistance;
    public static String mapAPIKey = "";
    public static String webServiceUrl = "";

    /**
     * Only stores the latest network fix into the shared lat, lon and locAccuracy fields.
     */
    android.location.LocationListener networkLocationListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lat = location.getLatitude();
            lon = location.getLongitude();
            locAccuracy = location.getAccuracy();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
// not required
        }

        @Override
        public void onProviderEnabled(String provider) {
// not required
        }

        @Override
        public void onProviderDisabled(String provider) {
// not required
        }

    };
    /**
     * Keeps GPS fixes in their own fields so that they never overwrite the network values.
     */
    android.location.LocationListener gpsLocationListener = new android.location.LocationListener() {
        public void onLocationChanged(Location location) {
            gpsLat = location.getLatitude();
            gpsLon = location.getLongitude();
            gpsLocAccuracy = location.getAccuracy();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
// not required
        }

        @Override
        public void onProviderEnabled(String provider) {
// not required
        }

        @Override
        public void onProviderDisabled(String provider) {
// not required
        }
    };

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        if (action.equals("showToastMsg")) {
            try {
                System.out.println(args.get(0).toString());
                // The empty-string check calls toString first, so the null test after it cannot
                // prevent that call; an empty message shows no toast.
                if ((!(args.get(0).toString()).equalsIgnoreCase("") && (args.get(0)) != null)) {

                    Toast.makeText(this.cordova.getActivity().getApplicationContext(), args.get(0).toString(), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;

        } //REGISTER GCM
        else if (action.equals("registerGCM")) {
            Log.d(action, "It is being called !!!!!!!!!!!!!!!");
            JSONObject jsonObj = new JSONObject();
            Log.d("registerInBackground", "AsyncTask completed: " + text);
            // Always replies with an empty JSON object.
            callbackContext.success(jsonObj);
            return true;

        } else if (action.equals("cancelNotifications")) {
            Log.d("cancelNotifications", "Notification Cancel !!!!!!");
            NotificationManager notificationManager =
                    (NotificationManager) cordova.getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears every notification this app has posted, not only the latest one.
            notificationManager.cancelAll();
            return true;
        }

        else if (action.equals("fetchVersionName")) {
            try {
                callbackContext.success(MainActivity.fetchVersionName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if(action.equals("checkNetwork")){
            JSONObject jobj = new JSONObject();
            Boolean isConnected = false;
            ConnectivityManager connectivityManager = (ConnectivityManager) cordova.getActivity().getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // no active network means not connected
            isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            jobj.put("Status",isConnected);
            callbackContext.success(jobj);
            return true;
        }
        else if (action.equals("fetchLocation")) {
            JSONObject latlng = new JSONObject();
            Context context = cordova.getActivity().getApplicationContext();
            LocationManager manager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            // This listener is created but never registered, so the reply below carries whatever
            // lat and lon were stored earlier.
            locationListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location != null){
                        latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    }
                    lat = location.getLatitude();
                    lon = location.getLongitude();
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
// not required
                }

                @Override
                public void onProviderEnabled(String provider) {
// not required
                }

                @Override
                public void onProviderDisabled(String provider) {
// not required
                }
            };
            latlng.put("latitude", lat);
            latlng.put("longitude", lon);
            callbackContext.success(latlng);
            return true;
        } else if (action.equals("getNWLocation")) {
            JSONObject latlng = new JSONObject();
            // Reset first so a missing last-known fix returns zeros and never a stale earlier
            // position.
            lat = 0d;
            lon = 0d;
            locAccuracy = 0f;
            locationManager = (LocationManager) cordova.getActivity().getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            getLocationCoordinates(locationManager);
            latlng.put("latitude", lat);
            latlng.put("longitude", lon);
            latlng.put("accuracy", locAccuracy);
            callbackContext.success(latlng);
            return true;
        } //REQUEST LOCATION PERMISSION
        else if (action.equals("isPermissionGranted")) {
            JSONObject jobj = new JSONObject();
            // Only the coarse permission is checked; when it is missing, both coarse and fine are
            // requested with code 200, and the reply still says "false" for this call.
            int permissionCheck = cordova.getActivity().getApplicationContext()
                    .checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                jobj.put("permissionGranted", "true");
            } else {
                jobj.put("permissionGranted", "false");
                cordova.getActivity().requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        200);
            }
            callbackContext.success(jobj);
            return true;
        }  //REQUEST MICROPHONE PERMISSION
        else if (action.equals("isMicPermissionGranted")) {
            JSONObject jobj = new JSONObject();
            int permissionCheck = cordova.getActivity().getApplicationContext()
                    .checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                jobj.put("permissionGranted", "true");
            } else {
                jobj.put("permissionGranted", "false");
                cordova.getActivity().requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.RECORD_AUDIO},
                        200);
            }
            callbackContext.success(jobj);
            return true;
        } else if (action.equals("isCamPermGranted")) {
            JSONObject jobj = new JSONObject();
            int permissionCheck = cordova.getActivity().getApplicationContext()
                    .checkCallingOrSelfPermission(Manifest.permission.CAMERA);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                jobj.put("permissionGranted", "true");
            } else {
                jobj.put("permissionGranted", "false");
                cordova.getActivity().requestPermissions(new String[]{Manifest.permission.CAMERA},
                        100);
            }
            callbackContext.success(jobj);
            return true;
        }
        else if (action.equals("getLocationMode")) {
            // "false" always shows the settings dialog; "true" shows it only if the user has not
            // pressed Cancel before.
            String forcedCall = args.get(0).toString();
            JSONObject jobj    = new JSONObject();
            CustomPluginLibrary customPluginLibrary  = new CustomPluginLibrary();

            int mode = customPluginLibrary.getLocationMode(cordova.getActivity().getApplicationContext());
            Boolean isLocationOpened = false;
            if(mode!=Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                // High Accuracy mode is not Enabled
                // Call native Android code for invoking Location Settings with GPS options
                if(forcedCall.equalsIgnoreCase("false")){
                    isLocationOpened = customPluginLibrary.setHighAccuracyLocation(cordova.getActivity().getApplicationContext(),
                            MainActivity.mainAppActivity);
                    MainActivity.isDenyClicked = false;
                }else {

                    if (forcedCall.equalsIgnoreCase("true") && !MainActivity.isDenyClicked) {
                        isLocationOpened = customPluginLibrary.setHighAccuracyLocation(cordova.getActivity().getApplicationContext(),
                                MainActivity.mainAppActivity);
                        MainActivity.isDenyClicked = false;
                    }
                }
            } else{
                // High Accuracy mode is enabled
                // Check if the Dialogbox is open, then close it
                if(MainActivity.isDialogOpen) {
                    MainActivity.openLocDialog.dismiss();
                    MainActivity.isDialogOpen = false;
                }
                isLocationOpened = true;
                MainActivity.isDenyClicked = false;
            }
            jobj.put("isHighAccuracyEnabled", isLocationOpened.toString());
            callbackContext.success(jobj);
            return true;
        }
        else if(action.equals("getLocationAddress")){
            return true;
        }

        /*   BACKGROUND ROAMING SERVICE CLICK */
        else if (action.equals("invokeRoamingService")){

            // Expected arguments, in order: interval, employee id, method name, location id, map
            // key and URL. A non-numeric id throws NumberFormatException out of execute.
            String roamingInterval = args.get(0).toString();
            employeeId = Integer.parseInt(args.get(1).toString());
            methodName = args.get(2).toString();
            locationID = Integer.parseInt(args.get(3).toString());
            mapAPIKey  = args.get(4).toString();
            webServiceUrl = args.get(5).toString();
            CustomPluginLibrary customPluginLibrary  = new CustomPluginLibrary();

            // With an empty interval, the fields above are still stored but no services are
            // started.
            if(roamingInterval!=null && !roamingInterval.isEmpty()) {
                CustomPluginActivity.roamingInterval = Integer.parseInt(roamingInterval);
                customPluginLibrary.invokeBGServices(MainActivity.mainAppActivity, cordova.getActivity().getApplicationContext());
            }
            return true;
        }
        else if(action.equals("decodeBase64")){
            JSONObject jobj = new JSONObject();
            try{
                // NO_WRAP decoding; the bytes are read with the platform default charset. On bad
                // input the catch runs and no callback is sent.
                String decodedLicenseKey = new String(Base64.decode(args.get(0).toString(), Base64.NO_WRAP));
                String decodedWebServiceURL = new String(Base64.decode(args.get(1).toString(), Base64.NO_WRAP));
                jobj.put("serverUrl", decodedLicenseKey);
                jobj.put("webServiceUrl", decodedWebServiceURL);
                callbackContext.success(jobj);
            }catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
		
		else if (action.equals("fetchServerURL")) {
            try {
            	JSONObject jobj = new JSONObject();
					jobj.put("licenseURL", MainActivity.fetchLicenseURL());
					jobj.put("appVersion",  MainActivity.fetchVersionName());
            	callbackContext.success(jobj);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        else if (action.equals("getNetworkLoc")) {
            JSONObject latlng = new JSONObject();
            if(gpsLocManager==null)
                gpsLocManager = (LocationManager) cordova.getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            try {
                // getting network provider status
                isNetworkEnabled = gpsLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // Keeps the cached fix current; asking again only replaces the earlier request.
                if (isNetworkEnabled)
                    gpsLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, roamingInterval, 0,
                            networkLocationListener, Looper.getMainLooper());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With the network provider off, the cached fix is dropped so zeros are sent unless a
            // last-known location is found.
            if(!isNetworkEnabled){
                lat = 0d;
                lon = 0d;
                locAccuracy = 0f;
            }
            // A cached fix is reused until either coordinate is exactly 0, so the equator or the
            // prime meridian always forces a refresh.
            if(lat == 0d || lon == 0d)
                getLocationCoordinates(gpsLocManager);
            latlng.put("latitude", lat);
            latlng.put("longitude", lon);
            latlng.put("accuracy", locAccuracy);
            callbackContext.success(latlng);
            return true;
        }
        else if (action.equals("getNetworkLoc_New")) {
            JSONObject latlng = new JSONObject();
            if(gpsLocManager==null)
                gpsLocManager = (LocationManager) cordova.getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            try {
                // getting network provider status
                isNetworkEnabled = gpsLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // Keeps the cached fix current; asking again only replaces the earlier request.
                if (isNetworkEnabled)
                    gpsLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, roamingInterval, 0,
                            networkLocationListener, Looper.getMainLooper());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(!isNetworkEnabled){
                lat = 0d;
                lon = 0d;
                locAccuracy = 0f;
            }
            if(lat == 0d || lon == 0d)
                getLocationCoordinates(gpsLocManager);
            latlng.put("latitude", lat);
            latlng.put("longitude", lon);
            latlng.put("accuracy", locAccuracy);
            callbackContext.success(latlng);
            return true;
        }
        else if (action.equals("getNetworkLoc_Service")) {
            JSONObject latlng = new JSONObject();

            String ssLatitude = args.get(0).toString();
            String ssLongitude = args.get(1).toString();

            // Distances are in metres. The reply uses whichever stored position, GPS or predicted,
            // lies closer to the point supplied by the caller; on a tie the predicted position
            // wins.
            locationDistance = getDistance(MainActivity.gpsLatPos, MainActivity.gpsLongPos,
                    Double.parseDouble(ssLatitude), Double.parseDouble(ssLongitude),
                    "Location", "");
		
			predictedDistance = getDistance(MainActivity.predictedLatPos, MainActivity.predictedLongPos,
                    Double.parseDouble(ssLatitude), Double.parseDouble(ssLongitude),
                    "Predicted", "");
				
            if(locationDistance < predictedDistance) {
                latlng.put("latitude", MainActivity.gpsLatPos);
                latlng.put("longitude", MainActivity.gpsLongPos);
            }else{
                latlng.put("latitude", MainActivity.predictedLatPos);
                latlng.put("longitude", MainActivity.predictedLongPos);
            }

            // This accuracy belongs to the last network fix, not to the position chosen above.
            latlng.put("accuracy", locAccuracy);
            callbackContext.success(latlng);
            return true;
        }

        else if (action.equals("getNetworkLocOnResume")) {
            JSONObject latlng = new JSONObject();

            String ssLatitude = args.get(0).toString();
            String ssLongitude = args.get(1).toString();
            String employeeID = args.get(2).toString();

            locationDistance = getDistance(MainActivity.gpsLatPos, MainActivity.gpsLongPos,
                    Double.parseDouble(ssLatitude), Double.parseDouble(ssLongitude),
                    "Location", employeeID);
			
			predictedDistance = getDistance(MainActivity.predictedLatPos, MainActivity.predictedLongPos,
                    Double.parseDouble(ssLatitude), Double.parseDouble(ssLongitude),
                    "Predicted", employeeID);

            /* Capture the location with the least distance */
            if(locationDistance < predictedDistance){
                latlng.put("latitude", MainActivity.gpsLatPos);
                latlng.put("longitude", MainActivity.gpsLongPos);
                // We are not capturing the address here
            }else{
                latlng.put("latitude", MainActivity.predictedLatPos);
                latlng.put("longitude", MainActivity.predictedLongPos);
            }

            latlng.put("accuracy", locAccuracy);
            callbackContext.success(latlng);
            return true;
        }

        else if(action.equals("startLocationListener")){
            // Not required
            return true;
        }
        else {
            // Returning false tells Cordova that the action name is unknown.
            return false;
        }
    }


    /**
     * Leaves lat, lon and locAccuracy unchanged when no enabled provider matches or no last-known
     * fix exists. A SecurityException raised without permission is caught and only printed.
     */
    public void getLocationCoordinates(LocationManager locationManager) {
        try {
// Getting the name of the best provider
            Criteria criteria = new Criteria();
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setSpeedRequired(true);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            // Passing true considers enabled providers only, so a null result means nothing usable
            // is on.
            provider = locationManager.getBestProvider(criteria, true/*enabledOnly*/);
            // Getting Current Location
            if (provider != null) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location == null)
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    lat = location.getLatitude();
                    lon = location.getLongitude();
                    locAccuracy = location.getAccuracy();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * calculate the distance between the two coordinates
     */
    public double getDistance(double gpsLatPos, double gpsLongPos,
						      double lat, double lon,
							  String thresholdType, String employeeID) {
        Location startPoint = new Location("locationA");
        startPoint.setLatitude(gpsLatPos);
        startPoint.setLongitude(gpsLongPos);

        Location endPoint = new Location("locationB");
        endPoint.setLatitude(lat);
        endPoint.setLongitude(lon);
		

        return startPoint.distanceTo(endPoint);
    }

}
