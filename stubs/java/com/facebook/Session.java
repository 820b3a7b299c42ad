package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook SDK stand-in (see Request): no session is open here and none can be, so a request for
 * permissions answers with the session closed.
 */
public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
		}
	}

	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();

	public static Session getActiveSession() {
		return null;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>();
	}

	public void addCallback(StatusCallback callback) {
		mCallbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
			callback.call(this, SessionState.CLOSED, new Exception("No open session"));
		}
	}

	public void close() {
	}
}
