package com.torvavo.apk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torvavo.apk.activity.MainView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, as its host would run it (README: "Starting the app"):
 * MainView as the launcher, its settings pointed at the centre given by -Dipport (packed address,
 * default the stand-in on 127.0.0.1:5000); -Dcar types a car number and presses 登入 once
 * connected; the main looper runs for -Dseconds, and the screen's text is printed as it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
	@Test
	public void run() {
		String ipport = System.getProperty("ipport", "12700000000105000");
		String car = System.getProperty("car", "");
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
		AppHarness.device(ipport, ipport);
		Activity screen = AppHarness.launch();
		Map<Class<?>, Activity> screens = new HashMap<Class<?>, Activity>();
		screens.put(screen.getClass(), screen);
		String shown = "";
		while (System.currentTimeMillis() < end) {
			AppHarness.idle(200);
			Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null) {
				try {
					// a screen that still runs is brought forward, as the host does; others are started
					Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
					Activity running = screens.get(cls);
					screen = running != null && !running.isFinishing() ? running
							: Robolectric.buildActivity(cls, started).setup().get();
					screens.put(cls, screen);
				} catch (Exception ex) {
					System.out.println("(handed to another app) " + started);
				}
			}
			if (!car.equals("") && Tcpservice.Connected && !MainView.blnLogin
					&& screen.findViewById(R.id.btLogin) != null && screen.findViewById(R.id.btLogin).isEnabled()) {
				((EditText) screen.findViewById(R.id.editTaxiNo)).setText(car);
				screen.findViewById(R.id.btLogin).performClick();
				car = "";
			}
			StringBuilder text = new StringBuilder(screen.getClass().getSimpleName() + ":");
			describe(screen.getWindow().getDecorView(), text);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) describe(dialog.getWindow().getDecorView(), text.append(" || dialog:"));
			if (ShadowToast.getLatestToast() != null) text.append(" || toast: ").append(ShadowToast.getTextOfLatestToast());
			if (!text.toString().equals(shown)) System.out.println(shown = text.toString());
		}
		AppHarness.stop();
	}

	private static void describe(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String s = ((TextView) view).getText().toString().replace('\n', ' ');
			text.append(view instanceof Button ? " [" + s + "]" : " " + s);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), text);
	}
}
