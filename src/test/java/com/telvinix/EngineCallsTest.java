/*
 * Robolectric tests that call the game's static MainActivity entry points and check the intents,
 * dialogs, files and teardown they cause. Each test first prepares the activity with launchReady()
 * and a settings XML. nextStarted() then reads which activity was started.
 */
package com.telvinix;

import static com.telvinix.GameTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.alawar.AlawarSubscriber.SubscriberActivity;
import com.telvinix.FarmFrenzy3.MainActivity;
import com.telvinix.offers.manager.OffersManager;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.billing.Billing;

@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {

	/**
	 * Drains the main looper first, because posted calls start their activity only when they run.
	 * Returns null when nothing was started, and several asserts rely on that.
	 */
	private static Intent nextStarted() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Returns the rateLink extra, or null when these settings start no rating screen.
	 */
	private static String rateLinkFor(String settings) throws Exception {
		launchReady(settings);
		MainActivity.rateMyApp("Rate us", "Enjoying the farm?", "No", "Rate", "Later");
		Intent rate = nextStarted();
		return rate == null ? null : rate.getStringExtra("rateLink");
	}

	@Test
	public void urlAndShopCallsStartTheirIntents() throws Exception {
		launchReady("<settings/>");
		MainActivity.openURL("http://example.org/x");
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.org/x", view.getDataString());

		MainActivity.openShop("123");
		Intent shop = nextStarted();
		assertEquals("com.bn.sdk.shop.details", shop.getAction());
		assertEquals("123", shop.getStringExtra("product_details_ean"));
	}

	@Test
	public void rateMyAppShowsTheTextsAndOkOpensTheStoreLink() throws Exception {
		launchReady("<settings rate_my_app=\"true\"/>");
		MainActivity.rateMyApp("Rate us", "Enjoying the farm?", "No", "Rate", "Later");
		Intent rate = nextStarted();
		// The screen is built from the exact intent the game started, so the texts checked below
		// must arrive through its extras.
		RateMyAppActivity screen = Robolectric.buildActivity(RateMyAppActivity.class, rate).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate us", shadowOf(dialog).getTitle().toString());
		assertEquals("Enjoying the farm?", shadowOf(dialog).getMessage().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("market://details?id=com.telvinix.FarmFrenzy3", nextStarted().getDataString());
		assertTrue(screen.isFinishing());

		// A second screen built from the same intent checks the remind path: it closes the screen
		// and starts nothing.
		RateMyAppActivity reminded = Robolectric.buildActivity(RateMyAppActivity.class, rate).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Drained so the button's listener has run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(reminded.isFinishing());
		assertNull(nextStarted());
	}

	@Test
	public void rateLinkFollowsTheStoreAndNothingOpensWithoutRateMyApp() throws Exception {
		// Each store flag yields its own link. Without rate_my_app the call opens nothing and the
		// helper returns null.
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.telvinix.FarmFrenzy3",
				rateLinkFor("<settings rate_my_app=\"true\" kindle_version=\"true\"/>"));
		assertEquals("http://www.barnesandnoble.com/s/?store=allproducts&keyword=2940000000001",
				rateLinkFor("<settings rate_my_app=\"true\" nook_version=\"true\" EAN=\"2940000000001\"/>"));
		assertNull(rateLinkFor("<settings/>"));
	}

	@Test
	public void subscribeRefusesAnEmptyAddress() throws Exception {
		launchReady("<settings/>");
		MainActivity.subscribe("game");
		Intent subscribe = nextStarted();
		assertEquals("game", subscribe.getStringExtra(SubscriberActivity.EXTRA_GAME_NAME));
		SubscriberActivity screen = Robolectric.buildActivity(SubscriberActivity.class, subscribe).setup().get();
		// The fields are found by position: child 1 is the address box and child 2 is the send
		// button, so reordering the form breaks this test.
		ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		EditText email = (EditText) form.getChildAt(1);
		Button send = (Button) form.getChildAt(2);

		// An empty address must set an error and keep the form open; a filled one finishes it.
		send.performClick();
		assertFalse(screen.isFinishing());
		assertNotNull(email.getError());

		email.setText("player@example.org");
		send.performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void saveCopiesTheSavesAwayAndRestoreBringsThemBack() throws Exception {
		File saves = new File(RuntimeEnvironment.getApplication().getFilesDir(), "saves");
		saves.mkdirs();
		FileWriter slot = new FileWriter(new File(saves, "slot1.sav"));
		slot.write("farm level 7");
		slot.close();
		File backups = Files.createTempDirectory("backups").toFile();

		// Saving copies the saves into a new subfolder of the given path, so exactly one entry
		// appears and it holds slot1.sav.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.telvinix.SAVE").putExtra("path", backups.getPath()));
		shadowOf(Looper.getMainLooper()).idle();
		File[] saved = backups.listFiles();
		assertEquals(1, saved.length);
		assertEquals("farm level 7", new String(Files.readAllBytes(new File(saved[0], "slot1.sav").toPath())));

		// Deleting the save first shows that the restore, not the old file, supplies the contents.
		new File(saves, "slot1.sav").delete();
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.telvinix.RESTORE").putExtra("path", saved[0].getPath()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("farm level 7", new String(Files.readAllBytes(new File(saves, "slot1.sav").toPath())));
	}

	@Test
	public void backFinishesAndTheGameStopDisposesBillingAndOffersAndStopsTheEngine() throws Exception {
		// Opening GooglePlayV3 billing and the test offers gives the teardown checks something to
		// close.
		ActivityController<MainActivity> controller = launchReady("<settings billing_name=\"GooglePlayV3\" offers_name=\"test\"/>");
		controller.get().onBackPressed();
		assertTrue(controller.get().isFinishing());

		// Destroy must stop the engine, close the billing and dispose the offers. After that,
		// showOffer() returns early and starts nothing.
		controller.pause().stop().destroy();
		assertTrue(engineSaid("engine: stopped"));
		assertFalse(Billing.last().isOpen());
		OffersManager.showOffer(true);
		assertNull(nextStarted());
	}
}
