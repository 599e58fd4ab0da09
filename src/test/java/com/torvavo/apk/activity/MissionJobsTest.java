package com.torvavo.apk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torvavo.apk.AppHarness;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The mission buttons of the main screen: arrive, pick-up, drop-off and the actual fare. */
@RunWith(RobolectricTestRunner.class)
public class MissionJobsTest {
	AppHarness.Centre centre;
	MainView mainView;

	@Before
	public void setUp() throws Exception {
		centre = DispatchJobsTest.device();
		// The fare is asked after each drop-off; a meter address, so that MainView keeps a meter.
		RuntimeEnvironment.getApplication().getSharedPreferences("TaxiValues", 0).edit()
				.putBoolean("isInputActualTaxiFee", true).putString("ActualTaxiFee", "車金").putString("BillTaxiFee", "請款")
				.putString("ADPAddress", "00:11:22:33:44:55").putString("MissionNotifyTime", "60;60;60;60;60")
				.putBoolean("isMeterFactor", true).putInt("CallMinsEnableMillisSecs", 100).commit();
	}

	@After
	public void tearDown() throws Exception {
		AppHarness.stop();
		centre.close();
	}

	/** Presses a main-screen button once it shows the label and is enabled. */
	static void press(MainView mainView, int id, String label) {
		AppHarness.waitFor(() -> {
			Button button = (Button) mainView.findViewById(id);
			return button.isEnabled() && button.getVisibility() == View.VISIBLE && button.getText().toString().startsWith(label);
		});
		mainView.findViewById(id).performClick();
		AppHarness.idle(100);
	}

	static String status(MainView mainView) {
		return ((TextView) mainView.findViewById(R.id.txtStatus)).getText().toString();
	}

	/** The centre gives the car an order (D2) and the driver takes it with 了解 (AB). */
	static void take(AppHarness.Centre centre, String orderID, String address) throws Exception {
		centre.send("%1D2" + orderID + address);
		DispatchJobsTest.overlay(orderID).findViewById(R.id.btTime4).performClick();
		DispatchJobsTest.answer(centre, "AB");
	}

	/** The fare dialog: Enter with the field empty is refused; with an amount it sends the line. */
	String fare(String amount, String command) throws Exception {
		AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText money = (EditText) dialog.findViewById(R.id.editActualMoney);
		money.setText("");
		dialog.findViewById(R.id.btActualEnter).performClick();
		assertEquals("輸入格式錯誤!", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		money.setText(amount);
		dialog.findViewById(R.id.btActualEnter).performClick();
		assertFalse(dialog.isShowing());
		return DispatchJobsTest.answer(centre, command);
	}

	@Test
	public void arrivePickUpDropOffAndTheActualFare() throws Exception {
		mainView = AppHarness.login(centre, "1234");
		String first = "1" + "25010115000011";
		take(centre, first, "2請款敦化南路一段");
		AppHarness.waitFor(() -> status(mainView).equals("前往"));

		// 到達 sends AC with the order; 上車 sends AD and the meter starts.
		press(mainView, R.id.btList, "到達");
		assertEquals(first, DispatchJobsTest.answer(centre, "AC").substring(61, 76));
		AppHarness.waitFor(() -> status(mainView).equals("到達"));
		press(mainView, R.id.btMission, "上車");
		assertTrue(MainView.BthADP.getMeterStatus());
		assertEquals(first, DispatchJobsTest.answer(centre, "AD").substring(61, 76));
		AppHarness.waitFor(() -> status(mainView).equals("載客"));

		// 費率 (the order's fare rates) sends GM once a trip; then it hides.
		press(mainView, R.id.btRest, "費率");
		assertEquals(first, DispatchJobsTest.answer(centre, "GM").substring(61, 76));
		AppHarness.waitFor(() -> mainView.findViewById(R.id.btRest).getVisibility() == View.INVISIBLE);

		// A second order while carrying waits as a prepared order; 下車 then sends AI with both.
		String second = "1" + "25010115300012";
		take(centre, second, "2車金松山機場");
		assertTrue(DispatchJobsTest.orderFile(Tcpservice.Prepare_Order_Dir, second).exists());
		// With a prepared order waiting, a further offer is refused at once (DD), without an overlay.
		String third = "1" + "25010115400013";
		centre.send("%3D1" + third + "0南京東路");
		assertEquals(third, DispatchJobsTest.command(centre, "DD").substring(61, 76));
		press(mainView, R.id.btMission, "下車");
		assertFalse(MainView.BthADP.getMeterStatus());
		String ai = DispatchJobsTest.answer(centre, "AI");
		assertEquals(first + second, ai.substring(61, 91));
		assertTrue(ai.substring(91).matches(",\\d+,\\d+,\\d+"));

		// The first order's message starts with 請款: its fare goes out as BF; the prepared order runs.
		assertEquals(first + "!350", fare("350", "BF").substring(61));
		AppHarness.waitFor(() -> status(mainView).equals("前往"));
		assertEquals(second.substring(1), Tcpservice.MissionOrderID);

		// Without a prepared order 下車 sends AO, and 車金 asks the fare as BT.
		press(mainView, R.id.btList, "到達");
		DispatchJobsTest.answer(centre, "AC");
		press(mainView, R.id.btMission, "上車");
		DispatchJobsTest.answer(centre, "AD");
		press(mainView, R.id.btMission, "下車");
		assertTrue(DispatchJobsTest.answer(centre, "AO").substring(61).startsWith(second + ","));
		assertEquals(second + "!420", fare("420", "BT").substring(61));
		AppHarness.waitFor(() -> status(mainView).equals("空車"));
	}
}
