package com.telvinix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	/**
	 * Returns the application's string resource of that name, or null when there is none.
	 */
	public static String getStringResource(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		if (id == 0) {
			return null;
		}
		return context.getString(id);
	}

	/**
	 * Copies the asset file to dir/name, replacing what is there.
	 */
	public static void unpackAssetsFile(String name, Context context, File dir) throws IOException {
		dir.mkdirs();
		InputStream in = context.getAssets().open(name);
		OutputStream out = new FileOutputStream(new File(dir, name));
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * True when the screen's longer side is at least 1024 pixels.
	 */
	public static boolean isHdDevice(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return Math.max(dm.widthPixels, dm.heightPixels) >= 1024;
	}

	/**
	 * Decodes the image file; a relative path is taken under the application's files dir. Returns
	 * null when the file cannot be read or decoded.
	 */
	public static Bitmap getImageBitmap(String path, Context context) {
		File file = new File(path);
		if (!file.isAbsolute()) {
			file = new File(context.getFilesDir(), path);
		}
		if (!file.canRead()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}
}
