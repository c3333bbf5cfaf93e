package com.dordator.expenses;

import android.content.Context;

/**
 * The app's side of market billing for BBAccountPurchase: it passes the requests to the store and hands the
 * store's answers to the registered PurchaseObserver through ResponseHandler.
 */
public class BillingService {

	private Context mContext;

	// The purchase request an answer belongs to
	public class RequestPurchase {
	}

	// A request to restore earlier purchases; never sent
	public class RestoreTransactions {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * True when the request reached the store; its answer arrives through onBillingSupported.
	 */
	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(StoreBilling.isBillingSupported());
		return true;
	}

	/**
	 * True when the request reached the store; a bought item arrives through onPurchaseStateChange, and the
	 * answer through onRequestPurchaseResponse.
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		RequestPurchase request = new RequestPurchase();
		if (StoreBilling.purchase(productId) == StoreBilling.RESULT_OK) {
			ResponseHandler.purchaseResponse(request, Consts.ResponseCode.RESULT_OK, Consts.PurchaseState.PURCHASED,
					productId, developerPayload);
		}
		else {
			ResponseHandler.purchaseResponse(request, Consts.ResponseCode.RESULT_USER_CANCELED, null, productId,
					developerPayload);
		}
		return true;
	}

	public void unbind() {
		mContext = null;
	}
}
