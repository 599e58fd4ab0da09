/*
 * Runs the app's FTP jobs against an FTP server started in-process and rooted at a temporary
 * folder, with AppHarness's fake centre talking to the app. setUp stores the server's host and
 * port in the app's preferences before MainView launches, then waits for the centre connection and
 * for an enabled login button. Each test either presses a MainView button or sends a centre
 * command, then reads the numbered replies that end with KEY. tearDown stops the app before the
 * centre and the server.
 */
package com.torvavo.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.torvavo.FtpServerRun;
import com.torvavo.apk.AppHarness;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.apk.activity.MainView;
import com.torvavo.helper.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The FTP jobs (update check, the centre's FU and FD, UpdateAPP) against an in-process FtpServer. */
@RunWith(RobolectricTestRunner.class)
public class FtpJobsTest {
	static final String PASSWORD = "pw123456";
	static final String KEY = "KEY00000000042";

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	FtpServer ftp;
	AppHarness.Centre centre;
	Application app;
	MainView mainView;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server pick a free port, which FtpServerRun.port reads back for the
		// app's settings.
		ftp = FtpServerRun.start(0, home.getRoot(), PASSWORD);
		centre = new AppHarness.Centre();
		AppHarness.device(centre.packed(), centre.packed());
		app = RuntimeEnvironment.getApplication();
		// These are committed before the launch, so they are in place when MainView starts.
		app.getSharedPreferences("TaxiValues", 0).edit().putString("UpdateHost", "127.0.0.1")
				.putInt("FTPPort", FtpServerRun.port(ftp)).commit();
		mainView = AppHarness.launch();
		centre.acceptConnect();
		AppHarness.waitFor(() -> Tcpservice.Connected && mainView.findViewById(R.id.btLogin).isEnabled());
	}

	@After
	public void tearDown() throws Exception {
		AppHarness.stop();
		centre.close();
		ftp.stop();
	}

	@Test
	public void checkUpdateButtonRefusesAWrongMd5AndInstallsTheRightApk() throws Exception {
		File update = new File(home.getRoot(), "Android_DriverUpdate");
		File apk = new File(update, "TaxiNew.apk");
		Files.write(apk.toPath(), "new apk".getBytes());
		String md5 = Helper.getMD5Checksum(apk.getAbsolutePath());

		// ReadMe.txt holds the version, the MD5 and the file name. Replacing every occurrence of
		// the MD5's first character with x makes the checksum wrong.
		write(new File(update, "ReadMe.txt"), "9.9," + md5.replace(md5.charAt(0), 'x') + ",TaxiNew.apk");
		checkUpdate();
		AppHarness.waitFor(() -> "更新失敗，Checksum錯誤".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(installIntent());

		// The Update preferences are cleared so that this round starts from empty preferences, as
		// the first round did.
		app.getSharedPreferences("Update", 0).edit().clear().commit();
		write(new File(update, "ReadMe.txt"), "9.9," + md5 + ",TaxiNew.apk");
		checkUpdate();
		AppHarness.waitFor(() -> "請安裝更新檔。".equals(ShadowToast.getTextOfLatestToast()));
		Intent install = installIntent();
		// The APK is fetched into the app's data folder, and the install intent points at that
		// copy.
		assertEquals(new File(sdPath(), "TaxiNew.apk").getAbsolutePath(), install.getData().getPath());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// versions are compared by their numbers: 1.10 is newer than 1.9
		Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10";
		app.getSharedPreferences("Update", 0).edit().clear().commit();
		write(new File(update, "ReadMe.txt"), "1.9," + md5 + ",TaxiNew.apk");
		checkUpdate();
		AppHarness.waitFor(() -> "無須更新。".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(installIntent());
	}

	@Test
	public void centreFuUploadsEachKindZippedToTheCarsFolder() throws Exception {
		File orders = new File(sdPath() + Tcpservice.History_Order_Dir);
		orders.mkdirs();
		write(new File(orders, "Order_20240105.txt"), "order");
		File logs = new File(sdPath(), "LogFiles");
		logs.mkdirs();
		write(new File(logs, "Log_240105.txt"), "log");

		centre.send("$1RT05"); // a setting the centre changes: the app saves its settings
		assertEquals("[Config.txt, TaxiValues.txt]", upload("C", ""));
		assertEquals("[Order_20240105.txt]", upload("D", "20240105"));
		assertEquals("[Log_240105.txt]", upload("L", "20240105"));
		// nothing of that kind: refused with 53
		centre.send("$1FUX127000000001" + PASSWORD + KEY + "20240105");
		assertTrue(centre.expect(KEY).matches(".*52\\dA" + KEY));
		assertTrue(centre.expect(KEY).matches(".*53\\dB" + KEY));
	}

	@Test
	public void centreFdUnzipsIntoDownloadAndLoginButtonRunsUpdateApp() throws Exception {
		File apk = new File(home.getRoot(), "TaxiNew.apk");
		Files.write(apk.toPath(), "new apk".getBytes());
		// Each file line gives the name, the MD5 and the target path, and a last Install line
		// names the file to install.
		String readme = "TaxiNew.apk," + Helper.getMD5Checksum(apk.getAbsolutePath()) + "," + Tcpservice.SDPath
				+ "/TaxiNew.apk\nInstall,TaxiNew.apk";
		// The zip sits in the server's Android folder, which is where the FD command fetches
		// upd.zip from.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(home.getRoot(), "Android/upd.zip")))) {
			zip.putNextEntry(new ZipEntry("ReadMe.txt"));
			zip.write(readme.getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("TaxiNew.apk"));
			zip.write(Files.readAllBytes(apk.toPath()));
		}

		centre.send("$1FD127000000001" + PASSWORD + KEY + "upd.zip");
		assertTrue(centre.expect(KEY).matches(".*50\\dA" + KEY));
		assertTrue(centre.expect(KEY).matches(".*50\\dB" + KEY));
		String unpacked = new String(Files.readAllBytes(new File(sdPath(), "Download/ReadMe.txt").toPath()), "UTF-8");
		// The unpacked ReadMe keeps the centre's lines and gains a Key line with the command's
		// KEY. The later C reply ends with that same key.
		assertTrue(unpacked.startsWith(readme) && unpacked.contains("Key," + KEY));

		// Pressing Login now answers 50 with C, copies the APK into the data folder, starts the
		// install and removes the Download folder.
		AppHarness.click(mainView.findViewById(android.R.id.content), R.id.btLogin);
		assertTrue(centre.expect(KEY).matches(".*50\\dC" + KEY));
		AppHarness.waitFor(() -> new File(sdPath(), "TaxiNew.apk").exists());
		AppHarness.idle(500);
		assertEquals(new File(sdPath(), "TaxiNew.apk").getAbsolutePath(), installIntent().getData().getPath());
		assertTrue(!new File(sdPath(), "Download").exists());
	}

	/** Sends FU for the kind and date, waits for 52 A and B, and names the entries of the zip stored on the server. */
	private String upload(String kind, String date) throws Exception {
		// The command is $1FU followed by the kind letter, the packed address, the password, KEY
		// and the date, with no separators.
		centre.send("$1FU" + kind + "127000000001" + PASSWORD + KEY + date);
		assertTrue(centre.expect(KEY).matches(".*52\\dA" + KEY));
		assertTrue(centre.expect(KEY).matches(".*52\\dB" + KEY));
		// Uploads land in a folder named by the call number and the IMEI without its first
		// character.
		File car = new File(home.getRoot(), "Android_Driver/" + Tcpservice.CallNo + "_" + Tcpservice.IMEI.substring(1));
		for (File zip : car.listFiles()) {
			// Only the first zip whose name starts with the kind letter is read; the method
			// returns null if none does.
			if (!zip.getName().startsWith(kind)) continue;
			List<String> names = new ArrayList<String>();
			try (ZipFile zipFile = new ZipFile(zip)) {
				zipFile.stream().forEach(e -> names.add(e.getName()));
			}
			Collections.sort(names);
			return names.toString();
		}
		return null;
	}

	private void checkUpdate() {
		AppHarness.click(mainView.findViewById(android.R.id.content), R.id.btAndroidSetup);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The next ACTION_VIEW intent the app started, null when none. */
	private Intent installIntent() {
		// Drains the started activities up to the first ACTION_VIEW one, so any other intents
		// before it are no longer seen by later calls.
		for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
			if (Intent.ACTION_VIEW.equals(intent.getAction())) return intent;
		}
		return null;
	}

	/** The app's data folder, as its FTP threads compute it. */
	private static String sdPath() {
		return AppHarness.appFile("").getPath();
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}
}
