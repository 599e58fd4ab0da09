/*
 * Drives the Ability screen's jobs against a Centre on the loopback, or without one where no link
 * is needed. It covers order history with EditOrder, the fee dialog, DN and delete; message
 * history and delete-all; condition reports; the station list; and the buttons that start other
 * apps. History files are written under the app's data folder before a screen opens. The Centre's
 * RP line, built by rp, switches features on. Each outgoing command is checked through command,
 * which acknowledges the line and waits until the service is no longer sending. The static
 * Tcpservice fields that tests change are reset in setUp and tearDown.
 */
package com.torvavo.apk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvavo.apk.AppHarness;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Ability's jobs: dispatch and message history, canned messages, stations and the other apps. */
@RunWith(RobolectricTestRunner.class)
public class AbilityJobsTest {
	/**
	 * Only login() creates a Centre, so tests that never log in leave this null; tearDown checks
	 * for that.
	 */
	AppHarness.Centre centre;

	@Before
	public void setUp() {
		// These statics outlive a single test, and later assertions rely on an empty station list,
		// no other-app switches and no OBD thread.
		Tcpservice.listStation = new ArrayList<String>();
		Tcpservice.OtherAbilitySwitch = "";
		Tcpservice.obdThread = null;
		Tcpservice.blnSending = false;
	}

	@After
	public void tearDown() throws Exception {
		// The OBD thread is only created by the station test's broadcast; it is stopped here so it
		// does not keep running into the next test.
		if (Tcpservice.obdThread != null) Tcpservice.obdThread.SetStop();
		Tcpservice.obdThread = null;
		AppHarness.stop();
		if (centre != null) centre.close();
	}

	@Test
	public void dispatchHistoryEditsOrderSendsFeeAndDnAndDeletes() throws Exception {
		String order = "20240102030405";
		// An order record is its text and the order id, separated by a tab. The file name is the
		// order's time stamp.
		write(Tcpservice.History_Order_Dir + order, "即時 台北市中山路1號\t123456789012345");
		MainView mainView = login();
		// Field 12 is isInputOrder, 13 is isInputActualTaxiFee and 20 is blnPrintOrder. Turning
		// them on enables the order and fee buttons in the list dialog.
		centre.send(rp(12, "true", 13, "true", 20, "true"));
		AppHarness.waitFor(() -> Tcpservice.blnPrintOrder && Tcpservice.isInputOrder);

		Ability ability = open(mainView, R.id.btNextpage, Ability.class);
		Intent listIntent = started(ability, R.id.btAbilityHistoryOrder, TaxiList.class);
		List<String> list = listIntent.getStringArrayListExtra("list");
		// Each list row is the file name, a newline, then the record text up to the tab; the order
		// id is not shown.
		assertEquals(order + "\n即時 台北市中山路1號", list.get(0));

		// EditOrder: order number and amounts go out as BA and the file is rewritten.
		View dialog = item(Robolectric.buildActivity(TaxiList.class, listIntent).setup().get(), 0);
		assertTrue(dialog.findViewById(R.id.btOrder).isEnabled());
		dialog.findViewById(R.id.btOrder).performClick();
		EditOrder edit = Robolectric.buildActivity(EditOrder.class, AppHarness.started(EditOrder.class)).setup().get();
		((EditText) edit.findViewById(R.id.editOrderNo)).setText("A77");
		((EditText) edit.findViewById(R.id.editJumpMoney)).setText("350");
		edit.findViewById(R.id.btOrderSave).performClick();
		// The BA payload is the order id directly followed by the order number, then "!" and the
		// amount, then "!0".
		assertEquals("123456789012345A77!350!0", command("BA"));
		// After saving, the record is rewritten as text, id, order number and amount, each
		// followed by a tab, so the line ends with a tab.
		assertEquals("即時 台北市中山路1號\t123456789012345\tA77\t350\t", read(Tcpservice.History_Order_Dir + order));

		// The fee: both labels give a chooser; an empty amount is refused, a filled one is
		// written to the fee file and sent as BT.
		TaxiList taxiList = Robolectric.buildActivity(TaxiList.class, listIntent).setup().get();
		item(taxiList, 0).findViewById(R.id.btOrderMoney).performClick();
		// The first entry of the chooser opens the fee dialog for the tapped order.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog fee = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("123456789012345", ((TextView) fee.findViewById(R.id.txtActualOrderID)).getText().toString());
		fee.findViewById(R.id.btActualEnter).performClick();
		// An empty amount only shows the format toast; the dialog stays open and nothing is sent.
		assertEquals("輸入格式錯誤!", ShadowToast.getTextOfLatestToast());
		assertTrue(fee.isShowing());
		((EditText) fee.findViewById(R.id.editActualMoney)).setText("420");
		fee.findViewById(R.id.btActualEnter).performClick();
		assertEquals("123456789012345!420", command("BT"));
		// The fee file has the same name as the order file and holds amount, order id and the
		// command, separated by tabs.
		assertEquals("420\t123456789012345\tBT", read(Tcpservice.FeeDirArray[0] + order));
		assertTrue(taxiList.isFinishing());

		// DN asks the centre for the order's detail; delete removes the order and its fee file.
		taxiList = Robolectric.buildActivity(TaxiList.class, listIntent).setup().get();
		dialog = item(taxiList, 0);
		dialog.findViewById(R.id.btOrderDN).performClick();
		assertEquals("123456789012345", command("DN"));
		dialog.findViewById(R.id.btOrderDel).performClick();
		assertFalse(file(Tcpservice.History_Order_Dir + order).exists());
		// Deleting the order also removes its fee file in FeeDirArray[0].
		assertFalse(file(Tcpservice.FeeDirArray[0] + order).exists());
		assertEquals(0, ((ListView) taxiList.findViewById(R.id.listview)).getAdapter().getCount());
	}

	@Test
	public void editOrderKeepsARecordThatHasNoOrderId() throws Exception {
		// No Centre is created here; the settings only need an address so the screens can start
		// without a login.
		AppHarness.device("127000000001" + "00001", "");
		String order = "20240102030405";
		write(Tcpservice.History_Order_Dir + order, "即時 台北市中山路1號");
		// EditOrder receives the history file's name in the "file" extra, not the order id.
		Intent intent = new Intent(Application(), EditOrder.class).putExtra("file", order);
		EditOrder edit = Robolectric.buildActivity(EditOrder.class, intent).setup().get();
		assertEquals("找不到此訂單", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.btOrderSave).performClick();
		// A record with no tab has no order id: the toast says so, and saving leaves the file
		// exactly as it was.
		assertEquals("即時 台北市中山路1號", read(Tcpservice.History_Order_Dir + order));
	}

	@Test
	public void messagesHistoryListsDeletesOneAndTheMenuDeletesAll() throws Exception {
		AppHarness.device("127000000001" + "00001", "");
		write(Tcpservice.History_Message_Dir + "20240101010101", "訊息一");
		write(Tcpservice.History_Message_Dir + "20240102010101", "訊息二");
		write(Tcpservice.History_Message_Dir + "20240103010101", "訊息三");
		Ability ability = Robolectric.buildActivity(Ability.class).setup().get();
		Intent listIntent = started(ability, R.id.btAbilityHistoryMessage, TaxiList.class);
		assertEquals("查看訊息", listIntent.getStringExtra("title"));
		List<String> list = listIntent.getStringArrayListExtra("list");
		// The list is ordered newest first by file name, so the 0103 record comes before 0102 and
		// 0101.
		assertEquals("20240103010101\n訊息三", list.get(0));
		assertEquals(3, list.size());

		TaxiList taxiList = Robolectric.buildActivity(TaxiList.class, listIntent).setup().get();
		// Row 1 is the middle message once the list is sorted newest first.
		View dialog = item(taxiList, 1);
		assertEquals("訊息二", ((TextView) dialog.findViewById(R.id.txtShortMessage)).getText().toString());
		dialog.findViewById(R.id.btlistbt2).performClick();
		assertFalse(file(Tcpservice.History_Message_Dir + "20240102010101").exists());
		assertEquals(2, ((ListView) taxiList.findViewById(R.id.listview)).getAdapter().getCount());

		// The item is told apart by its title, so a RoboMenuItem with that title is enough to
		// reach delete-all without a real context menu.
		RoboMenuItem deleteAll = new RoboMenuItem(0);
		deleteAll.setTitle("全部刪除");
		taxiList.onContextItemSelected(deleteAll);
		assertEquals(0, file(Tcpservice.History_Message_Dir).listFiles().length);
		// The finish is posted, so the looper has to run before isFinishing turns true.
		AppHarness.idle(100);
		assertTrue(taxiList.isFinishing());

		// With nothing left, the button warns instead of opening the list.
		ability = Robolectric.buildActivity(Ability.class).setup().get();
		ability.findViewById(R.id.btAbilityHistoryMessage).performClick();
		assertEquals("沒有任何訊息紀錄", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void conditionReportShowsTheCentresListAndSendsTheTwoDigitCode() throws Exception {
		MainView mainView = login();
		String[] canned = Tcpservice.Reportstring.split(",");
		// SR adds a canned report whose id comes right after the list's text, here one past the
		// current count.
		centre.send("%0SR" + (canned.length + 1) + "前方施工");
		AppHarness.waitFor(() -> Tcpservice.Reportstring.endsWith(",前方施工"));

		Ability ability = open(mainView, R.id.btNextpage, Ability.class);
		ConditionReport report = Robolectric.buildActivity(ConditionReport.class,
				started(ability, R.id.btAbilityConditionReport, ConditionReport.class)).setup().get();
		LinearLayout odd = (LinearLayout) report.findViewById(R.id.oddLinearlayout);
		LinearLayout even = (LinearLayout) report.findViewById(R.id.eventLinearlayout);
		// The buttons alternate between the two columns: the back button first in the odd column,
		// then canned[0] in the even one. That gives one back button plus the existing entries
		// plus the added one, for example 3 + 2 = 5 when there were three.
		assertEquals(canned.length + 2, odd.getChildCount() + even.getChildCount());
		assertEquals("返回", ((Button) odd.getChildAt(0)).getText().toString());
		assertEquals(canned[0], ((Button) even.getChildAt(0)).getText().toString());

		// Each report button's view id is its report number, so the added entry has id
		// canned.length + 1.
		Button last = (Button) report.findViewById(canned.length + 1);
		assertEquals("前方施工", last.getText().toString());
		last.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.findViewById(R.id.btlistbt1).isEnabled());
		confirm.findViewById(R.id.btlistbt1).performClick();
		// command() looks for its key at offsets 58 to 60, so the report number goes out in that
		// place; the payload is not checked.
		command(String.valueOf(canned.length + 1));
		assertTrue(report.isFinishing());

		// A one-digit id is padded to two digits.
		report = Robolectric.buildActivity(ConditionReport.class).setup().get();
		// View id 3 is the third canned report; its number is sent as "03".
		report.findViewById(3).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btlistbt1).performClick();
		command("03");
	}

	@Test
	public void stationListSendsSaAndTheOtherAppsButtonsStartTheirApps() throws Exception {
		MainView mainView = login();
		// Field 17 switches on the EasyCard and iPass buttons, and field 28 is the station list.
		// The duplicate "台北車站" is dropped, leaving two stations.
		centre.send(rp(17, Tcpservice.EasyCard + "," + Tcpservice.IPass, 28, "台北車站,松山機場,台北車站"));
		AppHarness.waitFor(() -> Tcpservice.listStation.size() > 0);
		assertEquals(2, Tcpservice.listStation.size());

		// Station list: the chosen station goes out with SA.
		Ability ability = open(mainView, R.id.btNextpage, Ability.class);
		assertEquals(View.VISIBLE, ability.findViewById(R.id.btAbilityStationArea).getVisibility());
		ability.findViewById(R.id.btAbilityStationArea).performClick();
		// Item 1 is the second distinct station.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(command("SA").endsWith("!松山機場"));

		// Nothing installed: the buttons start nothing.
		ability = Robolectric.buildActivity(Ability.class).setup().get();
		assertEquals(View.VISIBLE, ability.findViewById(R.id.btAbilityEasyCard).getVisibility());
		ability.findViewById(R.id.btAbilityEasyCard).performClick();
		// No package is registered yet, so tapping EasyCard must not start any activity.
		assertNull(Shadows.shadowOf(Application()).getNextStartedActivity());
		// The OBD button stays hidden until obdThread exists.
		assertEquals(View.GONE, ability.findViewById(R.id.btAbilityOBDData).getVisibility());

		// Installed (the package manager stands in), each button starts its app.
		install("com.gotaxiking.easycardclient", "Main");
		install("com.gotaxiking.ipassdebituart", "Main");
		install(Tcpservice.CrownExpansionPackageName, Tcpservice.CrownExpansionPackageNameClassName);
		install("com.yzu.obd", "Main");
		// OBD_START makes the service create obdThread, after which new Ability screens show the
		// OBD button.
		Application().sendBroadcast(new Intent(Tcpservice.OBD_START));
		AppHarness.waitFor(() -> Tcpservice.obdThread != null);

		ability = Robolectric.buildActivity(Ability.class).setup().get();
		ability.findViewById(R.id.btAbilityEasyCard).performClick();
		assertEquals("com.gotaxiking.easycardclient", next().getPackage());

		assertEquals(View.VISIBLE, ability.findViewById(R.id.btAbilityOther).getVisibility());
		ability.findViewById(R.id.btAbilityOther).performClick();
		AlertDialog other = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.VISIBLE, other.findViewById(R.id.btIPass).getVisibility());
		other.findViewById(R.id.btIPass).performClick();
		assertEquals("com.gotaxiking.ipassdebituart", next().getPackage());

		ability.findViewById(R.id.btAbilityOther).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btCrwonExpansion).performClick();
		Intent crown = next();
		assertEquals(new ComponentName(Tcpservice.CrownExpansionPackageName,
				Tcpservice.CrownExpansionPackageNameClassName), crown.getComponent());
		// The crown-expansion screen is started through its explicit component, with an isStart
		// extra set to true.
		assertTrue(crown.getBooleanExtra("isStart", false));

		assertEquals(View.VISIBLE, ability.findViewById(R.id.btAbilityOBDData).getVisibility());
		ability.findViewById(R.id.btAbilityOBDData).performClick();
		Intent obd = next();
		assertEquals("com.yzu.obd", obd.getPackage());
		// The default is the opposite of isPort, so the check fails if the isPortrait extra is
		// missing.
		assertEquals(Tcpservice.isPort, obd.getBooleanExtra("isPortrait", !Tcpservice.isPort));
		assertTrue(ability.isFinishing());
	}

	// ---------------------------------------------------------------- helpers

	private MainView login() throws Exception {
		// Both settings addresses point at the one Centre, so login never has to fail over.
		centre = new AppHarness.Centre();
		AppHarness.device(centre.packed(), centre.packed());
		return AppHarness.login(centre, "1234");
	}

	/**
	 * Shorthand for the Robolectric application that holds the app's preferences, files and
	 * package manager.
	 */
	private static android.app.Application Application() {
		return RuntimeEnvironment.getApplication();
	}

	/** The centre's RP settings line: the current values, with the given fields replaced. */
	private static String rp(Object... fields) {
		// The index of each value is its field number in the RP line: 0 is min1 through to 28, the
		// station list. Field 19 is always sent empty.
		String[] values = { Tcpservice.min1, Tcpservice.min2, "" + Tcpservice.CancelMission, "" + Tcpservice.NoSeeCust,
				"" + Tcpservice.StationOrderDefault, Tcpservice.MissionNotifyTime.replace(';', ','),
				"" + Tcpservice.NoSeeCustPlus, "" + Tcpservice.ConnectCheckTime, "" + Tcpservice.MaxReportTime,
				"" + Tcpservice.AltMsgTimeout, Tcpservice.Reportstring, "" + Tcpservice.isForwardCanCancel,
				"" + Tcpservice.isInputOrder, "" + Tcpservice.isInputActualTaxiFee, Tcpservice.ActualTaxiFee,
				Tcpservice.BillTaxiFee, "" + Tcpservice.isShortDispatch, Tcpservice.OtherAbilitySwitch,
				"" + Tcpservice.ReservationMins, "", "" + Tcpservice.blnPrintOrder,
				"" + Tcpservice.intDriverCancelBackToStationMins, "" + Tcpservice.intBackToStationMins,
				"" + Tcpservice.isMeterFactor, Tcpservice.strOnlinePayMethod, Tcpservice.strOnlinePayMethodChinese,
				"" + Tcpservice.TireSize, "" + Tcpservice.NoSeeCustMode, String.join(",", Tcpservice.listStation) };
		// The arguments come in pairs of an Integer index and a String value. Any other types
		// throw ClassCastException, and an index above 28 is out of bounds.
		for (int i = 0; i < fields.length; i += 2) values[(Integer) fields[i]] = (String) fields[i + 1];
		// Fields are joined with ";"; the ";" inside MissionNotifyTime was replaced with "," above
		// so that it stays one field.
		return "%0RP" + String.join(";", values);
	}

	/** The next line with the command at its place: acknowledged as the centre does; its payload. */
	private String command(String key) throws Exception {
		// expect matches the text anywhere in a line, so lines that only contain the key
		// elsewhere, or are too short to have a payload, are skipped.
		String line = centre.expect(key);
		while (line.length() < 61 || !line.substring(58, 60).equals(key)) line = centre.expect(key);
		// The acknowledgement is the line's character at offset 16. Waiting until blnSending is
		// false keeps the next command from being queued behind this one.
		centre.send(line.substring(16, 17));
		AppHarness.waitFor(() -> !Tcpservice.blnSending);
		return line.substring(61);
	}

	/** Clicks the button of the screen and opens the activity its intent names. */
	private static <T extends Activity> T open(Activity screen, int button, Class<T> to) {
		// AppHarness.click runs the looper for 100 ms, so the start request is recorded before it
		// is read.
		AppHarness.click(screen.getWindow().getDecorView(), button);
		return Robolectric.buildActivity(to, AppHarness.started(to)).setup().get();
	}

	private static Intent started(Activity screen, int button, Class<?> to) {
		// No idling here: AppHarness.started runs the looper itself while it waits for the intent.
		screen.findViewById(button).performClick();
		return AppHarness.started(to);
	}

	private static Intent next() {
		Intent intent = Shadows.shadowOf(Application()).getNextStartedActivity();
		assertNotNull(intent);
		// Explicit intents carry a component but no package; copying the package name across lets
		// callers compare getPackage for both kinds of intent.
		if (intent.getPackage() == null && intent.getComponent() != null) intent.setPackage(intent.getComponent().getPackageName());
		return intent;
	}

	/** Taps a row of the list and returns the dialog's view. */
	private static View item(TaxiList taxiList, int position) {
		ListView listView = (ListView) taxiList.findViewById(R.id.listview);
		listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
		// The row click opens an AlertDialog; its decor view gives access to the dialog's buttons
		// and text.
		return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
	}

	private static void install(String packageName, String activity) {
		// The package is registered along with a launcher activity, so the app's lookup of a
		// launch intent for it finds something.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		Shadows.shadowOf(Application().getPackageManager()).installPackage(info);
		ComponentName component = new ComponentName(packageName, activity);
		Shadows.shadowOf(Application().getPackageManager()).addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		try {
			// addIntentFilterForActivity declares a checked exception; it is rethrown as
			// AssertionError so the test fails at once.
			Shadows.shadowOf(Application().getPackageManager()).addIntentFilterForActivity(component, filter);
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}

	private static File file(String path) {
		// Resolves the path under the same data folder the app uses, in external storage or its
		// external files dir.
		return AppHarness.appFile(path);
	}

	private static void write(String path, String text) throws Exception {
		File file = file(path);
		// History folders may not exist on a fresh device, so they are created before the file is
		// written.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	private static String read(String path) throws Exception {
		// Read as UTF-8, the same encoding write uses, so the Chinese text compares exactly.
		return new String(Files.readAllBytes(file(path).toPath()), "UTF-8");
	}
}
