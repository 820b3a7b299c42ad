/*
 * Connects the game's activity and callback layer to Google Play Games and Google+ for sign-in,
 * leaderboards, achievements, events, quests, gift and wish requests, sharing and snapshot cloud
 * saves. init reads the XML config into a scope bitmask and options, and onGameStarted then builds
 * the GameHelper from that scope, so init has to run first. Most public actions return early
 * unless signed in and post their API call to the UI thread. Screen results return through
 * handleActivityResult, where the request code picks the callback. Whether to sign in at startup
 * is kept in a flag file across launches, and startOperation/finishOperation share a busy flag
 * that blocks cloud save and load.
 */
package com.telvinix.playservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.diag.Log;
import com.telvinix.tools.CloudSave;
import com.telvinix.tools.TelvinixWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PlayServicesWrapper extends TelvinixWrapper implements GameHelper.GameHelperListener, CloudSave {

	private static final String TAG = "TelvinixGooglePlayWrapper";
	/**
	 * ISO-8859-1 maps each byte 0–255 to exactly one char and back, so raw bytes survive a trip
	 * through a String; request payloads and binary snapshots rely on this.
	 */
	private static final Charset CHARSET_ISO_8859_1 = Charset.forName("ISO-8859-1");
	private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");

	/**
	 * Null until onGameStarted creates it; signIn, onStart, onDestroy and handleActivityResult
	 * check for that before using it.
	 */
	private GameHelper mGameHelper;
	private PlayServicesCallback mCallback;

	/**
	 * Request code for screens whose result has no case in handleActivityResult, so those results
	 * only reach the helper and the superclass.
	 */
	private final static int RC_UNUSED = 5001;

	/**
	 * Request codes matched in handleActivityResult; the quests code has no case there, so its
	 * result only goes to the helper and the superclass.
	 */
	private final static int SHOW_REQUEST_ACTIVITY_CODE = 7722;
	private final static int GIFT_REQUEST_ACTIVITY_CODE = 4722;
	private final static int WISH_REQUEST_ACTIVITY_CODE = 9722;
	private final static int SHOW_QUESTS_ACTIVITY_CODE = 7822;
	
	/**
	 * Holds only the most recent gift or wish payload, echoed to the callback when the send screen
	 * returns; a second send before the first returns overwrites it.
	 */
	private String mLastRequestPayload = "";
	
	/**
	 * Set by startOperation and cleared by finishOperation; cloudSave and cloudLoad report failure
	 * at once while it is true.
	 */
	private boolean mCloudOperationInProgress = false;
	
	/**
	 * Allows one automatic reconnect when the first sign-in screen returns without RESULT_OK; an
	 * explicit signIn, a successful sign-in or that reconnect clears it.
	 */
	private boolean mReconnectOnFirstLogin = true;

	/**
	 * Forwards completed quests to the callback together with the current milestone's reward
	 * bytes, decoded as UTF-8.
	 */
	private QuestUpdateListener mQuestUpdateListener = new QuestUpdateListener() {

		@Override
		public void onQuestCompleted(Quest quest) {
			Log.i(TAG, "Quest completed. " + quest.getName());
			try {
				String reward = new String(quest.getCurrentMilestone().getCompletionRewardData(), CHARSET_UTF8);
				// The name is encoded with the platform default charset and then read back
				// byte-for-char as ISO-8859-1.
				String name = new String(quest.getName().getBytes(), CHARSET_ISO_8859_1);
				Log.i(TAG, "Reward: " + reward);
				mCallback.onQuestCompleted(quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId(), reward, name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private boolean mWriteLog = false;
	/**
	 * Account name used by resetAchievements to fetch the OAuth token; replaced by the
	 * test_account attribute.
	 */
	private String mTestAccount = "test.player@mail.example";
	/**
	 * Bitmask built in init and handed to GameHelper in onGameStarted.
	 */
	private int mScope = 0;
	/**
	 * Passed as the lifetime to getSendIntent; stays -1 unless request_lifetime parses as an int.
	 */
	private int mRequestLifetime = -1;

	/**
	 * Only gift and wish arrivals notify the callback, and without request data, so the game has
	 * to fetch the requests itself, for example through showRequestsActivity.
	 */
	private OnRequestReceivedListener mRequestListener = new OnRequestReceivedListener() {
		@Override
		public void onRequestReceived(GameRequest request) {
			if (request.getType() == GameRequest.TYPE_GIFT ||
					request.getType() == GameRequest.TYPE_WISH) {
				mCallback.onRequestReceived();
			}
		}

		@Override
		public void onRequestRemoved(String requestId) { }
	};

	/**
	 * Shows the wait UI, then either reports success at once if already connected or starts the
	 * user sign-in flow, whose outcome reaches onSignInSucceeded or onSignInFailed, both of which
	 * hide the UI again. Returns silently if onGameStarted has not created the helper.
	 */
	public void signIn() {
		if (mGameHelper == null) {
			return;
		}

		startOperation();

		if (isSignedIn()) {
			onSignInSucceeded();
		} else {
			mGameHelper.beginUserInitiatedSignIn();
		}
		// An explicit sign-in turns off the one-time reconnect in handleActivityResult.
		mReconnectOnFirstLogin = false;
		// Removes the flag file so later launches connect automatically.
		setSignInOnStart(true);
	}

	/**
	 * Reports success right away without waiting on the disconnect; the flag file written by
	 * setSignInOnStart(false) keeps later launches from connecting.
	 */
	public void signOut() {
		mGameHelper.signOut();
		mGameHelper.setConnectOnStart(false);
		mCallback.onSignOutSucceeded();
		setSignInOnStart(false);
	}

	public void showLeaderboards() {
		if (!isSignedIn()) return;

		if (mWriteLog)
			Log.i(TAG, "Showing leaderboards");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Launched with RC_UNUSED, so the leaderboard screen's result is only seen by the
				// helper and the superclass.
				getGameActivity().getActivity().startActivityForResult(Games.Leaderboards
								.getAllLeaderboardsIntent(mGameHelper.getApiClient()), RC_UNUSED);
			}
		});
	}

	public void showLeaderboard(final String id) {
		if (!isSignedIn()) return;

		if (mWriteLog)
			Log.i(TAG, "Showing " + id + " leaderboard");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// id is a resource name; Utils.getStringResource turns it into the identifier sent
				// to the API.
				getGameActivity().getActivity().startActivityForResult(Games.Leaderboards
								.getLeaderboardIntent(mGameHelper.getApiClient(), Utils.getStringResource(getContext(), id))
						, RC_UNUSED);
			}
		});
	}

	public void submitScore(final String id, final int score) {
		if (!isSignedIn()) return;

		Log.i(TAG, "Submit score: " + id + " " + score);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The submission is not observed; no callback reports success or failure.
				Games.Leaderboards.submitScore(mGameHelper.getApiClient(),
						Utils.getStringResource(getContext(), id), score);
			}
		});

	}

	public void unlockAchievement(final String id) {
		if (!isSignedIn()) return;

		Log.i(TAG, "Unlock achievement: " + id);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String achievementId = Utils.getStringResource(getContext(), id);
				// Unlike the other resource lookups here, an unresolved id is logged and the call
				// is skipped.
				if (achievementId == null || achievementId.isEmpty()) {
					Log.e(TAG, "Achievement id not found");
					return;
				}

				Games.Achievements.unlock(mGameHelper.getApiClient(), achievementId);
			}
		});
	}

	public void incrementAchievement(final String id, final int amount) {
		if (!isSignedIn()) return;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Adds amount to the current steps; setAchievementStep sets the step count
				// instead.
				Games.Achievements.increment(mGameHelper.getApiClient(),
						Utils.getStringResource(getContext(), id), amount);
			}
		});
	}

	public void showAchievements() {
		if (!isSignedIn()) return;

		if (mWriteLog)
			Log.i(TAG, "Showing achievements");
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getGameActivity().getActivity().startActivityForResult(
						Games.Achievements.getAchievementsIntent(mGameHelper.getApiClient()),
						RC_UNUSED);
			}
		});

	}

	public void submitEvent(final String id, final int amount) {
		if (!isSignedIn()) return;

		Log.i(TAG, "Submit event: " + id + " " + amount);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Event ids are resolved through string resources in the same way as leaderboards.
				Games.Events.increment(mGameHelper.getApiClient(),
						Utils.getStringResource(getContext(), id), amount);
			}
		});
	}

	public void showQuestsActivity() {
		if (!isSignedIn()) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Quest selectors to show in the quests UI
				Intent questsIntent = Games.Quests.getQuestsIntent(mGameHelper.getApiClient(),
						new int[] { 3, 4, 101, 102, 2, 1 });

				getGameActivity().getActivity().startActivityForResult(
						questsIntent, SHOW_QUESTS_ACTIVITY_CODE);
			}
		});
	}

	/**
	 * No sign-in check; the ids are passed as given, for example those delivered to
	 * onQuestCompleted.
	 */
	public void claimQuest(final String questId, final String milestoneId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Games.Quests.claim(mGameHelper.getApiClient(), questId, milestoneId);
			}
		});
	}

	public void acceptRequest(final String requestId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The API takes a list, so the single id is wrapped in one.
				ArrayList<String> ids = new ArrayList<String>();
				ids.add(requestId);
				Games.Requests.acceptRequests(mGameHelper.getApiClient(), ids);
			}
		});
	}

	public void showRequestsActivity() {
		if (!isSignedIn()) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On RESULT_OK, handleActivityResult turns the chosen inbox requests into gift and
				// wish callbacks.
				getGameActivity().getActivity().startActivityForResult(
						Games.Requests.getInboxIntent(mGameHelper.getApiClient()), SHOW_REQUEST_ACTIVITY_CODE);
			}
		});
	}

	/**
	 * The payload is stored before posting, so handleActivityResult can report it when the send
	 * screen returns.
	 */
	private void showGiftsActivity(final boolean wish, final String description, final String payload) {
		mLastRequestPayload = payload;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Encoding with ISO-8859-1 matches the decoding in handleInboxRequests, so any
				// string made of chars in that charset comes back unchanged to the receiver.
				byte[] pl = payload.getBytes(CHARSET_ISO_8859_1);
				Intent intent = Games.Requests.getSendIntent(mGameHelper.getApiClient(),
						wish ? GameRequest.TYPE_WISH : GameRequest.TYPE_GIFT, pl,
						mRequestLifetime,
						BitmapFactory.decodeResource(getContext().getResources(),
								Utils.getResourceId(getContext(), "drawable", "icon")),
						description);
				getGameActivity().getActivity().startActivityForResult(intent,
						wish ? WISH_REQUEST_ACTIVITY_CODE : GIFT_REQUEST_ACTIVITY_CODE);
			}
		});
	}

	public void sendGift(final String description, final String payload) {
		if (!isSignedIn()) return;
		showGiftsActivity(false, description, payload);
	}

	public void wishGift(final String description, final String payload) {
		if (!isSignedIn()) return;
		showGiftsActivity(true, description, payload);
	}

	public String getPlayerId() {
		return Games.Players.getCurrentPlayerId(mGameHelper.getApiClient());
	}

	public String getPlayerDisplayName() {
		String str = Games.Players.getCurrentPlayer(mGameHelper.getApiClient()).getDisplayName();
		// Same byte reinterpretation as the quest name: default-charset bytes read back as
		// ISO-8859-1.
		return new String(str.getBytes(), CHARSET_ISO_8859_1);
	}

	@Override
	public void init(Node config) throws TelvinixException {
		mCallback = new PlayServicesCallback(getGameActivity().getCallback(), this.getTelvinixTools().getId());

		NamedNodeMap atts = config.getAttributes();
		Node logAttribute = atts.getNamedItem(WRITE_LOG);

		// Boolean.parseBoolean ignores case, unlike the snapshot checks below, which need exactly
		// "true".
		if (logAttribute != null)
			mWriteLog = Boolean.parseBoolean(logAttribute.getNodeValue());

		Node testAccountAttribute = atts.getNamedItem(TEST_ACCOUNT);
		if (testAccountAttribute != null) {
			mTestAccount = testAccountAttribute.getNodeValue();
		}

		Node requestTimeAttribute = atts.getNamedItem(REQUEST_LIFETIME);
		if (requestTimeAttribute != null) {
			try {
				mRequestLifetime = Integer.parseInt(requestTimeAttribute.getNodeValue());
			}
			catch (NumberFormatException e) {
				// The lifetime keeps its default of -1.
				Log.e(TAG, "Error with getting request's lifetime occured. Defualt value used.");
			}
		}

		// Parses sub-args
		NodeList nodes = config.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			String name = n.getNodeName();
			// Text and comment children have names that never match, so they are skipped.
			if (name.equals(GAMES)) {
				// games client flag
				mScope = mScope | 1;

				if (mWriteLog) {
					Log.i(TAG, "Adding games API");
				}

				Node snapshot = n.getAttributes().getNamedItem(SNAPSHOT);
				Node binarySnapshot = n.getAttributes().getNamedItem(BINARY_SNAPSHOT);

				// Only the exact string "true" enables these; "TRUE" or "1" do not.
				boolean useSnapshots = snapshot != null && "true".equals(snapshot.getNodeValue());
				boolean useBinarySnapshot = binarySnapshot != null && "true".equals(binarySnapshot.getNodeValue());
				if (useSnapshots || useBinarySnapshot) {
					// snapshot client flag
					mScope |= 8;
					// Binary mode lets arbitrary file bytes survive the read-to-string and back in
					// createSaveObject and cloudLoad; otherwise the saves are treated as UTF-8.
					if (useBinarySnapshot)
						mSnapshotCharset = CHARSET_ISO_8859_1;

					if (mWriteLog)
						Log.i(TAG, "Adding snapshot API");
				}

			}

			if (name.equals(PLUS)) {
				// plus client flag
				mScope |= 2;

				if (mWriteLog) {
					Log.i(TAG, "Adding plus API");
				}

			}
		}
	}

	public void share(final String text) {
		if (!isSignedIn()) return;

		PlusShare.Builder builder = new PlusShare.Builder(getGameActivity().getActivity());
		builder.setType("text/plain");
		// The shared link points at the app's own store page, built from its package name.
		String url = "https://play.google.com/store/apps/details?id="
				+ getContext().getPackageName();

		builder.setContentUrl(Uri.parse(url));
		builder.setText(text);

		if (mWriteLog)
			Log.i(TAG, "Sharing " + url);

		startShareDialog(builder);
	}

	public void shareImage(final String text, final String uriString) {
		if (!isSignedIn()) return;

		PlusShare.Builder builder = new PlusShare.Builder(getGameActivity().getActivity());

		Uri uri = Uri.parse(uriString);
		// ContentResolver.getType returns null when the resolver does not know the URI's type.
		String type = getContext().getContentResolver().getType(uri);

		builder.setText(text);
		builder.addStream(uri);
		builder.setType(type);

		if (mWriteLog)
			Log.i(TAG, "Sharing " + uriString);

		startShareDialog(builder);
	}

	/**
	 * The intent is built and started on the UI thread with RC_UNUSED; the share result is not
	 * reported to the callback.
	 */
	private void startShareDialog(final PlusShare.Builder builder) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getGameActivity().getActivity().startActivityForResult(builder.getIntent(), RC_UNUSED);
			}
		});
	}

	public void setAchievementStep(final String id, final int amount) {
		if (!isSignedIn()) return;

		if (mWriteLog)
			Log.d(TAG, String.format("Send achievement step '%s' with amount '%d'", id, amount));

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// setStepsImmediate sets the step count directly and does not add to it.
				Games.Achievements.setStepsImmediate(mGameHelper.getApiClient(),
						Utils.getStringResource(getContext(), id), amount);
			}
		});
	}

	@Override
	public void onGameStarted() {
		if (mGameHelper == null) {
			mGameHelper = new GameHelper(getGameActivity().getActivity(), mScope);
			// Limits automatic sign-in to one attempt.
			mGameHelper.setMaxAutoSignInAttempts(1);
			mGameHelper.enableDebugLog(mWriteLog);

			mGameHelper.setGamesApiOptions(Games.GamesOptions.builder()
					.setShowConnectingPopup(true)
					.build());

			mGameHelper.setPlusApiOptions(Plus.PlusOptions.builder()
					.addActivityTypes("http://schemas.google.com/AddActivity",
							"http://schemas.google.com/CreateActivity")
					.build());
		}

		mGameHelper.setup(this);

		mGameHelper.setConnectOnStart(isSignInOnStart());
		// The reconnect happens only when the flag file is absent, meaning the player did not sign
		// out last time.
		if (isSignInOnStart()) {
			mGameHelper.reconnectClient();
		}
	}

	@Override
	public void onSignInFailed() {
		String reason = "";
		int errorCode = -1;
		if (mGameHelper.getSignInError() != null) {
			 errorCode = mGameHelper.getSignInError().getActivityResultCode();
		switch (errorCode) {
			case 10004: // app misconfigured
				reason = "RESULT_APP_MISCONFIGURED";
				break;
			case 10003: // license check failed
				reason = "LICENSE_CHECK_FAILED";
				break;
			case 0: // canceled
				reason = "CANCELED";
				break;
			default:
				reason = String.valueOf(mGameHelper.getSignInError().getActivityResultCode());
		}
		}

		Log.d(TAG, "Failed: " + reason);
		finishOperation();
		mCallback.onSignInFailed(errorCode);
	}

	@Override
	public void onSignInSucceeded() {
		mReconnectOnFirstLogin = false;
		finishOperation();
		mCallback.onSignInSucceeded();

		Games.Requests.registerRequestListener(mGameHelper.getApiClient(), mRequestListener);
		
		Games.Quests.registerQuestUpdateListener(mGameHelper.getApiClient(), mQuestUpdateListener);

		if (mGameHelper.getRequests() != null && mGameHelper.getRequests().size() > 0) {
			handleInboxRequests(mGameHelper.getRequests());
		}
	}

	@Override
	public void onStart() {
		if (mGameHelper != null) mGameHelper.onStart(getGameActivity().getActivity());
	}

	@Override
	public void onDestroy() {
		if (mGameHelper != null) mGameHelper.onStop();
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mGameHelper == null) return;

		// reconnect required: the player signed out from the games UI
		if (resultCode == 10001) {
			mGameHelper.disconnect();
			mCallback.onSignOutSucceeded();
			mGameHelper.setConnectOnStart(false);
			setSignInOnStart(false);
		}

		switch (requestCode) {
			case SHOW_REQUEST_ACTIVITY_CODE:
				if (resultCode == Activity.RESULT_OK && data != null) {
					// Without RESULT_OK or data, the inbox selection is ignored.
					handleInboxRequests(Games.Requests.getGameRequestsFromInboxResponse(data));
				}
				break;

			case GIFT_REQUEST_ACTIVITY_CODE:
				// The payload is reported on both outcomes; the boolean tells whether the send
				// screen returned RESULT_OK.
				mCallback.onGiftActionCompleted(mLastRequestPayload, resultCode == Activity.RESULT_OK);
				break;

			case WISH_REQUEST_ACTIVITY_CODE:
				mCallback.onWishActionCompleted(mLastRequestPayload, resultCode == Activity.RESULT_OK);
				break;
		}

		mGameHelper.onActivityResult(requestCode, resultCode, data);

		// 9001 is the sign-in request code
		if (mReconnectOnFirstLogin && requestCode == 9001 && resultCode != Activity.RESULT_OK) {
			mReconnectOnFirstLogin = false;
			mGameHelper.reconnectClient();
		}

		super.handleActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Gifts report the sender's player id and wishes do not; request types other than gift and
	 * wish are skipped.
	 */
	private void handleInboxRequests(ArrayList<GameRequest> requests) {
		if (requests == null) return;
		
		for (GameRequest request : requests) {
			String requestId = request.getRequestId();
			String sender = request.getSender().getPlayerId();
			String payload = new String(request.getData(), CHARSET_ISO_8859_1);

			if (request.getType() == GameRequest.TYPE_GIFT) {
				mCallback.onGiftRequestHandled(requestId, payload, sender);
			} else if (request.getType() == GameRequest.TYPE_WISH) {
				mCallback.onWishRequestHandled(requestId, payload);
			}
		}
	}

	private PendingResult<Requests.LoadRequestsResult> getRequestsPendingResult() {
		return Games.Requests.loadRequests(mGameHelper.getApiClient(),
				0, // inbound requests
				GameRequest.TYPE_ALL,
				0); // expiring soonest first
	}

	/**
	 * The result is released after the counts are read, so its buffers must not be used by the
	 * caller afterwards; a null result counts as no requests.
	 */
	private boolean hasRequests(Requests.LoadRequestsResult r) {
		if (r != null) {
			GameRequestBuffer giftRequests = r.getRequests(GameRequest.TYPE_GIFT);
			GameRequestBuffer wishRequests = r.getRequests(GameRequest.TYPE_WISH);

			boolean found = ((giftRequests != null) && (giftRequests.getCount() > 0) ||
					(wishRequests != null) && (wishRequests.getCount() > 0));
			r.release();
			return found;
		}
		return false;
	}

	public boolean hasRequests() {
		if (!isSignedIn()) return false;
		
		// PendingResult.await blocks the calling thread and throws if called on the main thread,
		// so this overload must run off the UI thread.
		Requests.LoadRequestsResult r = getRequestsPendingResult().await();
		return hasRequests(r);
	}

	/**
	 * Reports only a positive outcome, through onRequestReceived; nothing is called when there are
	 * no requests.
	 */
	public void hasRequestsAsync() {
		if (!isSignedIn()) return;
		
		PendingResult<Requests.LoadRequestsResult> pr = getRequestsPendingResult();
		pr.setResultCallback(new ResultCallback<Requests.LoadRequestsResult>() {
			@Override
			public void onResult(Requests.LoadRequestsResult r) {
				if (hasRequests(r)) {
					mCallback.onRequestReceived();
				}
			}
		});
	}

	public boolean isSignedIn() {
		return mGameHelper.isSignedIn();
	}

	private static final String REQUEST_LIFETIME = "request_lifetime";
	private static final String GAMES = "games";
	private static final String PLUS = "plus";
	private static final String WRITE_LOG = "write_log";
	private static final String TEST_ACCOUNT = "test_account";

	private static final String SNAPSHOT = "snapshot";
	private static final String BINARY_SNAPSHOT = "binary_snapshot";

	/**
	 * On a background thread, fetches an OAuth token for the given account and scope, POSTs to the
	 * achievements reset endpoint with the token in the query, and logs the response headers and
	 * body. Every failure is caught and logged, and onPostExecute opens the achievements screen on
	 * the main thread regardless of the outcome.
	 */
	private class ResetterTask extends AsyncTask<Void, Void, Void> {

		public Context mContext;
		public String mAccountName;
		public String mScope;

		public ResetterTask(Context context, String name, String scope) {
			mContext = context;
			mAccountName = name;
			mScope = scope;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String url  = "https://www.googleapis.com/games/v1management/achievements/reset?access_token=";
				String token = GoogleAuthUtil.getToken(mContext, mAccountName, mScope);
				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(new HttpPost(url + token));
				for (Header header : response.getAllHeaders()) {
					Log.e(TAG, "Header. Name: " + header.getName() + ", Value: " + header.getValue());
				}

				// getContentLength returns -1 when the length is unknown, so only an explicitly
				// empty body skips reading.
				if (response.getEntity().getContentLength() != 0) {
					StringBuilder output = new StringBuilder();
					try
					{
						BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 65728);
						String line;
						while ((line = in.readLine()) != null)
						{
							output.append(line);
						}
						in.close();
					}
					catch (final IOException e)
					{
						e.printStackTrace();

					}
					catch (final Exception e)
					{
						e.printStackTrace();
					}

					Log.e(TAG, "FINAL RESULT: " + output.toString());
				}

				// The connection manager is shut down only when no exception was thrown earlier.
				client.getConnectionManager().shutdown();
				Log.w(TAG, "Reset achievements done.");
			} catch (Exception e) {
				Log.e(TAG, "Failed to reset: " + e.getMessage(), e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showAchievements();
		}
	}

	public void resetAchievements() {
		if (!isSignedIn()) return;

		// The reset always uses mTestAccount, not the signed-in player.
		new ResetterTask(getContext(), mTestAccount, "oauth2:https://www.googleapis.com/auth/games").execute();
	}

	private void startOperation() {
		mCloudOperationInProgress = true;
		getTelvinixTools().showWaitActivity();
	}

	private void finishOperation() {
		mCloudOperationInProgress = false;
		getTelvinixTools().hideWaitActivity();
	}
	
	public boolean isOperationInProgress() {
		return mCloudOperationInProgress;
	}
	
	
	// ------------------ Saved games ---------------------------------
	private static final String SNAPSHOT_NAME = "snapshot";
	private static final int APP_STATE_KEY = 0;

	private Charset mSnapshotCharset = CHARSET_UTF8;

	// We expect to retry updating the snapshot if there is a conflict
	// detected this many times before giving up.
	static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;

	@Override
	public void cloudSave() {
		if (!isSignedIn() || mCloudOperationInProgress) {
			mCallback.onCloudSaveFailed();
			return;
		}

		new AsyncTask<Void, Void, Void> () {

			@Override
			protected Void doInBackground(Void... params) {
				Snapshots.OpenSnapshotResult openSnapshotResult =
						Games.Snapshots.open(mGameHelper.getApiClient(), SNAPSHOT_NAME, true).await();
				
				// If a snapshot came back without contents, opening it once more is tried before
				// processing.
				if (openSnapshotResult.getSnapshot() != null && openSnapshotResult.getSnapshot().getSnapshotContents() == null) {
					openSnapshotResult =
							Games.Snapshots.open(mGameHelper.getApiClient(), SNAPSHOT_NAME, true).await();
				}

				// The retry count starts at 0; processSnapshotOpenResult increments it before
				// checking.
				Snapshot snapshot = processSnapshotOpenResult(openSnapshotResult, 0);
				
				if (snapshot == null) {
					Log.e(TAG, "Error opening snapshot: " + openSnapshotResult.toString());
					// The failure callback runs on the background thread, not the UI thread.
					mCallback.onCloudSaveFailed();
				} else { 
					Log.v(TAG, "Write snapshot.");
					writeSnapshot(snapshot);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void res) {
				finishOperation();
			}

			@Override
			protected void onPreExecute() {
				startOperation();
			}

		}.execute();

	}

	/**
	 * For each key-to-file mapping, reads that file from the app's files directory with the
	 * snapshot charset. Unreadable or empty files are skipped, so their key is absent. For
	 * example, {"progress":"save.dat"} becomes a JSON property "progress" holding save.dat's text.
	 */
	public JsonObject createSaveObject()
	{
		JsonObject saveObject = new JsonObject();

		String filesDir = getContext().getFilesDir() + "//";
		
		for (Map.Entry<String, String> entry : mSaves.entrySet()) {
			String fileName = filesDir + entry.getValue();
			File f = new File(fileName);
			String content = "";
			try {
				content = FileUtils.readFileToString(f, mSnapshotCharset);
			} catch (IOException e) {
				Log.e(TAG, "Can't read data from file: " + fileName);
				e.printStackTrace();
			}

			if (content == null || content.isEmpty()) continue;
			saveObject.addProperty(entry.getKey(), content);
		}

		return saveObject;
	}

	// Write a snapshot to the cloud.
	private void writeSnapshot(Snapshot snapshot) {
		String data;

		if (snapshot.getSnapshotContents() == null)
		{
			Log.e(TAG, "ERROR! SNAPSHOT CONTENT IS EMPTY");
			mCallback.onCloudSaveFailed();
			return;
		}

		// Set data for save
		JsonObject saveObject = createSaveObject();
		data = saveObject.toString();

		// Our save format is a zip archive with a single entry holding the serialized string.
		byte[] fileByteArray = data.getBytes(mSnapshotCharset);
		// The size is only an initial capacity; the stream grows as the compressed bytes are
		// written.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(fileByteArray.length);
		ZipOutputStream zos = new ZipOutputStream(baos);

		try {
			ZipEntry entry = new ZipEntry(SNAPSHOT_NAME);
			zos.putNextEntry(entry);
			zos.write(fileByteArray, 0, fileByteArray.length);
			zos.closeEntry();
			zos.flush();
			// The archive has to be closed before toByteArray, because closing writes the zip's
			// central directory.
			zos.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Finally do commit snapshot.
		snapshot.getSnapshotContents().writeBytes(baos.toByteArray());

		// Create the change operation
		SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
				.fromMetadata(snapshot.getMetadata())
				.setDescription("Modified data at: " + Calendar.getInstance().getTime())
				.setPlayedTimeMillis(0)
				.build();

		Snapshots.CommitSnapshotResult commitSnapshotResult = Games.Snapshots.commitAndClose(mGameHelper.getApiClient(),
				snapshot, metadataChange).await();

		if (!commitSnapshotResult.getStatus().isSuccess())
		{
			Log.w(TAG, "Failed to commit Snapshot.");
			mCallback.onCloudSaveFailed();
			return;
		}

		// No failure - we're done
		mCallback.onCloudSaveSuccessful();
		Log.w(TAG, "Shanpshot commited.");
	}

	@Override
	public void cloudLoad() {
		if (!isSignedIn() || mCloudOperationInProgress) {
			mCallback.onCloudLoadFailed();
			return;
		}

		// Open snapshot
		PendingResult<Snapshots.OpenSnapshotResult> cr
				= Games.Snapshots.open(mGameHelper.getApiClient(), SNAPSHOT_NAME, false);

		startOperation();

		cr.setResultCallback (new ResultCallback<Snapshots.OpenSnapshotResult>() {

			@Override
			public void onResult(Snapshots.OpenSnapshotResult result) {

				if (result.getStatus().isSuccess())
				{
					try {
						Snapshot snapshot = result.getSnapshot();

						byte[] zipData = snapshot.getSnapshotContents().readFully();
						// The snapshot is only read here, so it is discarded rather than
						// committed.
						Games.Snapshots.discardAndClose(mGameHelper.getApiClient(), snapshot);
						ByteArrayInputStream bis = new ByteArrayInputStream(zipData);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						ZipInputStream zis = new ZipInputStream(bis);

						// Only the first zip entry is read, matching the single entry written by
						// writeSnapshot.
						zis.getNextEntry();
						int count;
						byte data[] = new byte[2048];
						while((count = zis.read(data)) != -1) {
							baos.write(data, 0, count);
						}
						zis.closeEntry();
						zis.close();

						String json = new String(baos.toByteArray(), mSnapshotCharset);
						JsonObject savObj = new Gson().fromJson(json, JsonObject.class);

						// Store each known save as a .tmp file
						String filesDir = getContext().getFilesDir() + "//";

						// Only keys in the current mapping are restored, each to its file name
						// plus ".tmp", so the live save files are not touched; keys missing from
						// the JSON or with empty values write nothing.
						for (Map.Entry<String, String> entry : mSaves.entrySet()) {
							// Get save from save obj
							JsonElement element = savObj.get(entry.getKey());
							if (element == null) continue;
							byte[] buf = element.getAsString().getBytes(mSnapshotCharset);
							if (buf.length == 0) continue;

							// Write file
							String fileName = filesDir + entry.getValue() + ".tmp";
							DataOutputStream outData = new DataOutputStream(new FileOutputStream(fileName));
							try {
								outData.write(buf);
							} finally {
								outData.close();
							}

						}

						Log.e(TAG, "Snapshot loaded");
						mCallback.onCloudLoadSuccessful();
					} catch (final Exception e) {
						Log.e(TAG, "Can't read data from snapshot");
						e.printStackTrace();
						mCallback.onCloudLoadFailed();
					}

				} else {
					Log.e(TAG, "Can't load snapshot");
					mCallback.onCloudLoadFailed();

				}
				finishOperation();
			}

		});


	}

	/**
	 * Returns the snapshot to write or null. On a conflict it keeps the newer side and recurses on
	 * the resolve result. Starting from 0, the calls run with counts 1, 2 and 3, so at most three
	 * resolves happen, and the third result is dropped with null returned.
	 */
	Snapshot processSnapshotOpenResult(Snapshots.OpenSnapshotResult result, int retryCount){
		retryCount++;
		int status = result.getStatus().getStatusCode();

		Log.v(TAG, "Save Result status: " + status);

		if (status == GamesStatusCodes.STATUS_OK) {
			return result.getSnapshot();
		} else if (status == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) {
			return null;
		} else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
			// The snapshot is returned even without contents; writeSnapshot then reports the save
			// as failed.
			return result.getSnapshot();
		} else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
			Snapshot snapshot = result.getSnapshot();
			Snapshot conflictSnapshot = result.getConflictingSnapshot();

			// Resolve between conflicts by selecting the most recently modified
			// snapshot.
			if (snapshot.getMetadata().getLastModifiedTimestamp() <
					conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
				snapshot = conflictSnapshot;
			}

			Snapshots.OpenSnapshotResult resolveResult = Games.Snapshots
					.resolveConflict(mGameHelper.getApiClient(), result.getConflictId(), snapshot).await();

			if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES){
				return processSnapshotOpenResult(resolveResult, retryCount);
			} else {
				// give up
				Log.e(TAG, "Could not resolve snapshot conflicts");
			}
		}

		return null;
	}

	/**
	 * Maps each save key to a file name in the app's files directory. A ConcurrentHashMap lets the
	 * background save iterate it while initCloudSaves replaces its contents without throwing
	 * ConcurrentModificationException.
	 */
	private Map<String, String> mSaves = new ConcurrentHashMap<String, String>();
	@Override
	public void initCloudSaves(Map<String, String> saves) {
		mSaves.clear();
		mSaves.putAll(saves);
		
		if (mWriteLog) {
			Log.v(TAG, "Init cloud saves:");
			for (Map.Entry<String, String> entry : mSaves.entrySet()) {
				Log.v(TAG, String.format("%s : %s", entry.getKey(), entry.getValue()));
			}
		}

	}
	
	
	/**
	 * Sign-in on start is the default: it is off only while the flag file exists.
	 */
	public boolean isSignInOnStart() {
		return !new File(getContext().getFilesDir(), ".isSignOutOnStart").exists();
	}

	/**
	 * createNewFile leaves an existing flag file in place, and a failed creation is ignored, so
	 * the flag may stay unset; deleting a missing file does nothing.
	 */
	public void setSignInOnStart(boolean signInOnStart) {
		if (!signInOnStart) {
			// create flag file
			try {
				new File(getContext().getFilesDir(), ".isSignOutOnStart").createNewFile();
				return;

			} catch (IOException e) {

			}
		} else {
			// remove flag file
			new File(getContext().getFilesDir(), ".isSignOutOnStart").delete();
		}
	}

	
	
}
