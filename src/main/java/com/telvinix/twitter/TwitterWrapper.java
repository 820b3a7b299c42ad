/*
 * Keeps one twitter4j client, which the constructor signs in from a token saved in
 * SharedPreferences. While signed out, send() parks a single pending tweet in fields and signIn()
 * fetches a request token on a worker thread. onIntent() exchanges the verifier on another thread,
 * saves the token and replays the parked tweet on the main thread. Every result goes through
 * report(), which posts it to the main-thread Handler.
 */
package com.telvinix.twitter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.telvinix.diag.Log;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Posts tweets through twitter4j. Signed out, a tweet waits while the user signs in in the browser;
 * the browser comes back with scheme://host?oauth_verifier=..., which onIntent() completes. The
 * outcome reaches onTweetSend(): the request id when the tweet was posted, FAILED otherwise.
 */
public class TwitterWrapper {
	/**
	 * Reported for every failure, so a caller that uses -1 as a request id cannot tell success
	 * from failure.
	 */
	public static final int FAILED = -1;

	private static final String TAG = "TelvinixTwitter";
	private static final String PREFERENCES = "twitter";
	private static final String PREF_TOKEN = "access_token";
	private static final String PREF_TOKEN_SECRET = "access_token_secret";

	private final Twitter mTwitter;
	private final String mCallbackUrl;
	private final TwitterWrapperCallback mCallback;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private RequestToken mRequestToken;
	private String mPendingMessage;
	private File mPendingPhoto;
	private int mPendingRequestId;

	/**
	 * The client starts signed in only when both the token and its secret were saved; if either is
	 * missing, the first tweet starts sign-in.
	 */
	public TwitterWrapper(String consumerKey, String consumerSecret, String scheme, String host, TwitterWrapperCallback callback) {
		mCallback = callback;
		mCallbackUrl = scheme + "://" + host;
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(consumerKey, consumerSecret);
		SharedPreferences preferences = getPreferences();
		String token = preferences.getString(PREF_TOKEN, null);
		String tokenSecret = preferences.getString(PREF_TOKEN_SECRET, null);
		if (token != null && tokenSecret != null) {
			mTwitter.setOAuthAccessToken(new AccessToken(token, tokenSecret));
		}
	}

	/**
	 * The null photo tells send() to post text only.
	 */
	public boolean tweet(String message, int requestId) {
		return send(null, message, requestId);
	}

	/**
	 * Posts the photo, a path under the app's files dir unless absolute, with the message. A
	 * missing photo reports FAILED and returns false.
	 */
	public boolean publishPhoto(String photoName, String message, int requestId) {
		File photo = new File(photoName);
		if (!photo.isAbsolute()) {
			photo = new File(mCallback.getContext().getFilesDir(), photoName);
		}
		if (!photo.isFile()) {
			Log.e(TAG, "No photo to publish: " + photo);
			report(FAILED);
			return false;
		}
		return send(photo, message, requestId);
	}

	public void onIntent(Intent intent) {
		final Uri data = intent.getData();
		// Ignores intents not aimed at the callback URL. It also ignores intents that arrive when
		// no sign-in is pending, because mRequestToken is null before signIn() and again after a
		// successful exchange.
		if (data == null || !data.toString().startsWith(mCallbackUrl) || mRequestToken == null) {
			return;
		}
		final String verifier = data.getQueryParameter("oauth_verifier");
		new Thread(new Runnable() {
			public void run() {
				try {
					// A return without oauth_verifier takes the same path as a failed exchange and
					// reports FAILED.
					if (verifier == null) {
						throw new TwitterException("Sign-in refused");
					}
					AccessToken token = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
					// The token is saved before the replay so that later instances start signed
					// in. commit() writes synchronously, which runs here on the worker thread.
					getPreferences().edit().putString(PREF_TOKEN, token.getToken())
							.putString(PREF_TOKEN_SECRET, token.getTokenSecret()).commit();
					mRequestToken = null;
					mHandler.post(new Runnable() {
						public void run() {
							mCallback.onAuthenticate();
							// twitter4j keeps the access token it just obtained on the client, so
							// this send() posts the tweet instead of signing in again.
							send(mPendingPhoto, mPendingMessage, mPendingRequestId);
						}
					});
				} catch (TwitterException e) {
					Log.e(TAG, "Sign-in failed: " + e.getMessage());
					report(FAILED);
				}
			}
		}).start();
	}

	private SharedPreferences getPreferences() {
		return mCallback.getContext().getSharedPreferences(PREFERENCES, 0);
	}

	private boolean isSignedIn() {
		return mTwitter.getAuthorization().isEnabled();
	}

	/**
	 * Returns true even when only sign-in was started; the real outcome arrives through
	 * onTweetSend(). Only one tweet can wait at a time: a second send before sign-in completes
	 * replaces the first and starts another sign-in.
	 */
	private boolean send(final File photo, final String message, final int requestId) {
		if (!isSignedIn()) {
			mPendingPhoto = photo;
			mPendingMessage = message;
			mPendingRequestId = requestId;
			signIn();
			return true;
		}
		new Thread(new Runnable() {
			public void run() {
				StatusUpdate update = new StatusUpdate(message);
				if (photo != null) {
					update.setMedia(photo);
				}
				try {
					mTwitter.updateStatus(update);
					report(requestId);
				} catch (TwitterException e) {
					Log.e(TAG, "Tweet failed: " + e.getMessage());
					report(FAILED);
				}
			}
		}).start();
		return true;
	}

	private void signIn() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// The request token is tied to mCallbackUrl and stays in the field until
					// onIntent() redeems it.
					mRequestToken = mTwitter.getOAuthRequestToken(mCallbackUrl);
					final Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(mRequestToken.getAuthorizationURL()));
					mHandler.post(new Runnable() {
						public void run() {
							mCallback.getContext().startActivity(browser);
						}
					});
				} catch (TwitterException e) {
					Log.e(TAG, "Can't start the sign-in: " + e.getMessage());
					report(FAILED);
				}
			}
		}).start();
	}

	/**
	 * Posting here keeps onTweetSend() off the worker threads, even when report() is called from
	 * one.
	 */
	private void report(final int result) {
		mHandler.post(new Runnable() {
			public void run() {
				mCallback.onTweetSend(result);
			}
		});
	}
}
