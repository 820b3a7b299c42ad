package com.facebook;

/**
 * Facebook SDK stand-in (see Request): a session's state.
 */
public enum SessionState {
	CLOSED, OPENED
}
