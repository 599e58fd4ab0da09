/*
 * Stores a Context and an APK file, and on run opens the file by a file URI with the
 * package-archive MIME type so the system's installer handles it.
 */
package com.torvavo.apk.runnable;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/** Asks the platform's package installer to install the APK. */
public class InstallAPK implements Runnable {

	Context context = null;
	File fileAPK = null;

	public InstallAPK(Context context, File fileAPK) {
		this.context = context;
		this.fileAPK = fileAPK;
	}

	public void run() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(fileAPK), "application/vnd.android.package-archive");
		// NEW_TASK lets the activity start when the Context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
