/*
 * Passes the start and end of an analytics session, each with its Context, straight to Analytics.
 */
package com.telvinix.flurry;

import android.content.Context;

import standin.analytics.Analytics;

public class FlurryAgentWrapper {
	public static void startSession(Context context) {
		Analytics.startSession(context);
	}

	public static void endSession(Context context) {
		Analytics.endSession(context);
	}
}
