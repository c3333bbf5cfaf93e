package com.dordator.expenses.Helper;

/**
 * One option of a drop-down list: its key and description.
 */
public class Entry {
	private String key;
	private String description;
	public String selected_entry;

	public Entry(String key, String description) {
		this.key = key;
		this.description = description;
	}

	public String getKey() {
		return key;
	}

	public String getDescription() {
		return description;
	}
}
