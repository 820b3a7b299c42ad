package standin.billing;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Billing stand-in for the Google Play and T store billing services, which are not part of this
 * project. It owns no purchases, so every query answers unpaid; debug mode grants nothing. Only a
 * test's own call to grantForTest() adds a purchase.
 */
public class Billing {
	private static Billing sLast;

	private final String mName;
	private final Map<String, String> mParams;
	private final List<String> mOwned = new ArrayList<String>();
	private boolean mDebug;
	private boolean mOpen = true;

	private Billing(String name, Map<String, String> params) {
		mName = name;
		mParams = params;
	}

	public static Billing open(Context context, String name, Map<String, String> params) {
		sLast = new Billing(name, params);
		return sLast;
	}

	/** The billing opened last, for a run to read. */
	public static Billing last() {
		return sLast;
	}

	public String getName() {
		return mName;
	}

	public Map<String, String> getParams() {
		return mParams;
	}

	public void setDebug(boolean debug) {
		mDebug = debug;
	}

	public boolean isDebug() {
		return mDebug;
	}

	public boolean isOpen() {
		return mOpen;
	}

	/** The SKUs this user owns. */
	public List<String> getOwnedSkus() {
		return Collections.unmodifiableList(mOwned);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		mOpen = false;
	}

	public void grantForTest(String sku) {
		mOwned.add(sku);
	}
}
