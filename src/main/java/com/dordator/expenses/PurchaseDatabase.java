package com.dordator.expenses;

/**
 * Only the type of BBAccountPurchase's unused mPurchaseDatabase field; purchases are recorded on the server.
 */
public class PurchaseDatabase {
}
