/*
 * Drives two online-pay round trips under Robolectric against a fake centre kept in the centre
 * field. The app's outgoing lines are read from centre.received, and replies are pushed in with
 * centre.send. The first test keys in a fare, picks a saved order and a pay method, confirms, and
 * checks the BE line; it then answers and follows the QR screen until a matching TP reply finishes
 * it. The second test asks for the history, checks the BP line, answers with two records and
 * refunds the paid one to produce a BR line. Each test sets the Tcpservice statics it needs
 * itself.
 */
package com.torvavo.apk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvavo.apk.AppHarness;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.apk.activity.Ability;
import com.torvavo.apk.activity.MainView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The online-pay round trips through the centre: BE -> QR code -> TP, and BP -> history -> BR. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlinePayJobsTest {
	/**
	 * Created inside each test, so tearDown checks for null before closing it.
	 */
	AppHarness.Centre centre;

	/**
	 * Runs after each test, even a failing one, so a centre left open by a failed assertion is
	 * still closed.
	 */
	@After
	public void tearDown() throws Exception {
		AppHarness.stop();
		if (centre != null) centre.close();
	}

	void device() {
		// Called right after the centre is built and before logging in, passing the centre's
		// packed value in both places.
		AppHarness.device(centre.packed(), centre.packed());
	}

	static <T extends Activity> T open(Class<T> cls) {
		// Builds the screen from the intent the harness recorded as started for cls, so it gets
		// the extras the app put on it; setup runs it up to resumed.
		return Robolectric.buildActivity(cls, AppHarness.started(cls)).setup().get();
	}

	static AlertDialog dialog() {
		// Idles 50 ms first so that a dialog opened by the previous click exists before the newest
		// one is fetched.
		AppHarness.idle(50);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The next line the app sends with the command at 58 (other lines are skipped). */
	static String command(AppHarness.Centre centre, String cmd) {
		// Gathers every line passed over, so a failure shows what the app did send.
		StringBuilder skipped = new StringBuilder();
		// A 20-second budget on the wall clock; idling between polls lets the app keep running
		// meanwhile.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// A null line means nothing is queued yet, so the loop idles 50 ms and tries again.
			String line = centre.received.poll();
			if (line == null) AppHarness.idle(50);
			else if (line.length() >= 60 && line.substring(58, 60).equals(cmd)) return line;
			else skipped.append('\n').append(line);
		}
		// Reached only when the time runs out with no line carrying cmd at index 58.
		throw new AssertionError("the app sent no " + cmd + " line; it sent:" + skipped);
	}

	/** Acknowledges the app's line as the centre does: its serial digit. */
	void ack(String line) throws Exception {
		// substring(16, 17) yields exactly the one character at index 16.
		centre.send(line.substring(16, 17));
	}

	@Test
	public void payFromAbilitySendsBEAndTheReplyShowsTheQRCodeUntilItsTP() throws Exception {
		centre = new AppHarness.Centre();
		device();
		MainView mainView = AppHarness.login(centre, "1234");
		// The code and display-name lists pair up by position, so item 1 of the method dialog is
		// JKOPAY.
		Tcpservice.OtherAbilitySwitch = Tcpservice.OnlinePay;
		Tcpservice.strOnlinePayMethod = "LINEPay,JKOPAY";
		Tcpservice.strOnlinePayMethodChinese = "LINE Pay,街口支付";
		Tcpservice.TaxiNow = "6";
		// The saved order's content is an address, a tab and the order ID; picking the first
		// dialog item puts ORD123 in txtOrderID.
		File orders = AppHarness.appFile(Tcpservice.History_Order_Dir);
		orders.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(orders, "20240102030405X0001"));
		out.write("台北市信義路一段1號\tORD123".getBytes("UTF-8"));
		out.close();

		AppHarness.click(mainView.getWindow().getDecorView(), R.id.btNextpage);
		Ability ability = open(Ability.class);
		AppHarness.click(ability.getWindow().getDecorView(), R.id.btAbilityOnlinePay);
		TaxiPayActivity pay = open(TaxiPayActivity.class);
		View root1 = pay.getWindow().getDecorView();
		// Keys 1, 5 and 0 give the fare 150 that the BE line carries.
		AppHarness.click(root1, R.id.btPush1);
		AppHarness.click(root1, R.id.btPush5);
		AppHarness.click(root1, R.id.btPush0);
		AppHarness.click(root1, R.id.btnSelectOrder);
		Shadows.shadowOf(dialog()).clickOnItem(0);
		assertEquals("ORD123", ((TextView) pay.findViewById(R.id.txtOrderID)).getText().toString());
		AppHarness.click(root1, R.id.btOrderOnlinePayMethod);
		Shadows.shadowOf(dialog()).clickOnItem(1);
		AppHarness.click(root1, R.id.btOrderOnlinePay);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		String be = command(centre, "BE");
		assertEquals("BE", be.substring(58, 60));
		assertTrue(be, be.endsWith("ORD123!150!JKOPAY"));
		ack(be);

		String qr = "https://pay.test/qr/CN0001";
		// The reply is semicolon-separated: order, amount and confirm number first, the method
		// ninth and the QR text tenth.
		centre.send("%0BEORD123;150;CN0001;0;;;;;JKOPAY;" + qr);
		Intent intent = AppHarness.started(PayQRCodeActivity.class);
		assertEquals("CN0001", intent.getStringExtra("PayConfirmNo"));
		PayQRCodeActivity screen = Robolectric.buildActivity(PayQRCodeActivity.class, intent).setup().get();
		// The image may not be set yet when setup returns, so the test waits for it before
		// decoding.
		AppHarness.waitFor(() -> PayQRCodeRulesTest.image(screen) != null);
		assertEquals(qr, PayQRCodeRulesTest.decode(PayQRCodeRulesTest.image(screen)));
		TextView confirmNo = screen.findViewById(R.id.txtPayConfirmNo);
		// The confirm number stays hidden until the long press.
		assertEquals(View.INVISIBLE, confirmNo.getVisibility());
		screen.findViewById(R.id.btnShowPayConfirmNo).performLongClick();
		assertEquals(View.VISIBLE, confirmNo.getVisibility());
		assertEquals("付款確認碼:CN0001", confirmNo.getText().toString());

		// A TP for another order and confirm number leaves the QR screen open; only the one
		// matching ORD123 and CN0001 finishes it.
		centre.send("%0TPORD999;80;CN0999;;paid;fleet;77;1234");
		// Waits for the ReceiveMessage start, so the TP has been handled before the screen is
		// checked.
		AppHarness.started(com.torvavo.apk.activity.ReceiveMessage.class);
		assertFalse(screen.isFinishing());
		centre.send("%0TPORD123;150;CN0001;;paid;fleet;77;1234");
		AppHarness.started(com.torvavo.apk.activity.ReceiveMessage.class);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void historyQuerySendsBPAndTheReplyListsRecordsWhoseRefundSendsBR() throws Exception {
		centre = new AppHarness.Centre();
		device();
		AppHarness.login(centre, "1234");
		Tcpservice.strOnlinePayMethod = "LINEPay";
		Tcpservice.strOnlinePayMethodChinese = "";
		// Ability's online-pay button starts the screen with this intent
		TaxiPayActivity pay = Robolectric.buildActivity(TaxiPayActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TaxiPayActivity.class)).setup().get();
		AppHarness.click(pay.getWindow().getDecorView(), R.id.btPaySearchSuccess);
		Shadows.shadowOf(dialog()).clickOnItem(2);
		String bp = command(centre, "BP");
		assertTrue(bp, bp.endsWith("S!20"));
		assertEquals("BP", bp.substring(58, 60));
		ack(bp);

		// Records are separated by semicolons and fields by pipes; status S shows as a paid record
		// and R as a refunded one.
		centre.send("%0BPJ1|2024/01/02 10:00|信義路1號|S|150|1234|RC1|||LINEPay"
				+ ";J2|2024/01/03 11:00|忠孝路2號|R|200|5678|RC2|2024/01/04 09:00|200|JKOPAY");
		OnlinePayHistory history = open(OnlinePayHistory.class);
		ListView list = history.findViewById(R.id.lstPayHistory);
		assertEquals(2, list.getAdapter().getCount());
		View paid = list.getAdapter().getView(0, null, list);
		View refunded = list.getAdapter().getView(1, null, list);
		assertEquals("交易成功", ((TextView) paid.findViewById(R.id.txtPayItemStatus)).getText().toString());
		assertEquals("退款成功", ((TextView) refunded.findViewById(R.id.txtPayItemStatus)).getText().toString());
		// A refunded record hides its refund button and shows the amount from its ninth field,
		// here 200.
		assertEquals(View.GONE, refunded.findViewById(R.id.btnPayItemRefund).getVisibility());
		assertEquals("退款金額:200", ((TextView) refunded.findViewById(R.id.txtPayitemRefundAmount)).getText().toString());
		View refund = paid.findViewById(R.id.btnPayItemRefund);
		assertEquals(View.VISIBLE, refund.getVisibility());
		refund.performClick();
		// Confirming sends BR built from the first record's J1, 150, RC1 and LINEPay fields, then
		// closes the history screen.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String br = command(centre, "BR");
		assertTrue(br, br.endsWith("J1!150!RC1!LINEPay"));
		assertTrue(history.isFinishing());
	}
}
