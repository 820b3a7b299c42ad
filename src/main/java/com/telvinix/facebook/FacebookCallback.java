/*
 * Receives one int result for each shared message.
 */
package com.telvinix.facebook;

public interface FacebookCallback {
	void onMessageShared(int result);
}
