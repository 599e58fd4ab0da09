/*
 * Holds one shared instance, built by init around the application's ContentResolver, that reads
 * and writes the system brightness and brightness mode. init must run before getInstance, which
 * otherwise returns null. setBrightness changes only one window, while saveBrightness and the mode
 * methods change system settings.
 */
package com.torvavo.obj;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

/** Screen brightness (0..255) and automatic brightness, through the system settings. */
public class SystemManager {

	private static SystemManager instance = null;
	private ContentResolver resolver = null;

	private SystemManager(Context context) {
		// The resolver comes from the application context, so the stored object doesn't tie the
		// instance to the calling Activity.
		resolver = context.getApplicationContext().getContentResolver();
	}

	public static void init(Context context) {
		instance = new SystemManager(context);
	}

	public static SystemManager getInstance() {
		return instance;
	}

	public int getScreenBrightness() {
		// Falls back to 255, full brightness, when the setting is absent.
		return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 255);
	}

	/** Applies the brightness to the activity's window at once. */
	public void setBrightness(Activity activity, int brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Scales 0..255 to the window's 0..1 range, e.g. 128 gives about 0.502; the float divisor
		// matters, since 128/255 in ints is 0.
		lp.screenBrightness = brightness / 255f;
		activity.getWindow().setAttributes(lp);
	}

	/** Stores the brightness as the system's. */
	public void saveBrightness(int brightness) {
		// The value is not range-checked, and writing system settings needs the write-settings
		// permission.
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
	}

	public boolean isAutoBrightness() {
		return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	}

	public void startAutoBrightness() {
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	public void stopAutoBrightness() {
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}
}
