/*
 * Provides a test offer screen that opens in one of two modes chosen by the launching intent. It
 * finishes with RESULT_OK and a count string in the result intent, or stays open if no count was
 * typed.
 */
package com.telvinix.offers.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telvinix.offers.R;

public class TestOfferActivity extends Activity {
	
	/**
	 * Extra key under which both buttons return their value as a string; the value is never parsed
	 * here.
	 */
	final static String DEBUG_RESULT_CODE = "com.telvinix.offers.manager.TestOfferActivity.DEBUG_RESULT_CODE";

	private EditText mNumberOfCoins = null;
	private Button mUnlockChapterButton = null;
	private Button mEarnCoinsButton = null;
	
	private boolean mIsCurrency;
	
	public void EarnCoinsButtonClick(View view) {
		// Empty input shows a long toast and leaves the activity open with no result set.
		if (mNumberOfCoins.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(), "Не указано желаемое количество валюты", Toast.LENGTH_LONG).show();
		} else {
			Intent result = new Intent();
			result.putExtra(DEBUG_RESULT_CODE, mNumberOfCoins.getText().toString());
			setResult(RESULT_OK, result);
			finish();
		}
	}
	

	public void UnlockChapterButtonClick(View view) {
		Intent result = new Intent();
		// Unlock mode always returns the fixed string "1".
		result.putExtra(DEBUG_RESULT_CODE, "1");
		setResult(RESULT_OK, result);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires the launching intent to carry extras; an absent "isCurrency" reads as false and
		// selects unlock mode.
		mIsCurrency = getIntent().getExtras().getBoolean("isCurrency");

		setContentView(R.layout.activity_test_offer);

		mNumberOfCoins = (EditText) findViewById(R.id.editText1);
		mUnlockChapterButton = (Button) findViewById(R.id.unlock_chapter_button);
		mEarnCoinsButton = (Button) findViewById(R.id.earn_coins_button);
		
		// Currency mode hides the unlock button, and the other mode hides both the coin field and
		// the earn button, so each mode shows only its own controls.
		if (mIsCurrency) {
			mUnlockChapterButton.setVisibility(View.GONE);
		} else {
			mEarnCoinsButton.setVisibility(View.GONE);
			mNumberOfCoins.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.test_offer, menu);
		return true;
	}

}
