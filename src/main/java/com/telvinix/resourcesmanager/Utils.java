/*
 * Gives each HTTP connection in this package a 15 s connect timeout and a 30 s read timeout, in
 * milliseconds, so a stalled server ends in an IOException instead of an endless wait.
 */
package com.telvinix.resourcesmanager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class Utils {
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	static HttpURLConnection openConnection(String link) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		return connection;
	}
}
