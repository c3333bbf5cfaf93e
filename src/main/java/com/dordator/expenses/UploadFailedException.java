/*
 * Util.checkUpload throws this for an ERROR answer, with the answer's whole first line as message.
 */
package com.dordator.expenses;

public class UploadFailedException extends Throwable {

	private static final long serialVersionUID = -316700510676512992L;

	public UploadFailedException() { }

	public UploadFailedException(String message) {
		super(message);
	}
}
