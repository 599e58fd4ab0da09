package com.torvavo.apk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.torvavo.apk.AppHarness;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Queue and status buttons of the main screen, SOS, and the reservations list. */
@RunWith(RobolectricTestRunner.class)
public class QueueJobsTest {
	AppHarness.Centre centre;
	MainView mainView;

	@Before
	public void setUp() throws Exception {
		centre = DispatchJobsTest.device();
	}

	@After
	public void tearDown() throws Exception {
		AppHarness.stop();
		centre.close();
	}

	static void settings(boolean onlyStation, boolean rejectBack) {
		// No-show and cancel open at once; a cancelling driver may queue back within 5 minutes.
		RuntimeEnvironment.getApplication().getSharedPreferences("TaxiValues", 0).edit()
				.putInt("NoSeeCust", 0).putInt("NoSeeCustPlus", 0).putInt("NoSeeCustMode", 1).putInt("CancelMission", 0)
				.putInt("StationOrderDefault", 0).putInt("BackToStationMins", 5).putInt("DriverCancelBackToStationMins", 10)
				.putBoolean("isOnlyStation", onlyStation).putBoolean("RejcetBack", rejectBack).putInt("ReservationMins", 40)
				.putString("MissionNotifyTime", "60;60;60;60;60").putInt("CallMinsEnableMillisSecs", 100).commit();
	}

	String status() {
		return MissionJobsTest.status(mainView);
	}

	@Test
	public void queueTakeAnOrderCancelItAndQueueBack() throws Exception {
		settings(false, true);
		mainView = AppHarness.login(centre, "1234");

		// 排班 sends AA; the centre's S1 puts the car in the station's queue.
		MissionJobsTest.press(mainView, R.id.btList, "排班");
		assertEquals("0", DispatchJobsTest.answer(centre, "AA").substring(61));
		centre.send("%1S1台北車站");
		AppHarness.waitFor(() -> status().equals("台北車"));

		String order = "1" + "25010116000021";
		MissionJobsTest.take(centre, order, "0忠孝東路四段");
		AppHarness.waitFor(() -> status().equals("前往"));

		// 址錯 (wrong address), 到達, 未見 (no-show) and 取消 each send their command with the order.
		MissionJobsTest.press(mainView, R.id.btRest, "址錯");
		assertEquals(order, DispatchJobsTest.answer(centre, "JO").substring(61, 76));
		MissionJobsTest.press(mainView, R.id.btList, "到達");
		DispatchJobsTest.answer(centre, "AC");
		MissionJobsTest.press(mainView, R.id.btRest, "未見");
		assertEquals(order, DispatchJobsTest.answer(centre, "JA").substring(61, 76));
		File history = DispatchJobsTest.orderFile(Tcpservice.History_Order_Dir, order);
		MissionJobsTest.press(mainView, R.id.btList, "取消");
		assertEquals(order, DispatchJobsTest.answer(centre, "JZ").substring(61, 76));
		AppHarness.waitFor(() -> status().equals("空車"));
		assertTrue(new String(Files.readAllBytes(history.toPath()), "UTF-8").startsWith("(駕駛取消)(不回頭)忠孝東路四段"));

		// Cancelled from a queue, the driver may 插班 (AF) back into it; 消班 (AO) leaves the queue.
		MissionJobsTest.press(mainView, R.id.btList, "插班");
		assertEquals("0", DispatchJobsTest.answer(centre, "AF").substring(61));
		centre.send("%2S1台北車站");
		AppHarness.waitFor(() -> status().equals("台北車"));
		MissionJobsTest.press(mainView, R.id.btList, "消班");
		assertEquals("0", DispatchJobsTest.answer(centre, "AO").substring(61));
		AppHarness.waitFor(() -> status().equals("空車"));
	}

	@Test
	public void restWorkStationOnlyQueueQueryAndOneSosInTwoMinutes() throws Exception {
		settings(true, false);
		mainView = AppHarness.login(centre, "1234");

		// 休息 sends AE and locks the screen; unlocked, 工作 sends AO.
		MissionJobsTest.press(mainView, R.id.btRest, "休息");
		DispatchJobsTest.answer(centre, "AE");
		AppHarness.waitFor(() -> status().equals("休息"));
		AlertDialog lock = ShadowAlertDialog.getLatestAlertDialog();
		lock.findViewById(R.id.btnCancelLock).performLongClick();
		MissionJobsTest.press(mainView, R.id.btRest, "工作");
		DispatchJobsTest.answer(centre, "AO");
		AppHarness.waitFor(() -> status().equals("空車"));

		// Station-only queueing sends AG; the centre's S0 refuses it.
		MissionJobsTest.press(mainView, R.id.btList, "排班");
		DispatchJobsTest.answer(centre, "AG");
		centre.send("%3S0");
		AppHarness.waitFor(() -> "排班失敗。".equals(ShadowToast.getTextOfLatestToast()));

		// SOS (long press) sends ED; once the centre ends the emergency (EC), a second press within
		// two minutes sends nothing: the next command the centre gets is 查班's QA.
		AppHarness.waitFor(() -> mainView.findViewById(R.id.btSOS).isEnabled());
		mainView.findViewById(R.id.btSOS).performLongClick();
		DispatchJobsTest.answer(centre, "ED");
		AppHarness.waitFor(() -> Tcpservice.mayday);
		centre.send("%4EC");
		AppHarness.waitFor(() -> !Tcpservice.mayday);
		AppHarness.waitFor(() -> mainView.findViewById(R.id.btSOS).isEnabled());
		mainView.findViewById(R.id.btSOS).performLongClick();
		AppHarness.idle(500);
		MissionJobsTest.press(mainView, R.id.btSearch, "查班");
		for (String line = centre.expect("QA"); ; line = centre.expect("QA")) {
			assertFalse(line.contains("ED") && line.length() >= 60 && line.substring(58, 60).equals("ED"));
			if (line.length() >= 60 && line.substring(58, 60).equals("QA")) break;
		}
	}

	/** A reservation line (D2, job 3) for a pickup the given minutes from now, taken with 了解 (DC). */
	void reserve(String orderID, int minutes) throws Exception {
		Calendar pickup = Calendar.getInstance();
		pickup.add(Calendar.MINUTE, minutes);
		String when = new SimpleDateFormat("MM/dd　HH:mm").format(pickup.getTime());
		centre.send("%5D2" + orderID + "2預約　" + when + "　民生東路");
		DispatchJobsTest.overlay(orderID).findViewById(R.id.btTime4).performClick();
		DispatchJobsTest.answer(centre, "DC");
	}

	@Test
	public void reservationsListRunsOnlyWithinReservationMins() throws Exception {
		settings(false, false);
		mainView = AppHarness.login(centre, "1234");
		String near = "3" + "25010117000031";
		String far = "3" + "25010118000032";
		reserve(near, 10);
		reserve(far, 180);

		// 預約 lists both; the far one cannot run yet, the near one runs with AB.
		mainView.findViewById(R.id.btReservation).performClick();
		Intent intent = AppHarness.started(TaxiList.class);
		Bundle extras = intent.getExtras();
		assertEquals("預約任務", extras.getString("title"));
		ArrayList<String> list = extras.getStringArrayList("list");
		assertEquals(2, list.size());
		TaxiList taxiList = Robolectric.buildActivity(TaxiList.class, intent).setup().get();
		ListView listView = (ListView) taxiList.findViewById(R.id.listview);
		int farRow = list.get(0).startsWith(DispatchJobsTest.orderFile("", far).getName()) ? 0 : 1;

		listView.performItemClick(null, farRow, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotEquals(View.VISIBLE, dialog.findViewById(R.id.btlistbt1).getVisibility());
		assertEquals("注意!!用車前40分鐘才能執行", ShadowToast.getTextOfLatestToast());
		dialog.findViewById(R.id.btlistbt2).performClick();

		listView.performItemClick(null, 1 - farRow, 0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btlistbt1).getVisibility());
		dialog.findViewById(R.id.btlistbt1).performClick();
		assertEquals(near, DispatchJobsTest.answer(centre, "AB").substring(61, 76));
		AppHarness.waitFor(() -> status().equals("前往"));
		assertEquals(near.substring(1), Tcpservice.MissionOrderID);
		assertFalse(DispatchJobsTest.orderFile(Tcpservice.Reservation_Case_Dir, near).exists());
	}
}
