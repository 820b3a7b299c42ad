/*
 * Exercises tweeting from the game against the local Twitter server that GameTestSupport sets up.
 * A tweet sent while signed out first opens a browser on the server's authorize page.
 * signInInBrowser plays that browser: it fetches the page without following redirects and hands
 * the Location callback back to the activity as a new VIEW intent. The pending tweet is then
 * posted, and the engine reports "onTweet <code>". Posted texts are read by index from
 * TWITTER.getPosted(), whose size is taken at the start of each test because the list spans the
 * JVM. A missing photo and a refused update both report -1.
 */
package com.telvinix;

import static com.telvinix.GameTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.telvinix.FarmFrenzy3.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	private static final String GOOGLE_PLAY = "<settings is_GP=\"true\"/>";

	/** Plays the browser: opens the authorize page the app asked for and hands its redirect back. */
	private static void signInInBrowser(ActivityController<MainActivity> controller) throws Exception {
		waitFor("the browser", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The URL itself is the assertion message, so a failure shows where the browser was sent.
		assertTrue(browser.getDataString(), browser.getDataString().startsWith(TWITTER.getBaseUrl() + "oauth/authorize?oauth_token="));
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		page.setInstanceFollowRedirects(false);
		String callback = page.getHeaderField("Location");
		assertTrue(callback.startsWith("twitter_scheme://twitter_host?oauth_token="));
		// Delivering the callback as a new intent completes the sign-in and lets the pending tweet
		// go out.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
	}

	@Test
	public void signedOutTweetSignsInThroughTheCallbackThenPostsAtOnce() throws Exception {
		ActivityController<MainActivity> controller = launchReady(GOOGLE_PLAY);
		int posted = TWITTER.getPosted().size();

		assertTrue(MainActivity.sendTweet("first", 7));
		signInInBrowser(controller);
		waitFor("the tweet's outcome", () -> engineSaid("engine: onTweet 7"));
		assertEquals("first", TWITTER.getPosted().get(posted));

		assertTrue(MainActivity.sendTweet("again", 9));
		waitFor("the second tweet's outcome", () -> engineSaid("engine: onTweet 9"));
		assertEquals("again", TWITTER.getPosted().get(posted + 1));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void photoUnderTheFilesDirIsPostedWithItsText() throws Exception {
		ActivityController<MainActivity> controller = launchReady(GOOGLE_PLAY);
		FileOutputStream photo = new FileOutputStream(new File(controller.get().getFilesDir(), "shot.png"));
		// Four bytes, a PNG-style signature, are enough for the file to exist; the server records
		// the text with " +photo" appended when a photo comes with it.
		photo.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		photo.close();
		int posted = TWITTER.getPosted().size();

		assertTrue(MainActivity.sendTweetWithPhoto("shot.png", "second", 8));
		signInInBrowser(controller);
		waitFor("the photo's outcome", () -> engineSaid("engine: onTweet 8"));
		assertEquals("second +photo", TWITTER.getPosted().get(posted));
	}

	@Test
	public void missingPhotoAndRefusedUpdateReportFailure() throws Exception {
		ActivityController<MainActivity> controller = launchReady(GOOGLE_PLAY);

		// A missing file makes sendTweetWithPhoto return false at once, and the engine still hears
		// -1.
		assertFalse(MainActivity.sendTweetWithPhoto("absent.png", "none", 5));
		waitFor("the missing photo's failure", () -> engineSaid("engine: onTweet -1"));

		// Cleared so the -1 from the missing photo cannot satisfy the next wait.
		ENGINE.clear();
		TWITTER.failUpdates(true);
		try {
			assertTrue(MainActivity.sendTweet("refused", 6));
			signInInBrowser(controller);
			waitFor("the refused tweet's failure", () -> engineSaid("engine: onTweet -1"));
		} finally {
			TWITTER.failUpdates(false);
		}
		// A refused update reports -1 and never its own code 6.
		assertFalse(engineSaid("engine: onTweet 6"));
	}
}
