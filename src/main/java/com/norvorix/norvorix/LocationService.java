package com.norvorix.norvorix;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background roaming service: listens to GPS and network fixes at the roaming interval, hands each
 * fix to MainActivity on the local broadcast bus ("LocationUpdated" for GPS, "PredictLocation" for
 * network) and posts it to the web service set by invokeRoamingService.
 */
public class LocationService extends Service implements LocationListener {
    private LocationManager locationManager;
    private final ExecutorService poster = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    CustomPluginActivity.roamingInterval, 0, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    CustomPluginActivity.roamingInterval, 0, this);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        String action = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? "LocationUpdated" : "PredictLocation";
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(action).putExtra("location", location));
        try {
            final String body = new JSONObject()
                    .put("employeeId", CustomPluginActivity.employeeId)
                    .put("locationId", CustomPluginActivity.locationID)
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .toString();
            final String url = CustomPluginActivity.webServiceUrl + CustomPluginActivity.methodName;
            poster.execute(() -> post(url, body));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void post(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            Log.i("LocationService", "POST " + url + ": " + connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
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

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onDestroy() {
        if (locationManager != null)
            locationManager.removeUpdates(this);
        poster.shutdown();
        super.onDestroy();
    }
}
