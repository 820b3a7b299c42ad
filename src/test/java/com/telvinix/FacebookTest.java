/*
 * Drives the game's Facebook sharing calls after a launch with ready resources, and checks both
 * what the engine is told and which Graph request ran. Each request completes later on the main
 * looper. Each test therefore waits for the engine line "onFacebookShared <code>", whose code is
 * the one passed to the share call. It then reads the newest entry of Request.getExecuted() for
 * its graph path and message. Posting can be switched off globally through
 * ShareToFacebook.allowPost, and the last test restores it in a finally block so later tests can
 * still share.
 */
package com.telvinix;

import static com.telvinix.GameTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.telvinix.FarmFrenzy3.MainActivity;
import com.telvinix.facebook.ShareToFacebook;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private static final String GOOGLE_PLAY = "<settings is_GP=\"true\"/>";

	/**
	 * The executed list is static and grows across every test in the JVM, so only its last entry
	 * belongs to the share just made; on an empty list get(-1) throws IndexOutOfBoundsException.
	 */
	private static Request lastRequest() {
		List<Request> executed = Request.getExecuted();
		return executed.get(executed.size() - 1);
	}

	/**
	 * Launches the game, then writes a real 8x8 PNG into the app's files dir so the photo path has
	 * something decodable; the File is returned so its path can be passed to shareImage.
	 */
	private static File launchWithImage() throws Exception {
		File image = new File(launchReady(GOOGLE_PLAY).get().getFilesDir(), "shot.png");
		FileOutputStream out = new FileOutputStream(image);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return image;
	}

	@Test
	public void textShareRunsAStatusUpdateAndReportsItsCode() throws Exception {
		launchReady(GOOGLE_PLAY);

		ShareToFacebook.share("hello", 3);
		waitFor("the share's report", () -> engineSaid("engine: onFacebookShared 3"));

		assertEquals("me/feed", lastRequest().getGraphPath());
		assertEquals("hello", lastRequest().getParameters().getString("message"));
	}

	@Test
	public void imageShareUploadsThePhotoAndFallsBackToTextWhenUnreadable() throws Exception {
		File image = launchWithImage();

		ShareToFacebook.shareImage(image.getPath(), "look", 4);
		waitFor("the photo's report", () -> engineSaid("engine: onFacebookShared 4"));
		assertEquals("me/photos", lastRequest().getGraphPath());
		assertEquals("look", lastRequest().getParameters().getString("message"));

		// "absent.png" is a relative path with no file behind it, so the image can't be read and
		// the share is expected to fall back to a me/feed status update carrying the same text.
		ShareToFacebook.shareImage("absent.png", "plain", 5);
		waitFor("the fallback's report", () -> engineSaid("engine: onFacebookShared 5"));
		assertEquals("me/feed", lastRequest().getGraphPath());
		assertEquals("plain", lastRequest().getParameters().getString("message"));
	}

	@Test
	public void photoUploadWithoutASessionReportsAuthenticationAndPermissionErrors() throws Exception {
		File image = launchWithImage();

		// The chosen category applies to one request only, because executeAsync resets it to
		// CLIENT after use; each of the two shares therefore sets its own, and both must still
		// report their code.
		Request.answerNextWith(FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION);
		ShareToFacebook.shareImage(image.getPath(), "look", 7);
		waitFor("the report after reopen", () -> engineSaid("engine: onFacebookShared 7"));
		Request.answerNextWith(FacebookRequestError.Category.PERMISSION);
		ShareToFacebook.shareImage(image.getPath(), "look", 8);
		waitFor("the report after permission", () -> engineSaid("engine: onFacebookShared 8"));
	}

	@Test
	public void withPostingNotAllowedImagesAreNotSharedAndStorePagesOpen() throws Exception {
		ShareToFacebook.allowPost(false);
		try {
			launchReady(GOOGLE_PLAY);
			// Counted after the launch, so any requests made while launching are not mistaken for
			// the share's.
			int executed = Request.getExecuted().size();
			ShareToFacebook.shareImage("shot.png", "look", 6);
			// Idling runs anything shareImage posted to the main looper, so a request it made
			// would already be in the list when the sizes are compared.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(executed, Request.getExecuted().size());

			ShareToFacebook.openMarketPage();
			assertEquals("market://details?id=com.facebook.katana",
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
			MainActivity.openMarketPage("a.b");
			assertEquals("market://details?id=a.b",
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		} finally {
			ShareToFacebook.allowPost(true);
		}
	}
}
