package com.dordator.expenses;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start in Robolectric, its host here (not part of the test run; README: "Start the app"):
 * runs the server stand-in, points the server setting at it, launches the launcher activity and prints
 * what the screen shows from the splash to the first dialog (with any dialog shown before it).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private static void print(String screen, View view) {
		System.out.println("== " + screen);
		show(view);
	}

	private static void show(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println((view instanceof Button ? "[" : "") + ((TextView) view).getText() + (view instanceof Button ? "]" : ""));
		else if (view.getId() > 0 && !(view instanceof ViewGroup) && view.getResources().getResourcePackageName(view.getId()).equals("com.dordator.expenses"))
			System.out.println("<" + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId()) + ">");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				show(((ViewGroup) view).getChildAt(i));
	}

	@Test
	public void start() throws Exception {
		File data = new File(System.getProperty("serverData", "target/server-data"));
		HttpServer server = SettingsActivityTest.startServer(RuntimeEnvironment.getApplication(), data);
		ActivityController<ExpensesClient> controller = Robolectric.buildActivity(ExpensesClient.class);
		ExpensesClient client = ExpensesClientTest.start(controller);
		System.out.println("== server stand-in at " + Util.getServer() + ", data in " + data.getAbsolutePath());
		print("splash", client.getWindow().getDecorView());
		// the splash thread asks its first question after the splash time; every dialog shown by then is printed
		for (long end = System.currentTimeMillis() + client._splashTime + 1000; System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				print("dialog", dialog.getWindow().getDecorView());
		server.stop(0);
		if (ShadowDialog.getShownDialogs().isEmpty())
			throw new AssertionError("no dialog");
	}
}
