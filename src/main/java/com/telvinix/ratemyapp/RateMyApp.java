/*
 * Builds a store-page link once from configuration, then uses it both to open the store directly
 * and to launch RateMyAppActivity with prompt texts. Whether the user has already rated is kept as
 * an empty ".rated" file in the app's files directory, so it survives restarts. Once that file
 * exists, rateMyApp shows nothing.
 */
package com.telvinix.ratemyapp;

import android.content.Intent;

import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.tools.TelvinixWrapper;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class RateMyApp extends TelvinixWrapper {

	private static final String NOOK_EAN = "nook_ean";
	private static final String RATE_MY_APP_TSTORE = "tstore";
	private static final String RATE_MY_APP_NAVER = "naver";
	private static final String RATE_MY_APP_NOOK = "nook";
	private static final String RATE_MY_APP_KINDLE = "kindle";
	private static final String RATE_MY_APP_TYPE = "type";
	private static final String TSTORE_PRODUCT_ID = "product_id";

	private String mLink;
	
	private boolean mIsTstore;

	@Override
	public void init(Node node) throws TelvinixException {
		
		final String packageName = getContext().getPackageName();
		
		// The default link is built from the package name; it stays when the node has no type
		// attribute or an unrecognized value.
		mLink = "market://details?id=" + packageName;

		NamedNodeMap attributes = node.getAttributes();
		Node typeNode = attributes.getNamedItem(RATE_MY_APP_TYPE);
		
		if (typeNode != null) {
			String nodeValue = typeNode.getNodeValue();
			
			// Each recognized type value replaces the link; the values are distinct, so at most
			// one of these branches runs.
			if (nodeValue.equals(RATE_MY_APP_KINDLE)) {
				mLink = "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
			}
			
			if (nodeValue.equals(RATE_MY_APP_NOOK)) {
				mLink = "http://www.barnesandnoble.com/s/?store=allproducts&keyword=" + Utils.getStringResource(getContext(), NOOK_EAN);
			}
			
			if (nodeValue.equals(RATE_MY_APP_NAVER)) {
				mLink = "appstore://store?version=7&action=view&&packageName=" + packageName;
			}
			
			// In this mode the link holds a product id read from a string resource rather than a
			// URL, and the flag is passed to the activity alongside it.
			if (nodeValue.equals(RATE_MY_APP_TSTORE)) {
				mLink = Utils.getStringResource(getGameActivity().getActivity(), TSTORE_PRODUCT_ID);
				mIsTstore = true;
			}
			
		}
	}

	public boolean isRated() {
		File file = new File(getContext().getFilesDir(), ".rated");
		return file.exists();
	}

	void onRateIt() {
	};

	void onRemindMeLater() {
	};

	void onNoThanks() {
	};

	public void openMarketPage() {

		getTelvinixTools().openURL(mLink);
	}

	public void rateMyApp(final String header, final String text, final String cancelText, final String rateText, final String remindText) {
		
		// The instance is registered even when the early return below shows nothing.
		RateMyAppActivity.setRateMyApp(this);
		
		if (isRated()) {
			return;
		}

		// Starting the activity is posted to the UI thread. NEW_TASK is added to the intent, and
		// the extras carry the texts, the link and the flag.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(getContext(), RateMyAppActivity.class);

				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				intent.putExtra("header", header);
				intent.putExtra("text", text);
				intent.putExtra("cancelText", cancelText);
				intent.putExtra("rateText", rateText);
				intent.putExtra("remindText", remindText);
				intent.putExtra("rateLink", mLink);
				intent.putExtra("isTstore", mIsTstore);

				getGameActivity().getActivity().startActivity(intent);
			}
		});
	}

	public void setRated() {
		// Creates the marker only when it is absent; if createNewFile throws, the exception is
		// dropped and isRated keeps returning false.
		if (isRated()) {
			return;
		}
		try {
			File file = new File(getContext().getFilesDir(), ".rated");
			file.createNewFile();
		} catch (IOException e) {
		}
	}

}
