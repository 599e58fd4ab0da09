package com.torvavo.apk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.torvavo.apk.AppHarness;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Dispatch: the centre's D1/D2 lines show Tcpservice.GetMission's overlay, whose buttons answer the centre;
 * D3 moves the running order's pickup, D0 cancels it.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchJobsTest {
	AppHarness.Centre centre;

	/** A device against a new centre, the car's state of an earlier test cleared. */
	static AppHarness.Centre device() throws Exception {
		Tcpservice.TaxiNow = "6";
		Tcpservice.TaxiOrder = "0";
		Tcpservice.MissionOrderID = "";
		Tcpservice.MissionFileName = "";
		Tcpservice.calCallDispatch = null;
		Tcpservice.calPickup = null;
		Tcpservice.mayday = false;
		Tcpservice.sendstring = "";
		Tcpservice.blnSending = false;
		AppHarness.Centre centre = new AppHarness.Centre();
		AppHarness.device(centre.packed(), centre.packed());
		return centre;
	}

	/** The file of an order (ID: job tag and 14 digits) under the app's folder (History_Order, Prepare_Order, ...). */
	static File orderFile(String dir, String orderID) {
		String name = new SimpleDateFormat("yyyy").format(new Date()).substring(0, 2) + orderID.substring(1, 13);
		return new File(Tcpservice.strExternalFilesDir.equals("") ? Environment.getExternalStorageDirectory().getPath()
				: Tcpservice.strExternalFilesDir, Tcpservice.SDPath + dir + name);
	}

	@Before
	public void setUp() throws Exception {
		centre = device();
		// Offers of job 4 time out after 2 s, the others after 60 s.
		RuntimeEnvironment.getApplication().getSharedPreferences("TaxiValues", 0).edit()
				.putString("MissionNotifyTime", "60;60;60;2;60").putString("min1", "003,005,007,000,010,015,000,000")
				.putInt("CallMinsEnableMillisSecs", 100).commit();
	}

	@After
	public void tearDown() throws Exception {
		AppHarness.stop();
		centre.close();
	}

	/** The mission overlay Tcpservice adds to the window manager, once its buttons are enabled. */
	static View overlay(String orderID) {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		ShadowWindowManagerImpl shadow = Shadow.extract(wm);
		View[] found = new View[1];
		AppHarness.waitFor(() -> {
			for (View view : shadow.getViews()) {
				if (orderID.equals(view.getTag()) && view.findViewById(R.id.txtMissionMessage) != null
						&& (view.findViewById(R.id.btTime4).isEnabled() || view.findViewById(R.id.btTime8).isEnabled())) {
					found[0] = view;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** The next screen of the class that the activity started (others, such as MainView brought forward, are passed). */

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The next line the centre gets with the command at 58. */
	static String command(AppHarness.Centre centre, String command) {
		String line = centre.expect(command);
		while (line.length() < 60 || !line.substring(58, 60).equals(command)) line = centre.expect(command);
		return line;
	}

	/** The line the centre gets with the command at 58, acknowledged as the centre does. */
	static String answer(AppHarness.Centre centre, String command) throws Exception {
		String line = command(centre, command);
		centre.send(line.substring(16, 17));
		AppHarness.idle(300);
		return line;
	}

	@Test
	public void offersAreAnsweredTheOrderIsWrittenToHistoryMovedAndCancelled() throws Exception {
		MainView mainView = AppHarness.login(centre, "1234");

		// D1 job 1: the address shows; 拒絕 sends DD with the order.
		String reject = "1" + "25010112000001";
		centre.send("%1D1" + reject + "0台北市信義路五段7號");
		View offer = overlay(reject);
		assertEquals("台北市信義路五段7號", text(offer, R.id.txtMissionMessage));
		assertEquals("拒絕", text(offer, R.id.btTime8));
		offer.findViewById(R.id.btTime8).performClick();
		assertEquals(reject, answer(centre, "DD").substring(61, 76));

		// A chosen number of minutes: DA, the minutes padded to three digits, then the order.
		String minutes = "1" + "25010112000002";
		centre.send("%2D1" + minutes + "2機場中山北路二段");
		offer = overlay(minutes);
		assertEquals("機場", text(offer, R.id.txtMissionType));
		assertEquals("5", text(offer, R.id.btTime2));
		offer.findViewById(R.id.btTime2).performClick();
		assertEquals("005" + minutes, answer(centre, "DA").substring(61, 79));
		assertEquals(5, Tcpservice.CallMin);
		// Right after an answer the other buttons wait WaitDispatchSecs (3 s): 查班 is refused, then sends QA.
		mainView.findViewById(R.id.btSearch).performClick();
		assertEquals("搶答後請等3秒再按。", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		AppHarness.idle(3000);
		MissionJobsTest.press(mainView, R.id.btSearch, "查班");
		answer(centre, "QA");

		// A reservation offer (job 3): 承接 sends DB.
		String reservation = "3" + "25010113000003";
		centre.send("%3D1" + reservation + "0預約　01/02　08:30　民生東路");
		offer = overlay(reservation);
		assertEquals("承接", text(offer, R.id.btTime4));
		offer.findViewById(R.id.btTime4).performClick();
		assertEquals(reservation, answer(centre, "DB").substring(61, 76));

		// Unanswered, the countdown's end sends DE.
		String late = "4" + "25010114000004";
		centre.send("%4D1" + late + "0南京東路");
		overlay(late);
		assertEquals(late, answer(centre, "DE").substring(61, 76));

		// D2 (the order is the car's): written to History_Order; 了解 sends AB and the car is on its way.
		String job = "1" + "25010115000005";
		centre.send("%5D2" + job + "0敦化南路一段\t121.5,25.0");
		offer = overlay(job);
		File history = orderFile(Tcpservice.History_Order_Dir, job);
		assertTrue(history.exists());
		assertEquals("敦化南路一段\t" + job, new String(Files.readAllBytes(history.toPath()), "UTF-8"));
		assertEquals("了解", text(offer, R.id.btTime4));
		offer.findViewById(R.id.btTime4).performClick();
		assertEquals(job, answer(centre, "AB").substring(61, 76));
		AppHarness.waitFor(() -> "2".equals(Tcpservice.TaxiNow));

		// D3 moves the pickup of the running order: the history and the mission follow, the driver is told.
		Shadows.shadowOf(mainView).clearNextStartedActivities();
		centre.send("%6D3" + job + "0仁愛路四段\t121.55,25.03");
		AppHarness.waitFor(() -> Tcpservice.MissionMessage.equals("仁愛路四段"));
		assertEquals("仁愛路四段\t" + job, new String(Files.readAllBytes(history.toPath()), "UTF-8"));
		assertEquals("121.55", Tcpservice.CustLon);
		Intent told = AppHarness.started(ReceiveMessage.class);
		assertEquals("本任務上車地點已改為:仁愛路四段", told.getStringExtra("message"));

		// D0 cancels it: JC goes back with the order, the car is free and the history marked.
		centre.send("%7D0" + job + ";仁愛路四段;乘客取消");
		assertEquals(job, answer(centre, "JC").substring(61, 76));
		AppHarness.waitFor(() -> "0".equals(Tcpservice.TaxiNow));
		assertTrue(new String(Files.readAllBytes(history.toPath()), "UTF-8").startsWith("(已取消)仁愛路四段"));
		told = AppHarness.started(ReceiveMessage.class);
		assertEquals("即時任務取消\n地址:仁愛路四段\n原因:乘客取消", told.getStringExtra("message"));
	}
}
