package com.dordator.expenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Opens the agreement-or-purchase step (AccountPurchaseDialog); when it answers "purchase" (99), buys one report at the store, priced by the receipts of the current activity in steps of 10 (at most 60).
 * Bought: isExpenseReport<N>Purchased becomes "YES" and "purchasedactivity" the current activity's label, which
 * is what Util.alreadyPurchased and Util.currentActivityIsPurchased read; the result is RESULT_OK. Not bought:
 * the store's answer is shown, and "try again" ends with RESULT_FIRST_USER, cancel with RESULT_CANCELED.
 */
public class AccountPurchase extends Activity {

	private static final int PURCHASE_STEP = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivityForResult(new Intent(this, AccountPurchaseDialog.class), PURCHASE_STEP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != 99) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		File[] records = new File(Util.getLocalFilename(this, "")).listFiles((dir, name) -> name.endsWith(".DAT"));
		int receipts = (records == null) ? 0 : records.length;
		int size = Math.min(60, Math.max(10, (receipts + 9) / 10 * 10));
		try {
			purchase("expensereport" + size);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			sp.edit().putString("isExpenseReport" + size + "Purchased", "YES")
				.putString("purchasedactivity", sp.getString("costcenter_label", ""))
				.commit();
			setResult(RESULT_OK);
			finish();
		} catch (IabException e) {
			AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.transaction_failed)
				.setMessage(e.getMessage())
				.setNegativeButton(R.string.cancel, (d, which) -> {
					setResult(RESULT_CANCELED);
					finish();
				})
				.setPositiveButton(R.string.tryagain, (d, which) -> {
					setResult(RESULT_FIRST_USER);
					finish();
				})
				.show();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
		}
	}

	private void purchase(String sku) throws IabException {
		int response = StoreBilling.purchase(sku);
		if (response != StoreBilling.RESULT_OK) {
			throw new IabException(response, getString(R.string.error_purchase_bb));
		}
	}
}
