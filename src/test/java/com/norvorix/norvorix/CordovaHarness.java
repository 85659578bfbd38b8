package com.norvorix.norvorix;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Launches MainActivity as Android does and plays the page's part of cordova.exec: takes the
 * plugin Cordova registered under a service name and calls execute with a CallbackContext whose
 * web view records every result that reaches the page.
 */
class CordovaHarness {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final List<PluginResult> results = new ArrayList<>();
    private final CordovaWebView recordingWebView = (CordovaWebView) Proxy.newProxyInstance(
            CordovaWebView.class.getClassLoader(), new Class<?>[]{CordovaWebView.class},
            (proxy, method, args) -> {
                if (method.getName().equals("sendPluginResult")) {
                    results.add((PluginResult) args[0]);
                }
                return null;
            });

    CordovaHarness() {
        this(new Intent());
    }

    CordovaHarness(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    CordovaWebView appView() throws Exception {
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    CordovaPlugin plugin(String service) throws Exception {
        return appView().getPluginManager().getPlugin(service);
    }

    /** Calls execute and returns what it returned; the replies land in results. */
    boolean exec(String service, String action, Object... args) throws Exception {
        return plugin(service).execute(action, new JSONArray(args),
                new CallbackContext(service + action, recordingWebView));
    }

    /** The message of the last result that reached the page, or null when none did. */
    String lastMessage() {
        return results.isEmpty() ? null : results.get(results.size() - 1).getMessage();
    }
}
