package com.telvinix.chartboost;

import android.app.Activity;

import standin.chartboost.Chartboost;

/**
 * Starts the ad service and passes the activity's start, stop and back to it; safe before init().
 */
public class ChartboostWrapper {
	private static Chartboost sChartboost;

	public static void init(Activity activity, String appId, String signature) {
		sChartboost = Chartboost.start(activity, appId, signature);
	}

	public static void onStart() {
		if (sChartboost != null) {
			sChartboost.onStart();
		}
	}

	public static void onStop() {
		if (sChartboost != null) {
			sChartboost.onStop();
		}
	}

	/**
	 * True only when back closed an ad.
	 */
	public static boolean onBackPressed() {
		return sChartboost != null && sChartboost.onBackPressed();
	}
}
