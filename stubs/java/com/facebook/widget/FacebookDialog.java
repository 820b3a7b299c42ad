/*
 * Unlike the SDK, the builders ignore every argument, present() launches nothing, and
 * canPresentShareDialog always answers false.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Facebook SDK stand-in (see com.facebook.Request): the share dialogs need the Facebook app, which
 * is not installed here, so none can be presented.
 */
public class FacebookDialog {
	public enum ShareDialogFeature {
		SHARE_DIALOG, PHOTOS
	}

	public static class PendingCall {
	}

	public static class ShareDialogBuilder {
		public ShareDialogBuilder(Activity activity) {
		}

		public ShareDialogBuilder setApplicationName(String name) {
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog();
		}
	}

	public static class PhotoShareDialogBuilder {
		public PhotoShareDialogBuilder(Activity activity) {
		}

		public PhotoShareDialogBuilder setApplicationName(String name) {
			return this;
		}

		public PhotoShareDialogBuilder addPhoto(Bitmap photo, boolean isUserGenerated) {
			return this;
		}

		public PhotoShareDialogBuilder setDescription(String description) {
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog();
		}
	}

	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return false;
	}

	public PendingCall present() {
		return new PendingCall();
	}
}
