package com.telvinix.offers.manager;

import android.app.Activity;
import android.content.Intent;

import com.telvinix.PostCallback;
import com.telvinix.diag.Log;

import java.util.Map;

/**
 * Shows offers on the engine's call and hands their result back to it. The offer screen is
 * TestOfferActivity. Every call is safe before init().
 */
public class OffersManager {
	static final int OFFER_REQUEST = 0x0ffe;
	private static final String TAG = "TelvinixOffers";

	private static Activity sActivity;
	private static PostCallback sPostCallback;

	public static void init(Activity activity, PostCallback postCallback, String offersName, Map<String, String> params) {
		Log.i(TAG, "Offers: " + offersName);
		sActivity = activity;
		sPostCallback = postCallback;
	}

	/**
	 * Called by the engine: shows an offer that earns coins when isCurrency, else one that unlocks.
	 */
	public static void showOffer(final boolean isCurrency) {
		if (sActivity == null) {
			return;
		}
		sPostCallback.postToMainThread(new Runnable() {
			public void run() {
				Intent intent = new Intent(sActivity, TestOfferActivity.class);
				intent.putExtra("isCurrency", isCurrency);
				sActivity.startActivityForResult(intent, OFFER_REQUEST);
			}
		});
	}

	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (sActivity != null && requestCode == OFFER_REQUEST) {
			onOfferResult(resultCode, data == null ? null : data.getStringExtra(TestOfferActivity.DEBUG_RESULT_CODE));
		}
	}

	public static void resume() {
		if (sActivity != null) {
			Log.d(TAG, "Offers resumed");
		}
	}

	public static void dispose() {
		sActivity = null;
		sPostCallback = null;
	}

	private static native void onOfferResult(int resultCode, String result);
}
