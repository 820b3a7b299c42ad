package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook SDK 3 stand-in: the SDK is a sign-in service that is not part of this project. No
 * session is ever open here, so every Graph request completes with an error response, of the
 * category a run picks (CLIENT unless told); each request run is kept in a list a run can read.
 */
public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	private static final List<Request> sExecuted = new ArrayList<Request>();
	private static FacebookRequestError.Category sNextCategory = FacebookRequestError.Category.CLIENT;

	private final String mGraphPath;
	private final Bundle mParameters = new Bundle();
	private final Callback mCallback;

	private Request(String graphPath, Callback callback) {
		mGraphPath = graphPath;
		mCallback = callback;
	}

	public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
		Request request = new Request("me/feed", callback);
		request.mParameters.putString("message", message);
		return request;
	}

	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		Request request = new Request("me/photos", callback);
		request.mParameters.putParcelable("picture", image);
		return request;
	}

	/** The requests run so far, oldest first. */
	public static List<Request> getExecuted() {
		return sExecuted;
	}

	/** The next request's error response has this category. */
	public static void answerNextWith(FacebookRequestError.Category category) {
		sNextCategory = category;
	}

	public String getGraphPath() {
		return mGraphPath;
	}

	public Bundle getParameters() {
		return mParameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				sExecuted.add(Request.this);
				FacebookRequestError error = new FacebookRequestError(sNextCategory, "No open session");
				sNextCategory = FacebookRequestError.Category.CLIENT;
				if (mCallback != null) {
					mCallback.onCompleted(new Response(Request.this, error));
				}
			}
		});
	}
}
