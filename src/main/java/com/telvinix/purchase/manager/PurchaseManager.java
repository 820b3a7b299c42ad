/*
 * Keeps a single Billing in a static field from init() until dispose(), and every other call
 * forwards to it only while that field is set. Calls made after dispose() therefore do nothing,
 * and a second dispose() is a no-op because the field is cleared after disposing. resume() does
 * not reach into billing state beyond logging the owned SKUs.
 */
package com.telvinix.purchase.manager;

import android.app.Activity;
import android.content.Intent;

import com.telvinix.PostCallback;
import com.telvinix.diag.Log;

import java.util.Map;

import standin.billing.Billing;

/**
 * Opens the billing named in game.xml and forwards the activity's results, resume and end to it.
 * Every call is safe before init().
 */
public class PurchaseManager {
	private static final String TAG = "TelvinixPurchase";

	private static Billing sBilling;

	public static void init(Activity activity, PostCallback postCallback, String billingName, Map<String, String> params) {
		Log.i(TAG, "Opening billing " + billingName);
		sBilling = Billing.open(activity, billingName, params);
	}

	public static void toggleDebugPurchase(boolean debug) {
		if (sBilling != null) {
			sBilling.setDebug(debug);
		}
	}

	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (sBilling != null) {
			sBilling.handleActivityResult(requestCode, resultCode, data);
		}
	}

	public static void resume() {
		if (sBilling != null) {
			Log.d(TAG, "Owned purchases: " + sBilling.getOwnedSkus());
		}
	}

	public static void dispose() {
		if (sBilling != null) {
			sBilling.dispose();
			sBilling = null;
		}
	}
}
