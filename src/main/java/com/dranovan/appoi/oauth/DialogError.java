package com.dranovan.appoi.oauth;

/**
 * A sign-in page that failed to load.
 */
public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
