/*
 * Shows the rating question in its own activity, built entirely from the string extras that
 * rateMyApp() packs into the launching intent. The positive button opens the rate link through
 * ACTION_VIEW. Every way out of the dialog finishes the activity, since it has no view of its own
 * and would otherwise stay open and empty.
 */
package com.telvinix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Asks the player to rate the game: ok opens the rate link, remind and cancel just close.
 */
public class RateMyAppActivity extends Activity {

	/**
	 * Each text travels under a fixed extra key that onCreate() reads back, so the two sets of key
	 * names must stay identical.
	 */
	public static void rateMyApp(Activity activity, String header, String text, String cancelText, String rateText,
			String remindText, String rateLink) {
		Intent intent = new Intent(activity, RateMyAppActivity.class);
		intent.putExtra("header", header);
		intent.putExtra("text", text);
		intent.putExtra("cancelText", cancelText);
		intent.putExtra("rateText", rateText);
		intent.putExtra("remindText", remindText);
		intent.putExtra("rateLink", rateLink);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		// The neutral and negative buttons share this listener because both only end the screen.
		DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		new AlertDialog.Builder(this).setTitle(intent.getStringExtra("header")).setMessage(intent.getStringExtra("text"))
				.setPositiveButton(intent.getStringExtra("rateText"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("rateLink"))));
						finish();
					}
				}).setNeutralButton(intent.getStringExtra("remindText"), close)
				.setNegativeButton(intent.getStringExtra("cancelText"), close)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Handles back or a tap outside the dialog, which dismiss it without any
					// button being pressed.
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).show();
	}
}
