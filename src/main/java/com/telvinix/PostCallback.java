package com.telvinix;

/**
 * Runs work on the application's main thread.
 */
public interface PostCallback {
	void postToMainThread(Runnable runnable);
}
