package com.dordator.expenses;

import android.content.Context;
import android.view.ViewConfiguration;

public class ConfigurationCheck {

	// True on devices with a hardware menu key
	public static boolean hasPermanentMenuKey(Context context) {
		return ViewConfiguration.get(context).hasPermanentMenuKey();
	}
}
