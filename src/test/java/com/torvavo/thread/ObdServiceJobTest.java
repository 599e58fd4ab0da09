package com.torvavo.thread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.torvavo.apk.AppHarness;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.apk.activity.Ability;
import com.torvavo.apk.activity.MainView;

import elvorio.obd.OBDv03;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The centre switches OBD on and off; OBDThread drives OBDv03 over a Bluetooth socket fed as an
 * ELM327; the reports and the obdget/oilget answers carry its data.
 */
@RunWith(RobolectricTestRunner.class)
public class ObdServiceJobTest {
	AppHarness.Centre centre;
	volatile boolean elmOn = true;

	@After
	public void tearDown() throws Exception {
		elmOn = false;
		AppHarness.stop();
		if (centre != null) centre.close();
		Tcpservice.obdThread = null;
		Tcpservice.isOBDReport = false;
		Tcpservice.SystemReportTime = -1;
		Tcpservice.strOilArray = new String[] {"", "", "", ""};
	}

	/** The ELM327's answer to one command: the values of OBDv03Test for the polled PIDs, 0x80 bytes for the rest. */
	private static String answer(String command) {
		String c = command.trim().toUpperCase();
		if (c.equals("ATZ")) return "ELM327 v1.5";
		if (c.startsWith("AT")) return "OK";
		if (c.equals("0100")) return "4100BE3EB811";
		if (c.equals("010C")) return "410C0C80"; // 3200 / 4 = 800 rpm
		if (c.equals("010D")) return "410D3C";   // 60 km/h
		if (c.equals("0110")) return "411004E2"; // 12.5 g/s
		if (c.startsWith("01")) return "41" + c.substring(2) + "8080";
		return "?";
	}

	/** OBDv03 opens a new socket on each scan round: feed every socket it opens, as OBDv03Test feeds one. */
	private void elm327(OBDv03 obd) throws Exception {
		Field field = OBDv03.class.getDeclaredField("btSocket");
		field.setAccessible(true);
		Thread watch = new Thread(() -> {
			BluetoothSocket last = null;
			while (elmOn) {
				try {
					BluetoothSocket socket = (BluetoothSocket) field.get(obd);
					if (socket != null && socket != last) {
						last = socket;
						answerOn(shadowOf(socket));
					}
					Thread.sleep(20);
				} catch (Exception ex) {
				}
			}
		});
		watch.setDaemon(true);
		watch.start();
	}

	/**
	 * An ELM327 on one socket: it answers each command as it comes, after the car's answer time;
	 * like the real adapter on an automatic protocol, its first OBD request after a reset prints
	 * SEARCHING... before the data (OBDv03 reads each reply after writing the next request).
	 */
	private void answerOn(ShadowBluetoothSocket socket) {
		Thread t = new Thread(() -> {
			InputStream commands = socket.getOutputStreamSink();
			OutputStream answers = socket.getInputStreamFeeder();
			StringBuilder cmd = new StringBuilder();
			boolean searching = true;
			while (elmOn) {
				try {
					int c = commands.read();
					if (c < 0) return;
					if (c != '\r') { cmd.append((char) c); continue; }
					String command = cmd.toString();
					cmd.setLength(0);
					if (command.equalsIgnoreCase("atz")) searching = true;
					else if (searching && command.startsWith("01")) {
						searching = false;
						write(answers, "SEARCHING...\r");
						Thread.sleep(100);
					}
					Thread.sleep(40); // the time the adapter takes to ask the car
					write(answers, answer(command) + "\r\r>");
				} catch (IOException writerGone) {
					// the app's writing AsyncTask thread ended; the next one writes again
					sleep(10);
				} catch (InterruptedException ex) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Writes again until the app's next reading AsyncTask thread reads, when the last reader has ended. */
	private void write(OutputStream answers, String reply) {
		while (elmOn) {
			try {
				answers.write(reply.getBytes());
				answers.flush();
				return;
			} catch (IOException readerGone) {
				sleep(10);
			}
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * The next app line holding the text, while the main looper runs with its clock kept at the
	 * pace of real time: OBDv03 polls through delayed posts, and OBDThread waits 30 s before its
	 * data counts.
	 */
	private String expectWithin(String text, long ms) {
		long end = System.currentTimeMillis() + ms;
		long last = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			String line = centre.received.poll();
			if (line != null && line.contains(text)) return line;
			if (line != null) continue;
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			sleep(20);
		}
		throw new AssertionError("the app sent no line with " + text);
	}

	@Test
	public void centreSwitchesObdOnReportsCarryThePackedDataAndObdgetIsAnswered() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice obdDevice = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
		shadowOf(obdDevice).setName("OBDII");
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(obdDevice));
		PackageInfo obdApp = new PackageInfo();
		obdApp.packageName = "com.yzu.obd";
		obdApp.applicationInfo = new ApplicationInfo();
		obdApp.applicationInfo.packageName = "com.yzu.obd";
		shadowOf(app.getPackageManager()).installPackage(obdApp);

		centre = new AppHarness.Centre();
		AppHarness.device(centre.packed(), centre.packed());
		// the OBD report switched on
		app.getSharedPreferences("TaxiKing", 0).edit().putBoolean("OBDReport", true).commit();
		MainView mainView = AppHarness.login(centre, "1234");

		// the centre's switch: OBD on, and a report every 5 s
		centre.send("$0TJ005");
		centre.send("$0OBD1");
		String fp = centre.expect("FP");
		assertEquals("FP", fp.substring(58, 60));
		AppHarness.waitFor(() -> Tcpservice.obdThread != null && Tcpservice.obdThread.getRunning());
		elm327(Tcpservice.obdThread.obd);

		// a report line carries the packed OBD data between STX characters
		// (a one-character status code stands there while the adapter is being set up again)
		String packed;
		do {
			String report = expectWithin("\u0002", 90000);
			packed = report.substring(report.indexOf('\u0002') + 1, report.lastIndexOf('\u0002'));
		} while (packed.length() == 1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(packed)))) {
			byte[] buf = new byte[256];
			for (int n; (n = gz.read(buf)) > 0; ) bytes.write(buf, 0, n);
		}
		byte[] data = bytes.toByteArray();
		assertEquals(1, data[0]); // version
		int frames = data[1] & 0xff;
		assertTrue(frames > 0);
		assertEquals(2 + 6 * frames + 30, data.length);

		// obdget is answered with obdsend carrying getobdiidata2; oilget with oilsend carrying the
		// values of the centre's FP line
		AtomicReference<Intent> obdSend = new AtomicReference<>();
		AtomicReference<Intent> oilSend = new AtomicReference<>();
		BroadcastReceiver other = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.gotaxiking.obdsend")) obdSend.set(intent);
				else oilSend.set(intent);
			}
		};
		IntentFilter filter = new IntentFilter("com.gotaxiking.obdsend");
		filter.addAction("com.gotaxiking.oilsend");
		app.registerReceiver(other, filter);
		app.sendBroadcast(new Intent("com.gotaxiking.obdget"));
		centre.send("%0FP12;34;56;78");
		AppHarness.waitFor(() -> Tcpservice.strOilArray.length == 4 && "12".equals(Tcpservice.strOilArray[0]));
		app.sendBroadcast(new Intent("com.gotaxiking.oilget"));
		AppHarness.waitFor(() -> obdSend.get() != null && oilSend.get() != null);
		String[] obdii = obdSend.get().getStringArrayExtra("getobdiidata2");
		assertEquals("800", obdii[0]);
		assertEquals("60", obdii[1]);
		assertArrayEquals(new String[] {"12", "34", "56", "78"}, oilSend.get().getStringArrayExtra("OilArray"));

		// the next page shows the OBD app's button while the thread runs
		while (shadowOf(mainView).getNextStartedActivity() != null) ;
		AppHarness.click(mainView.findViewById(android.R.id.content), R.id.btNextpage);
		Intent next = shadowOf(mainView).getNextStartedActivity();
		assertNotNull(next);
		Ability ability = Robolectric.buildActivity(Ability.class, next).setup().get();
		assertEquals(View.VISIBLE, ability.findViewById(R.id.btAbilityOBDData).getVisibility());

		// the centre's switch off stops the thread
		OBDThread running = Tcpservice.obdThread;
		centre.send("$0OBD0");
		AppHarness.waitFor(() -> Tcpservice.obdThread == null);
		AppHarness.idle(200);
		assertFalse(running.getRunning());
		assertNull(running.getobdiidata2());
	}
}
