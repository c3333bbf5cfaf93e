/*
 * Checked Throwable with an optional detail message; it passes through catch (Exception) handlers
 * because it extends Throwable directly.
 */
package com.dordator.expenses;

public class IndividualExpiredException extends Throwable
{
	private static final long serialVersionUID = -316700510676512993L;

	public IndividualExpiredException()
	{
		super();
	}

	public IndividualExpiredException(String detailMessage)
	{
		super(detailMessage);
	}

}
