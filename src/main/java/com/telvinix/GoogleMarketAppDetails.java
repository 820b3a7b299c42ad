package com.telvinix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens an application's page in the store app, or its Play web page when nothing handles
 * market:// links.
 */
public class GoogleMarketAppDetails {
	private final Activity mActivity;
	private final String mPackageName;

	public GoogleMarketAppDetails(Activity activity, String packageName) {
		mActivity = activity;
		mPackageName = packageName;
	}

	public void execute() {
		try {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPackageName)));
		} catch (ActivityNotFoundException e) {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + mPackageName)));
		}
	}
}
