/*
 * Robolectric tests that drive the app's setup screens through their widgets against a local
 * AppHarness.Centre, then check what reached the centre, what was written to files and
 * preferences, and what the static Tcpservice fields now hold. Each test builds one activity from
 * the Intent the previous screen started, so the path is MainView, then Ability or a menu item,
 * then the setup screen. The fields centre and traffic are filled by the tests and released in
 * tearDown. Tcpservice statics outlive a test, so tests that change some of them set them back by
 * hand.
 */
package com.torvavo.apk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvavo.apk.AppHarness;
import com.torvavo.apk.NetworkTraffic;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.obj.NotifyValue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

/** The setup screens: AppSetup, SystemSetup, BluetoothSearch, MeterSetup, and the NetworkTraffic service. */
@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {
	/**
	 * The substring from index 11 is typed as the code that opens the full SystemSetup form. The
	 * first 15 characters start the line the centre expects after the link is remade.
	 */
	static final String IMEI = AppHarness.IMEI;
	AppHarness.Centre centre;
	/**
	 * Set only by the traffic test, which builds the NetworkTraffic service by hand; tearDown
	 * destroys it.
	 */
	ServiceController<NetworkTraffic> traffic;

	@After
	public void tearDown() throws Exception {
		// Each release is guarded because some tests never fill these fields;
		// appSetupShowsTheServiceLogAndTheMonthsTraffic, for one, starts the device with empty
		// addresses and no centre.
		if (traffic != null) traffic.destroy();
		AppHarness.stop();
		if (centre != null) centre.close();
	}

	@Test
	public void appSetupSendsNpNnRrAndItsSavedValuesComeBackOnTheNextStart() throws Exception {
		// Logs in with code 1234, because the setup path starts from the main screen behind the
		// login.
		MainView mainView = device(true);
		AppHarness.click(mainView.getWindow().getDecorView(), R.id.btNextpage);
		// The Ability screen is built from the Intent that MainView's next-page button started,
		// and AppSetup from the one Ability's setup button started.
		Ability ability = Robolectric.buildActivity(Ability.class, AppHarness.started(Ability.class)).setup().get();
		ability.findViewById(R.id.btAbilitySetup).performClick();
		Intent setupIntent = AppHarness.started(AppSetup.class);

		// Short dispatch asks for the other mode: NP while it is off; the centre's answer turns it on.
		Tcpservice.isShortDispatch = false;
		// The screen reads Tcpservice.isShortDispatch when it is built, so it is rebuilt after
		// every flag change to see the new label.
		AppSetup setup = Robolectric.buildActivity(AppSetup.class, setupIntent).setup().get();
		assertEquals("不限距離派遣", text(setup, R.id.btnShortDispatch));
		setup.findViewById(R.id.btnShortDispatch).performClick();
		// The flag does not flip on the click alone; it turns on only once the centre's answer to
		// NP has been sent.
		command("NP");
		AppHarness.waitFor(() -> Tcpservice.isShortDispatch);
		setup = Robolectric.buildActivity(AppSetup.class, setupIntent).setup().get();
		assertEquals("短程派遣", text(setup, R.id.btnShortDispatch));
		setup.findViewById(R.id.btnShortDispatch).performClick();
		command("NN");
		AppHarness.waitFor(() -> !Tcpservice.isShortDispatch);
		setup = Robolectric.buildActivity(AppSetup.class, setupIntent).setup().get();
		setup.findViewById(R.id.btnRejectService).performClick();
		// RR is answered like NP and NN, and the screen then finishes on its own.
		command("RR");
		assertTrue(setup.isFinishing());

		// The settings: navigation, day/night, boxes, pickers, brightness and volume.
		defaultSettings();
		// defaultSettings runs first so every checked value below differs from its starting value
		// and must come from the clicks.
		setup = Robolectric.buildActivity(AppSetup.class, setupIntent).setup().get();
		((RadioButton) setup.findViewById(R.id.rbNaviPapago)).setChecked(true);
		((RadioButton) setup.findViewById(R.id.rbDayNight1)).setChecked(true);
		((CheckBox) setup.findViewById(R.id.chkTTS)).setChecked(true);
		((CheckBox) setup.findViewById(R.id.chkOnlyStation)).setChecked(true);
		((CheckBox) setup.findViewById(R.id.chkMiniAddress)).setChecked(true);
		assertEquals(View.VISIBLE, setup.findViewById(R.id.miniaddressLinearLayout).getVisibility());
		setup.findViewById(R.id.btnMiniaddressLineSetup).performClick();
		// Item index 3 of the line-count list shows as 5; later it is saved as MiniAddressLINE 5.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals("5", text(setup, R.id.btnMiniaddressLineSetup));
		setup.findViewById(R.id.btnReservationSort).performClick();
		// Item index 1 of the sort list is 預約用車時間 and comes back after restart as
		// intReservationSort 1.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("預約用車時間", text(setup, R.id.btnReservationSort));
		((SeekBar) setup.findViewById(R.id.brightnesslevel)).setProgress(100);
		// A brightness progress of 100 becomes system brightness 130 and a window brightness of
		// 130/255, about 0.51.
		assertEquals(130, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(130 / 255f, setup.getWindow().getAttributes().screenBrightness, 0.001);
		((SeekBar) setup.findViewById(R.id.seekbarVol)).setProgress(7);
		// The volume bar maps straight to the music stream: progress 7 gives volume 7.
		assertEquals(7, ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
		setup.findViewById(R.id.btnSetupEnter).performClick();
		assertTrue(setup.isFinishing());

		// Enter saves through AppConfig: TaxiValues.txt, Config.txt and the preferences.
		String values = new String(Files.readAllBytes(sd("/TaxiValues.txt").toPath()), "UTF-8");
		// The Papago radio button is saved as MapMode=1, one key per line with CRLF endings.
		assertTrue(values.contains("MapMode=1\r\n"));
		assertTrue(new File(app().getExternalFilesDir(null), "Config.txt").exists());
		// Day/night mode and the mini-address line count go to two different preference files,
		// TaxiValues and TaxiKing.
		assertEquals(1, app().getSharedPreferences("TaxiValues", 0).getInt("Day_and_NightMode", 0));
		assertEquals(5, app().getSharedPreferences("TaxiKing", 0).getInt("MiniAddressLINE", 0));

		// The next start reads them back.
		AppHarness.stop();
		// The statics are reset between stop and launch, so the values read after launch can only
		// come from what Enter stored.
		defaultSettings();
		AppHarness.launch();
		assertEquals(1, Tcpservice.MapMode);
		assertEquals(1, Tcpservice.Day_and_NightMode);
		assertTrue(Tcpservice.isTTS && Tcpservice.isOnlyStation && Tcpservice.isMiniAddress);
		assertEquals(1, Tcpservice.intReservationSort);
		assertEquals(5, Tcpservice.intMiniAddressLINE);
	}

	@Test
	public void appSetupShowsTheServiceLogAndTheMonthsTraffic() {
		AppHarness.device("", "");
		// The stored numbers are chosen to give round results: last month is LastDateRxA 2 MiB
		// plus LastDateTxA 1 MiB, shown as 3.0 MB; this month is RxA 1 MiB plus TxA 0.5 MiB, shown
		// as 1.5 MB. ShowLog true makes the log button visible.
		app().getSharedPreferences(NetworkTraffic.Network_Traffic_Name, 0).edit().putBoolean("ShowLog", true)
				.putString("LastDate", "202401").putLong("LastDateRxA", 2 * 1048576).putLong("LastDateTxA", 1048576)
				.putLong("RxA", 1048576).putLong("TxA", 524288).commit();
		// A log entry shows as a row ending in the tag, an underscore and the message.
		Tcpservice.LogI("Traffic", "第一筆");
		AppSetup setup = Robolectric.buildActivity(AppSetup.class).setup().get();
		assertEquals(View.VISIBLE, setup.findViewById(R.id.btnShowLog).getVisibility());
		setup.findViewById(R.id.btnShowLog).performClick();
		LogActivity log = Robolectric.buildActivity(LogActivity.class, AppHarness.started(LogActivity.class)).setup().get();
		ListView lines = (ListView) log.findViewById(R.id.listviewLog);
		// Item 0 is the newest entry: after the second entry and an update, item 0 holds that
		// entry.
		assertTrue(lines.getAdapter().getItem(0).toString().endsWith("Traffic_第一筆"));
		Tcpservice.LogI("Traffic", "第二筆");
		log.findViewById(R.id.btnLogUpdate).performClick();
		// The ListView is looked up again after the update button.
		lines = (ListView) log.findViewById(R.id.listviewLog);
		assertTrue(lines.getAdapter().getItem(0).toString().endsWith("Traffic_第二筆"));

		// With 顯示流量 stored on, Ability's setup shows 數據流量: the months' traffic and the apps
		// with theirs, one app's icon being adaptive, not a bitmap.
		app().getSharedPreferences(NetworkTraffic.Network_Traffic_Name, 0).edit().putBoolean("ShowTraffic", true).commit();
		// An installed package with an AdaptiveIconDrawable icon checks that the app list copes
		// with an icon that is not a BitmapDrawable.
		PackageInfo navi = new PackageInfo();
		navi.packageName = "com.example.navi";
		navi.applicationInfo = new ApplicationInfo();
		navi.applicationInfo.packageName = navi.packageName;
		navi.applicationInfo.nonLocalizedLabel = "Navi";
		Shadows.shadowOf(app().getPackageManager()).installPackage(navi);
		BitmapDrawable layer = new BitmapDrawable(app().getResources(), Bitmap.createBitmap(216, 216, Bitmap.Config.ARGB_8888));
		Shadows.shadowOf(app().getPackageManager()).setApplicationIcon(navi.packageName, new AdaptiveIconDrawable(layer, layer));
		Ability ability = Robolectric.buildActivity(Ability.class).setup().get();
		ability.findViewById(R.id.btAbilitySetup).performClick();
		setup = Robolectric.buildActivity(AppSetup.class, AppHarness.started(AppSetup.class)).setup().get();
		assertEquals(View.VISIBLE, setup.findViewById(R.id.btnDataTraffic).getVisibility());
		setup.findViewById(R.id.btnDataTraffic).performClick();
		DataTrafficActivity months = Robolectric.buildActivity(DataTrafficActivity.class, AppHarness.started(DataTrafficActivity.class)).setup().get();
		assertEquals("上月使用量:3.0 MB.", text(months, R.id.txtLastMonth));
		assertEquals("本月使用量:1.5 MB.", text(months, R.id.txtThisMonth));
		ListView apps = (ListView) months.findViewById(R.id.lstAppInformation);
		List<String> listed = new ArrayList<String>();
		for (int i = 0; i < apps.getAdapter().getCount(); i++) {
			View row = apps.getAdapter().getView(i, null, apps);
			listed.add(((TextView) row.findViewById(R.id.txtAppLabel)).getText() + " " + ((TextView) row.findViewById(R.id.txtDataTraffic)).getText());
			// Each row's icon must come out no wider than 96 pixels, even though the adaptive
			// icon's layers are 216 pixels wide.
			assertTrue(((ImageView) row.findViewById(R.id.imgIcon)).getDrawable().getIntrinsicWidth() <= 96);
		}
		// A row reads label, newline, package name, then its traffic. Passing the list as the
		// message shows every row if the assertion fails.
		assertTrue(listed.toString(), listed.contains("Navi\ncom.example.navi 0 B."));
	}

	@Test
	public void systemSetupBehindItsCodeStoresTheAddressesAndRestartsTheLink() throws Exception {
		// The device is launched without logging in, so the login screen's system setup button can
		// be pressed.
		MainView mainView = device(false);
		// A wrong code is refused.
		codeDialog(mainView, "1111");
		assertEquals("驗證碼輸入錯誤", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// "0000" opens the limited form: its numbers are neither shown nor applied.
		codeDialog(mainView, "0000");
		Intent limitedIntent = AppHarness.started(SystemSetup.class);
		// getBooleanExtra defaults to true here, so the check passes only if the extra is stored
		// as false.
		assertFalse(limitedIntent.getBooleanExtra("isOK", true));
		SystemSetup limited = Robolectric.buildActivity(SystemSetup.class, limitedIntent).setup().get();
		assertEquals(View.GONE, limited.findViewById(R.id.systemlinearlayout).getVisibility());
		int orderMax = Tcpservice.OrderMax;
		((EditText) limited.findViewById(R.id.editJobSize)).setText(String.valueOf(orderMax + 7));
		limited.findViewById(R.id.btnSystemEnter).performClick();
		assertEquals(orderMax, Tcpservice.OrderMax);
		assertTrue(limited.isFinishing());

		// The IMEI's last four digits open the whole form.
		codeDialog(mainView, IMEI.substring(11));
		Intent fullIntent = AppHarness.started(SystemSetup.class);
		assertTrue(fullIntent.getBooleanExtra("isOK", false));
		SystemSetup full = Robolectric.buildActivity(SystemSetup.class, fullIntent).setup().get();
		// The packed centre address is a 12-digit IP followed by the port, split here into the IP
		// and port fields.
		assertEquals(centre.packed().substring(0, 12), text(full, R.id.editIP1));
		assertEquals(centre.packed().substring(12), text(full, R.id.editPORT1));

		// An address of the wrong length, and five notice times missing one, are refused.
		String ip2 = Tcpservice.IP2;
		((EditText) full.findViewById(R.id.editIP2)).setText("12700000001");
		((EditText) full.findViewById(R.id.editPORT2)).setText("05001");
		// An 11-digit IP fails the length rule. A toast is shown and IP2 keeps its old value.
		full.findViewById(R.id.btnSystemEnter).performClick();
		assertEquals("IP PORT輸入有誤，請檢查", ShadowToast.getTextOfLatestToast());
		assertEquals(ip2, Tcpservice.IP2);
		((EditText) full.findViewById(R.id.editIP2)).setText("127000000001");
		((EditText) full.findViewById(R.id.editMissionSec)).setText("12;12;12;12");
		full.findViewById(R.id.btnSystemEnter).performClick();
		assertEquals("參數輸入有誤，請檢查", ShadowToast.getTextOfLatestToast());
		assertFalse(full.isFinishing());

		// Save stores the fields and the traffic setting, and the link is made again.
		((EditText) full.findViewById(R.id.editMissionSec)).setText("15;15;15;15;15");
		((EditText) full.findViewById(R.id.editJobSize)).setText("30");
		((EditText) full.findViewById(R.id.editConnectCheckSec)).setText("95");
		((CheckBox) full.findViewById(R.id.chkShowTraffic)).setChecked(true);
		// The test waits for a live socket and then clears the centre's log. The IMEI line
		// expected below must then come from the new link, not from the first one.
		AppHarness.waitFor(() -> Tcpservice.ClientSocket != null);
		centre.received.clear();
		full.findViewById(R.id.btnSystemEnter).performClick();
		assertTrue(full.isFinishing());
		// IP2 is stored as IP and port joined: 127000000001 plus 05001 gives 12700000000105001.
		assertEquals("12700000000105001", Tcpservice.IP2);
		assertEquals(30, Tcpservice.OrderMax);
		assertEquals(95, Tcpservice.ConnectCheckTime);
		assertEquals("15;15;15;15;15", Tcpservice.MissionNotifyTime);
		assertEquals("12700000000105001", app().getSharedPreferences("TaxiValues", 0).getString("IPPORT2", ""));
		assertTrue(app().getSharedPreferences(NetworkTraffic.Network_Traffic_Name, 0).getBoolean("ShowTraffic", false));
		// With the traffic box checked, Save broadcasts TRAFFIC_NOTIFY_ADD so the running
		// NetworkTraffic service shows its notification.
		assertTrue(Shadows.shadowOf(app()).getBroadcastIntents().stream()
				.anyMatch(i -> NetworkTraffic.TRAFFIC_NOTIFY_ADD.equals(i.getAction())));
		// Save closes the old socket, and the new connection's first line starts with the 15 IMEI
		// characters and a comma.
		assertTrue(Tcpservice.ClientSocket.isClosed());
		centre.expect(IMEI.substring(0, 15) + ",");
		// MainView receives the form's OK result, and the started services are then searched for a
		// Tcpservice start. The loop skips any other service, such as NetworkTraffic.
		Shadows.shadowOf(mainView).receiveResult(fullIntent, Activity.RESULT_OK, null);
		Intent service;
		do service = Shadows.shadowOf(app()).getNextStartedService();
		while (service != null && !service.getComponent().getClassName().equals(Tcpservice.class.getName()));
		assertNotNull(service);
		// Sets the static back to 130 after this test stored 95 in it.
		Tcpservice.ConnectCheckTime = 130;

		// The form shows the stored traffic setting again; its meter button opens BluetoothSearch.
		full = Robolectric.buildActivity(SystemSetup.class, fullIntent).setup().get();
		// A form built again shows the traffic setting read back from storage.
		assertTrue(((CheckBox) full.findViewById(R.id.chkShowTraffic)).isChecked());
		full.findViewById(R.id.btBluetoohMeter).performClick();
		AppHarness.started(BluetoothSearch.class);
	}

	@Test
	public void bluetoothSearchPairsTheMeterAndSavesItsAddressAndTyreSize() throws Exception {
		MainView mainView = device(false);
		// The Bluetooth permissions are granted first so BluetoothSearch may scan and connect.
		Shadows.shadowOf(app()).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
		// Item id 0 of MainView's options menu opens BluetoothSearch.
		BluetoothSearch search = Robolectric.buildActivity(BluetoothSearch.class, menu(mainView, 0, BluetoothSearch.class)).setup().get();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		assertTrue(adapter.isEnabled());
		// The shadow device is named Meter, starts unbonded, and is set so that a bond request
		// succeeds.
		BluetoothDevice meter = adapter.getRemoteDevice("00:11:22:33:44:55");
		Shadows.shadowOf(meter).setName("Meter");
		Shadows.shadowOf(meter).setBondState(BluetoothDevice.BOND_NONE);
		Shadows.shadowOf(meter).setCreatedBond(true);

		search.findViewById(R.id.btnBluetoothSearch).performClick();
		assertTrue(adapter.isDiscovering());
		found(meter);
		ListView list = (ListView) search.findViewById(R.id.lstBluetooth);
		// A row shows the bond label, four spaces and the name, then a newline and the address.
		assertEquals("未配對    Meter\n00:11:22:33:44:55", list.getAdapter().getItem(0));

		// An unpaired meter cannot be saved; 配對 bonds it and asks for a new search.
		list.performItemClick(null, 0, 0);
		// Item 0 is Save, which is refused while the device is unbonded. Item 1 is Pair, which
		// bonds it and empties the list until the next search.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("請先進行配對。", ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 0, 0);
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(BluetoothDevice.BOND_BONDED, meter.getBondState());
		assertEquals(0, list.getAdapter().getCount());

		// Discovery finishing re-enables the search button; the idle lets the receiver run.
		app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		AppHarness.idle(50);
		assertTrue(search.findViewById(R.id.btnBluetoothSearch).isEnabled());
		search.findViewById(R.id.btnBluetoothSearch).performClick();
		found(meter);
		assertEquals("已配對    Meter\n00:11:22:33:44:55", list.getAdapter().getItem(0));

		// A bad tyre size is refused; a good one is saved with the meter's address.
		EditText tire = (EditText) search.findViewById(R.id.editTire);
		// An empty tyre size is refused; 0.25 is accepted.
		tire.setText("");
		list.performItemClick(null, 0, 0);
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("輪胎尺寸輸入錯誤，請重新輸入。", ShadowToast.getTextOfLatestToast());
		tire.setText("0.25");
		list.performItemClick(null, 0, 0);
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Saving puts the address and tyre size into the statics and into TaxiValues, the tyre
		// size as the string 0.25, and closes the screen.
		assertEquals("00:11:22:33:44:55", Tcpservice.ADPAddress);
		assertEquals(0.25, Tcpservice.TireSize, 0);
		SharedPreferences values = app().getSharedPreferences("TaxiValues", 0);
		assertEquals("00:11:22:33:44:55", values.getString("ADPAddress", ""));
		assertEquals("0.25", values.getString("TireSize", ""));
		assertTrue(search.isFinishing());
		// Sets the two statics back to an empty address and 0.2, the values this test had changed.
		Tcpservice.ADPAddress = "";
		Tcpservice.TireSize = 0.2;
	}

	@Test
	public void meterSetupSavesDayAndNightFaresToMeterConfigAndReadsThemBack() throws Exception {
		MainView mainView = device(false);
		// Item id 2 of the options menu opens MeterSetup.
		Intent meterIntent = menu(mainView, 2, MeterSetup.class);
		MeterSetup meter = Robolectric.buildActivity(MeterSetup.class, meterIntent).setup().get();
		// Before any save the day start fare shows as 80.0.
		assertEquals("80.0", text(meter, R.id.txtMoney));
		((EditText) meter.findViewById(R.id.txtMoney)).setText("85");
		((EditText) meter.findViewById(R.id.txtEveryKM)).setText("0.2");
		((EditText) meter.findViewById(R.id.txtMoney_Night)).setText("100");
		((EditText) meter.findViewById(R.id.txtEverySecs_Night)).setText("100");
		meter.findViewById(R.id.btnMeterEnter).performClick();
		String saved = new String(Files.readAllBytes(sd("/MeterConfig.txt").toPath()), "UTF-8");
		// The file holds nine key=value lines between two # lines, each ending CRLF. Typed numbers
		// are written as doubles, so 85 becomes 85.0, and fields left alone keep their values,
		// such as EverySecs=120.0.
		assertEquals("#\r\nOriginalMoney=85.0\r\nEveryKM=0.2\r\nEverySecs=120.0\r\nFreeKM=1.25\r\n"
				+ "OriginalMoney_Night=100.0\r\nEveryKM_Night=0.25\r\nEverySecs_Night=100.0\r\nFreeKM_Night=1.25\r\n"
				+ "Averagelen=1\r\n#\r\n", saved);

		// A newly built screen reads MeterConfig.txt back into its fields.
		meter = Robolectric.buildActivity(MeterSetup.class, meterIntent).setup().get();
		assertEquals("85.0", text(meter, R.id.txtMoney));
		assertEquals("0.2", text(meter, R.id.txtEveryKM));
		assertEquals("100.0", text(meter, R.id.txtMoney_Night));
		assertEquals("100.0", text(meter, R.id.txtEverySecs_Night));

		// A field that is no number is refused and the file stays as it was.
		((EditText) meter.findViewById(R.id.txtFreeKM)).setText("一點");
		meter.findViewById(R.id.btnMeterEnter).performClick();
		assertEquals("輸入資料有誤!", ShadowToast.getTextOfLatestToast());
		assertEquals(saved, new String(Files.readAllBytes(sd("/MeterConfig.txt").toPath()), "UTF-8"));
	}

	@Test
	public void networkTrafficStartsWithTheAppAndCountsTheMonthAgainstItsLimit() throws Exception {
		// The seeded earlier-month sample holds RxA 5 MiB, TxA 1 MiB, and counter readings RxB and
		// TxB of 1000 each. The mobile counters now read 1000 + 2 MiB received and 1000 + 1 MiB
		// sent, so the deltas are 2 MiB and 1 MiB.
		SharedPreferences prefs = app().getSharedPreferences(NetworkTraffic.Network_Traffic_Name, 0);
		// A sample of an earlier month: the first pass closes that month and counts from the last sample.
		prefs.edit().putBoolean("ShowTraffic", true).putLong("TrafficLimit", 1).putString("LastDate", "200001")
				.putLong("RxA", 5 * 1048576).putLong("TxA", 1048576).putLong("RxB", 1000).putLong("TxB", 1000).commit();
		ShadowTrafficStats.setMobileRxBytes(1000 + 2 * 1048576);
		ShadowTrafficStats.setMobileTxBytes(1000 + 1048576);
		// Starting the app starts NetworkTraffic, and it is the first service started.
		device(false);
		Intent started = Shadows.shadowOf(app()).getNextStartedService();
		assertEquals(NetworkTraffic.class.getName(), started.getComponent().getClassName());
		traffic = Robolectric.buildService(NetworkTraffic.class, started).create().startCommand(0, 1);

		// The first pass stores the new month, moves the old 5 MiB RxA into LastDateRxA, counts
		// RxA 2 MiB and TxA 1 MiB from the last sample, and keeps the current counter as RxB.
		AppHarness.waitFor(() -> prefs.getLong("RxA", 0) == 2 * 1048576);
		String month = new SimpleDateFormat("yyyyMM").format(new Date());
		assertEquals(month, prefs.getString("LastDate", ""));
		assertEquals(5 * 1048576, prefs.getLong("LastDateRxA", 0));
		assertEquals(1048576, prefs.getLong("TxA", 0));
		assertEquals(1000 + 2 * 1048576, prefs.getLong("RxB", 0));
		// 3 MB is over the 1 MB limit: the day's report is made.
		AppHarness.waitFor(() -> prefs.getString("LastReportTime", "").equals(new SimpleDateFormat("yyyyMMdd").format(new Date())));

		// ShowTraffic: the count is shown; SystemSetup's remove/add broadcasts hide and show it.
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		AppHarness.waitFor(() -> Shadows.shadowOf(notifications).getNotification(NotifyValue.NETWORK_FLAG) != null);
		Notification shown = Shadows.shadowOf(notifications).getNotification(NotifyValue.NETWORK_FLAG);
		// The notification shows the same 3 MiB total as 3.0 MB.
		assertEquals("已使用流量:3.0 MB.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The remove and add broadcasts are the ones SystemSetup sends. Each is followed by an
		// idle so the receiver runs before the check.
		app().sendBroadcast(new Intent(NetworkTraffic.TRAFFIC_NOTIFY_REMOVE));
		AppHarness.idle(50);
		assertNull(Shadows.shadowOf(notifications).getNotification(NotifyValue.NETWORK_FLAG));
		app().sendBroadcast(new Intent(NetworkTraffic.TRAFFIC_NOTIFY_ADD));
		AppHarness.idle(50);
		assertNotNull(Shadows.shadowOf(notifications).getNotification(NotifyValue.NETWORK_FLAG));

		// The clear broadcast empties the month's totals.
		app().sendBroadcast(new Intent(NetworkTraffic.TRAFFIC_CLEAR));
		AppHarness.idle(50);
		// A default of -1 makes a missing key fail, so only a stored 0 passes.
		assertEquals(0, prefs.getLong("RxA", -1));
		assertEquals(0, prefs.getLong("TxA", -1));
	}

	// ---------------------------------------------------------------- helpers

	/** AppSetup's settings at their defaults. */
	private static void defaultSettings() {
		// These are the values the AppSetup test treats as the defaults, with the mini-address
		// line count at 3.
		Tcpservice.MapMode = 0;
		Tcpservice.Day_and_NightMode = 0;
		Tcpservice.isTTS = false;
		Tcpservice.isOnlyStation = false;
		Tcpservice.isMiniAddress = false;
		Tcpservice.intReservationSort = 0;
		Tcpservice.intMiniAddressLINE = 3;
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The device with its IMEI, started (and logged in when asked) against a centre on this machine. */
	private MainView device(boolean login) throws Exception {
		// Each call makes a new centre and keeps it in the field so tearDown closes it. Its packed
		// address is given for both centre addresses.
		centre = new AppHarness.Centre();
		AppHarness.device(centre.packed(), centre.packed());
		return login ? AppHarness.login(centre, "1234") : AppHarness.launch();
	}

	private void command(String key) throws Exception {
		// expect may return lines that merely contain the key text. A line is accepted only when
		// it is at least 61 characters and its characters 58 to 59 are the key.
		String line = centre.expect(key);
		while (line.length() < 61 || !line.substring(58, 60).equals(key)) line = centre.expect(key);
		// The one character at index 16 of that line is sent back as the centre's answer. The wait
		// for Tcpservice.blnSending to clear shows the app took the reply.
		centre.send(line.substring(16, 17));
		AppHarness.waitFor(() -> !Tcpservice.blnSending);
	}

	/** The login screen's system setup button, the code typed, OK pressed. */
	private static AlertDialog codeDialog(MainView mainView, String code) {
		// The code field is found by searching the dialog's view tree, not by id.
		mainView.findViewById(R.id.btSystemSetup).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		editText(dialog.getWindow().getDecorView()).setText(code);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle(50);
		return dialog;
	}

	private static EditText editText(View view) {
		// A depth-first search that returns the first EditText in child order, or null if the tree
		// holds none.
		if (view instanceof EditText) return (EditText) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = editText(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Opens MainView's options menu and picks the item; the screen it starts. */
	private static Intent menu(MainView mainView, int itemId, Class<?> to) {
		// onCreateOptionsMenu fills a RoboMenu. The item is then found by its id and selected, and
		// the Intent it started is returned.
		RoboMenu menu = new RoboMenu(mainView);
		mainView.onCreateOptionsMenu(menu);
		mainView.onOptionsItemSelected(menu.findItem(itemId));
		return AppHarness.started(to);
	}

	private static void found(BluetoothDevice device) {
		// The ACTION_FOUND broadcast carries the device as it would after a real scan hit; the
		// idle lets the screen add its row.
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		AppHarness.idle(50);
	}


	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static File sd(String name) {
		// The name must start with a slash, since it is joined straight after Tcpservice.SDPath
		// under external storage.
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Tcpservice.SDPath + name);
	}
}
