/*
 * Puts aid and the two texts of the cancel dialog into a params map and opens the billing
 * registered under BILLING_NAME.
 */
package com.telvinix.tstore;

import android.app.Activity;

import com.telvinix.PostCallback;
import com.telvinix.diag.Log;

import java.util.HashMap;
import java.util.Map;

import standin.billing.Billing;

/**
 * Opens the T store's billing with the application id and the texts of its cancel dialog.
 */
public class TStore {
	public static final String BILLING_NAME = "TStore";
	private static final String TAG = "TelvinixTStore";

	public static void init(String aid, String productId, Activity activity, PostCallback postCallback, String userId,
			String payload, String cancelTitle, String cancelMessage) {
		Log.i(TAG, "Opening the T store for " + aid);
		// HashMap accepts null values, so a null text is still stored under its key.
		Map<String, String> params = new HashMap<String, String>();
		params.put("aid", aid);
		params.put("cancelTitle", cancelTitle);
		params.put("cancelMessage", cancelMessage);
		Billing.open(activity, BILLING_NAME, params);
	}
}
