/*
 * Manual launch run rather than an assertion test. It starts a resources server on fixed port
 * 8765, creates the activity, and logs each change of the download-percent text as a "screen:"
 * line. It then saves a 480x800 snapshot of the download layout and resumes the activity. Finally
 * it pumps the main looper until the content's first child is a GLSurfaceView or 30 seconds pass.
 * Native graphics mode is what gives the saved snapshot real pixels. Nothing is asserted; the
 * printed lines show how far the launch got.
 */
package com.telvinix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvinix.FarmFrenzy3.MainActivity;
import com.telvinix.resourcesmanager.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.servers.ResourcesServer;

/**
 * Starts the game as the host would: the resources stand-in server on the port the shipped
 * game.xml names, then the launcher activity with the shipped settings. Prints what the download
 * screen shows until the engine starts, and saves that screen as target/launch.png.
 * Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		ResourcesServer server = new ResourcesServer(8765);
		// Only create() runs here, so the text listener and snapshot are in place before start and
		// resume let the download move on.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity activity = controller.get();
		TextView percents = activity.findViewById(R.id.textDownloadPercents);
		System.out.println("screen: " + percents.getText());
		percents.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable text) {
				System.out.println("screen: " + text.toString().replace('\n', ' '));
			}
		});
		// Taken right after create, so the image shows the download screen's first state, not a
		// later one.
		save(activity.findViewById(R.id.download_layout), new File("target/launch.png"));
		controller.start().resume().visible();

		ViewGroup content = activity.findViewById(android.R.id.content);
		long end = System.currentTimeMillis() + 30000;
		// The loop stops on whichever comes first; if the deadline wins, the class name printed
		// below shows what the screen was left on instead of the GL view.
		while (!(content.getChildAt(0) instanceof GLSurfaceView) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("screen: " + content.getChildAt(0).getClass().getSimpleName());
		server.stop();
	}

	private static void save(View view, File file) throws Exception {
		// EXACTLY specs force a 480x800 layout whatever the view's own layout params, matching the
		// bitmap size so the draw fills it.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + file.getPath());
	}
}
