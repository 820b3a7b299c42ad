package standin.analytics;

import android.content.Context;

/**
 * Analytics stand-in for Flurry, which is not part of this project: it counts sessions and sends
 * nothing.
 */
public class Analytics {
	private static int sActiveSessions;

	public static void startSession(Context context) {
		sActiveSessions++;
	}

	public static void endSession(Context context) {
		if (sActiveSessions > 0) {
			sActiveSessions--;
		}
	}

	public static int getActiveSessions() {
		return sActiveSessions;
	}
}
