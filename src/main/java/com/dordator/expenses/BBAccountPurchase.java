/*
 * Runs an in-app purchase of one fixed SKU and then reports it to a server. onCreate builds the
 * BillingService, registers a PurchaseObserver subclass and asks whether billing is supported; a
 * supported answer posts MSG_REQUEST_PURCHASE, which sends the purchase request. When the request
 * returns RESULT_OK, a progress dialog is shown and run() calls Util.updateServer on a new thread,
 * posting its error text back to the handler. Each outcome ends in a dialog whose button sets a
 * result code and finishes the activity.
 */
package com.dordator.expenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class BBAccountPurchase extends Activity implements Runnable {

	private static final String TAG = "BBAccountPurchase";

	private static final String DB_INITIALIZED = "db_initialized";

	/**
	 * Dialog ids for showDialog and onCreateDialog; together with DIALOG_SETUP_PROGRESS (6) they
	 * must stay distinct or the wrong dialog is built.
	 */
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	
	final int AGREEMENT_CALL = 0;
	final int DIALOG_SETUP_PROGRESS = 6;
	/**
	 * Sent both in the billing request and to Util.updateServer once the store accepts the
	 * purchase.
	 */
	final String purchase_sku = "DORDATOR001";

	private enum Managed { MANAGED, UNMANAGED }

	private BillingService mBillingService;
	private Handler mHandler;
	private DordatorPurchaseObserver mDordatorPurchaseObserver;

	private Button mBuyButton;
	private Button mEditPayloadButton;

	private Spinner mSelectItemSpinner;

	private TextView mLogTextView;
	private ListView mOwnedItemsTable;
	private Cursor mOwnedItemsCursor;
	private PurchaseDatabase mPurchaseDatabase;
	private SimpleCursorAdapter mOwnedItemsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Util.writeLog(TAG+": onCreate\n");
		// Set up Handler and Observer
		mHandler = new Handler();
		mDordatorPurchaseObserver = new DordatorPurchaseObserver(mHandler);

		// Set up billing service
		mBillingService = new BillingService();
		// The context is set before checkBillingSupported, which runs immediately below.
		mBillingService.setContext(BBAccountPurchase.this);
		
		// Registered before the support check so the observer is in place for its reply; onStart
		// registers it again and onStop removes it.
		ResponseHandler.register(mDordatorPurchaseObserver);

		Util.writeLog(TAG+": onCreate: checkBillingSupported\n");
		// A false return shows only the cannot-connect dialog and leaves the activity open.
		if (!mBillingService.checkBillingSupported()) {
			showDialog(DIALOG_CANNOT_CONNECT_ID);
		}
	}
	
	public void exitPurchase(View v) {
        finish();
	}

	/**
	 * Never assigned in this class, so every purchase request carries a null payload.
	 */
	private String mPayloadContents = null;

	public void showAgreement(View v) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
    	editor.putString("url", "https://secure.vendor.example/secure/ind_contract.php");
    	editor.putBoolean("isAgreement", true);
    	editor.commit();

		Intent myIntent = new Intent(this, Browser.class);
		startActivityForResult(myIntent, AGREEMENT_CALL);
	}

    /**
     * Returning from the agreement Browser does nothing, leaving this screen open for the
     * purchase.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
	
	/**
	 * Created on the UI thread, so both branches run there: a message whose what equals
	 * MSG_REQUEST_PURCHASE starts the purchase, and anything else is treated as the server result
	 * posted by run().
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_REQUEST_PURCHASE) {
				Util.writeLog(TAG+": requestPurchase\n");
				// A false return means the request could not be sent, reported with the
				// not-supported dialog.
				if (!mBillingService.requestPurchase(purchase_sku, mPayloadContents)) {
					Util.writeLog(TAG+": onBillingSupported: ERROR requestPurchase\n");
					showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
				}
			} else {
				Util.writeLog(TAG+": return form purchase\n");
				Bundle bundle = msg.getData();
				String error = bundle.getString("key");
				// Requires the progress dialog shown in onRequestPurchaseResponse before run()
				// started.
				dismissDialog(DIALOG_SETUP_PROGRESS);
				// An empty string from updateServer means success; any other text is appended to
				// the setup error message, e.g. "timeout" gives "... Setup Error: timeout".
				if (error.length() == 0) {
					new AlertDialog.Builder(BBAccountPurchase.this)
							.setTitle(R.string.payment_successful)
							.setMessage(R.string.ready_for_use)
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int whichButton) {
									setResult(RESULT_OK);
									finish();
								}
							})
							.show();
			     } else {
					String error_msg = getResources().getString(R.string.error_purchase_setup) + " Setup Error: " + error;
					new AlertDialog.Builder(BBAccountPurchase.this)
							.setTitle(R.string.purchase_setup_failed)
							.setMessage(error_msg)
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int whichButton) {
									// Setup failure also returns RESULT_OK, so the caller cannot
									// tell it from success by the code.
									setResult(RESULT_OK);
									finish();
								}
							})
							.show();
			     }
			}
		}
	};

	@Override
	public void run() {
		Util.writeLog(TAG+": updateServer\n");
		String error = Util.updateServer(this, purchase_sku);
		Util.writeLog(TAG+": updateServer done\n");
		// obtainMessage() leaves what at 0, which differs from MSG_REQUEST_PURCHASE (1), so
		// handleMessage takes the result branch.
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("key",error);
		msg.setData(bundle);
		Util.writeLog(TAG+": return error code="+error+"\n");
		handler.sendMessage(msg);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID:
			return new AlertDialog.Builder(this)
					.setMessage("Cannot connect to the billing service")
					.create();
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			return new AlertDialog.Builder(this)
					.setMessage("Billing is not supported")
					.create();
		case DIALOG_SETUP_PROGRESS:
			return new AlertDialog.Builder(this)
					.setMessage(R.string.dialog_payment_progress)
					.create();
		}
		// Unknown ids get no dialog.
		return null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Util.writeLog(TAG+": onStart\n");
		ResponseHandler.register(mDordatorPurchaseObserver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Util.writeLog(TAG+": onStop\n");
		// Unregistering on stop keeps a stopped activity from receiving billing callbacks; onStart
		// restores the registration.
		ResponseHandler.unregister(mDordatorPurchaseObserver);
		Util.writeLog(TAG+": done onStop\n");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.writeLog(TAG+": onDestroy\n");
		// Unbinding happens only on destroy, so the service stays bound across stop and start.
		mBillingService.unbind();
		Util.writeLog(TAG+": done onDestroy\n");
	}

	/**
	 * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
	 * messages to this application so that we can update the UI.
	 */
	private class DordatorPurchaseObserver extends PurchaseObserver {
		public DordatorPurchaseObserver(Handler handler) {
			super(BBAccountPurchase.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			Util.writeLog(TAG+": onBillingSupported\n");
			if (supported) {
				// Send the request
				Util.writeLog(TAG+": onBillingSupported: requestPurchase\n");
				// The request is posted as a message instead of being made here.
				handler.sendEmptyMessage(MSG_REQUEST_PURCHASE);
			} else {
				Util.writeLog(TAG+": onBillingSupported: not supported\n");
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			Util.writeLog("onRequestPurchaseResponse: itemId="+itemId+"\n");
		}
		
		@Override
	    public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			Util.writeLog("onRequestPurchaseResponse: responseCode="+responseCode+"\n");
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Util.writeLog("onRequestPurchaseResponse: successful\n");
				// The progress dialog is shown before the thread starts because the handler's
				// result branch dismisses it.
				showDialog(DIALOG_SETUP_PROGRESS);
				new Thread(BBAccountPurchase.this).start();
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				Util.writeLog("onRequestPurchaseResponse: cancelled\n");
				new AlertDialog.Builder(BBAccountPurchase.this)
				.setMessage(R.string.purchase_cancelled)
				.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED);
						finish();
					}
				})
				.show();
			} else {
				Util.writeLog("onRequestPurchaseResponse: failed\n");
				String errmsg = BBAccountPurchase.this.getResources().getString(R.string.error_purchase_bb)
						+ " Error: " + responseCode;
				new AlertDialog.Builder(BBAccountPurchase.this)
						.setTitle(R.string.transaction_failed)
						.setMessage(errmsg)
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) {
		    					setResult(RESULT_CANCELED);
		    					finish();
		    				}
		    			})
						.setPositiveButton(R.string.tryagain, new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) {
		    					// Try again finishes with result code 1, distinct from RESULT_OK
		    					// (-1) and RESULT_CANCELED (0).
		    					setResult(1);
		    					finish();
		    				}
		    			})
						.show();
			}
	    }

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
		}
	}

	/**
	 * Declared at the end of the class but read by handleMessage and onBillingSupported.
	 */
	final int MSG_REQUEST_PURCHASE = 1;
}
