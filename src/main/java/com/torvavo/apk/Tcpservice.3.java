package com.torvavo.apk;

import android.app.Service;
import android.os.Environment;
import android.util.Log;
import com.torvavo.helper.Helper;
import com.torvavo.obj.AESHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Tcpservice extends Service {

	public static String SDPath = "/派車王2";

	public static String strExternalFilesDir = "";

	/**
	 * Newest entry at index 0; changes through LogI hold the class lock.
	 */
	public static List<String> listLog = new ArrayList<String>();

	/**
	 * A null tag or message is dropped without any output.
	 */
	public static synchronized void LogI(String strTag, String strMsg) {
		if (strTag == null)
			return;
		if (strMsg == null)
			return;

		try {

			Log.i(strTag, strMsg);

			// record View Log
			if (!strMsg.startsWith("接收")) {

				// Trims from the end so the list stays newest-first; at most 50 remain before the
				// add below, so it never holds more than 51 entries.
				while (listLog.size() > 50) {
					listLog.remove(50);
				}

				SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
				String strDate = sdfTime.format(new Date());

				listLog.add(0, strDate + "\n" + strTag + "_" + strMsg);
			}
		} catch (Exception e) {

		}
	}

	public static synchronized void LogE(String strTag, String strMsg) {
		try {
			if (strTag != null && strMsg != null)
				Log.e(strTag, strMsg);
			else
				Log.e(strTag, "Msg is null");
		} catch (Exception e) {
			Log.e(strTag + " exception", e.getMessage());
		}
	}

	public static synchronized void LogCheckout(String strException) {

		File SDCardpath = Environment.getExternalStorageDirectory();

		String strSDPath = SDCardpath.getAbsolutePath();
		// An empty value means the external storage root is used instead.
		if (!Tcpservice.strExternalFilesDir.equals("")) {
			strSDPath = Tcpservice.strExternalFilesDir;
		}

		File myDataPath = new File(strSDPath + SDPath + "/LogFiles_Checkout/");

		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");

		String	strFileName = "LogCheckout" + sdf.format(new Date()) + ".txt";

		FileOutputStream output = null;
		try {

			// When storage is not mounted, nothing is written and nothing is logged.
			if (android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

				Tcpservice.LogE("Save_Checkout_Log", strException);

				if (!myDataPath.exists())
					myDataPath.mkdirs();

				Helper.DeleteFile(myDataPath, 180);

				// Opened in append mode; the yyMMdd name gives one file per calendar day, shared
				// by every call that day.
				output = new FileOutputStream(strSDPath + SDPath + "/LogFiles_Checkout/" + strFileName, true);

				sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

				String strDate = sdf.format(new Date());

				String strAppend = strDate + "\t" + strException + "\r\n";

				output.write(strAppend.getBytes());

				output.flush();
				output.close();
				output = null;
			}
		}
		catch (Exception e) {
			if (e != null) {
				try {
					// Write failures go to logcat and the view list through LogI, never to the
					// file itself.
					LogI("SaveLogCheckoutException", e.getMessage());
				} catch (Exception f) {
				}
			}
		}
	}
	
	String STX = Character.toString((char)2); // 設定起始字元(STX)
	String EOT = Character.toString((char)4); // 設定結束字元(EOT)
	private void LogExternalFilesDir(String strException) {

		File appDir = getExternalFilesDir(null);
		File fileDir = new File(appDir.getAbsolutePath() + "/LogFiles/");
		
		if (!fileDir.exists())
			fileDir.mkdirs();

		Helper.DeleteFile(fileDir, 50);

		try {

			SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
			String strFileName = "LogData" + sdf.format(new Date()) + ".txt";

			FileOutputStream output;
			output = new FileOutputStream(fileDir.getAbsolutePath() + "/" + strFileName, true);

			sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String strDate = sdf.format(new Date());

			// Each encrypted record is framed by STX and EOT instead of a line break, so readers
			// must split on those characters.
			String strAppend = STX + AESHelper.Encrypt(strDate + "\t" + strException, null) + EOT;

			output.write(strAppend.getBytes());

			output.flush();
			output.close();

		} catch (Exception e) {
		}
	}

	public static synchronized void Log(String strException) {

		File SDCardpath = Environment.getExternalStorageDirectory();

		String strSDPath = SDCardpath.getAbsolutePath();
		if (!Tcpservice.strExternalFilesDir.equals("")) {
			strSDPath = Tcpservice.strExternalFilesDir;
		}

		File myDataPath = new File(strSDPath + SDPath + "/LogFiles/");

		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");

		String	strFileName = "Log" + sdf.format(new Date()) + ".txt";

		FileOutputStream output = null;
		try {

			if (android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

				Tcpservice.LogE("Save_Log", strException);

				if (!myDataPath.exists())
					myDataPath.mkdirs();

				Helper.DeleteFile(myDataPath, 50);

				output = new FileOutputStream(strSDPath + SDPath + "/LogFiles/" + strFileName, true);

				sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

				String strDate = sdf.format(new Date());

				String strAppend = strDate + "\t" + strException + "\r\n";

				output.write(strAppend.getBytes());

				output.flush();
				output.close();
				output = null;
			}
		}
		catch (Exception e) {
			if (e != null) {
				try {
					LogI("SaveLogException", e.getMessage());
				} catch (Exception f) {
				}
			}
		}
	}
}
