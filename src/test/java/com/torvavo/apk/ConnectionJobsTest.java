package com.torvavo.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvavo.apk.activity.MainView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
	AppHarness.Centre centre;

	@After
	public void tearDown() throws Exception {
		AppHarness.stop();
		if (centre != null) centre.close();
	}

	@Test
	public void loginSendsTheCarNumberAndL1ShowsTheMainScreen() throws Exception {
		centre = new AppHarness.Centre();
		AppHarness.device(centre.packed(), centre.packed());
		MainView mainView = AppHarness.login(centre, "1234");
		assertNotNull(mainView.findViewById(R.id.btMission));
	}
}
