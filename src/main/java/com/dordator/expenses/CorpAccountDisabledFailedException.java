/*
 * Util.checkAccount throws this when the server's status word is DISABLED, so sendPayment and
 * sendReceipts pass it on.
 */
package com.dordator.expenses;

public class CorpAccountDisabledFailedException extends Throwable {

	private static final long serialVersionUID = -316700510676512995L;

	public CorpAccountDisabledFailedException() { }

	public CorpAccountDisabledFailedException(String message) {
		super(message);
	}
}
