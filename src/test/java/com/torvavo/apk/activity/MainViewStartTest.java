/*
 * Starts MainView in two ways. One is as the launcher would, waiting for its delayed login screen;
 * the other is through the harness, with landscape chosen on the login screen. The second test
 * then logs in and opens a series of screens built by Robolectric, checking that one view from
 * each screen's layout is present.
 */
package com.torvavo.apk.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Environment;

import android.app.Activity;
import android.widget.RadioButton;

import com.torvavo.apk.AppHarness;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.apk.payment.PayQRCodeActivity;
import com.torvavo.apk.payment.TaiShiActivity;
import com.torvavo.apk.payment.TaxiPayActivity;
import com.torvavo.apk.payment.UDActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainViewStartTest {
	@Test
	public void launcherStartRunsInitAndShowsTheLoginScreen() throws Exception {
		// Permissions and mounted external storage are set before launch, so init runs with both
		// available.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainView mainView = Robolectric.buildActivity(MainView.class, launch).setup().get();
		// init's thread swaps the black placeholder for the login screen after 3.5 s
		for (int i = 0; i < 100 && mainView.findViewById(R.id.editTaxiNo) == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertNotNull(mainView.findViewById(R.id.editTaxiNo));
	}

	/** 橫式 chosen on the login screen: the screens open in their landscape layouts, with their views. */
	@Test
	public void landscapeChosenAtLoginOpensTheScreensInTheirLandscapeLayouts() throws Exception {
		AppHarness.Centre centre = new AppHarness.Centre();
		try {
			AppHarness.device(centre.packed(), centre.packed());
			MainView mainView = AppHarness.launch();
			((RadioButton) mainView.findViewById(R.id.rbtnLand)).setChecked(true);
			// Checking the landscape button has already set the static Tcpservice.isPort to false,
			// before any login.
			assertFalse(Tcpservice.isPort);
			assertNotNull(mainView.findViewById(R.id.editTaxiNo));
			// The login runs on the MainView already launched, where landscape was chosen, rather
			// than on a new one.
			AppHarness.login(centre, mainView, "1234");
			AppHarness.click(mainView.getWindow().getDecorView(), R.id.btNextpage);
			Activity ability = Robolectric.buildActivity(Ability.class, AppHarness.started(Ability.class)).setup().get();
			ability.findViewById(R.id.btAbilitySetup).performClick();
			assertNotNull(Robolectric.buildActivity(AppSetup.class, AppHarness.started(AppSetup.class)).setup().get().findViewById(R.id.rbNaviPapago));
			// The remaining screens are built directly, without an intent from the app, and only
			// the presence of one view id is checked in each.
			assertNotNull(Robolectric.buildActivity(HighwayCal.class).setup().get().findViewById(R.id.lstHighway));
			assertNotNull(Robolectric.buildActivity(DualMsg.class).setup().get().findViewById(R.id.dualMessage));
			assertNotNull(Robolectric.buildActivity(TaxiPayActivity.class).setup().get().findViewById(R.id.txtTPMoney));
			assertNotNull(Robolectric.buildActivity(UDActivity.class).setup().get().findViewById(R.id.txtUDMoney));
			assertNotNull(Robolectric.buildActivity(TaiShiActivity.class).setup().get().findViewById(R.id.txtTSUserName));
			assertNotNull(Robolectric.buildActivity(PayQRCodeActivity.class).setup().get().findViewById(R.id.imgPayQRCode));
		} finally {
			// Runs even when an assertion fails, so the harness and centre never carry into later
			// tests through Tcpservice's static fields.
			AppHarness.stop();
			centre.close();
		}
	}
}
