package com.dranovan.appoi.oauth;

/**
 * An error answer of the service's sign-in, such as a refused access.
 */
public class OAuthError extends Throwable {

	private static final long serialVersionUID = 1L;

	public OAuthError(String message) {
		super(message);
	}
}
