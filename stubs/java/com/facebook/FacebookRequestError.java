package com.facebook;

/**
 * Facebook SDK stand-in (see Request): the error of a Graph request.
 */
public class FacebookRequestError {
	public enum Category {
		AUTHENTICATION_REOPEN_SESSION, PERMISSION, CLIENT
	}

	private final Category mCategory;
	private final String mMessage;

	FacebookRequestError(Category category, String message) {
		mCategory = category;
		mMessage = message;
	}

	public Category getCategory() {
		return mCategory;
	}

	@Override
	public String toString() {
		return mCategory + ": " + mMessage;
	}
}
