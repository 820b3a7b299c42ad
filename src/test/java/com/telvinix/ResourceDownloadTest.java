/*
 * Checks the resource download step of the launch against the shared resources server. Its
 * getRanges() log grows by one entry per request, and the tests use it to count requests. Most
 * tests write a game.xml whose download_link points at that server, launch, and inspect the
 * external files dir. After a good download the dir holds the unpacked placeholder file and a
 * version.txt of "1", and resources.zip is removed. Other cases cover settings that can't be
 * parsed, a transfer cut short and resumed with a Range header, bytes on disk that a full body
 * replaces, and the dialog shown without Wi-Fi.
 */
package com.telvinix;

import static com.telvinix.GameTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import com.telvinix.FarmFrenzy3.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.servers.ResourcesServer;

@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadTest {

	@Test
	public void launchDownloadsUnpacksAndStartsTheEngine() throws Exception {
		useSettings("<settings download_link=\"" + resourcesLink() + "\"/>");
		int requests = RESOURCES.getRanges().size();
		launch();
		waitFor("the engine's start", () -> engineSaid("engine: started"));

		// A fresh download takes exactly one request.
		assertEquals(requests + 1, RESOURCES.getRanges().size());
		File dir = externalFilesDir();
		assertTrue(new File(dir, ResourcesServer.PLACEHOLDER_NAME).isFile());
		assertEquals("1", new String(Files.readAllBytes(new File(dir, "version.txt").toPath())).trim());
		assertFalse(new File(dir, "resources.zip").exists());
		// The engine's first recorded line, its start line, must carry the external files dir as
		// its resources path.
		assertTrue(ENGINE.get(0).contains("resources=" + dir.getPath()));
	}

	@Test
	public void flagHoldingThisVersionStartsTheEngineWithNoRequest() throws Exception {
		useSettings("<settings download_link=\"" + resourcesLink() + "\"/>");
		// Writing "1" to version.txt by hand does what launchReady does; the engine then starts
		// inside launch() itself, so the assertion needs no waitFor.
		FileWriter flag = new FileWriter(new File(externalFilesDir(), "version.txt"));
		flag.write("1");
		flag.close();
		int requests = RESOURCES.getRanges().size();
		launch();

		assertTrue(engineSaid("engine: started"));
		assertEquals(requests, RESOURCES.getRanges().size());
	}

	@Test
	public void unparsableSettingsShowTheErrorDialog() throws Exception {
		// Truncated XML that can't be parsed; the launch must stop at an "Error" dialog without
		// starting the engine.
		useSettings("<settings download_link=");
		launch();
		waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(engineSaid("engine: started"));
	}

	@Test
	public void brokenDownloadOffersRetryThatResumesFromTheBytesOnDisk() throws Exception {
		useSettings("<settings download_link=\"" + resourcesLink() + "\"/>");
		// The server cuts its next response after 100000 bytes, which is exactly what is left in
		// resources.zip when the Retry dialog appears.
		RESOURCES.breakNextAfter(100000);
		int requests = RESOURCES.getRanges().size();
		launch();
		waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(100000, new File(externalFilesDir(), "resources.zip").length());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the engine's start", () -> engineSaid("engine: started"));

		// The Retry request asks for "bytes=100000-", an open range starting at the byte count
		// already on disk; it is the third request since launch, two others having come before it.
		assertEquals("bytes=100000-", RESOURCES.getRanges().get(requests + 2));
		assertTrue(new File(externalFilesDir(), ResourcesServer.PLACEHOLDER_NAME).isFile());
	}

	@Test
	public void bytesOnDiskThatAFullBodyFollowsAreDropped() throws Exception {
		File placeholder = new File(externalFilesDir(), ResourcesServer.PLACEHOLDER_NAME);
		// Two rounds: 2 MiB (2097152 bytes) of zeros, then 100000. With ranges ignored the server
		// answers with the full body, so the launch must drop the zeros rather than append to
		// them, or unpacking would fail.
		for (int junk : new int[] { 2 * 1024 * 1024, 100000 }) {
			useSettings("<settings download_link=\"" + resourcesLink() + "\"/>");
			// useSettings removes neither file, so each round deletes version.txt and the
			// placeholder to force a real download.
			new File(externalFilesDir(), "version.txt").delete();
			placeholder.delete();
			FileOutputStream archive = new FileOutputStream(new File(externalFilesDir(), "resources.zip"));
			archive.write(new byte[junk]);
			archive.close();
			// Restored in finally so a failure here doesn't leave later tests with a server that
			// ignores ranges.
			RESOURCES.ignoreRanges(true);
			try {
				launch();
				waitFor("the engine's start", () -> engineSaid("engine: started"));
			} finally {
				RESOURCES.ignoreRanges(false);
			}
			assertTrue(placeholder.isFile());
		}
	}

	@Test
	public void withoutWifiTheDialogOffersSettingsMobileDataAndExit() throws Exception {
		useSettings("<settings check_wifi=\"true\" download_link=\"" + resourcesLink() + "\"/>");
		ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Wi-Fi is marked disconnected; with check_wifi on, the launch shows the dialog at once
		// instead of downloading, so it can be read right after launch().
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		int requests = RESOURCES.getRanges().size();
		MainActivity activity = launch().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		assertEquals("Wi-Fi settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Use mobile data", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		Button exit = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Exit", exit.getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		// The Exit button was taken before the settings click, so it is still at hand after that
		// click.
		exit.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// No request reaches the server at any point while the dialog is handled.
		assertEquals(requests, RESOURCES.getRanges().size());
	}
}
