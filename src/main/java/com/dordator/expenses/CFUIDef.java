package com.dordator.expenses;

/**
 * A user interface of uidef.xml as the add-receipt menu shows it.
 */
public class CFUIDef {
	public String menuname;
	public boolean photo_capture;
}
