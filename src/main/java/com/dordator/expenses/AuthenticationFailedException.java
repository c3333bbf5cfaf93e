/*
 * Checked throwable signalling an authentication failure, optionally carrying a message.
 */
package com.dordator.expenses;

public class AuthenticationFailedException extends Throwable {

	private static final long serialVersionUID = -316700510676512996L;

	public AuthenticationFailedException() { }

	public AuthenticationFailedException(String message) {
		super(message);
	}
}
