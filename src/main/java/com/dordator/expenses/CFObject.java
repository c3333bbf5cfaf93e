package com.dordator.expenses;

/**
 * One custom field of a user interface in uidef.xml. The natural order is pos ascending, then
 * rowpos descending, so the rowpos 1 entry that closes a stacked group comes after the others.
 */
public class CFObject implements Comparable<CFObject> {
	public String title;
	public String field_name;
	public String type;
	public String instructions;
	public String tooltip;
	public String searchboxtitle;
	public int rowpos;
	public int pos;
	public int width;
	public boolean popup;
	public boolean forceenter;
	public boolean searchbox;

	@Override
	public int compareTo(CFObject other) {
		if (pos != other.pos)
			return pos < other.pos ? -1 : 1;
		if (rowpos != other.rowpos)
			return rowpos > other.rowpos ? -1 : 1;
		return 0;
	}
}
