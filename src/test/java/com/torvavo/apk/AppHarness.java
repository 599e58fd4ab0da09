package com.torvavo.apk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torvavo.apk.activity.MainView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as its host would under Robolectric (MainView as the launcher, Tcpservice as the
 * service it starts), its settings pointed at a centre on this machine.
 */
public class AppHarness {

	/** A centre on 127.0.0.1: it keeps the lines the app sends and sends lines in the centre's hex form. */
	public static class Centre {
		public final ServerSocket server;
		public final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
		public volatile Socket link;

		public Centre() throws Exception {
			server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
			Thread accept = new Thread(() -> {
				try {
					while (true) {
						Socket socket = server.accept();
						link = socket;
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						new Thread(() -> {
							try {
								for (String line; (line = in.readLine()) != null; ) received.add(line);
							} catch (Exception ex) {
							}
						}).start();
					}
				} catch (Exception ex) {
				}
			});
			accept.setDaemon(true);
			accept.start();
		}

		/** The packed address of the settings: 12-digit IPv4 and 5-digit port. */
		public String packed() {
			return "127000000001" + String.format("%05d", server.getLocalPort());
		}

		/** Sends one line as the centre does: each byte in hex, CR LF as "d a". */
		public void send(String line) throws Exception {
			StringBuilder hex = new StringBuilder();
			for (byte b : (line + "\r\n").getBytes("UTF-8")) {
				if (hex.length() > 0) hex.append(' ');
				hex.append(Integer.toHexString(b & 0xff));
			}
			OutputStream out = link.getOutputStream();
			out.write(hex.toString().getBytes());
			out.flush();
		}

		/** The next line the app sends that contains the text, while the main looper runs. */
		public String expect(String text) {
			long end = System.currentTimeMillis() + 40000;
			while (System.currentTimeMillis() < end) {
				String line = received.poll();
				if (line == null) idle(50);
				else if (line.contains(text)) return line;
			}
			throw new AssertionError("the app sent no line with " + text);
		}

		/** The login line's answer, and "0" that tells the app it is connected. */
		public void acceptConnect() throws Exception {
			expect(",");
			send("0");
		}

		public void close() throws Exception {
			server.close();
			if (link != null) link.close();
		}
	}

	/** Runs the main looper for about ms milliseconds, its clock at real-time pace, so posts from the app's threads and its timers arrive. */
	public static void idle(long ms) {
		long last = System.currentTimeMillis(), end = last + ms;
		do {
			long now = System.currentTimeMillis();
			ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
			last = now;
			try {
				Thread.sleep(20);
			} catch (InterruptedException ex) {
			}
		} while (System.currentTimeMillis() < end);
	}

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			idle(50);
		}
	}

	public static final String IMEI = "356938035643809";

	/** A device (IMEI above) with its permissions granted and storage mounted, its settings pointed at the addresses. */
	public static void device(String ipport, String ipport2) {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
				"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
				"android.permission.READ_EXTERNAL_STORAGE");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		app.getSharedPreferences("TaxiValues", 0).edit().putString("IPPORT", ipport)
				.putString("IPPORT2", ipport2).commit();
		app.getSharedPreferences("TaxiKing", 0).edit().putString("ConnectSequence", "12").commit();
	}

	static ServiceController<Tcpservice> service;

	/** Stops the service and its threads, so that the next test starts afresh. */
	public static void stop() {
		if (service != null) service.destroy();
		service = null;
		// the stopped service's memory scan sleeps a minute before it sees its stop flag, which
		// would keep the test JVM from exiting: wake it
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().equals(Tcpservice.class.getName() + "$ScanSystemMemory")) thread.interrupt();
		}
		MainView.blnLogin = false;
		Tcpservice.Connected = false;
	}

	/** Launches MainView, starts the service it asks for, and waits for the login screen. */
	public static MainView launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainView mainView = Robolectric.buildActivity(MainView.class, launch).setup().get();
		Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (service != null) AppHarness.service = Robolectric.buildService(Tcpservice.class, service).create().startCommand(0, 1);
		waitFor(() -> mainView.findViewById(R.id.editTaxiNo) != null);
		return mainView;
	}

	/** Logs the car in: the LI line reaches the centre, which acknowledges it and answers L1. */
	public static MainView login(Centre centre, String carNo) throws Exception {
		return login(centre, launch(), carNo);
	}

	public static MainView login(Centre centre, MainView mainView, String carNo) throws Exception {
		centre.acceptConnect();
		waitFor(() -> mainView.findViewById(R.id.btLogin).isEnabled());
		((EditText) mainView.findViewById(R.id.editTaxiNo)).setText(carNo);
		mainView.findViewById(R.id.btLogin).performClick();
		String li = centre.expect("LI");
		centre.send(li.substring(16, 17));
		centre.send("%0L1");
		waitFor(() -> MainView.blnLogin);
		return mainView;
	}

	/** The next screen of the class that the app starts, while the main looper runs (others are skipped). */
	public static Intent started(Class<?> cls) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent == null) idle(50);
			else if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) return intent;
		}
		throw new AssertionError("not started: " + cls.getName());
	}

	/** A file under the app's data folder (SDPath, in the external files dir when the app keeps its history there). */
	public static File appFile(String path) {
		String root = Tcpservice.strExternalFilesDir.equals("")
				? Environment.getExternalStorageDirectory().getAbsolutePath() : Tcpservice.strExternalFilesDir;
		return new File(root + Tcpservice.SDPath + path);
	}

	public static void click(View root, int id) {
		((Button) root.findViewById(id)).performClick();
		idle(100);
	}
}
