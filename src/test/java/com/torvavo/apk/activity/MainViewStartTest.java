package com.torvavo.apk.activity;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Environment;

import com.torvavo.apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainViewStartTest {
	@Test
	public void launcherStartRunsInitAndShowsTheLoginScreen() throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainView mainView = Robolectric.buildActivity(MainView.class, launch).setup().get();
		// init's thread swaps the black placeholder for the login screen after 3.5 s
		for (int i = 0; i < 100 && mainView.findViewById(R.id.editTaxiNo) == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertNotNull(mainView.findViewById(R.id.editTaxiNo));
	}
}
