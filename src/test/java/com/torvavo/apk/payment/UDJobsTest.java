/*
 * Drives the buyer-code payment screen UDActivity through Robolectric. A keypad amount and a buyer
 * code from an external scanner app feed a confirmation dialog, whose button hands both to the SDK
 * object ezp, which answers on another thread. Before each test a config file is written into the
 * SDK folder, because without it the screen finishes at once; its content cannot be read as a
 * config, so the payment ends in the SDK's config error.
 */
package com.torvavo.apk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.widget.TextView;

import com.torvavo.apk.AppHarness;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** UDActivity (EZPayment SDK) and its result screen UDMsgActivity. */
@RunWith(RobolectricTestRunner.class)
public class UDJobsTest {
	static final String SCAN = "com.google.zxing.client.android.SCAN";

	@Before
	public void sdkFolder() throws Exception {
		// Storage is marked mounted so that the app-file folder can be created and read.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = AppHarness.appFile(UDActivity.CFG_PATH);
		dir.mkdirs();
		// the SDK's ciphered config; its constants are blank, so no config can be read
		FileWriter w = new FileWriter(new File(dir, "config.cfg"));
		w.write("AAAA");
		w.close();
	}

	static UDActivity open() {
		// UDActivity is exported in the manifest; nothing in the app starts it
		return Robolectric.buildActivity(UDActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UDActivity.class)).setup().get();
	}

	/**
	 * Lets queued work run before reading, and returns null when nothing more was started.
	 */
	static Intent next() {
		AppHarness.idle(20);
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void scannedBuyerCodeAndAmountGoToTheSdkWhichAnswersWithItsConfigError() throws Exception {
		// Registers an activity for the scan action, so the screen finds a scanner and sends the
		// scan intent instead of opening the store page.
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(SCAN), scanner);
		UDActivity screen = open();
		// Pressing 1, 2 and 0 types 120; the 0 is kept because it no longer leads.
		screen.findViewById(R.id.btPush1).performClick();
		screen.findViewById(R.id.btPush2).performClick();
		screen.findViewById(R.id.btPush0).performClick();
		screen.findViewById(R.id.btUDQR).performClick();
		Intent scan = next();
		assertEquals(SCAN, scan.getAction());
		assertEquals("QR_CODE_MODE", scan.getStringExtra("SCAN_MODE"));
		// Delivers the scanner's answer as the result of the scan request; its SCAN_RESULT becomes
		// the buyer code.
		Shadows.shadowOf(screen).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "281234567890123456"));
		assertEquals("281234567890123456", ((TextView) screen.findViewById(R.id.txtUDBuyerID)).getText().toString());

		screen.findViewById(R.id.btUDPayment).performClick();
		AlertDialog prepare = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		String text = ((TextView) prepare.findViewById(R.id.txtUDPrepareMsg)).getText().toString();
		assertTrue(text, text.contains("消費者條碼:281234567890123456\n") && text.contains("交易金額:120\n"));
		// the SDK's error of the last call is the one Pay leaves
		screen.ezp.errorCode = -1;
		prepare.findViewById(R.id.btUDPreparePayment).performClick();
		// The SDK answers on another thread, so the test polls for the config-error code before it
		// checks the reason.
		AppHarness.waitFor(() -> screen.ezp.errorCode == 965001);
		AppHarness.idle(200);
		assertEquals("I:無法讀取設定檔", screen.ezp.getErrorReason());
		// a failure keeps the amount and the buyer code for a retry
		assertEquals("120", ((TextView) screen.findViewById(R.id.txtUDMoney)).getText().toString());
		assertEquals("281234567890123456", ((TextView) screen.findViewById(R.id.txtUDBuyerID)).getText().toString());
		// PaymentThread's catch swallows the SDK's EZPExceptionConfigError: no result screen opens
		assertNull(next());
	}

	static String money(UDActivity screen) {
		return ((TextView) screen.findViewById(R.id.txtUDMoney)).getText().toString();
	}

	@Test
	public void keypadStopsAt99999999AndPayNeedsABuyerCodeAndAnAmount() {
		UDActivity screen = open();
		// Nine presses keep eight digits, so the amount stops at 99999999.
		for (int i = 0; i < 9; i++) screen.findViewById(R.id.btPush9).performClick();
		assertEquals("99999999", money(screen));
		screen.findViewById(R.id.btPushBackspace).performClick();
		assertEquals("9999999", money(screen));
		screen.findViewById(R.id.btPushClear).performClick();
		// After Clear the field shows 0, and a further 0 leaves it at 0, which the checks below
		// treat as no amount.
		screen.findViewById(R.id.btPush0).performClick();
		assertEquals("0", money(screen));

		// The buyer code is checked before the amount, so with neither of them the toast asks for
		// a scan.
		screen.findViewById(R.id.btUDPayment).performClick();
		assertEquals("請先掃描二維條碼", ShadowToast.getTextOfLatestToast());
		((TextView) screen.findViewById(R.id.txtUDBuyerID)).setText("281234567890123456");
		screen.findViewById(R.id.btUDPayment).performClick();
		assertEquals("請輸入金額", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void withoutTheScannerAppItsStorePageOpens() {
		UDActivity screen = open();
		// No scanner is registered in this test, so the scan intent does not resolve. The screen
		// opens the scanner's store page instead and shows a toast.
		screen.findViewById(R.id.btUDQR).performClick();
		Intent market = next();
		assertEquals("market://details?id=com.google.zxing.client.android", market.getDataString());
		assertEquals("請先安裝條碼掃描器", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutTheSdkFolderTheScreenCloses() throws Exception {
		// Removing the file written in @Before is enough to make the screen finish during its own
		// setup.
		new File(AppHarness.appFile(UDActivity.CFG_PATH), "config.cfg").delete();
		assertTrue(open().isFinishing());
	}
}
