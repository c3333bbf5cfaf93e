/*
 * Shows a screen from which the user either opens the agreement page in the app's Browser activity
 * or confirms a purchase. Opening the agreement stores a page address and an agreement flag in
 * default shared preferences, then starts Browser for a result. Any result coming back closes this
 * screen. Confirming closes it with result code 99.
 */
package com.dordator.expenses;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class AccountPurchaseDialog extends Activity {

    final int AGREEMENT_CALL = 0;
    final int PURCHASE_CALL = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lock the screen orientation, except on Android 8.0
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountpurchasedialog);
        
        final View content = findViewById(android.R.id.content);
        // Pads the content by the system bar insets, using the larger bottom inset of bars and
        // keyboard; e.g. bars 48 and keyboard 700 give bottom padding 700.
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets keyboard = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right,
                    Math.max(systemBars.bottom, keyboard.bottom));
            return windowInsets;
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
    }
    
    public void showAgreement(View v) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
    	editor.putString("url", "https://secure.vendor.example/secure/ind_contract.php");
    	editor.putBoolean("isAgreement", true);
    	// commit() writes synchronously, so the values are stored before Browser starts.
    	editor.commit();

		Intent myIntent = new Intent(this, Browser.class);
		startActivityForResult(myIntent, AGREEMENT_CALL);
    }
    
    public void doPurchase(View v) {
    	// 99 is the only result set here; closing through onActivityResult sets none, leaving the
    	// default canceled code.
    	setResult(99);
    	finish();
    }

}
