/*
 * Drives the online-pay screen and the pay history screen through Robolectric, with no network.
 * Each test sets the static Tcpservice fields the screen reads, builds the activity, presses its
 * views and checks texts, toasts and dialogs. Static fields changed for one case are put back in a
 * finally block, because later tests in the same process see them.
 */
package com.torvavo.apk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvavo.apk.AppHarness;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules of the online-pay keypad, its refusals, the current order, and the history rows. */
@RunWith(RobolectricTestRunner.class)
public class TaxiPayRulesTest {

	/**
	 * Runs the activity through its whole start-up lifecycle, so any Tcpservice field must be set
	 * before this call to take effect.
	 */
	static TaxiPayActivity open() {
		return Robolectric.buildActivity(TaxiPayActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TaxiPayActivity.class)).setup().get();
	}

	static String money(TaxiPayActivity pay) {
		return ((TextView) pay.findViewById(R.id.txtTPMoney)).getText().toString();
	}

	/**
	 * Clicks the views in the order given, so a list of ids stands for keys typed one after
	 * another.
	 */
	static void press(TaxiPayActivity pay, int... ids) {
		for (int id : ids) pay.findViewById(id).performClick();
	}

	@Test
	public void keypadReplacesTheLeadingZeroAndStopsAt999999() {
		Tcpservice.strOnlinePayMethod = "LINEPay";
		Tcpservice.strOnlinePayMethodChinese = "";
		Tcpservice.TaxiNow = "6";
		TaxiPayActivity pay = open();
		assertEquals("0", money(pay));
		// A 0 on the shown 0 leaves 0, and the 7 then replaces it instead of giving 07. One
		// backspace on a single digit falls back to 0, not to an empty field.
		press(pay, R.id.btPush0, R.id.btPush7);
		assertEquals("7", money(pay));
		press(pay, R.id.btPushBackspace);
		assertEquals("0", money(pay));
		// Seven nines are pressed but only six are kept, so the amount never passes 999999.
		press(pay, R.id.btPush9, R.id.btPush9, R.id.btPush9, R.id.btPush9, R.id.btPush9, R.id.btPush9, R.id.btPush9);
		assertEquals("999999", money(pay));
		press(pay, R.id.btPushBackspace, R.id.btPush1);
		assertEquals("999991", money(pay));
		press(pay, R.id.btPushClear);
		assertEquals("0", money(pay));
	}

	@Test
	public void payIsRefusedWithoutAnAmountOrAChosenMethod() {
		// With two comma-separated methods none is preselected, so the second refusal is about the
		// method even though an amount was typed.
		Tcpservice.strOnlinePayMethod = "LINEPay,JKOPAY";
		Tcpservice.strOnlinePayMethodChinese = "";
		Tcpservice.TaxiNow = "6";
		TaxiPayActivity pay = open();
		press(pay, R.id.btOrderOnlinePay);
		assertEquals("請輸入金額", ShadowToast.getTextOfLatestToast());
		press(pay, R.id.btPush5, R.id.btOrderOnlinePay);
		assertEquals("請選擇支付類型", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// a single method is chosen already
		Tcpservice.strOnlinePayMethod = "LINEPay";
		// A new screen is built so that it reads the single method when it is created.
		TaxiPayActivity single = open();
		assertEquals("LINEPay", ((TextView) single.findViewById(R.id.btOrderOnlinePayMethod)).getText().toString());
		press(single, R.id.btPush5, R.id.btOrderOnlinePay);
		assertEquals("付款金額為5元", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void onAMissionTheCurrentOrderIsShownFromItsHistoryFile() throws Exception {
		Tcpservice.strOnlinePayMethod = "LINEPay";
		Tcpservice.strOnlinePayMethodChinese = "";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The file is named by its order's time stamp and holds the address and the order id,
		// separated by a tab.
		File orders = AppHarness.appFile(Tcpservice.History_Order_Dir);
		orders.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(orders, "20240102030405X0001"));
		out.write("台北市信義路一段1號\tORD123".getBytes("UTF-8"));
		out.close();
		Tcpservice.TaxiNow = "4";
		Tcpservice.MissionFileName = "20240102030405X0001";
		try {
			TaxiPayActivity pay = open();
			assertEquals(View.VISIBLE, pay.findViewById(R.id.historyOrderLinearLayout).getVisibility());
			assertEquals("ORD123", ((TextView) pay.findViewById(R.id.txtOrderID)).getText().toString());
			// The shown time comes from the file name. After its four-digit year, the month and
			// day digits become MM-DD and the next six digits become hh:mm:ss, with two spaces
			// between them.
			assertEquals("01-02  03:04:05", ((TextView) pay.findViewById(R.id.txtOrderTime)).getText().toString());
			assertEquals("台北市信義路一段1號", ((TextView) pay.findViewById(R.id.txtOrderAddress)).getText().toString());

			// a folder among the orders gets no row, and each row opens its own order
			new File(orders, "20240103000000").mkdirs();
			press(pay, R.id.btnSelectOrder);
			// Item 0 is the only order file, because the folder made above gets no row; choosing
			// it loads that order again.
			Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			assertEquals("ORD123", ((TextView) pay.findViewById(R.id.txtOrderID)).getText().toString());
		} finally {
			Tcpservice.TaxiNow = "6";
			Tcpservice.MissionFileName = "";
		}
	}

	/**
	 * Records are separated by ';' and fields by '|'. The string reaches the screen as the History
	 * extra, which the screen reads when it is created.
	 */
	static ListView history(String records) {
		Bundle bundle = new Bundle();
		bundle.putString("History", records);
		OnlinePayHistory screen = Robolectric.buildActivity(OnlinePayHistory.class,
				new Intent(RuntimeEnvironment.getApplication(), OnlinePayHistory.class).putExtras(bundle)).setup().get();
		return screen.findViewById(R.id.lstPayHistory);
	}

	static View row(ListView list, int position) {
		// Asks the adapter for a fresh row with no view to recycle, so each call binds the record
		// at that position anew.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void historyRowsShowTheirStateAndOfferARefundOnlyWhileOneIsOpen() {
		// The fields are job, time, address, state and amount, then the optional last four digits,
		// refund code, refund time, a field left empty here, and the pay method.
		ListView list = history("J1|t1|a1|S|150"
				+ ";J2|t2|a2|X|90|4321|RC2"
				+ ";J3|t3|a3|S|80|1111|RC3|t4||JKOPAY");
		assertEquals(3, list.getAdapter().getCount());
		// paid, but no refund code: refund details shown empty, no button
		View paid = row(list, 0);
		assertEquals("交易成功", text(paid, R.id.txtPayItemStatus));
		assertEquals("金額:150元", text(paid, R.id.txtPayItemAmount));
		assertEquals(View.GONE, paid.findViewById(R.id.btnPayItemRefund).getVisibility());
		assertEquals("退款時間:", text(paid, R.id.txtPayitemRefundTime));
		// a state other than S or R is not shown; its refund code still offers the button
		View other = row(list, 1);
		assertEquals(View.GONE, other.findViewById(R.id.txtPayItemStatus).getVisibility());
		assertEquals(View.VISIBLE, other.findViewById(R.id.btnPayItemRefund).getVisibility());
		assertEquals("末四碼:4321", text(other, R.id.txtPayItemLastFour));
		// a refund time closes the refund
		View closed = row(list, 2);
		assertEquals(View.GONE, closed.findViewById(R.id.btnPayItemRefund).getVisibility());
		assertEquals("退款時間:t4", text(closed, R.id.txtPayitemRefundTime));
		assertEquals("JKOPAY", text(closed, R.id.txtPayItemPayMethod));

		// a record with fewer than five fields leaves the whole list empty
		assertNull(history("J1|t1|a1|S|150;J2|t2|a2").getAdapter());
	}
}
