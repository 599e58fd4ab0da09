package com.torvavo.apk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.torvavo.apk.AppHarness;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.obj.NotifyValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** The driver's devices on the main screen: screen lock, the Bluetooth meter, the NPIO serial box, notifications. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
	AppHarness.Centre centre;
	final Application app = RuntimeEnvironment.getApplication();
	/** Lines the app sent that a test passed over while waiting for another. */
	final List<String> passed = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		centre = new AppHarness.Centre();
		AppHarness.device(centre.packed(), centre.packed());
	}

	@After
	public void tearDown() throws Exception {
		if (MainView.BthADP != null) MainView.BthADP.SetStop();
		MainView.BthADP = null;
		Tcpservice.ADPAddress = "";
		Tcpservice.TireSize = 0.2;
		Tcpservice.dTaxiBasicDistance = Tcpservice.dTaxiBasicFee = Tcpservice.dTaxiUnitDistance = Tcpservice.dTaxiUnitFee = 0;
		Tcpservice.isShowReang = false;
		Tcpservice.TaxiNow = "0";
		AppHarness.stop();
		centre.close();
	}

	/** The next line the app sends with that command (at 58); the lines before it are kept in passed. */
	String line(String code) {
		while (true) {
			String line = centre.expect("");
			if (line.length() >= 60 && line.substring(58, 60).equals(code)) return line;
			passed.add(line);
		}
	}

	/** As line, and acknowledged as the centre does (the line's serial number). */
	String command(String code) throws Exception {
		String line = line(code);
		centre.send(line.substring(16, 17));
		return line;
	}

	@Test
	public void backLocksTheScreenAndOnlyALongPressUnlocksIt() throws Exception {
		MainView mainView = AppHarness.login(centre, "1234");
		assertTrue(mainView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog lock = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(lock.isShowing());
		assertTrue(MainView.blnScreenLock);
		assertFalse(mainView.isFinishing());
		// Back and a plain tap leave it locked
		lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Button unlock = (Button) lock.findViewById(R.id.btnCancelLock);
		unlock.performClick();
		assertTrue(lock.isShowing());
		unlock.performLongClick();
		assertFalse(lock.isShowing());
		assertFalse(MainView.blnScreenLock);
		// logged in, the app keeps the other keys to itself
		assertTrue(mainView.onKeyDown(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1)));
	}

	@Test
	public void meterDialogZeroesStartsPausesAndTotalsThroughTheBluetoothMeter() throws Exception {
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
		// the paired meter (BluetoothSearch's settings) with 0.5 m a pulse
		Tcpservice.ADPAddress = "00:11:22:33:44:55";
		Tcpservice.TireSize = 0.5;
		Tcpservice.isShowReang = true;
		// the fare: $85 for the first 1.25 km, then $5 for each 0.2 km begun
		Tcpservice.dTaxiBasicDistance = 1.25;
		Tcpservice.dTaxiBasicFee = 85;
		Tcpservice.dTaxiUnitDistance = 0.2;
		Tcpservice.dTaxiUnitFee = 5;
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("TotalSec", 50).commit();
		MainView mainView = AppHarness.login(centre, "1234");
		AppHarness.waitFor(() -> MainView.BthADP != null && MainView.BthADP.blnConnected);
		ShadowBluetoothSocket meter = shadowOf(MainView.BthADP.getSocket());
		InputStream toMeter = meter.getOutputStreamSink();
		// the link's status is a notification
		AppHarness.waitFor(() -> notification(NotifyValue.ADP_FLAG) != null
				&& "跳錶機已連結".equals(notification(NotifyValue.ADP_FLAG).extras.getString(Notification.EXTRA_TEXT)));

		mainView.txtStatus.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btnDialogZero).performClick();
		assertEquals("Z\r\n", read(toMeter));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("TotalSec", -1));

		Button start = (Button) dialog.findViewById(R.id.btnDialogStart);
		start.performClick();
		// a first trip zeroes again, then the meter runs
		assertEquals("Z\r\n", read(toMeter));
		assertEquals("暫停計時", start.getText().toString());
		assertTrue(MainView.BthADP.getMeterStatus());
		// the meter counts 400 pulses: 200 m
		meter.getInputStreamFeeder().write("400\r\n".getBytes());
		meter.getInputStreamFeeder().flush();
		TextView distance = (TextView) dialog.findViewById(R.id.txtDialogDistance);
		AppHarness.waitFor(() -> distance.getText().toString().equals("0.20"));
		TextView money = (TextView) dialog.findViewById(R.id.txtDialogMoney);
		assertEquals("$85", money.getText().toString());
		// 2700 pulses: 1.35 km, 0.1 km into the first unit
		meter.getInputStreamFeeder().write("2700\r\n".getBytes());
		meter.getInputStreamFeeder().flush();
		AppHarness.waitFor(() -> distance.getText().toString().equals("1.35"));
		assertEquals("$90", money.getText().toString());
		AppHarness.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getLong("TotalSec", 0) >= 1);

		start.performClick();
		assertEquals("繼續計時", start.getText().toString());
		long paused = PreferenceManager.getDefaultSharedPreferences(app).getLong("TotalSec", 0);
		AppHarness.idle(1500);
		assertEquals(paused, PreferenceManager.getDefaultSharedPreferences(app).getLong("TotalSec", 0));

		dialog.findViewById(R.id.btnDialogTotal).performClick();
		assertEquals("R\r\n", read(toMeter));
		assertFalse(MainView.BthADP.getMeterStatus());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("MeterisOK", false));
		assertFalse(dialog.isShowing());
	}

	static String read(InputStream in) throws Exception {
		AppHarness.waitFor(() -> {
			try {
				return in.available() >= 3;
			} catch (Exception ex) {
				return false;
			}
		});
		byte[] bytes = new byte[in.available()];
		in.read(bytes);
		return new String(bytes);
	}

	Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** A line from the NPIO box as its serial app broadcasts it. */
	void npio(String flags, String secs) {
		app.sendBroadcast(new Intent("com.gotaxiking.serial.read.NPIO").putExtra("Read", "$NPIO" + flags + "," + secs + "\n"));
		AppHarness.idle(100);
	}

	@Test
	public void npioFlagsReportSosPickupAndDropOff() throws Exception {
		PackageInfo npioApp = new PackageInfo();
		npioApp.packageName = "com.gotaxiking.npio";
		shadowOf(app.getPackageManager()).installPackage(npioApp);
		AppHarness.login(centre, "1234");
		assertEquals("0", Tcpservice.TaxiNow);

		// SOS pressed: EP; the box's interval (10) differs from the setting, which is sent back
		npio("01000000", "10");
		assertEquals(Tcpservice.IMEI + "L", line("EP").substring(0, 17));
		boolean intervalSent = false;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (sent.getAction().equals("com.gotaxiking.serial.send")
					&& "$NPIO,13,2\n".equals(new String(sent.getByteArrayExtra("SendByte")))) intervalSent = true;
		}
		assertTrue(intervalSent);
		// held again within two minutes: no second EP
		npio("01000000", "13");

		// ACC on and the headlight following it within a second: the car is starting, no pick-up
		npio("10000000", "13");
		npio("10100000", "13");
		AppHarness.idle(1500);
		for (String line; (line = centre.received.poll()) != null; ) passed.add(line);

		// ACC on, headlight off: pick-up (AD)
		npio("10000000", "13");
		command("AD");
		for (String line : passed) assertFalse(line, line.length() >= 60 && (line.substring(58, 60).equals("EP") || line.substring(58, 60).equals("AD")));
		AppHarness.waitFor(() -> Tcpservice.TaxiNow.equals("4"));
		// headlight on again with no prepared order: drop-off (AO)
		npio("10100000", "13");
		command("AO");
		AppHarness.waitFor(() -> Tcpservice.TaxiNow.equals("0"));

		// with a prepared order waiting, the drop-off is AI with its number
		String dir = AppHarness.appFile(Tcpservice.Prepare_Order_Dir).getPath();
		new File(dir).mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "20240101120000.txt"))) {
			out.write("D2;;200000000054321;Xinyi Rd 7".getBytes());
		}
		npio("10000000", "13");
		command("AD");
		AppHarness.waitFor(() -> Tcpservice.TaxiNow.equals("4"));
		npio("10100000", "13");
		String ai = command("AI");
		assertTrue(ai, ai.substring(61).contains("000000000000000200000000054321"));
	}

	@Test
	public void serviceAndObdNotifications() throws Exception {
		AppHarness.login(centre, "1234");
		Notification running = notification(NotifyValue.APP_Running);
		assertNotNull(running);
		assertEquals("運行中。", running.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(MainView.class.getName(), shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());

		// OBD started by its broadcast: its status is a notification
		app.sendBroadcast(new Intent(Tcpservice.OBD_START));
		AppHarness.idle(100);
		long end = System.currentTimeMillis() + 40000;
		while (notification(NotifyValue.OBD_FLAG) == null && System.currentTimeMillis() < end) AppHarness.idle(200);
		Notification obd = notification(NotifyValue.OBD_FLAG);
		assertNotNull(obd);
		assertEquals("OBD", obd.extras.getString(Notification.EXTRA_TITLE));
		app.sendBroadcast(new Intent(Tcpservice.OBD_STOP));
		AppHarness.idle(100);
	}
}
