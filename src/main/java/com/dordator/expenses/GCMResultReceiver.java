package com.dordator.expenses;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands a push token result (code -1 with "token" in the Bundle) to a Receiver such as
 * SettingsActivity.
 */
public class GCMResultReceiver extends ResultReceiver {

	private Receiver mReceiver;

	public interface Receiver {
		void onReceiveResult(int resultCode, Bundle resultData);
	}

	public GCMResultReceiver(Handler handler, Receiver receiver) {
		super(handler);
		mReceiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		mReceiver.onReceiveResult(resultCode, resultData);
	}
}
