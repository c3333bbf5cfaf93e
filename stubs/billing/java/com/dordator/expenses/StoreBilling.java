/*
 * Stand-in for the store's billing service (stubs/billing), which cannot be had here; it is not part of the app.
 * It answers as the store does for a buyer who has not paid: billing is supported, nothing is owned, and a
 * purchase comes back not bought. Only test code (this package) sets paid; then a purchase goes through and
 * the item stays owned until it is consumed.
 */
package com.dordator.expenses;

import java.util.ArrayList;
import java.util.List;

class StoreBilling {

	static final int RESULT_OK = 0;
	static final int RESULT_NOT_BOUGHT = 1;

	static boolean paid = false;
	private static final List<String> owned = new ArrayList<String>();

	static boolean isBillingSupported() {
		return true;
	}

	static synchronized int purchase(String sku) {
		if (!paid) {
			return RESULT_NOT_BOUGHT;
		}
		owned.add(sku);
		return RESULT_OK;
	}

	static synchronized List<String> ownedItems() {
		return new ArrayList<String>(owned);
	}

	static synchronized void consume(String sku) {
		owned.remove(sku);
	}
}
