/*
 * Shares text and photos to Facebook through the Facebook SDK, keeping all state in static fields
 * shared by every call. start must run first: it stores the activity and callbacks and, when
 * posting is allowed, creates a UiLifecycleHelper that the lifecycle methods forward to. share and
 * shareImage move onto the main thread through PostCallback and try the native share dialog. If
 * that dialog is unavailable they fall back to Graph requests in postToWall and publishPhoto.
 * publishPhoto can retry once after reopening the session or requesting publish permissions,
 * passing exitOnError as true so a second failure stops the chain.
 */
package com.telvinix.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.telvinix.GoogleMarketAppDetails;
import com.telvinix.PostCallback;
import com.telvinix.Utils;
import com.telvinix.diag.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareToFacebook {
	/**
	 * Package name handed to the market page helper when the Facebook app is reported missing.
	 */
	private static final String APP_PACKAGE_NAME = "com.facebook.katana";
	private static final String[] READ_PERMISSIONS = new String[] { "user_photos", "photo_upload" };
	/**
	 * haveEnoughPermissionsToPost fails unless the session holds every entry here, and
	 * requestPublishPermission asks for all of them.
	 */
	static final String[] PUBLISH_PERMISSIONS = new String[] { "publish_actions", "publish_stream" };
	private static final String TAG = "facebook";
	/**
	 * Backs isFacebookAppInstalled and changes only through allowPost, so "installed" here means
	 * "posting allowed".
	 */
	private static boolean sIsAllowed = true;
	public static boolean sIsAppInstalled;
	/**
	 * Session used for photo upload and permission requests; publishPhoto closes it and sets it to
	 * null on an authentication error.
	 */
	static Session sSession = null;

	static Activity sActivity;
	static FacebookCallback sFacebookCallback = null;
	private static PostCallback sPostCallback;
	private static UiLifecycleHelper sHelper;
	private static String messageToPost;
	private static String imageToPost;
	private static boolean sImagePostFlag = false;

	/**
	 * Must run before any share method, since those dereference sActivity and sPostCallback. The
	 * helper is built only when the allow flag is set, so otherwise the lifecycle forwards below
	 * do nothing.
	 */
	public static void start(Activity activity, String app_id, PostCallback callback, FacebookCallback facebookCallback) {
		sActivity = activity;
		sPostCallback = callback;
		sFacebookCallback = facebookCallback;
		sIsAppInstalled = isFacebookAppInstalled();

		if (sIsAppInstalled) {
			sHelper = new UiLifecycleHelper(sActivity, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					Log.v(TAG, "UI helper callback. Session: " + session.toString());
				}
			});
		}
	}

	/**
	 * Each lifecycle method checks sHelper for null, because start skips creating it when posting
	 * is not allowed.
	 */
	public static void onCreate(Bundle savedInstanceState) {
		if (sHelper != null) {
			sHelper.onCreate(savedInstanceState);
		}
	}

	public static void onResume() {
		if (sHelper != null) {
			sHelper.onResume();
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (sHelper != null) {
			sHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void onSaveInstanceState(Bundle outState) {
		if (sHelper != null) {
			sHelper.onSaveInstanceState(outState);
		}
	}

	public static void onPause() {
		if (sHelper != null) {
			sHelper.onPause();
		}
	}

	public static void onDestroy() {
		if (sHelper != null) {
			sHelper.onDestroy();
		}
	}

	/**
	 * Opens the store page only when the flag is false, then re-reads the flag. The flag comes
	 * from allowPost, so the re-read does not reflect an actual install.
	 */
	public static void openMarketPage() {
		if (!sIsAppInstalled) {
			new GoogleMarketAppDetails(sActivity, APP_PACKAGE_NAME).execute();
			sIsAppInstalled = isFacebookAppInstalled();
		}
	}

	public static void setMessageText(String message) {
		messageToPost = message;
	}

	public static void setImagePath(String imagePath) {
		imageToPost = imagePath;
	}

	/**
	 * Uses the text from setMessageText with code 0; the message is null if setMessageText was
	 * never called.
	 */
	public static void share() {
		share(messageToPost, 0);
	}

	/**
	 * The code is echoed to onMessageShared, which fires right after the dialog is presented
	 * rather than when the user completes the share.
	 */
	public static void share(final String message, final int code) {
		Log.e(TAG, "Share message.");
		sPostCallback.postToMainThread(new Runnable() {
			@Override
			public void run() {
				if (FacebookDialog.canPresentShareDialog(sActivity.getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
					FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(sActivity).setApplicationName("Scrap Metal").setDescription(message).build();
					// A fresh helper with no status callback tracks only this dialog call.
					UiLifecycleHelper uiHelper = new UiLifecycleHelper(sActivity, null);
					uiHelper.trackPendingDialogCall(shareDialog.present());
					sFacebookCallback.onMessageShared(code);
				} else {
					Log.e(TAG, "No dialog installed.");
					postToWall(message, code, false);
				}
			}
		});
	}

	/**
	 * Does nothing when the allow flag is false. The bitmap is decoded before choosing a path, and
	 * the fallback decodes it again inside publishPhoto.
	 */
	public static void shareImage(final String imagePath, final String message, final int code) {
		if (sIsAppInstalled) {
			Log.e(TAG, "Share. Set text");
			Log.w(TAG, "Path: " + imagePath + " Message: " + message);
			Log.e(TAG, "Share image.");
			sPostCallback.postToMainThread(new Runnable() {
				@Override
				public void run() {
					Bitmap image = Utils.getImageBitmap(imagePath, sActivity.getApplicationContext());
					if (FacebookDialog.canPresentShareDialog(sActivity.getApplicationContext(), FacebookDialog.ShareDialogFeature.PHOTOS)) {
						FacebookDialog shareDialog = new FacebookDialog.PhotoShareDialogBuilder(sActivity).setApplicationName("Scrap Metal")
								.addPhoto(image, true).setDescription(message).build();
						UiLifecycleHelper uiHelper = new UiLifecycleHelper(sActivity, null);
						uiHelper.trackPendingDialogCall(shareDialog.present());
						sFacebookCallback.onMessageShared(code);
					} else {
						Log.e(TAG, "No dialog installed.");
						// exitOnError is false so publishPhoto may make one recovery attempt.
						publishPhoto(imagePath, message, code, false);
					}
				}
			});
		}
	}

	/**
	 * Posts a status update on the SDK's active session, not sSession. The callback reports the
	 * code whether or not the response carries an error.
	 */
	public static void postToWall(final String message, final int code, final boolean exitOnError) {
		sPostCallback.postToMainThread(new Runnable() {
			@Override
			public void run() {
				Request.newStatusUpdateRequest(Session.getActiveSession(), message, new com.facebook.Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						if (sFacebookCallback != null) {
							Log.v(TAG, "Response: " + response.toString());
							sFacebookCallback.onMessageShared(code);
						}
					}
				}).executeAsync();
			}
		});

	}

	/**
	 * The status callback is attached to sSession before the request, so sSession must be non-null
	 * here.
	 */
	private static void requestPublishPermission(Session.StatusCallback statusCallback) {
		Log.d(TAG, "Try to get new permissons");
		Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(sActivity, new ArrayList<String>(Arrays.asList(PUBLISH_PERMISSIONS)));
		sSession.addCallback(statusCallback);
		sSession.requestNewPublishPermissions(newPermissionsRequest);
	}

	/**
	 * The callback removes itself before retrying so it runs once per request.
	 */
	static void requestPublishPermissionForPhoto(final String imagePath, final String message, final int code, final boolean exitOnError) {
		requestPublishPermission(new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				Log.d(TAG, "Request photo callback: " + session.toString());
				sSession.removeCallback(this);
				publishPhoto(imagePath, message, code, exitOnError);
			}
		});
	}

	/**
	 * Returns true when there is no session. Example: permissions [publish_actions] lack
	 * publish_stream, so the loop returns false at its second entry.
	 */
	static boolean haveEnoughPermissionsToPost() {
		if (sSession != null) {
			List<String> permissions = sSession.getPermissions();
			Log.d(TAG, "Permissions: " + permissions.toString());
			for (int i = 0; i < PUBLISH_PERMISSIONS.length; i++) {
				Log.d(TAG, "Check for permission: " + PUBLISH_PERMISSIONS[i] + ".");
				if (!permissions.contains(PUBLISH_PERMISSIONS[i])) {
					return false;
				}
				Log.d(TAG, "Check for permission: " + PUBLISH_PERMISSIONS[i] + ". Success!");
			}
		} else {
			Log.e(TAG, "Facebook session is null, can't get permissions!");
		}

		return true;
	}

	/**
	 * A null bitmap (image could not be loaded) falls back to the text share dialog with the same
	 * message and code.
	 */
	static void publishPhoto(final String imagePath, final String message, final int code, final boolean exitOnError) {
		final Bitmap image = Utils.getImageBitmap(imagePath, sActivity.getApplicationContext());
		if (image == null) {
			share(message, code);
		} else {
			sPostCallback.postToMainThread(new Runnable() {

				@Override
				public void run() {
					// A null session also proceeds to upload; only a live session missing
					// permissions takes the else branch.
					if (sSession == null || haveEnoughPermissionsToPost()) {
						Request request = Request.newUploadPhotoRequest(sSession, image, new Request.Callback() {
							@Override
							public void onCompleted(Response response) {
								Log.d(TAG, "Response: " + response.toString());
								FacebookRequestError error = response.getError();
								if (error != null) {
									// On a retry, any error ends here without notifying
									// sFacebookCallback.
									if (exitOnError) {
										return;
									}

									// The session is dropped and the whole flow restarts through
									// shareImage, which checks the dialog again before uploading.
									if (sSession != null && error.getCategory() == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION) {
										sSession.close();
										sSession = null;
										shareImage(imagePath, message, code);
										return;
									} else if (sSession != null && error.getCategory() == FacebookRequestError.Category.PERMISSION) {
										// Passes true so a failure after the permission grant does
										// not loop.
										requestPublishPermissionForPhoto(imagePath, message, code, true);
										return;
									}

								}

								// Reached on success and on errors of other categories alike.
								if (sFacebookCallback != null) {
									sFacebookCallback.onMessageShared(code);
								}
							}
						});

						// The caption is added to the request's parameters after it is built and
						// before it is sent.
						Bundle params = request.getParameters();
						params.putString("message", message);
						request.executeAsync();
					} else {
						// Missing permissions trigger one request; on a retry nothing happens and
						// no callback fires.
						if (!exitOnError) {
							requestPublishPermissionForPhoto(imagePath, message, code, true);
						}
					}
				}
			});
		}
	}

	/**
	 * Reads the allowPost flag instead of inspecting installed packages.
	 */
	public static boolean isFacebookAppInstalled() {
		return sIsAllowed;
	}

	public static void allowPost(boolean allowed) {
		sIsAllowed = allowed;
	}
}
