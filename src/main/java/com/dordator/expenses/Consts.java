package com.dordator.expenses;

/**
 * Answers of market billing as BBAccountPurchase receives them.
 */
public class Consts {

	// The store's answer to a purchase request
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED
	}

	// The state of a purchased item
	public enum PurchaseState {
		PURCHASED
	}
}
