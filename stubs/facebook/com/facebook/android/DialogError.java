package com.facebook.android;

/**
 * Stand-in for the Facebook Android SDK's error of a dialog that could not reach Facebook.
 */
public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
