package com.dordator.expenses;

import android.app.Activity;
import android.os.Bundle;

/**
 * First step of a purchase through the store: uses up what the store still holds as owned, so a report can be
 * bought again. It ends with RESULT_OK, after which the caller starts AccountPurchase.
 */
public class AccountConsume extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		for (String sku : StoreBilling.ownedItems()) {
			Util.writeLog("AccountConsume: consume " + sku + "\n");
			StoreBilling.consume(sku);
		}
		setResult(RESULT_OK);
		finish();
	}
}
