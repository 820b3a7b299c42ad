/*
 * Works as a chain of static calls over shared static state. init() stores the settings.
 * checkResources() either reports success at once or swaps in the download layout, possibly goes
 * through the Wi-Fi dialog first, and then starts DownloadThread. The thread's reports arrive in
 * sDownloadStateCallback on the thread's side and reach the views through runOnUiThread. Every
 * failure ends in a retry-or-exit dialog.
 */
package com.telvinix.resourcesmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvinix.TelvinixException;
import com.telvinix.diag.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Makes sure the game's resources are in place: when the version flag does not hold this app's
 * version, it shows the download screen, fetches the resources archive with DownloadThread,
 * unpacks it into the resources path and writes the flag.
 */
public class ResourcesManager {

	/**
	 * downloadSucessfull() comes either at once, when the flag matches, or after unpacking;
	 * downloadFailed() comes only when the user picks exit in a dialog.
	 */
	public interface ResourceManagerCallback {
		void downloadSucessfull();

		void downloadFailed();
	}

	private static final String TAG = "TelvinixResources";
	private static final String ARCHIVE_NAME = "resources.zip";
	private static final int WIFI_SETTINGS_REQUEST = 0x7e51;

	private static String sLink;
	private static String sPath;
	private static String sVersionFlagName;
	private static boolean sCheckWifi;
	private static Activity sActivity;
	private static ResourceManagerCallback sCallback;
	private static DownloadThread sDownloadThread;
	/**
	 * Holds the length the server reported, so downloadComplete() can tell a short file from a
	 * finished one. It is reset to 0 before each download so a value left from an earlier attempt
	 * cannot fail that check.
	 */
	private static long sContentLength;
	private static TextView sPercentsView;
	private static ProgressBar sProgressBar;

	/**
	 * Must run before checkResources(), since every later step reads these fields and sActivity
	 * also hosts the layout and the dialogs.
	 */
	public static void init(String link, String path, String versionFlagName, boolean isMarket, boolean checkWifi,
			String publicKey, Activity activity, ResourceManagerCallback callback) {
		sLink = link;
		sPath = path;
		sVersionFlagName = versionFlagName;
		sCheckWifi = checkWifi;
		sActivity = activity;
		sCallback = callback;
	}

	/**
	 * Call this on the UI thread: it replaces the activity's content view and looks up the new
	 * layout's views, which the download callbacks update later.
	 */
	public static void checkResources() {
		if (isVersionFlagValid()) {
			sCallback.downloadSucessfull();
			return;
		}
		sActivity.setContentView(R.layout.download_resources);
		sPercentsView = (TextView) sActivity.findViewById(R.id.textDownloadPercents);
		sProgressBar = (ProgressBar) sActivity.findViewById(R.id.progressBarDownload);
		sPercentsView.setText(R.string.download_suggestion);
		if (sCheckWifi && !isWifiConnected()) {
			showWifiDialog();
		} else {
			startDownload();
		}
	}

	/**
	 * Ignores resultCode and data. Only the live Wi-Fi state decides, so the dialog comes back
	 * until Wi-Fi connects or the user picks another button.
	 */
	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WIFI_SETTINGS_REQUEST) {
			if (isWifiConnected()) {
				startDownload();
			} else {
				showWifiDialog();
			}
		}
	}

	private static String getAppVersion() {
		try {
			return String.valueOf(sActivity.getPackageManager().getPackageInfo(sActivity.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Reads only the first whitespace-separated token, so a trailing newline does not matter; for
	 * example versionCode 42 matches a file holding "42\n". A missing, unreadable or different
	 * flag means the resources are fetched again.
	 */
	private static boolean isVersionFlagValid() {
		File flag = new File(sPath, sVersionFlagName);
		if (!flag.exists()) {
			return false;
		}
		try {
			Scanner scanner = new Scanner(flag);
			String version = scanner.hasNext() ? scanner.next() : "";
			scanner.close();
			return version.equals(getAppVersion());
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean isWifiConnected() {
		ConnectivityManager manager = (ConnectivityManager) sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	/**
	 * The dialog cannot be cancelled, so the user has to choose one of three buttons. Settings
	 * returns through handleActivityResult(), the second button downloads on the current
	 * connection, and exit reports downloadFailed().
	 */
	private static void showWifiDialog() {
		new AlertDialog.Builder(sActivity).setTitle(R.string.no_wifi_connection).setMessage(R.string.loader_wifi_message)
				.setCancelable(false)
				.setPositiveButton(R.string.wifi_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sActivity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), WIFI_SETTINGS_REQUEST);
					}
				}).setNeutralButton(R.string.internet3g_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startDownload();
					}
				}).setNegativeButton(R.string.exit_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sCallback.downloadFailed();
					}
				}).show();
	}

	private static void showErrorDialog(int messageId) {
		new AlertDialog.Builder(sActivity).setTitle(R.string.error_dialog_caption).setMessage(messageId)
				.setCancelable(false)
				.setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sPercentsView.setText(R.string.retry_downloading);
						startDownload();
					}
				}).setNegativeButton(R.string.exit_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sCallback.downloadFailed();
					}
				}).show();
	}

	/**
	 * The directory is checked after mkdirs() instead of by its return value, because mkdirs()
	 * returns false for a directory that already exists.
	 */
	private static void startDownload() {
		File dir = new File(sPath);
		dir.mkdirs();
		if (!dir.isDirectory() || !dir.canWrite()) {
			showErrorDialog(R.string.no_memory_message);
			return;
		}
		sContentLength = 0;
		try {
			sDownloadThread = new DownloadThread(sLink, dir, ARCHIVE_NAME, sDownloadStateCallback);
		} catch (TelvinixException e) {
			showErrorDialog(R.string.network_connection_error_ko);
			return;
		}
		sDownloadThread.start();
	}

	/**
	 * Runs on DownloadThread's thread, so all view and dialog work is posted to the UI thread.
	 * sContentLength is written and read on this same thread.
	 */
	private static final DownloadStateCallback sDownloadStateCallback = new DownloadStateCallback() {
		public void startDownload(final long contentLength) {
			// For example, 300 MB announced with 200 MB usable stops the thread and shows the
			// out-of-space dialog.
			if (contentLength > new File(sPath).getUsableSpace()) {
				sActivity.runOnUiThread(new Runnable() {
					public void run() {
						sDownloadThread.stop();
						showErrorDialog(R.string.no_free_memory_message);
					}
				});
			} else {
				sActivity.runOnUiThread(new Runnable() {
					public void run() {
						sPercentsView.setText(R.string.loader_checking_progress);
					}
				});
			}
		}

		public void downloadProgress(final long downloaded, final long contentLength) {
			sContentLength = contentLength;
			sActivity.runOnUiThread(new Runnable() {
				public void run() {
					// With 5,242,880 of 20,971,520 bytes, the long arithmetic gives 25 percent; a
					// length of 0 or less shows 0. Megabytes are floats, so 5,242,880 / 1,048,576
					// shows 5.0.
					int percents = contentLength > 0 ? (int) (downloaded * 100 / contentLength) : 0;
					float megabyte = 1024 * 1024;
					sPercentsView.setText(sActivity.getString(R.string.loader_downloading_progress, percents) + "\n"
							+ sActivity.getString(R.string.loader_megabytes, downloaded / megabyte, contentLength / megabyte));
					sProgressBar.setProgress(percents);
				}
			});
		}

		public void downloadComplete() {
			final File archive = new File(sPath, ARCHIVE_NAME);
			// When no length was reported, sContentLength is 0 and any file passes this check.
			if (archive.length() < sContentLength) {
				// The connection broke off: the bytes on disk stay for the retry to resume from.
				onError();
				return;
			}
			sActivity.runOnUiThread(new Runnable() {
				public void run() {
					sPercentsView.setText(R.string.loader_unpacking_progress);
				}
			});
			// The flag is written only after every entry is unpacked, so an interrupted unpack
			// leaves no flag and the next check downloads again. On failure the archive is
			// deleted, so the retry fetches a whole new copy.
			try {
				unpack(archive, new File(sPath));
				FileWriter flag = new FileWriter(new File(sPath, sVersionFlagName));
				flag.write(getAppVersion());
				flag.close();
				archive.delete();
			} catch (IOException e) {
				Log.e(TAG, "Can't unpack resources: " + e.getMessage());
				archive.delete();
				onError();
				return;
			}
			sActivity.runOnUiThread(new Runnable() {
				public void run() {
					sCallback.downloadSucessfull();
				}
			});
		}

		public void onError() {
			sActivity.runOnUiThread(new Runnable() {
				public void run() {
					showErrorDialog(R.string.network_connection_error_ko);
				}
			});
		}
	};

	/**
	 * Rebuilds the archive's tree under dir and creates parent directories even when a file's
	 * directory entry is missing or comes later. Each entry is read until ZipInputStream returns
	 * -1 at that entry's end, and existing files are overwritten.
	 */
	private static void unpack(File archive, File dir) throws IOException {
		ZipInputStream zip = new ZipInputStream(new FileInputStream(archive));
		try {
			byte[] buffer = new byte[16384];
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File target = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					int n;
					while ((n = zip.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			zip.close();
		}
	}
}
