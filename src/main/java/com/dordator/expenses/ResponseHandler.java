/*
 * Keeps one static observer and posts each billing answer onto that observer's Handler. All access
 * is synchronized on the class, so registration and delivery do not overlap.
 */
package com.dordator.expenses;

/**
 * Delivers BillingService's answers to the one registered PurchaseObserver. Answers that come while no
 * observer is registered are dropped.
 */
public class ResponseHandler {

	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Clears the registration, whichever observer is passed.
		sPurchaseObserver = null;
	}

	static synchronized void checkBillingSupportedResponse(boolean supported) {
		// Takes a local copy, so the posted lambdas keep this observer even if the registration
		// changes.
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.mHandler.post(() -> observer.onBillingSupported(supported));
		}
	}

	static synchronized void purchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode,
			Consts.PurchaseState purchaseState, String itemId, String developerPayload) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				long purchaseTime = System.currentTimeMillis();
				// Quantity is always 1, and the purchase time is when the answer arrived. This
				// post comes before onRequestPurchaseResponse, so the item is delivered first.
				observer.mHandler.post(() -> observer.onPurchaseStateChange(purchaseState, itemId, 1, purchaseTime, developerPayload));
			}
			observer.mHandler.post(() -> observer.onRequestPurchaseResponse(request, responseCode));
		}
	}
}
