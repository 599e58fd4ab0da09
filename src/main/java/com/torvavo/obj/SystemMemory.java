/*
 * Reads the device's memory figures from ActivityManager; each getter queries afresh, so the two
 * values may come from different moments.
 */
package com.torvavo.obj;

import android.app.ActivityManager;
import android.content.Context;

public class SystemMemory {

	/** Free memory in bytes. */
	public long getAvailMemory(Context context) {
		return getMemoryInfo(context).availMem;
	}

	/** Total memory in bytes. */
	public long getTotalMemory(Context context) {
		return getMemoryInfo(context).totalMem;
	}

	private ActivityManager.MemoryInfo getMemoryInfo(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// getMemoryInfo fills the passed object in place rather than returning one.
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi;
	}
}
