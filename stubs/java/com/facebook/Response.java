package com.facebook;

/**
 * Facebook SDK stand-in (see Request): the answer to a Graph request.
 */
public class Response {
	private final Request mRequest;
	private final FacebookRequestError mError;

	Response(Request request, FacebookRequestError error) {
		mRequest = request;
		mError = error;
	}

	public FacebookRequestError getError() {
		return mError;
	}

	@Override
	public String toString() {
		return "Response of " + mRequest.getGraphPath() + ": " + (mError == null ? "ok" : mError.toString());
	}
}
