package com.telvinix.diag;

/**
 * Passes messages to android.util.Log only at or above the level set by setLogLevel(), which takes
 * android.util.Log priorities (Log.VERBOSE = 2 ... Log.ERROR = 6).
 */
public class Log {
	private static int sLogLevel = android.util.Log.VERBOSE;

	public static void setLogLevel(int level) {
		sLogLevel = level;
	}

	public static void v(String tag, String msg) {
		print(android.util.Log.VERBOSE, tag, msg);
	}

	public static void d(String tag, String msg) {
		print(android.util.Log.DEBUG, tag, msg);
	}

	public static void i(String tag, String msg) {
		print(android.util.Log.INFO, tag, msg);
	}

	public static void w(String tag, String msg) {
		print(android.util.Log.WARN, tag, msg);
	}

	public static void e(String tag, String msg) {
		print(android.util.Log.ERROR, tag, msg);
	}

	private static void print(int priority, String tag, String msg) {
		if (priority >= sLogLevel) {
			android.util.Log.println(priority, tag, msg);
		}
	}
}
