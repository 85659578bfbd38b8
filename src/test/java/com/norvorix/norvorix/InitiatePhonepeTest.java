package com.norvorix.norvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InitiatePhonepeTest {

    private static ShadowActivity.IntentForResult pay(CordovaHarness app) throws Exception {
        app.exec("InitiatePhonepe", "InitiatePhonepe", "upi://pay?pa=shop@bank",
                new JSONObject().put("merchantId", "M42"));
        return shadowOf(app.activity).getNextStartedActivityForResult();
    }

    @Test
    public void paymentOutcomeReachesTheCallback() throws Exception {
        CordovaHarness app = new CordovaHarness();
        ShadowActivity.IntentForResult started = pay(app);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals(Uri.parse("upi://pay?pa=shop@bank"), started.intent.getData());
        assertEquals("com.phonepe.app.preprod", started.intent.getPackage());
        assertEquals(919, started.requestCode);

        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra("Status", "SUCCESS").putExtra("txnRef", "R1").putExtra("txnId", "T1"));
        assertTrue(app.lastMessage().contains("SUCCESS"));
    }

    @Test
    public void cancelledPaymentReachesTheCallback() throws Exception {
        CordovaHarness app = new CordovaHarness();
        shadowOf(app.activity).receiveResult(pay(app).intent, Activity.RESULT_CANCELED, null);
        assertEquals("\"Cancelled\"", app.lastMessage());
    }
}
