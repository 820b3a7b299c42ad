/*
 * Covers the game's store and service hooks, each switched on by the settings a test writes.
 * Offers are driven end to end. OffersManager.showOffer makes the game start an offer screen for a
 * result, the test builds that screen from the captured intent and clicks it, and then feeds its
 * result back into the game. The game then reports "onOfferResult <code> <amount>" to the engine.
 * Billing, Chartboost, push and analytics are checked through static accessors for the last
 * instance created and for counters. The last test exercises PurchaseMessage.create alone, with no
 * launch.
 */
package com.telvinix;

import static com.telvinix.GameTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.telvinix.FarmFrenzy3.MainActivity;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.offers.R;
import com.telvinix.offers.manager.OffersManager;
import com.telvinix.offers.manager.TestOfferActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.analytics.Analytics;
import standin.billing.Billing;
import standin.chartboost.Chartboost;
import standin.push.PushService;

@RunWith(RobolectricTestRunner.class)
public class StoreAndServicesTest {

	/** Shows an offer as the engine does, fills the screen in and hands its result back. */
	private static TestOfferActivity offer(MainActivity game, boolean isCurrency) throws Exception {
		OffersManager.showOffer(isCurrency);
		// The screen may be started through a posted message, so the test waits with peek, which
		// leaves the intent in place, then takes it with get.
		waitFor("the offer screen", () -> shadowOf(game).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
		// Building from the captured intent gives the screen the extras the game chose, which
		// decide which of its two buttons is shown.
		return Robolectric.buildActivity(TestOfferActivity.class, request.intent).setup().get();
	}

	private static void handBack(MainActivity game, TestOfferActivity screen) {
		ShadowActivity result = shadowOf(screen);
		// The result is delivered as if from the TestOfferActivity the game started for a result,
		// carrying that screen's own result code and intent.
		shadowOf(game).receiveResult(new Intent(game, TestOfferActivity.class), result.getResultCode(), result.getResultIntent());
	}

	@Test
	public void offerScreenReturnsCoinsRefusesAnEmptyAmountAndUnlocks() throws Exception {
		MainActivity game = launchReady("<settings offers_name=\"test\"/>").get();

		TestOfferActivity coins = offer(game, true);
		assertEquals(View.GONE, coins.findViewById(R.id.unlock_chapter_button).getVisibility());
		// With the amount field empty, the click must leave the screen open and show a toast.
		coins.findViewById(R.id.earn_coins_button).performClick();
		assertFalse(coins.isFinishing());
		assertNotNull(ShadowToast.getLatestToast());
		((EditText) coins.findViewById(R.id.editText1)).setText("50");
		coins.findViewById(R.id.earn_coins_button).performClick();
		assertTrue(coins.isFinishing());
		handBack(game, coins);
		// RESULT_OK is -1, so the expected line is "engine: onOfferResult -1 50", the amount typed
		// above.
		assertTrue(engineSaid("engine: onOfferResult " + Activity.RESULT_OK + " 50"));

		TestOfferActivity unlock = offer(game, false);
		assertEquals(View.GONE, unlock.findViewById(R.id.earn_coins_button).getVisibility());
		unlock.findViewById(R.id.unlock_chapter_button).performClick();
		handBack(game, unlock);
		// An unlock offer reports an amount of 1.
		assertTrue(engineSaid("engine: onOfferResult " + Activity.RESULT_OK + " 1"));
	}

	@Test
	public void billingOpensWithTheKeysAndAnswersUnpaidInDebug() throws Exception {
		launchReady("<settings billing_name=\"GooglePlayV3\" debug=\"2\"/>");
		Billing billing = Billing.last();

		assertEquals("GooglePlayV3", billing.getName());
		assertEquals("placeholder-public-key", billing.getParams().get("public_key"));
		assertEquals("placeholder-tstore-aid-lite", billing.getParams().get("aid"));
		assertEquals("Purchase cancelled", billing.getParams().get("cancelTitle"));
		// With debug set, billing is in debug mode and reports nothing owned.
		assertTrue(billing.isDebug());
		assertTrue(billing.getOwnedSkus().isEmpty());
	}

	@Test
	public void chartboostStartsWithItsKeysAndBackWithNoAdFinishes() throws Exception {
		MainActivity game = launchReady("<settings chartboost=\"true\"/>").get();
		Chartboost chartboost = Chartboost.last();

		assertEquals("placeholder-chartboost-app-id", chartboost.getAppId());
		assertEquals("placeholder-chartboost-signature", chartboost.getSignature());
		assertTrue(chartboost.isStarted());
		// With no ad showing, back is not taken by Chartboost and the activity finishes.
		game.onBackPressed();
		assertTrue(game.isFinishing());
	}

	@Test
	public void startRegistersPushAndAnalyticsAndOpensTheLiteTStore() throws Exception {
		// The session count is JVM-wide, so it is compared against its value before this launch.
		int sessions = Analytics.getActiveSessions();
		useSettings("<settings is_GP=\"true\" push_woosh=\"true\" tstore_version=\"true\" lite_version=\"true\" "
				+ "download_link=\"http://localhost:" + RESOURCES.getPort() + "/tstore\"/>");
		ActivityController<MainActivity> controller = launch();
		waitFor("the engine's start", () -> engineSaid("engine: started"));
		waitFor("the push registration", () -> "placeholder-pushwoosh-app-id".equals(PushService.getAppId()));

		// The last path the server saw is the link's /tstore path with a /800x480 segment appended
		// by the launch.
		assertEquals("/tstore/800x480", RESOURCES.getPaths().get(RESOURCES.getPaths().size() - 1));

		assertEquals("placeholder-pushwoosh-sender-id", PushService.getSenderId());
		assertEquals("TStore", Billing.last().getName());
		assertEquals("placeholder-tstore-aid-lite", Billing.last().getParams().get("aid"));
		assertEquals(sessions + 1, Analytics.getActiveSessions());
		// A new intent carrying the push extra must hand its message to the push service.
		controller.newIntent(new Intent().putExtra(PushService.EXTRA_MESSAGE, "harvest time"));
		assertTrue(PushService.getMessages().contains("harvest time"));

		// Taking the activity through pause, stop and destroy must end the analytics session this
		// launch opened.
		controller.pause().stop().destroy();
		assertEquals(sessions, Analytics.getActiveSessions());
	}

	@Test
	public void purchaseMessageNeedsEveryKeyAndSucceedsOnlyForKnownBillingWithCodeZero() throws Exception {
		// Every key is present and ErrorCode is the number 0, the baseline that succeeds.
		JSONObject json = new JSONObject("{\"Billing\":\"GooglePlayV3\",\"SKU\":\"coins_100\",\"Title\":\"Coins\","
				+ "\"PriceAmount\":\"0.99\",\"Price\":\"$0.99\",\"CurrencyCode\":\"USD\",\"Description\":\"100 coins\","
				+ "\"Data\":\"{}\",\"Signature\":\"sig\",\"ErrorMessage\":\"\",\"ErrorCode\":0}");
		assertTrue(PurchaseMessage.create(json).isSuccessful());
		assertTrue(PurchaseMessage.create(json.put("Billing", "Thumzap")).isSuccessful());
		assertFalse(PurchaseMessage.create(json.put("ErrorCode", 7)).isSuccessful());
		assertFalse(PurchaseMessage.create(json.put("Billing", "Other").put("ErrorCode", 0)).isSuccessful());

		// A copy is changed, so json keeps its numeric code; a non-numeric ErrorCode makes create
		// return null.
		assertNull(PurchaseMessage.create(new JSONObject(json.toString()).put("ErrorCode", "none")));
		// Dropping any one key, here ErrorMessage, also makes create return null.
		json.remove("ErrorMessage");
		assertNull(PurchaseMessage.create(json));
	}
}
