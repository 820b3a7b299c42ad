package standin.chartboost;

import android.app.Activity;

/**
 * Chartboost stand-in: the ad service is not part of this project. It keeps the app id and
 * signature it was started with and shows no ads, so back never closes one.
 */
public class Chartboost {
	private static Chartboost sLast;

	private final String mAppId;
	private final String mSignature;
	private boolean mStarted;

	private Chartboost(String appId, String signature) {
		mAppId = appId;
		mSignature = signature;
	}

	public static Chartboost start(Activity activity, String appId, String signature) {
		sLast = new Chartboost(appId, signature);
		return sLast;
	}

	/** The instance started last, for a run to read. */
	public static Chartboost last() {
		return sLast;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getSignature() {
		return mSignature;
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void onStart() {
		mStarted = true;
	}

	public void onStop() {
		mStarted = false;
	}

	/** Closes the ad on screen, if any, and says whether it did. No ad is ever shown. */
	public boolean onBackPressed() {
		return false;
	}
}
