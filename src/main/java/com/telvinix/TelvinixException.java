/*
 * A checked exception with no message; ResourcesManager catches it from DownloadThread's
 * constructor.
 */
package com.telvinix;

public class TelvinixException extends Exception {
	private static final long serialVersionUID = 1L;

	public TelvinixException() {
		super();
	}
}
