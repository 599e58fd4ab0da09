/*
 * Drives the highway toll helper through its add dialog and checks the distance and toll totals
 * after each change. A segment is added by opening the add dialog, then picking a highway, a start
 * point and an end point by position from list dialogs, then confirming. Segments land in the
 * static Tcpservice.listHighway, which setUp empties so each test starts from zero totals. The
 * first test reaches the helper from MainView through Ability, while the second builds it directly
 * without a login.
 */
package com.torvavo.apk.activity;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torvavo.apk.AppHarness;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;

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

/** 國道幫手: segments picked from raw/highway1..5, their total distance and toll. */
@RunWith(RobolectricTestRunner.class)
public class HighwayCalTest {
	/**
	 * Only the first test opens a centre, so it stays null in the second and tearDown checks it
	 * before closing.
	 */
	AppHarness.Centre centre;

	@Before
	public void setUp() {
		Tcpservice.listHighway.clear();
	}

	@After
	public void tearDown() throws Exception {
		AppHarness.stop();
		if (centre != null) centre.close();
	}

	@Test
	public void segmentsFromTheHighwayFilesGiveTheDistanceAndToll() throws Exception {
		centre = new AppHarness.Centre();
		AppHarness.device(centre.packed(), centre.packed());
		MainView mainView = AppHarness.login(centre, "1234");
		AppHarness.click(mainView.getWindow().getDecorView(), R.id.btNextpage);
		// Each screen is built from the intent the previous one started, so the path through the
		// next page and Ability has to work for HighwayCal to open at all.
		Ability ability = Robolectric.buildActivity(Ability.class, AppHarness.started(Ability.class)).setup().get();
		assertEquals("國道幫手", ((Button) ability.findViewById(R.id.btAbilityHighwayHelp)).getText().toString());
		ability.findViewById(R.id.btAbilityHighwayHelp).performClick();
		HighwayCal cal = Robolectric.buildActivity(HighwayCal.class, AppHarness.started(HighwayCal.class)).setup().get();

		// 國道1: 汐止 (10.2) to 基隆 (0.4) is 9.8 km: 11.76 rounds up to 12.
		add(cal, 0, 5, 1);
		// The distance total drops its fraction, so 9.8 shows as 9, while the toll is rounded to
		// the nearest whole number.
		assertTotals(cal, "9", "12");
		ListView list = (ListView) cal.findViewById(R.id.lstHighway);
		// The start point's label carries the point's figure without its fraction, so 10.2 appears
		// as 10.
		TextView start = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtStartPoint);
		assertEquals("汐止(10)", start.getText().toString());

		// 國道3: 基金 (0.0) to 汐止系統 (10.5) adds 10.5 km: 20.3 km, 24.36 rounds down to 24.
		add(cal, 2, 0, 3);
		assertTotals(cal, "20", "24");
		assertEquals(2, list.getAdapter().getCount());

		// Deleting the first row leaves 10.5 km: 12.6 rounds up to 13.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btDataDel).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertTotals(cal, "10", "13");

		cal.findViewById(R.id.btHighwayClear).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertTotals(cal, "0", "0");
	}

	@Test
	public void aSegmentNeedsAHighwayAndTwoDifferentPoints() {
		HighwayCal cal = Robolectric.buildActivity(HighwayCal.class).setup().get();
		cal.findViewById(R.id.btHighwayAdd).performClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing a start point before any highway is refused with a toast instead of opening a
		// point list.
		add.findViewById(R.id.btSelectStartPoint).performClick();
		assertEquals("請選擇國道", ShadowToast.getTextOfLatestToast());

		pick(add, R.id.btSelectHighway, 4);
		// Picking item 1 for both start and end makes the two points the same, so confirming fails
		// with a toast and the list stays empty.
		pick(add, R.id.btSelectStartPoint, 1);
		pick(add, R.id.btSelectEndPoint, 1);
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle(50);
		assertEquals("新增失敗", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Tcpservice.listHighway.size());

		// Another highway clears the points taken from the old one's list.
		pick(add, R.id.btSelectHighway, 1);
		assertEquals("", ((Button) add.findViewById(R.id.btSelectStartPoint)).getText().toString());
		assertEquals("", ((Button) add.findViewById(R.id.btSelectEndPoint)).getText().toString());
	}

	private static void add(HighwayCal cal, int highway, int startPoint, int endPoint) {
		cal.findViewById(R.id.btHighwayAdd).performClick();
		// The add dialog is captured before any pick, because each pick opens a list dialog that
		// then becomes the latest one.
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		pick(add, R.id.btSelectHighway, highway);
		pick(add, R.id.btSelectStartPoint, startPoint);
		pick(add, R.id.btSelectEndPoint, endPoint);
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle(50);
	}

	private static void pick(AlertDialog dialog, int button, int item) {
		// The button opens a list dialog, and the item is chosen by position in that newest
		// dialog.
		dialog.findViewById(button).performClick();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static void assertTotals(HighwayCal cal, String distance, String toll) {
		assertEquals(distance, ((TextView) cal.findViewById(R.id.txtTotalDistance)).getText().toString());
		assertEquals(toll, ((TextView) cal.findViewById(R.id.txtTotalMoney)).getText().toString());
	}

}
