package com.torvavo.apk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torvavo.apk.AppHarness;
import com.torvavo.apk.R;
import com.torvavo.apk.activity.MainView;
import com.torvavo.helper.TripleDES;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The TaiShin mPOS screens: set-up, the systexecr: intents and the TaxiTaiShi callback. */
@RunWith(RobolectricTestRunner.class)
public class TaiShiJobsTest {
	/**
	 * Ten characters, so its last five, 12345, end every working key the tests build.
	 */
	static final String DEVICE = "DEV0012345";

	@Before
	public void notLoggedOn() {
		// -1, an empty device ID and a null calLogin form the logged-off state; a KSN error in a
		// callback sets intKSN and calLogin back to it.
		TaiShiActivity.intKSN = -1;
		TaiShiActivity.strDeviceID = "";
		TaiShiActivity.calLogin = null;
	}

	static TaiShiActivity open() {
		// as Ability's TaiShin button starts it
		return Robolectric.buildActivity(TaiShiActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TaiShiActivity.class)).setup().get();
	}

	/**
	 * Idles 20 ms so that a click's startActivity has run; getNextStartedActivity removes the
	 * intent it returns, so each call sees a newer one, or null when none was started.
	 */
	static Intent next() {
		AppHarness.idle(20);
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The next systexecr: intent, its CipherText deciphered with the working key of its KSN. */
	static String command(Intent intent) throws Exception {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		Uri uri = intent.getData();
		assertEquals("systexecr", uri.getScheme());
		// The KSN travels in clear, e.g. 00000009, giving the key strLocalKey + 00000009 + 12345.
		String ksn = uri.getQueryParameter("KSN");
		String key = TaiShiActivity.strLocalKey + ksn + DEVICE.substring(DEVICE.length() - 5);
		return TripleDES.decrypt(key, uri.getQueryParameter("CipherText"));
	}

	/** The mPOS app's answer: the callback intent that the manifest routes to TaiShiCallbackActivity. */
	static TaiShiCallbackActivity callback(String data) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("TaxiTaiShi://" + data));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolving through the package manager checks that the manifest maps the TaxiTaiShi
		// scheme to the callback screen.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertEquals(TaiShiCallbackActivity.class.getName(), info.activityInfo.name);
		return Robolectric.buildActivity(TaiShiCallbackActivity.class, intent).setup().get();
	}

	static String ciphered(String ksn, String text) throws Exception {
		String key = TaiShiActivity.strLocalKey + ksn + DEVICE.substring(DEVICE.length() - 5);
		// Builds the query the mPOS app would send: the KSN in clear and the text ciphered with
		// that KSN's key, hex-encoded.
		return "KSN=" + ksn + "&CipherText=" + TripleDES.bytesToHex(TripleDES.encrypt(key, text));
	}

	static String message(TaiShiCallbackActivity screen) {
		return ((TextView) screen.findViewById(R.id.txt_Message)).getText().toString();
	}

	@Test
	public void setupLogonAndTradesGoToTheMposAppAndItsAnswersAreShown() throws Exception {
		// With nothing stored, opening the screen shows the set-up dialog.
		TaiShiActivity first = open();
		AlertDialog setup = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) setup.findViewById(R.id.editTSUserName)).setText("driver");
		((EditText) setup.findViewById(R.id.editTSPassword)).setText("pw");
		((EditText) setup.findViewById(R.id.editTSStoreID)).setText("S01");
		setup.findViewById(R.id.btTSSetupEnter).performClick();
		// Set-up is kept in the TaiShi preferences under UserName, PassWord and StoreID.
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("TaiShi", 0);
		assertEquals("driver", sp.getString("UserName", ""));
		assertEquals("pw", sp.getString("PassWord", ""));
		assertEquals("S01", sp.getString("StoreID", ""));
		assertEquals("名稱:driver", ((TextView) first.findViewById(R.id.txtTSUserName)).getText().toString());

		first.findViewById(R.id.btTSLogOn).performClick();
		// The logon request goes in clear with just the user and store, unlike the ciphered
		// trades.
		Intent logon = next();
		assertEquals("systexecr:///?TransType=81&UserName=driver&StoreID=S01&ReturnPerfix=TaxiTaiShi://",
				logon.getDataString());

		// The answer stores InitKSN and the device ID, stamps the logon time and closes both
		// screens.
		TaiShiCallbackActivity logonAnswer = callback("ResponseCode=00000000&TransType=81&InitKSN=7&DeviceID=" + DEVICE);
		assertEquals(7, TaiShiActivity.intKSN);
		assertEquals(DEVICE, TaiShiActivity.strDeviceID);
		assertNotNull(TaiShiActivity.calLogin);
		assertTrue(logonAnswer.isFinishing());
		assertTrue(first.isFinishing());
		// MainView starts first; after 100 ms more the app starts TaiShiActivity again.
		assertEquals(MainView.class.getName(), next().getComponent().getClassName());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Intent again = next();
		assertEquals(TaiShiActivity.class.getName(), again.getComponent().getClassName());

		TaiShiActivity screen = Robolectric.buildActivity(TaiShiActivity.class, again).setup().get();
		// Opening the screen while logged on starts nothing.
		assertNull(next());
		screen.findViewById(R.id.btPush1).performClick();
		screen.findViewById(R.id.btPush5).performClick();
		screen.findViewById(R.id.btPush0).performClick();
		String who = "UserName=driver&PassWord=pw&StoreID=S01&DeviceID=" + DEVICE + "&";
		screen.findViewById(R.id.btTSPayment).performClick();
		// Keys 1, 5 and 0 make 150, sent as TransAmount 15000, with CUP=N while the UnionPay box
		// is unchecked.
		assertEquals("TransType=01&" + who + "CUP=N&TransAmount=15000&ReturnPerfix=TaxiTaiShi://", command(next()));
		((CheckBox) screen.findViewById(R.id.chkUnionPay)).setChecked(true);
		screen.findViewById(R.id.btTSReturnTrade).performClick();
		assertEquals("TransType=02&" + who + "CUP=Y&TransAmount=15000&ReturnPerfix=TaxiTaiShi://", command(next()));
		screen.findViewById(R.id.btTSCancel).performClick();
		// Each ciphered command uses one KSN, zero-padded to eight digits: sale 7, return 8, void
		// 9 and history 10, which leaves intKSN at 11.
		Intent voidTrade = next();
		assertEquals("00000009", voidTrade.getData().getQueryParameter("KSN"));
		assertEquals("TransType=30&" + who + "CUP=Y&TransAmount=15000&ReturnPerfix=TaxiTaiShi://", command(voidTrade));
		screen.findViewById(R.id.btTSHistory).performClick();
		assertEquals("TransType=80&" + who + "ReturnPerfix=TaxiTaiShi://", command(next()));
		assertEquals(11, TaiShiActivity.intKSN);

		// Ciphered with KSN 00000007, the sale's own; the amount 15000 is shown as 150, and
		// CardType 01 and TransPayWay W are shown by name.
		TaiShiCallbackActivity sale = callback(ciphered("00000007", "ResponseCode=00000000&TransType=01"
				+ "&TransAmount=15000&CardType=01&MID=M1&TID=T1&CardNo=4311****1234&ApprovalNo=AP1&TransPayWay=W"));
		assertEquals("商店代號:M1\n端末機代號:T1\n卡號:4311****1234\n交易類別:銷售成功\n卡別:Visa"
				+ "\n授權碼:AP1\n交易金額:150\n交易方式:感應", message(sale));
	}

	@Test
	public void responseCodesAreShownAsTheirText() throws Exception {
		// Each failure shows the TransType's result and the code's text with the code in brackets;
		// a code with no text, such as 30000001, leaves only the brackets.
		assertEquals("結果:銷售失敗\n原因:不支援的 CMD(FFFFA004)",
				message(callback("ResponseCode=FFFFA004&TransType=01")));
		assertEquals("結果:退貨交易失敗\n原因:帳號密碼錯誤(50000005)",
				message(callback("ResponseCode=50000005&TransType=02")));
		assertEquals("結果:交易歷史失敗\n原因:(30000001)",
				message(callback("ResponseCode=30000001&TransType=80")));
		assertEquals("結果:銷售失敗\n原因:餘額不足(20000051)",
				message(callback("ResponseCode=20000051&TransType=01")));

		// a logon answer without InitKSN and DeviceID stores nothing
		assertEquals("結果:登入失敗\n原因:UnInitialization Terminal(50000001)",
				message(callback("ResponseCode=50000001&TransType=81")));
		// Still -1, as notLoggedOn left it.
		assertEquals(-1, TaiShiActivity.intKSN);

		// a KSN error drops the logon
		TaiShiActivity.intKSN = 3;
		TaiShiActivity.strDeviceID = DEVICE;
		TaiShiActivity.calLogin = java.util.Calendar.getInstance();
		assertEquals("結果:取消交易失敗\n原因:KSN錯誤(40000012)",
				message(callback(ciphered("00000003", "ResponseCode=40000012&TransType=30"))));
		assertEquals(-1, TaiShiActivity.intKSN);
		assertNull(TaiShiActivity.calLogin);
	}

	@Test
	public void tradesWaitForALogonAndAnAmount() throws Exception {
		// With set-up stored, the dialog that opens is the logon prompt instead of set-up.
		RuntimeEnvironment.getApplication().getSharedPreferences("TaiShi", 0).edit().putString("UserName", "driver")
				.putString("PassWord", "pw").putString("StoreID", "S01").commit();
		TaiShiActivity screen = open();
		// not logged on: the screen asks for the logon first, and a sale sends nothing
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("請先檢查更新", Shadows.shadowOf(ask).getMessage().toString());
		screen.findViewById(R.id.btPush5).performClick();
		screen.findViewById(R.id.btTSPayment).performClick();
		// The sale with an amount of 5 is held back while logged off.
		assertNull(next());
		// Accepting the prompt sends the logon request.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(next().getDataString().startsWith("systexecr:///?TransType=81&"));

		TaiShiActivity.intKSN = 1;
		TaiShiActivity.strDeviceID = DEVICE;
		// a logon older than a day counts as none
		TaiShiActivity.calLogin = java.util.Calendar.getInstance();
		// 25 hours old, past the one-day limit, so the history request is held back.
		TaiShiActivity.calLogin.add(java.util.Calendar.HOUR, -25);
		screen.findViewById(R.id.btTSHistory).performClick();
		assertNull(next());
		// A fresh logon time passes the check, so the next refusal comes from the cleared amount.
		TaiShiActivity.calLogin = java.util.Calendar.getInstance();
		screen.findViewById(R.id.btPushClear).performClick();
		screen.findViewById(R.id.btTSPayment).performClick();
		assertEquals("請輸入金額", ShadowToast.getTextOfLatestToast());
		assertNull(next());
		// the keypad stops at 99999999
		for (int i = 0; i < 9; i++) screen.findViewById(R.id.btPush9).performClick();
		// The ninth press is ignored, leaving eight nines.
		assertEquals("99999999", ((TextView) screen.findViewById(R.id.txtTSMoney)).getText().toString());
	}
}
