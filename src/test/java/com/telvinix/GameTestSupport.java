/*
 * Shared fixture for the game's Robolectric tests. Its static block starts the resources and
 * Twitter servers on free ports and points the twitter4j client's OAuth and REST URLs at the
 * latter. It also wraps System.out so that every println line starting with "engine: " is also
 * kept in ENGINE. Tests call useSettings or launchReady before launching, then call waitFor with
 * engineSaid to pump the main looper until the engine reports. These statics live for the whole
 * JVM, so callers read counts before acting and compare against them.
 */
package com.telvinix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.telvinix.FarmFrenzy3.MainActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.servers.ResourcesServer;
import standin.servers.TwitterServer;

/**
 * Starts the stand-in servers once, records the engine stand-in's lines and launches the game with
 * the settings a test gives.
 */
public class GameTestSupport {
	public static final ResourcesServer RESOURCES;
	public static final TwitterServer TWITTER;
	/** The lines the engine stand-in printed, oldest first. */
	public static final List<String> ENGINE = Collections.synchronizedList(new ArrayList<String>());

	static {
		try {
			// Port 0 lets the OS pick a free port; resourcesLink and the tests read the chosen one
			// back from the server.
			RESOURCES = new ResourcesServer(0);
			TWITTER = new TwitterServer(0);
		} catch (IOException e) {
			// A static initializer can't throw a checked exception, so the IOException is wrapped;
			// if it fails, every class touching GameTestSupport fails to initialise.
			throw new IllegalStateException(e);
		}
		String twitter = TWITTER.getBaseUrl();
		// System properties named for twitter4j's configuration keys, so its client talks to the
		// local server instead of the public endpoints.
		System.setProperty("twitter4j.oauth.requestTokenURL", twitter + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", twitter + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", twitter + "oauth/access_token");
		System.setProperty("twitter4j.restBaseURL", twitter + "1.1/");
		// Autoflush is on, and only println(String) is intercepted; text written through print or
		// other println overloads reaches the console but is not recorded.
		System.setOut(new PrintStream(System.out, true) {
			@Override
			public void println(String line) {
				if (line != null && line.startsWith("engine: ")) {
					ENGINE.add(line);
				}
				super.println(line);
			}
		});
	}

	public static String resourcesLink() {
		return "http://localhost:" + RESOURCES.getPort() + "/resources.zip";
	}

	public static File externalFilesDir() {
		return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	/**
	 * Makes the next launch read a game.xml with these settings instead of the shipped one.
	 */
	public static void useSettings(String settings) throws Exception {
		File dir = externalFilesDir();
		// FileWriter throws if the directory is missing, so it is created first.
		dir.mkdirs();
		FileWriter xml = new FileWriter(new File(dir, "game.xml"));
		xml.write(settings);
		xml.close();
		// An empty .loadmain marker is placed next to game.xml; createNewFile leaves an existing
		// one untouched.
		new File(dir, ".loadmain").createNewFile();
		// Resets three private static flags on MainActivity so an earlier launch's values don't
		// carry over; setBoolean(null, ...) works only while the fields stay static, and a rename
		// makes getDeclaredField throw NoSuchFieldException.
		for (String flag : new String[] { "isRateMyApp", "isDebugMode", "isChartboost" }) {
			Field field = MainActivity.class.getDeclaredField(flag);
			field.setAccessible(true);
			field.setBoolean(null, false);
		}
		// engineSaid then sees only lines from the launch that follows.
		ENGINE.clear();
	}

	/** Launches with the resources already in place, so the engine starts at once. */
	public static ActivityController<MainActivity> launchReady(String settings) throws Exception {
		useSettings(settings);
		// A version.txt holding "1" is what the download tests treat as resources already in
		// place, so the launch skips the download and starts the engine directly.
		FileWriter flag = new FileWriter(new File(externalFilesDir(), "version.txt"));
		flag.write("1");
		flag.close();
		return launch();
	}

	public static ActivityController<MainActivity> launch() {
		// setup() takes the activity through create, start, post-create, resume and visible in one
		// call.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Each pass idles the main looper before testing the condition, so callbacks posted since
		// the last pass have run; the deadline is checked only after a failed check, and each pass
		// waits 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	public static boolean engineSaid(String prefix) {
		// Iterating a synchronized list needs the list's own lock, since the wrapped println may
		// add lines from another thread.
		synchronized (ENGINE) {
			for (String line : ENGINE) {
				if (line.startsWith(prefix)) {
					return true;
				}
			}
		}
		return false;
	}
}
