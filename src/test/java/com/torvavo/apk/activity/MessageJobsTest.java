/*
 * Sends the centre's message lines to a logged-in device and follows what each one opens. These
 * are a spoken message, a two-way question answered with 31, a navigation help prompt, a
 * station-area map, an order detail printed through a bound printer service, and the
 * services-refused editor answered with SR. Screens are found by draining the app's started
 * activities into started and taking the first of the wanted class; Robolectric then builds each
 * screen from that intent. setUp clears the customer position and car locations before logging in,
 * and tearDown restores the static values that some tests change.
 */
package com.torvavo.apk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import com.torvavo.apk.AppHarness;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The centre's message lines (M*, NA, SA, DN, RR) and the screens they open, after a login. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
	AppHarness.Centre centre;
	MainView mainView;

	@Before
	public void setUp() throws Exception {
		centre = new AppHarness.Centre();
		AppHarness.device(centre.packed(), centre.packed());
		// Cleared before login so the navigation help test can check that a refusal leaves CustLat
		// empty, and so no car location from an earlier test reaches the station map.
		Tcpservice.CustLat = "";
		Tcpservice.CustLon = "";
		Tcpservice.elocation = null;
		Tcpservice.mlocation = null;
		mainView = AppHarness.login(centre, "1234");
	}

	@After
	public void tearDown() throws Exception {
		// Restored because the two-way message test lowers this static timeout to 1 s, and static
		// fields outlive a test.
		Tcpservice.AltMsgTimeout = 12;
		Tcpservice.elocation = null;
		AppHarness.stop();
		if (centre != null) centre.close();
	}

	/** Screens the app has opened and the test has not taken yet. */
	final List<Intent> started = new ArrayList<Intent>();

	/** The screen of that class the app opened (taken from the ones it opened, in their order). */
	Intent opened(Class<?> screen) {
		Intent[] found = new Intent[1];
		AppHarness.waitFor(() -> {
			// Every newly started intent is drained into started first, so intents of other
			// classes wait there for later calls in the same test.
			for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				started.add(intent);
			for (Intent intent : started) {
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
					found[0] = intent;
					// Only the match is removed, so a screen opened twice, as with the two SA
					// lines, is taken once per call in the order it was opened.
					started.remove(intent);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** The next line the app sends with that two-letter command (at 58), acknowledged as the centre does. */
	String command(String code) throws Exception {
		while (true) {
			String line = centre.expect(code);
			// Lines whose command at 58 differs are dropped rather than kept, and only the
			// matching line is acknowledged.
			if (line.length() >= 60 && line.substring(58, 60).equals(code)) {
				centre.send(line.substring(16, 17));
				return line;
			}
		}
	}


	@Test
	public void messageOpensReceiveMessageWhoseTextIsSpokenUntilExit() throws Exception {
		centre.send("%1M1" + "240101120000" + "Road closed at Main St");
		Intent intent = opened(ReceiveMessage.class);
		assertEquals("Road closed at Main St", intent.getStringExtra("message"));
		// the message wakes the screen: MyBroadcast's shortcut brings MainView forward
		Intent front = opened(MainView.class);
		assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0);

		ReceiveMessage screen = Robolectric.buildActivity(ReceiveMessage.class, intent).setup().get();
		assertEquals("Road closed at Main St", ((TextView) screen.findViewById(R.id.txt_Message)).getText().toString());
		// the screen's play_tts broadcast reaches Tcpservice, which speaks it (blanks read as pauses)
		AppHarness.idle(200);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Spaces come back as commas in the spoken text, and isStopped being false here shows that
		// speech is still running until exit is pressed.
		assertEquals("Road,closed,at,Main,St", shadowOf(tts).getLastSpokenText());
		assertFalse(shadowOf(tts).isStopped());
		View exit = screen.findViewById(R.id.btnMessageExit);
		// Exit starts out disabled, so the test waits for it to be enabled before clicking.
		AppHarness.waitFor(exit::isEnabled);
		exit.performClick();
		AppHarness.idle(200);
		assertTrue(shadowOf(tts).isStopped());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void twoWayMessageAnswerSends31AndItsTimeoutAnswers0() throws Exception {
		// A tab separates the question from its choices, and semicolons separate the choices; with
		// only two choices the third button stays disabled.
		centre.send("%5M3" + "240101120000" + "Take a long trip?\tYes;No");
		DualMsg screen = Robolectric.buildActivity(DualMsg.class, opened(DualMsg.class)).setup().get();
		assertEquals("Take a long trip?", ((TextView) screen.findViewById(R.id.dualMessage)).getText().toString());
		Button no = (Button) screen.findViewById(R.id.dualbt2);
		assertEquals("No", no.getText().toString());
		assertFalse(screen.findViewById(R.id.dualbt3).isEnabled());
		AppHarness.waitFor(no::isEnabled);
		AppHarness.idle(300);
		no.performClick();
		// answer 2 to the message numbered 5
		assertEquals("25", command("31").substring(61));
		assertTrue(screen.isFinishing());

		// no answer within AltMsgTimeout seconds: the screen answers 0 itself and closes
		Tcpservice.AltMsgTimeout = 1;
		centre.send("%6M3" + "240101120100" + "Still free?\tYes;No");
		DualMsg second = Robolectric.buildActivity(DualMsg.class, opened(DualMsg.class)).setup().get();
		// With no choice made, the 31 payload is 0 followed by the message number 6.
		assertEquals("06", command("31").substring(61));
		AppHarness.waitFor(second::isFinishing);
	}

	@Test
	public void helpNaviYesSetsTheCustomerPositionAndNoLeavesIt() throws Exception {
		// NA carries latitude, longitude and address, separated by commas.
		centre.send("%1NA" + "25.0330,121.5654,Xinyi Rd 7");
		HelpNavi refused = Robolectric.buildActivity(HelpNavi.class, opened(HelpNavi.class)).setup().get();
		// The second button refuses: the screen closes and CustLat stays as setUp left it.
		refused.findViewById(R.id.btlistbt2).performClick();
		assertTrue(refused.isFinishing());
		assertEquals("", Tcpservice.CustLat);

		centre.send("%1NA" + "25.0478,121.5170,Zhongxiao W Rd 1");
		HelpNavi screen = Robolectric.buildActivity(HelpNavi.class, opened(HelpNavi.class)).setup().get();
		assertTrue(((TextView) screen.findViewById(R.id.txtShortMessage)).getText().toString().endsWith("Zhongxiao W Rd 1"));
		screen.findViewById(R.id.btlistbt1).performClick();
		// The first button copies the line's latitude and longitude strings unchanged into
		// Tcpservice's customer position.
		assertEquals("25.0478", Tcpservice.CustLat);
		assertEquals("121.5170", Tcpservice.CustLon);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void stationAreaDrawsTheAreasAndTellsWhetherTheCarIsInside() throws Exception {
		Location car = new Location("gps");
		car.setLatitude(25.038);
		car.setLongitude(121.562);
		// The car at 25.038, 121.562 falls inside East's square, which spans 121.56 to 121.57 by
		// 25.03 to 25.04, and outside West.
		Tcpservice.elocation = car;
		// name!centre!areas (name;lng,lat;... '*' between)!times; East, with the car, is sent open
		String east = "East;121.56,25.03;121.57,25.03;121.57,25.04;121.56,25.04";
		String west = "West;121.50,25.03;121.51,25.03;121.51,25.04;121.50,25.04;121.50,25.03";
		centre.send("%1SA" + "Xinyi Stand!121.565,25.035!" + east + "*" + west + "!06-22;22-06");
		StationAreaActivity screen = Robolectric.buildActivity(StationAreaActivity.class, opened(StationAreaActivity.class)).setup().get();
		AppHarness.idle(100);
		GoogleMap map = map(screen);
		// the map holds one outline per area (redrawn, not stacked), in the areas' colours
		assertEquals(2, map.polygons.size());
		assertTrue(map.polygons.containsAll(screen.listPolygon));
		assertEquals(Color.BLUE, screen.listPolygon.get(0).options.strokeColor);
		assertEquals(Color.RED, screen.listPolygon.get(1).options.strokeColor);
		// East is sent with four corners, yet its outline holds five points, the first repeated to
		// close it; West is sent already repeating its first point.
		assertEquals(5, screen.listPolygon.get(0).getPoints().size());
		assertEquals("East", ((TextView) screen.findViewById(R.id.txtStationColor1)).getText().toString());
		assertTrue(((TextView) screen.findViewById(R.id.txtStationAreaTime)).getText().toString().endsWith("\n06-22\n22-06"));
		// There are two markers, one of them the car's, whose snippet names East and whose info
		// window is open.
		assertEquals(2, map.markers.size());
		assertEquals("在East範圍內", screen.carMarker.options.snippet);
		assertTrue(screen.carMarker.infoWindowShown);

		// a legend tapped hides its area's outline
		screen.findViewById(R.id.txtStationColor2).performClick();
		// Tapping the second legend makes only West's stroke transparent; the polygon stays on the
		// map, so the count is unchanged.
		assertEquals(Color.TRANSPARENT, screen.listPolygon.get(1).options.strokeColor);
		assertEquals(Color.BLUE, screen.listPolygon.get(0).options.strokeColor);
		assertEquals(2, map.polygons.size());

		// an area of fewer than three points is left out, and the map still opens on the stand
		centre.send("%1SA" + "Lone Stand!121.565,25.035!Lone;121.56,25.03;121.57,25.03");
		StationAreaActivity lone = Robolectric.buildActivity(StationAreaActivity.class, opened(StationAreaActivity.class)).setup().get();
		AppHarness.idle(100);
		// Lone has only two points, so no polygon is drawn, but both markers are still placed.
		assertEquals(0, map(lone).polygons.size());
		assertEquals(2, map(lone).markers.size());
	}

	static GoogleMap map(StationAreaActivity screen) throws Exception {
		// mMap is private, so reflection reads it; renaming the field makes this throw
		// NoSuchFieldException.
		Field field = StationAreaActivity.class.getDeclaredField("mMap");
		field.setAccessible(true);
		return (GoogleMap) field.get(screen);
	}

	@Test
	public void orderDetailPrintHandsTheSheetToThePrinterAppsService() throws Exception {
		// The printer app is installed as a package and its service is bound to a local Messenger,
		// so the app's bind reaches this handler.
		PackageInfo printerApp = new PackageInfo();
		printerApp.packageName = "com.gotaxiking.gtkprinter";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(printerApp);
		List<Message> received = new ArrayList<Message>();
		Messenger printer = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Each message is copied because the looper recycles the original once
				// handleMessage returns.
				received.add(Message.obtain(msg));
				// Only message 151 gets a reply: a status bundle sent to the sender's replyTo.
				if (msg.what == 151) {
					// the printer app's answer: port open, status OK
					Bundle status = new Bundle();
					status.putBoolean("IsConnection", true);
					status.putBoolean("IsStatusOK", true);
					status.putInt("StatusType", 0);
					try {
						msg.replyTo.send(Message.obtain(null, 151, status));
					} catch (Exception ex) {
						throw new AssertionError(ex);
					}
				}
			}
		});
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.gotaxiking.gtkprinter", "com.gotaxiking.gtkprinter.GTKService"), printer.getBinder());

		// the order number (15) and the fields; the last one 0: the order exists
		centre.send("%1DN" + "100000000012345" + "Order 12345;From Xinyi Rd 7;To Songshan Airport;0");
		Intent intent = opened(OrderDetail.class);
		OrderDetail screen = Robolectric.buildActivity(OrderDetail.class, intent).setup().get();
		AppHarness.idle(100);
		// strPrint joins the fields with newlines and, when the final field is 0, appends the
		// order-exists line.
		assertEquals("Order 12345\nFrom Xinyi Rd 7\nTo Songshan Airport\n有此訂單", screen.strPrint);
		// On opening, the screen sends 101 and then 151, both before any print.
		assertEquals(101, received.get(0).what);
		assertEquals(151, received.get(1).what);
		Button print = (Button) screen.findViewById(R.id.btnOrderDetailPrint);
		assertEquals(View.VISIBLE, print.getVisibility());
		AppHarness.waitFor(print::isEnabled);
		print.performClick();
		AppHarness.idle(100);
		// The newest message received is the print job.
		Message job = received.get(received.size() - 1);
		assertEquals(212, job.what);
		Bundle sheet = (Bundle) job.obj;
		assertEquals("com.torvavo.apk", sheet.getString("CallAPPName"));
		byte[] png = sheet.getByteArray("PrintImage");
		assertEquals(png.length, sheet.getInt("ImageSize"));
		assertEquals(3, sheet.getInt("LineFeedCount"));
		Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(720, image.getWidth());
		assertEquals(screen.bitmap.getHeight(), image.getHeight());

		// "1": no such order, nothing to print
		centre.send("%1DN" + "100000000012346" + "Order 12346;1");
		OrderDetail none = Robolectric.buildActivity(OrderDetail.class, opened(OrderDetail.class)).setup().get();
		assertEquals("Order 12346\n無此訂單", none.strPrint);
		assertEquals(View.GONE, none.findViewById(R.id.btnOrderDetailPrint).getVisibility());
	}

	@Test
	public void rejectServiceEnterSendsSRWithTheTickedServices() throws Exception {
		// services offered ; those refused now
		centre.send("%1RR" + "Pets,Smoking,Luggage;Smoking");
		RejectService screen = Robolectric.buildActivity(RejectService.class, opened(RejectService.class)).setup().get();
		// Offered services that are not refused sit in the odd list and refused ones in the event
		// list, each CheckBox being the first child of its row; Pets is row 0 and Luggage row 1 of
		// the odd list.
		CheckBox pets = (CheckBox) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.oddRejectLinearlayout)).getChildAt(0)).getChildAt(0);
		CheckBox smoking = (CheckBox) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.eventRejectLinearlayout)).getChildAt(0)).getChildAt(0);
		CheckBox luggage = (CheckBox) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.oddRejectLinearlayout)).getChildAt(1)).getChildAt(0);
		assertEquals("Pets", pets.getText().toString());
		assertFalse(pets.isChecked());
		assertTrue(smoking.isChecked());
		smoking.performClick();
		luggage.performClick();
		pets.performClick();
		screen.findViewById(R.id.btRejectEnter).performClick();
		// After a leading 0, the SR payload lists Luggage then Pets, matching the tick order
		// rather than the rows, and leaves out the unticked Smoking.
		assertEquals("0Luggage,Pets", command("SR").substring(61));
		assertTrue(screen.isFinishing());
		// the centre's acknowledgement is shown
		assertEquals("拒載項目修改成功", opened(ReceiveMessage.class).getStringExtra("message"));

		// neither list: refused without a screen
		centre.send("%1RR" + ";");
		// An empty RR opens no screen, so the test waits for the toast instead.
		AppHarness.waitFor(() -> "無法設定拒載。".equals(ShadowToast.getTextOfLatestToast()));
	}
}
