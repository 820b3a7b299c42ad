package com.telvinix.sf;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.telvinix.PostCallback;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's base activity: starts the native engine in a GLSurfaceView and offers the static
 * self() and post() to the calls the engine makes.
 */
public class MainActivity extends Activity implements PostCallback {
	private static MainActivity sSelf;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private GLSurfaceView mView;
	private int mBackBufferColorDepth = 16;
	private boolean mEngineStarted = false;

	private static native void nativeStart(String apkPath, String resourcesPath, String filesPath);

	private static native void nativeDrawFrame();

	private static native void nativeStop();

	public static MainActivity self() {
		return sSelf;
	}

	public static void post(Runnable runnable) {
		self().postToMainThread(runnable);
	}

	@Override
	public void postToMainThread(Runnable runnable) {
		mHandler.post(runnable);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sSelf = this;
		Init();
	}

	public File getExternalFilesDir() {
		return getExternalFilesDir(null);
	}

	protected void setBackBufferColorDepth(int depth) {
		mBackBufferColorDepth = depth;
	}

	/**
	 * Starts the engine: shows the view whose renderer drives it and hands it the APK (for
	 * assets/game.pack), the external files dir (resources and game.xml) and the files dir (saves/).
	 */
	protected void Init() {
		System.loadLibrary("engine");
		mView = new GLSurfaceView(this);
		if (mBackBufferColorDepth == 24) {
			mView.setEGLConfigChooser(8, 8, 8, 0, 16, 0);
		} else {
			mView.setEGLConfigChooser(5, 6, 5, 0, 16, 0);
		}
		mView.setRenderer(new GLSurfaceView.Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				gl.glViewport(0, 0, width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				nativeDrawFrame();
			}
		});
		setContentView(mView);
		nativeStart(getPackageResourcePath(), getExternalFilesDir().getPath(), getFilesDir().getPath());
		mEngineStarted = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mView != null) {
			mView.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mView != null) {
			mView.onResume();
		}
	}

	protected void onGameStopped() {
		nativeStop();
	}

	@Override
	protected void onDestroy() {
		if (mEngineStarted) {
			mEngineStarted = false;
			onGameStopped();
		}
		super.onDestroy();
	}
}
