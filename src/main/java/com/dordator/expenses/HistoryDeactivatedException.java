/*
 * Checked Throwable carrying an optional detail message; because it extends Throwable rather than
 * Exception, catch (Exception) blocks do not catch it.
 */
package com.dordator.expenses;

public class HistoryDeactivatedException extends Throwable
{
	private static final long serialVersionUID = -316700510676512996L;

	public HistoryDeactivatedException()
	{
		super();
	}

	public HistoryDeactivatedException(String detailMessage)
	{
		super(detailMessage);
	}

}
