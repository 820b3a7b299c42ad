/*
 * Keeps a registry of instances by id and, for each instance, one wrapper object per wrapper
 * class, built from the child nodes of a settings node. The expected order is
 * setApplicationContext, then initApplication to build, load and store wrappers, then
 * setGameActivity. After that, init prepares each stored wrapper, calls its init once prepared,
 * and reports completion through an optional callback. The lifecycle, intent, result, back and
 * purchase methods forward to every stored wrapper. A full-screen wait overlay is shown and hidden
 * on the UI thread, with a shared flag recording whether it is attached.
 */
package com.telvinix.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.telvinix.GameActivity;
import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.diag.Log;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.tools.TelvinixWrapper.OnPreparedCallback;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TelvinixTools {
	public enum CloudOperations {
		Save, Load
	}

	public interface OnInitFinished {
		public void onFinished();
	}

	private static final String TAG = "TelvinixMarketingTools";

	/**
	 * One instance per id; registering an id again replaces the earlier entry.
	 */
	private static Map<String, TelvinixTools> mTelvinixToolsMap = new HashMap<String, TelvinixTools>();

	/**
	 * Returns the instance built with the no-argument constructor, or null if none has been
	 * registered.
	 */
	public static TelvinixTools getTelvinixToolsInstance() {
		return mTelvinixToolsMap.get("");
	}

	public static TelvinixTools getTelvinixToolsInstance(String id) {
		return mTelvinixToolsMap.get(id);
	}

	private LinearLayout mWaitLayout = null;

	private boolean mWaitLayoutShown = false;

	/**
	 * Application context.
	 */
	private Context mApplicationContext;

	/**
	 * Reference to the Game Activity object.
	 */
	private GameActivity mGameActivity;

	private String mId;

	private List<OnPreparedCallback> mWrappersPreparedCallbacks;

	/**
	 * Map of constructed Marketing Wrappers. Key is the class object. Value is
	 * instance of the marketing wrappers.
	 */
	private Map<Class<? extends TelvinixWrapper>, TelvinixWrapper> mWrappersMap = new HashMap<Class<? extends TelvinixWrapper>, TelvinixWrapper>();

	public TelvinixTools() {
		this("");
	}

	/**
	 * Registration happens in the constructor, so a duplicate id only logs a warning and the new
	 * instance wins.
	 */
	public TelvinixTools(String id) {
		mId = id;
		if (mTelvinixToolsMap.get(id) != null) {
			Log.w(TAG, "Instance with the same id already exists.");
		}
		mTelvinixToolsMap.put(id, this);
	}

	public void OnNewIntent(Intent intent) {
		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> curClassInstance : mWrappersMap
				.entrySet()) {
			curClassInstance.getValue().onNewIntent(intent);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		mTelvinixToolsMap.remove(mId);
	}

	/**
	 * Joins versionName and versionCode with a dot, e.g. "1.2" and 7 give "1.2.7". Needs
	 * setApplicationContext first, and falls back to "0.0" when the package is not found.
	 */
	public String getApplicationVersion() {
		PackageInfo pInfo;
		try {
			pInfo = mApplicationContext.getPackageManager().getPackageInfo(
					mApplicationContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return "0.0";
		}
		return pInfo.versionName + "." + pInfo.versionCode;
	}

	/**
	 * @return the mId
	 */
	public String getId() {
		return mId;
	}

	/**
	 * Looks up by the exact runtime class, so asking for a superclass of a stored wrapper returns
	 * null, as does asking for a class that was never built.
	 */
	public <T extends TelvinixWrapper> T getWrapperInstance(Class<T> wrapperClass) {
		return wrapperClass.cast( mWrappersMap.get(wrapperClass) );
	}

	public Map<Class<? extends TelvinixWrapper>, TelvinixWrapper> getWrappersMap() {
		return mWrappersMap;
	}

	public void handleActivityResult(int requestCode, int resultCode,
			Intent intent) {
		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> curClassInstance : mWrappersMap
				.entrySet()) {
			curClassInstance.getValue().handleActivityResult(requestCode,
					resultCode, intent);
		}
	}

	public void hideWaitActivity() {
		mGameActivity.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The flag is changed only inside UI-thread runnables, so a hide that runs before
				// any show is a no-op.
				if (!mWaitLayoutShown) {
					return;
				}

				ViewGroup vg = ((ViewGroup) mGameActivity.getView());
				vg.removeView(mWaitLayout);
				mWaitLayoutShown = false;
			}
		});
	}

	/**
	 * With no settings node the callback fires at once and nothing is prepared. Otherwise child
	 * nodes are matched to wrappers already stored by initApplication; text nodes and unknown
	 * names match nothing and are skipped.
	 */
	public void init(Node settingsNode, final OnInitFinished finishCallback) {
		if (settingsNode == null) {
			if (finishCallback != null) {
				finishCallback.onFinished();
			}

			return;
		}

		mWrappersPreparedCallbacks = new LinkedList<TelvinixWrapper.OnPreparedCallback>();

		NodeList children = settingsNode.getChildNodes();

		// Pre-calculate number of wrappers to be prepared before initializing them.
		final AtomicInteger toPrepareCount = new AtomicInteger();
		final OnPreparedCallback onAllPrepared;
		if (finishCallback == null) {
			onAllPrepared = null;
		}
		else {
			onAllPrepared = new OnPreparedCallback() {
				@Override
				public void onPrepared() {
					// The atomic counter stays correct if prepare callbacks arrive on different
					// threads, and only the call that brings it to zero reports completion.
					if (toPrepareCount.decrementAndGet() == 0) {
						finishCallback.onFinished();
					}
				}
			};

			// This pass must skip exactly the nodes the second loop skips, since each counted
			// wrapper yields one onPrepared. E.g. children for two stored wrappers plus a text
			// node count 2, and the second wrapper's init brings the count to 0.
			for (int i = 0; i < children.getLength(); ++i) {
				Node curNode = children.item(i);

				final String nodeName = curNode.getNodeName();

				final TelvinixWrapper wrapper = mWrappersMap.get(
						WrappersConstructor.getClassForName(nodeName));

				if (wrapper == null) {
					continue;
				}

				toPrepareCount.incrementAndGet();
			}

			// Nothing to wait for: report completion right away.
			if (toPrepareCount.get() == 0) {
				finishCallback.onFinished();
			}
		}

		// The game activity is set before prepare, since prepare and init may use it. The base
		// prepare calls back at once, so a wrapper that does not override it is initialized inside
		// this loop.
		for (int i = 0; i < children.getLength(); ++i) {
			final Node curNode = children.item(i);

			final String nodeName = curNode.getNodeName();

			final TelvinixWrapper wrapper = mWrappersMap.get(
					WrappersConstructor.getClassForName(nodeName));

			if (wrapper == null) {
				continue;
			}

			wrapper.setGameActivity(mGameActivity);

			wrapper.prepare(new OnPreparedCallback() {
				@Override
				public void onPrepared() {
					try {
						wrapper.init(curNode);

						if (onAllPrepared != null) {
							onAllPrepared.onPrepared();
						}
					} catch (TelvinixException e) {
						// A failing init surfaces as an unchecked exception on whatever thread
						// delivered the prepare callback, and completion is then never reported
						// for that wrapper.
						throw new IllegalStateException(
								"There is an error with marketing tools. "
										+ nodeName);

					}
				}
			});
		}
	}

	/**
	 * Builds a wrapper for each recognized child node name, hands it the application context, then
	 * calls load before initApplication. A wrapper is stored only after both succeed. A
	 * TelvinixException stops the loop and leaves earlier wrappers stored. Two nodes with the same
	 * name yield one map entry, holding the later wrapper.
	 */
	public void initApplication(Node settingsNode) {
		if (settingsNode == null) {
			return;
		}

		NodeList children = settingsNode.getChildNodes();

		for (int i = 0; i < children.getLength(); ++i) {
			Node curNode = children.item(i);

			String nodeName = curNode.getNodeName();

			try {
				TelvinixWrapper wrapper = WrappersConstructor.build(nodeName,
						this);

				if (wrapper == null) {
					continue;
				}

				wrapper.setApplicationContext(mApplicationContext);

				wrapper.load();
				wrapper.initApplication(curNode);

				mWrappersMap.put(wrapper.getClass(), wrapper);

				Log.v(TAG,
						"Marketing tool " + wrapper.getClass().toString()
								+ " has been loaded.");
			} catch (TelvinixException e) {
				throw new IllegalStateException(
						"There is an error with marketing tools. " + nodeName);
			}
		}
	}

	/**
	 * Stops at the first wrapper that consumes the event, in the map's unspecified order. While
	 * the wait overlay is shown, back is consumed even if no wrapper takes it.
	 */
	public boolean onBackPressed() {
		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> curClassInstance : mWrappersMap
				.entrySet()) {
			TelvinixWrapper wrapper = curClassInstance.getValue();

			if (wrapper.onBackPressed()) {
				return true;
			}
		}

		if (mWaitLayoutShown) {
			return true;
		}

		return false;
	}

	/**
	 * Like the other forwarding methods, calls every stored wrapper in the map's unspecified
	 * order; the result is always true.
	 */
	public boolean onCreate(Bundle savedInstanceState) {
		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> curClassInstance : mWrappersMap
				.entrySet()) {
			curClassInstance.getValue().onCreate(savedInstanceState);
		}

		return true;
	}

	public void onCreateApplication() {
		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> curClassInstance : mWrappersMap
				.entrySet()) {
			curClassInstance.getValue().onCreateApplication();
		}
	}

	public void onDestroy() {
		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> curClassInstance : mWrappersMap
				.entrySet()) {
			curClassInstance.getValue().onDestroy();
		}
	}

	public void onGameStarted() {
		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> curClassInstance : mWrappersMap
				.entrySet()) {
			curClassInstance.getValue().onGameStarted();
		}
	}

	public void onPause() {
		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> curClassInstance : mWrappersMap
				.entrySet()) {
			curClassInstance.getValue().onPause();
		}
	}

	public void onRestart() {
		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> curClassInstance : mWrappersMap
				.entrySet()) {
			curClassInstance.getValue().onRestart();
		}
	}

	public void onResume() {
		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> curClassInstance : mWrappersMap
				.entrySet()) {
			curClassInstance.getValue().onResume();
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> curClassInstance : mWrappersMap
				.entrySet()) {
			curClassInstance.getValue().onSaveInstanceState(outState);
		}
	}

	public void onStart() {
		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> curClassInstance : mWrappersMap
				.entrySet()) {
			curClassInstance.getValue().onStart();
		}
	}

	public void onStop() {
		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> curClassInstance : mWrappersMap
				.entrySet()) {
			curClassInstance.getValue().onStop();
		}
	}

	/**
	 * Opens market page.
	 * 
	 * @param packageName
	 *            Leave null/empty to go to point to current app.
	 */
	@Deprecated
	public void openMarketPage(String packageName) {
		// Null or empty falls back to this app's own package.
		if ((packageName == null) || (packageName.length() == 0)) {
			packageName = mGameActivity.getActivity().getPackageName();
		}

		String url = "https://play.google.com/store/apps/details?id="
				+ packageName;
		openURL(url);
	}

	public void openURL(String url) {
		// If no app handles the URL, startActivity throws ActivityNotFoundException, which is not
		// caught here.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		mGameActivity.getActivity().startActivity(intent);
	}

	public void processPurchaseMessage(PurchaseMessage msg) {
		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> curClassInstance : mWrappersMap
				.entrySet()) {
			curClassInstance.getValue().processMessage(msg);
		}
	}

	public void setApplicationContext(Context context) {
		mApplicationContext = context;
	}

	/**
	 * Wrappers already stored get the activity now, and init also sets it on each wrapper it
	 * prepares.
	 */
	public void setGameActivity(GameActivity gameActivity) {
		mGameActivity = gameActivity;

		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> curClassInstance : mWrappersMap
				.entrySet()) {
			curClassInstance.getValue().setGameActivity(gameActivity);
		}
	}

	public void showWaitActivity() {
		mGameActivity.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWaitLayoutShown) {
					return;
				}

				// The overlay is built once and reused for every later show.
				if (mWaitLayout == null) {
					Context context = mGameActivity.getActivity()
							.getApplicationContext();

					mWaitLayout = new LinearLayout(context);

					mWaitLayout.performClick();

					// An empty listener makes the overlay clickable, so taps land on it instead of
					// on the views underneath.
					mWaitLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});

					mWaitLayout.setLayoutParams(new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT));

					mWaitLayout.setGravity(Gravity.CENTER);

					// Alpha 200 of 255 dims the screen to about 78 percent black.
					mWaitLayout.setBackgroundColor(Color.argb(200, 0, 0, 0));

					// A zero handle selects the large spinner branch instead of the icon.
					int bitmapHandle = Utils.getDrawable(context, "wait_layout");

					// ////////////////////
					// Working with icon //
					// ////////////////////
					if (bitmapHandle != 0) {
						Bitmap icon = BitmapFactory.decodeResource(
								context.getResources(), bitmapHandle);

						ImageView image = new ImageView(context);
						image.setImageBitmap(icon);

						DisplayMetrics metrics = context.getResources()
								.getDisplayMetrics();
						float density = metrics.density;

						// Converts 150 dp to pixels; e.g. density 2.0 gives a 300 by 300 pixel
						// icon.
						int n = (int) (150.0f * density);

						mWaitLayout.addView(image, new LinearLayout.LayoutParams(n,
								n));
					// //////////////////////////////
					// End working with the icon //
					// //////////////////////////////
					} else {
						ProgressBar bar = new ProgressBar(context, null,
								android.R.attr.progressBarStyleLarge);
						mWaitLayout.addView(bar,
								new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT));
					}
				}

				ViewGroup vg = ((ViewGroup) mGameActivity.getView());
				// Without a content view the overlay is not attached and the flag stays false, so
				// a later call will try again.
				if (vg != null) {
					vg.addView(mWaitLayout);
					mWaitLayoutShown = true;
				}
			}
		});
	}

}
