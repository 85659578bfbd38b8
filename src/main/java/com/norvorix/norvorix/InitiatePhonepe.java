package com.norvorix.norvorix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitiatePhonepe extends CordovaPlugin {

    public String TAG = "InitiatePhonepe";
    /**
     * Holds only the most recent callback, so a second call redirects the payment result to the
     * new caller.
     */
    private CallbackContext PUBLIC_CALLBACKS = null;

    private JSONObject payload = new JSONObject();

    /**
     * Intents are pinned to this package; nothing else can handle the payment request.
     */
    private static final String PHONEPE_PACKAGE_NAME = "com.phonepe.app.preprod";

    private static final int PHONEPE_REQUEST = 919;

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        PUBLIC_CALLBACKS = callbackContext;
        if (action.equals("InitiatePhonepe")) {
            initiatePhonepe(args, callbackContext);
        }

        // Keeps the callback open, so the outcome sent from onActivityResult reaches the page.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
        return true;
    }

    private void initiatePhonepe(final JSONArray args, final CallbackContext callbackContext) {
        if (args != null && args.length() > 0) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            try {
                i.setData(Uri.parse(args.get(0).toString()));
                // A second argument that is not a JSONObject throws ClassCastException, which this
                // catch does not handle.
                payload = (JSONObject) args.get(1);
                Log.d(TAG, "initiatePhonepe: " + payload.get("merchantId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            i.setPackage(PHONEPE_PACKAGE_NAME);
            cordova.startActivityForResult(this, i, PHONEPE_REQUEST);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == PHONEPE_REQUEST) {
            // The keep-callback result is discarded; success() completes the callback, so no
            // further result reaches JavaScript.
            if(cordova.getActivity().RESULT_CANCELED == resultCode) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, "canceled action, process this in javascript");
                result.setKeepCallback(true);
                PUBLIC_CALLBACKS.success("Cancelled");
            } else {
                // any other result means the user went through the payment flow; it does not mean the payment was successful.
                Log.d("Testing", "onActivityResult: "+cordova.getActivity().RESULT_OK);
                // When data is null, this throws before any result is sent.
                Bundle bundle = data.getExtras();
                String status = bundle.getString("Status");
                String txnRef = bundle.getString("txnRef");
                String txnId = bundle.getString("txnId");
                showToast(status);
                PluginResult result = new PluginResult(PluginResult.Status.OK, "this value will be sent to cordova"+status);
                PUBLIC_CALLBACKS.sendPluginResult(result);
            }
        } else {
            if(cordova.getActivity().RESULT_CANCELED == resultCode) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, "canceled action, process this in javascript");
                result.setKeepCallback(true);
                PUBLIC_CALLBACKS.success("Cancelled");
            }
        }
    }
    public void showToast(String s){
        Toast.makeText(cordova.getActivity(), s, Toast.LENGTH_SHORT).show();
    }
}
