package com.telvinix;

import android.app.Activity;

/**
 * Holds the game's activity for the publisher's more-games offer while the game runs.
 */
public class MoreGames {
	private static Activity sActivity;

	public static void start(Activity activity) {
		sActivity = activity;
	}

	public static void stop() {
		sActivity = null;
	}
}
