/*
 * Drives the app's link to a Centre on the loopback: the fleet-code prompt on first run, login
 * accepted with L1 and refused with L0, logout, a GPS report, and failover to the second address
 * followed by a reconnect after silence. Each test creates its own Centre and points the settings
 * at it with AppHarness.device before launching. The app's lines are acknowledged by sending back
 * their character at offset 16, and the command code sits at offsets 58 to 60. tearDown resets the
 * static service and login state so the next test starts fresh.
 */
package com.torvavo.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.torvavo.apk.activity.MainView;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
	AppHarness.Centre centre;

	@After
	public void tearDown() throws Exception {
		// Clears the service, its threads and the static login and connection flags before the
		// next test runs.
		AppHarness.stop();
		// blnInputFleetCode is static and the first test sets it, so it is turned off here or
		// every later launch would ask for a fleet code.
		Tcpservice.blnInputFleetCode = false;
		if (centre != null) centre.close();
	}

	@Test
	public void firstRunAsksForTheFleetCodeSavesItAndLogsInWithIt() throws Exception {
		centre = new AppHarness.Centre();
		AppHarness.device(centre.packed(), centre.packed());
		Tcpservice.blnInputFleetCode = true;
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// launch() is not used because it would start the service at once; the service is built
		// below, only after the fleet code has been saved.
		Robolectric.buildActivity(MainView.class, launch).setup();
		AlertDialog fleetDialog = ShadowAlertDialog.getLatestAlertDialog();
		fleetDialog.findViewById(R.id.btnFleetCode1).performClick();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(30); // "T"
		fleetDialog.findViewById(R.id.btnFleetCode2).performClick();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "0"
		fleetDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle(100);
		assertEquals("T0", RuntimeEnvironment.getApplication().getSharedPreferences("TaxiKing", 0).getString("FleetCode", ""));

		// MainView's start request is taken from the shadow application here, so the login line
		// the Centre receives already carries the saved code.
		Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		AppHarness.service = Robolectric.buildService(Tcpservice.class, service).create().startCommand(0, 1);
		assertTrue(centre.expect(",").endsWith(",T0"));
	}

	@Test
	public void loginWithL1ShowsTheMainScreenAndLogoutReturnsToTheLoginScreen() throws Exception {
		centre = new AppHarness.Centre();
		AppHarness.device(centre.packed(), centre.packed());
		MainView mainView = AppHarness.login(centre, "1234");
		assertNotNull(mainView.findViewById(R.id.btMission));

		mainView.findViewById(R.id.btLogout).performClick();
		String lo = centre.expect("LO");
		// The command code of an outgoing line sits at offsets 58 to 60, after a fixed-width
		// header.
		assertEquals("LO", lo.substring(58, 60));
		// The logout only completes once the Centre acknowledges the LO line by echoing its
		// character at offset 16.
		centre.send(lo.substring(16, 17));
		AppHarness.waitFor(() -> mainView.findViewById(R.id.editTaxiNo) != null);
		assertFalse(MainView.blnLogin);
	}

	@Test
	public void l0RefusesTheLogin() throws Exception {
		centre = new AppHarness.Centre();
		AppHarness.device(centre.packed(), centre.packed());
		MainView mainView = AppHarness.launch();
		centre.acceptConnect();
		AppHarness.waitFor(() -> mainView.findViewById(R.id.btLogin).isEnabled());
		((android.widget.EditText) mainView.findViewById(R.id.editTaxiNo)).setText("1234");
		mainView.findViewById(R.id.btLogin).performClick();
		String li = centre.expect("LI");
		// The login payload ends with the typed car number followed by a 0, here "1234" then "0".
		assertTrue(li.substring(58).endsWith("12340"));
		centre.send(li.substring(16, 17));
		centre.send("%0L0");
		AppHarness.waitFor(() -> "登入失敗，呼號可能不正確".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(MainView.blnLogin);
		assertNotNull(mainView.findViewById(R.id.editTaxiNo));
	}

	@Test
	public void gpsReportsReachTheCentreAndAskForTheValuesAfterLogin() throws Exception {
		centre = new AppHarness.Centre();
		AppHarness.device(centre.packed(), centre.packed());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(25.5);
		fix.setLongitude(121.25);
		fix.setTime(System.currentTimeMillis());
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		AppHarness.login(centre, "1234");
		String report = centre.expect("RP");
		assertEquals("L", report.substring(16, 17));
		// 25.5 degrees = 25 degrees 30 minutes: ddmmmmmm; 121.25 = 121 degrees 15 minutes
		assertEquals("25300000121150000", report.substring(30, 47));
		assertEquals("RP", report.substring(58, 60));
	}

	@Test
	public void aRefusedFirstAddressFailsOverToTheSecondAndSilenceReconnects() throws Exception {
		centre = new AppHarness.Centre();
		// A port is bound and then released, so the first packed address points at a port that is
		// no longer listening.
		ServerSocket closed = new ServerSocket(0);
		String refused = "127000000001" + String.format("%05d", closed.getLocalPort());
		closed.close();
		AppHarness.device(refused, centre.packed());
		RuntimeEnvironment.getApplication().getSharedPreferences("TaxiValues", 0).edit()
				.putInt("ConnectCheckTime", 8).commit();
		AppHarness.launch();
		centre.acceptConnect();
		// no line from the centre for ConnectCheckTime: CheckThread drops the link and logs in again
		long silent = System.currentTimeMillis();
		centre.expect(",");
		assertTrue(System.currentTimeMillis() - silent >= 7000);
	}
}
