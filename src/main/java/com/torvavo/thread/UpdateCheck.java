/*
 * Checks an FTP server on a background thread for a newer build of the app, downloads it, verifies
 * its MD5 checksum and hands it to an installer. run() posts a progress dialog through the
 * Handler, then resolves the update host and logs in to the first address that accepts, falling
 * back to a fixed address. It reads ReadMe.txt as "version,checksum,filename" and downloads only
 * when compareVersion finds the installed version older. After the main attempt ends, by success,
 * early exit or a caught exception, the session is closed, the staging folder is deleted and
 * CloseDialog shows the result. ShowDialog and CloseDialog share updateDialog under the updateObj
 * lock.
 */
package com.torvavo.thread;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.torvavo.apk.Tcpservice;
import com.torvavo.apk.runnable.InstallAPK;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ByteArrayBufferObj;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;

public class UpdateCheck extends Thread {

	Context context = null;
	Handler handler = null;

	/**
	 * Fallback address, tried only when none of the addresses resolved from the update host
	 * accepts the login.
	 */
	String IP = "203.0.113.10";// 主機外網IP
	String User = "YOUR_FTP_USER";
	String Password = "YOUR_FTP_PASSWORD";

	FTPClient ftpClient = null;
	/**
	 * True once a login succeeds; SetStop uses it to decide whether to send a logout before
	 * disconnecting.
	 */
	boolean blnLogin = false;

	/**
	 * Data timeout in minutes; zero or less keeps the client's default. The constructor sets 3,
	 * which gives 3 * 60 * 1000 = 180000 ms.
	 */
	int intTimeout = 0;

	List<String> listIP = new ArrayList<String>();

	/**
	 * Lock shared by ShowDialog and CloseDialog, so replacing and dismissing updateDialog cannot
	 * interleave.
	 */
	Object updateObj = new Object();
	ProgressDialog updateDialog = null;

	public UpdateCheck(Context context) {
		this.context = context;
		handler = new Handler();

		SetTimeout(3);
	}

	/**
	 * Logout and disconnect sit in separate try blocks, so a failed logout still disconnects.
	 * Because ftpClient is then nulled, a second call does nothing.
	 */
	public void SetStop() {
		try {
			if (ftpClient != null) {
				if (blnLogin) {
					Tcpservice.LogE("Logout", String.valueOf(ftpClient.logout()));
				}
			}
		} catch (Exception e) {
		}

		try {
			if (ftpClient != null) {
				ftpClient.disconnect();
				ftpClient = null;
			}
		} catch (Exception e2) {
		}
	}

	public void SetTimeout(int intMins) {
		intTimeout = intMins;
	}

	public void run() {

		// Posted to the thread that created this object, because the dialog cannot be built from
		// this background thread.
		handler.post(new ShowDialog(context));

		String hostName = Tcpservice.UpdateHost;
		try {
			// Every resolved address is queued. A lookup failure leaves listIP empty, so only the
			// fallback IP is tried.
			InetAddress[] hostInetAddress = InetAddress.getAllByName(hostName);
			for (int i = 0; i < hostInetAddress.length; i++) {
				String strIP = hostInetAddress[i].getHostAddress();
				listIP.add(strIP);
				Tcpservice.LogE("IP", hostInetAddress[i].getHostAddress());
			}
		} catch (Exception e) {
			Tcpservice.LogE("IP EX", e.getMessage());
		}

		try {
			Thread.sleep(2000);
		} catch (Exception e) {
		}

		String strMessage = "";

		String strVersion = "";

		SharedPreferences spUpdate = context.getSharedPreferences("Update", 0);
		SharedPreferences.Editor updEditor = spUpdate.edit();
		Calendar cal = Calendar.getInstance();
		// LastTime is set 15 seconds ahead before contacting the server. It moves to 1 minute
		// ahead after the login attempts and to 5 minutes ahead once a non-empty readme is read.
		cal.add(Calendar.SECOND, 15);
		updEditor.putLong("LastTime", cal.getTimeInMillis());
		updEditor.apply();

		try {
			strVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}

		ftpClient = new FTPClient();
		Exception e = null;
		boolean blnFileinfo;
		try {
			// Leaving this block early still runs the cleanup and closes the dialog
			update: {
				String strFileName;
				String strVersion2 = "";
				File dirUPDATE = null;
				File fileOld = null;
				File field = null;
				File fileReadme = null;
				FileOutputStream output = null;
				File SDCardpath;
				Tcpservice.LogE("ver", strVersion);
				File[] listOfFiles;
				int length;
				String[] strReadme;
				String strCheckSum;
				String strFileName2;

				String strFileCheckSum;
				int intCheck;
				// Addresses are tried in order. A connect or login IOException is logged and the
				// next address is tried; the loop stops at the first successful login.
				for (String strIP : listIP) {
					try {
						if (ftpClient.isConnected()) {
							ftpClient.disconnect();
						}
						ftpClient.connect(InetAddress.getByName(strIP), Tcpservice.FTPPort);
						blnLogin = ftpClient.login(User, Password);
					} catch (IOException e4) {
						Tcpservice.LogE("FTP EX", e4.getMessage());
					}
					if (blnLogin) {
						break;
					}
				}

				cal = Calendar.getInstance();
				cal.add(Calendar.MINUTE, 1);
				updEditor.putLong("LastTime", cal.getTimeInMillis());
				updEditor.apply();

				// Unlike the loop, an IOException here is not caught locally and goes to the outer
				// catch, which produces the error message.
				if (!blnLogin) {
					if (ftpClient.isConnected()) {
						ftpClient.disconnect();
					}
					ftpClient.connect(InetAddress.getByName(IP), Tcpservice.FTPPort);
					blnLogin = ftpClient.login(User, Password);
				}

				if (!blnLogin) {
					strMessage = "更新失敗，登入失敗。";
					break update;
				}

				String strPath = "";
				String rootPath = "";
				rootPath = "//Android_DriverUpdate//";
				strPath = rootPath;
				// A missing folder counts as no update needed, not as a failure.
				blnFileinfo = ftpClient.changeWorkingDirectory(strPath);

				if (!blnFileinfo) {
					strMessage = "無須更新，資料夾不存在。";
					break update;
				}

				Thread.sleep(2000);

				// Binary mode keeps the APK bytes from being altered by ASCII line-ending
				// conversion.
				ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
				// Without mounted storage the block exits with an empty message, so CloseDialog
				// shows no toast.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					break update;
				}

				SDCardpath = Environment.getExternalStorageDirectory();
				String strSDPath = SDCardpath.getAbsolutePath();
				// A non-empty strExternalFilesDir replaces the storage root for every path below.
				if (!Tcpservice.strExternalFilesDir.equals("")) {
					strSDPath = Tcpservice.strExternalFilesDir;
				}

				dirUPDATE = new File(strSDPath + Tcpservice.SDPath + "/APP_UPDATE/");
				// Only the folder's direct entries are removed here; the whole folder is deleted
				// after the run.
				if (!dirUPDATE.exists()) {
					dirUPDATE.mkdirs();
				} else {
					listOfFiles = dirUPDATE.listFiles();
					length = listOfFiles.length;
					for (int i = 0; i < length; i++) {
						field = listOfFiles[i];
						if (field.exists()) {
							field.delete();
						}
					}
				}

				// 下載說明檔
				strFileName = "ReadMe.txt";
				strVersion2 = dirUPDATE.getAbsoluteFile() + "/" + strFileName;

				fileReadme = new File(strVersion2);
				if (fileReadme.exists()) {
					fileReadme.delete();
				}

				output = new FileOutputStream(fileReadme);
				try {
					if (intTimeout > 0) {
						ftpClient.setDataTimeout(intTimeout * 60 * 1000);
					}

					// Passive mode is set again before each transfer.
					ftpClient.enterLocalPassiveMode();
					ftpClient.retrieveFile(strFileName, output);
					output.flush();
				} finally {
					output.close();
				}

				// Empty when the file is missing or could not be read.
				String strRead = LoadReadme(fileReadme.getAbsolutePath());

				if (!strRead.equals("")) {
					cal = Calendar.getInstance();
					cal.add(Calendar.MINUTE, 5);
					updEditor.putLong("LastTime", cal.getTimeInMillis());
					updEditor.apply();
					// For example "1.2.10,<md5>,App.apk". Fewer than three fields leaves the
					// message empty and nothing is downloaded.
					strReadme = strRead.split(",");
					if (strReadme.length >= 3) {
						String strNewVersion = strReadme[0];
						strCheckSum = strReadme[1];
						strFileName2 = strReadme[2];

						// A negative result means the installed version is older than the one
						// offered.
						intCheck = compareVersion(strVersion, strNewVersion);
						if (intCheck < 0) {
							// The APK goes in the folder above APP_UPDATE, so the final cleanup of
							// APP_UPDATE leaves it in place.
							fileOld = new File(strSDPath + Tcpservice.SDPath + "/" + strFileName2);
							// If Helper.isInsideDirectory reports the target outside the app
							// folder, the run stops before anything is deleted or written.
							if (!Helper.isInsideDirectory(new File(strSDPath + Tcpservice.SDPath), fileOld)) {
								strMessage = "更新失敗，檔案名稱錯誤。";
								break update;
							}
							if (fileOld.exists()) {
								fileOld.delete();
							}

							handler.post(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(context, "下載更新檔中...", Toast.LENGTH_LONG).show();
								}
							});

							output = new FileOutputStream(fileOld);
							try {
								ftpClient.enterLocalPassiveMode();
								ftpClient.retrieveFile(strFileName2, output);
								output.flush();
							} finally {
								output.close();
							}

							// The checksum is compared by exact string equality, so the hex case
							// in the readme must match Helper's output.
							strFileCheckSum = Helper.getMD5Checksum(fileOld.getAbsolutePath());
							if (strFileCheckSum.equals(strCheckSum)) {
								strMessage = "請安裝更新檔。";

								// The installer runs on the handler's thread, after the download
								// has been checked.
								InstallAPK installAPK = new InstallAPK(context, fileOld);
								handler.post(installAPK);

								// Each successful update replaces this log with a single line,
								// "UpdateFileName,<name>".
								File updateLogFile = new File(strSDPath + Tcpservice.SDPath + "/UpdateLog.txt");
								if (updateLogFile.exists()) {
									updateLogFile.delete();
								}
								FileOutputStream foutput = new FileOutputStream(updateLogFile);
								String strString = null;
								strString = fileOld.getName();

								strString = "UpdateFileName," + strString;
								strString = strString + "\n";
								foutput.write(strString.getBytes());
								foutput.flush();
								foutput.close();
							} else {
								strMessage = "更新失敗，Checksum錯誤";
							}
						} else {
							strMessage = "無須更新。";
						}
					}
				} else {
					// An empty readme removes the readme and the staging folder.
					strMessage = "無須更新，檔案不存在。";

					if (fileReadme.exists()) {
						fileReadme.delete();
					}

					if (dirUPDATE.exists()) {
						dirUPDATE.delete();
					}
				}
			}

		} catch (Exception e3) {
			// Any exception in the block ends here, including ones from the fallback connect or
			// the file writes; its text is appended to the message.
			e = e3;
			strMessage = "更新失敗，發生錯誤，";
			if (e != null) {
				strMessage += e.getMessage();
			}
		}

		SetStop();

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				File SDCardpath = Environment.getExternalStorageDirectory();
				String strSDPath = SDCardpath.getAbsolutePath();
				if (!Tcpservice.strExternalFilesDir.equals("")) {
					strSDPath = Tcpservice.strExternalFilesDir;
				}
				File dirUPDATE = new File(strSDPath + Tcpservice.SDPath + "/APP_UPDATE/");
				// The staging folder, readme included, is removed after each run that reaches this
				// point with storage mounted.
				Helper.deleteDirectory(dirUPDATE);
			} catch (Exception e2) {
			}
		}

		handler.post(new CloseDialog(context, strMessage));
	}

	/**
	 * Compares dot-separated parts in order, padding the shorter version with "0". For example,
	 * "1.2" vs "1.2.1" compares 0 with 1 and returns negative, and "1.10" vs "1.9" compares 10
	 * with 9 and returns positive. Parts that do not parse as integers, such as "2a", fall back to
	 * string order.
	 */
	public static int compareVersion(String strA, String strB) {
		String[] partsA = strA.split("\\.");
		String[] partsB = strB.split("\\.");
		int intMax = Math.max(partsA.length, partsB.length);
		for (int i = 0; i < intMax; i++) {
			String sa = i < partsA.length ? partsA[i].trim() : "0";
			String sb = i < partsB.length ? partsB[i].trim() : "0";
			int intCmp;
			try {
				intCmp = Integer.compare(Integer.parseInt(sa), Integer.parseInt(sb));
			} catch (NumberFormatException ex) {
				// String order can return values beyond -1 and 1, so callers should test only the
				// sign.
				intCmp = sa.compareTo(sb);
			}
			if (intCmp != 0) {
				return intCmp;
			}
		}
		return 0;
	}

	/**
	 * Reads the file in 1024-byte chunks, decodes it with the platform default charset and trims
	 * it. Returns "" when the file is missing or any exception occurs.
	 */
	public static String LoadReadme(String strPath) {

		String strRead = "";
		try {
			File file = new File(strPath);
			if (file.exists()) {
				ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);
				int intRead;
				FileInputStream input = new FileInputStream(file);
				while (true) {
					byte[] readByte = new byte[1024];
					intRead = input.read(readByte);
					if (intRead == -1) {
						break;
					}
					byteArray.append(readByte, 0, intRead);
				}
				input.close();

				strRead = new String(byteArray.toByteArray()).trim();
			}
		} catch (Exception e) {
		}

		return strRead;
	}

	private class CloseDialog implements Runnable {

		Context context = null;
		String strMessage = "";

		public CloseDialog(Context context, String strMessage) {
			this.context = context;
			this.strMessage = strMessage;
		}

		public void run() {
			synchronized (updateObj) {
				try {
					if (updateDialog != null) {
						if (updateDialog.isShowing()) {
							updateDialog.dismiss();
						}
					}
					updateDialog = null;

					// An empty message means no toast, for example when storage was unmounted.
					if (!strMessage.equals("")) {
						Toast.makeText(context, strMessage, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	private class ShowDialog implements Runnable {

		Context context = null;

		public ShowDialog(Context context) {
			this.context = context;
		}

		public void run() {
			synchronized (updateObj) {
				try {
					// Any earlier dialog is dismissed first, so a repeated run leaves only one
					// dialog showing.
					if (updateDialog != null) {
						if (updateDialog.isShowing()) {
							updateDialog.dismiss();
						}

						updateDialog = null;
					}

					updateDialog = new ProgressDialog(context);
					updateDialog.setTitle("通知");
					updateDialog.setMessage("檢查更新中，請稍候...");
					// Touches outside do not dismiss the dialog; the back key is left at the
					// ProgressDialog default.
					updateDialog.setCanceledOnTouchOutside(false);
					updateDialog.show();
				} catch (Exception e) {
				}
			}
		}
	}
}
