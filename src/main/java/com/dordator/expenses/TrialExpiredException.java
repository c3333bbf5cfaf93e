/*
 * Util.sendPayment throws this when the server's status word is TRIAL_EXPIRED, with no message.
 */
package com.dordator.expenses;

public class TrialExpiredException extends Throwable {

	private static final long serialVersionUID = -316700510676512994L;

	public TrialExpiredException() { }

	public TrialExpiredException(String message) {
		super(message);
	}
}
