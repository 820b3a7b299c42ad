package com.telvinix.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvinix.GameActivity;
import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.message.PurchaseMessage;

import org.w3c.dom.Node;

public class TelvinixWrapper {
	public interface OnPreparedCallback {
		public void onPrepared();
	}

	/**
	 * Application context.
	 */
	private Context mApplicationContext;

	/**
	 * Reference to the Game Activity object.
	 */
	private GameActivity mGameActivity;

	/**
	 * Reference to the TelvinixTools instance.
	 */
	private TelvinixTools mMarketingTools;

	protected final Context getApplicationContext() {
		return mApplicationContext;
	}

	protected final Context getContext() {
		return mGameActivity.getActivity();
	}

	protected final GameActivity getGameActivity() {
		return mGameActivity;
	}

	/**
	 * Returns instance of your class.
	 * 
	 * Note: TelvinixTools has one instance of each wrapper. So you can obtain
	 * instances from other wrappers for information exchange.
	 */
	public TelvinixWrapper getInstance() {
		return getTelvinixTools().getWrapperInstance(this.getClass());
	}

	protected final TelvinixTools getTelvinixTools() {
		return mMarketingTools;
	}

	/**
	 * Looks up a string resource by name using the cached application
	 * context.
	 */
	final protected String getStringResource(String resourceName) {
		return Utils.getStringResource(mApplicationContext, resourceName);
	}

	/**
	 * Callback method. Get called when Activity's method
	 * handleActivityResult() has been called.
	 */
	public void handleActivityResult(int requestCode, int resultCode,
			Intent intent) {

	}

	/**
	 * Callback method. This one keeps Android specific methods separated from
	 * implementation detail. init() method should be used to obtain
	 * configuration info etc.
	 * 
	 * This method gets called once during application start up but after
	 * initApplication().
	 * 
	 * @param settingsNode
	 *            Usually node specific for your Wrapper as Telvinix.cfg was
	 *            parsed and nodes were passed to the appropriate wrappers.
	 */
	public void init(Node settingsNode) throws TelvinixException {

	}

	/**
	 * Callback method. Gets called when application is loaded by system. Use
	 * load() method for anything else.
	 * 
	 * This method gets called once during application start up and before
	 * init().
	 * 
	 * @param settingsNode
	 *            Usually node specific for your Wrapper as Telvinix.cfg was
	 *            parsed and nodes were passed to the appropriate wrappers.
	 */
	public void initApplication(Node settingsNode) throws TelvinixException {

	}

	/**
	 * Callback method. Gets called when application is loaded by system.
	 * Keeping all Java methods separated from the Android ones.
	 */
	public void load() throws TelvinixException {

	}

	/**
	 * Callback method. Android specific back press event.
	 * 
	 * @return True if consumed the event. False if not.
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Callback method. Activity's method onCreate()
	 */
	public void onCreate(Bundle savedInstanceState) {

	}

	/**
	 * Callback method. Android specific Application's onCreate() method.
	 */
	public void onCreateApplication() {

	}

	/**
	 * Callback method. Activity's onDestroy() method.
	 */
	public void onDestroy() {

	}

	/**
	 * Calls when the game is about to start running and loading assets.
	 */
	public void onGameStarted() {

	}

	public void onNewIntent(Intent intent) {

	}

	/**
	 * Callback method. Activity's onPause() method.
	 */
	public void onPause() {

	}

	/**
	 * Callback method. Activity's onRestart() method.
	 */
	public void onRestart() {

	}

	/**
	 * Callback method. Activity's onResume() method.
	 */
	public void onResume() {

	}

	/**
	 * Callback method. Activity's onSaveInstanceState() method.
	 */
	public void onSaveInstanceState(Bundle outState) {

	}

	/**
	 * Callback method. Activity's onStart() method.
	 */
	public void onStart() {

	}

	/**
	 * Callback method. Activity's onStop() method.
	 */
	public void onStop() {

	}

	/**
	 * Call this method if some async operation should be finished by the moment
	 * init() method is called. Your wrapper's init() method won't' be called
	 * until onPrepared callback's onPrepared method won't be called.
	 * 
	 * If message exchange, showing of ads or anything else heavy is required
	 * then this method should be used.
	 */
	public void prepare(OnPreparedCallback callback) {
		if (callback != null) {
			callback.onPrepared();
		}
	}

	/**
	 * Virtual method. Called when client received and processed data from
	 * server.
	 */
	public void processMessage(PurchaseMessage msg) {

	}

	protected void runOnUiThread(Runnable r) {
		mGameActivity.getActivity().runOnUiThread(r);
	}

	final void setApplicationContext(Context context) {
		mApplicationContext = context;
	}

	final void setGameActivity(GameActivity activity) {
		mGameActivity = activity;
	}

	final void setTelvinixTools(TelvinixTools marketingTools) {
		mMarketingTools = marketingTools;
	}
}
