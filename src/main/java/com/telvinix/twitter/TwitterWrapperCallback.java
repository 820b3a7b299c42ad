/*
 * The host supplies a Context for files, preferences and the browser, and receives the two events.
 */
package com.telvinix.twitter;

import android.content.Context;

public interface TwitterWrapperCallback {
	void onTweetSend(int result);

	Context getContext();

	void onAuthenticate();
}
