/*
 * Keeps the app's settings, which live as static fields on Tcpservice, in three stores: a
 * key=value text file on external storage, a copy of that file in the app's external files
 * directory, and a SharedPreferences file named "TaxiValues". Saving writes the local file, then
 * the preferences, then the external-storage file when storage is mounted. Loading tries the
 * external-storage file first, then the local file, then the preferences, and stops at the first
 * store that reads back in full. getSaveString and LoadArray write and parse the text format, and
 * every save and load method locks the same monitor object. The last two methods only send a
 * broadcast whose action comes from BaseActivity.
 */
package com.torvavo.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.Tcpservice;
import com.torvavo.obj.ByteArrayBufferObj;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 預設值的儲存及互動類
 */

public class AppConfig {

	/**
	 * Monitor shared by every save and load method so that a read and a write of the Tcpservice
	 * fields cannot interleave. Java monitors are reentrant, so methods holding this lock can call
	 * one another, as SaveValues does with SaveLocalValues, without blocking themselves.
	 */
	final static Object objConfig = new Object();
	
	/**
	 * @param context:內容
	 * 
	 * 從多處保存設定值<br>
	 * 保存於SD，檔案路徑:SDPath/TaxiValues.txt
	 * 保存於本機，檔案路徑:ExternalFilesDir/Config.txt
	 * 保存於Android內SharedPreferences
	 * */
	public static void SaveValues(Context context) {
		// The whole save runs under the lock so the three copies are built from one consistent set
		// of field values.
		synchronized (objConfig) {
			// Snapshot of the settings used only for the external-storage copy; SaveLocalValues
			// builds its own string from the same fields.
			String strSave = getSaveString();

			// The local file and the preferences are written before the external-storage file, so
			// they are updated even when storage is not mounted. Only the local result is logged;
			// the external write reports nothing.
			boolean blnSave = SaveLocalValues(context);
			SaveSharedPreferences(context);
			
			Tcpservice.Log("Local is Save:" + String.valueOf(blnSave));

			// The external-storage copy is written only when storage reports MEDIA_MOUNTED;
			// otherwise that step is skipped with no error.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				FileOutputStream output = null;
				File SDCardpath = Environment.getExternalStorageDirectory();
				String strSDPath = SDCardpath.getAbsolutePath();
				// Directory is the external storage root joined with Tcpservice.SDPath, which is
				// expected to begin with a path separator.
				File myDataPath = new File(strSDPath
						+ Tcpservice.SDPath + "/");

				try {
					// Creates any missing parent folders so that opening the output stream does
					// not fail on a fresh device.
					if (!myDataPath.exists()) {
						myDataPath.mkdirs();
					}
					
					// A FileOutputStream opened without the append flag truncates the file, so
					// each save fully replaces the previous contents.
					output = new FileOutputStream(strSDPath
							+ Tcpservice.SDPath + "/TaxiValues.txt");
					output.write(strSave.getBytes());
					output.flush();
					output.close();
				} catch (Exception e2) {
					// Any failure while opening, writing or closing lands here; the stream is
					// closed if it was opened and the error is dropped without being logged.
					try {
						if (output != null)
							output.close();
					} catch (Exception e3) {
					}
				}

			}
		}
	}

	/**
	 * @param context:內容
	 * @return 成功與否
	 * 
	 * 保存設定值於本機，檔案路徑:ExternalFilesDir/Config.txt
	 * */
	public static boolean SaveLocalValues(Context context) {
		// Returns true only when the file was opened, written, flushed and closed without an
		// exception; any failure gives false.
		synchronized (objConfig) {
			String strSave = getSaveString();

			String strFileName = "/Config.txt";
			// App-specific external directory; on Android it needs no storage permission and is
			// removed together with the app.
			File fileDir = context.getExternalFilesDir(null);

			// Always the same file name, so each save overwrites the last one; LoadLocalValues
			// reads the same path.
			File file = new File(fileDir.getAbsoluteFile() + strFileName);

			FileOutputStream output = null;
			boolean blnOK = false;

			try {
				output = new FileOutputStream(file);
				// getBytes() encodes with the platform default charset, which LoadLocalValues
				// mirrors by decoding with new String(byte[]).
				output.write(strSave.getBytes());
				output.flush();
				output.close();
				blnOK = true;
			} catch (Exception ex) {
				// Logs the exception message under the "Local File ex" tag before closing the
				// stream and returning false.
				if (ex != null) {
					Tcpservice.LogI("Local File ex", ex.getMessage());
				}
				try {
					if (output != null)
						output.close();
				} catch (Exception e2) {
				}
			}

			return blnOK;
		}
	}

	/**
	 * @param context:內容
	 * 
	 * 取得保存於SD，檔案路徑:SDPath/TaxiValues.txt<br>
	 * 如果沒有，取得保存於本機，檔案路徑:ExternalFilesDir/Config.txt<br>
	 * 如果沒有，取得保存於Android內SharedPreferences
	 * */
	public static void LoadValues(Context context) {
		// Holds the lock for the whole fallback chain, including the nested loads and saves, which
		// re-enter the same monitor.
		synchronized (objConfig) {
			FileInputStream input = null;

			boolean blnOK = false;

			// With no mounted external storage only the preferences are read; the local Config.txt
			// is not tried on this branch.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File SDCardpath = Environment.getExternalStorageDirectory();
				String strSDPath = SDCardpath.getAbsolutePath();
				File TaxiValues = new File(strSDPath + Tcpservice.SDPath
						+ "/TaxiValues.txt");

				String strTemp;
				int iLen = 0;
				// Growable buffer that collects the file in pieces, because the file length is not
				// checked before reading.
				ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);

				// A missing external file is not an error: control moves to the local file and
				// then to the preferences.
				if (TaxiValues.exists() == true) {
					try {
						input = new FileInputStream(TaxiValues);

						// Reads in 1024-byte chunks until read returns -1 at end of file; only the
						// iLen bytes actually read are appended, so a short last chunk adds no
						// stray zero bytes.
						while (true) {
							byte[] readByte = new byte[1024];
							iLen = input.read(readByte);
							if (iLen == -1)
								break;
							byteArray.append(readByte, 0, iLen);
						}

						input.close();

						Tcpservice.LogI("FileLen",
								String.valueOf(byteArray.toByteArray().length));

						// Content under 50 bytes counts as broken; for example a file holding only
						// the two "#\r\n" marker lines is 6 bytes and is ignored in favour of the
						// local file or the preferences.
						if (byteArray.toByteArray().length < 50) {
							Tcpservice.Log("File is Broken."
									+ String.valueOf(byteArray.toByteArray().length));
							
							// Fallback order is the local file first, then the preferences only if
							// the local file also fails to load.
							blnOK = LoadLocalValues(context);
							Tcpservice.Log("Local is Read:" + String.valueOf(blnOK));
							if(blnOK == false) {
								LoadSharedPreferences(context);
							}
						} else {

							// The text is decoded, trimmed at both ends and split only on "\r\n",
							// which matches the line ending written by getSaveString.
							strTemp = new String(byteArray.toByteArray()).trim();
							String[] strArray = strTemp.split("\r\n");
							
							// Fields from lines that parsed are already applied even when this
							// returns false, so the fallback loads below overwrite only the fields
							// they hold.
							blnOK = LoadArray(strArray);
							if(blnOK) {
								// After a good external load the settings are copied to the local
								// file and the preferences, which brings the three stores back in
								// line with the external file.
								boolean blnSave = SaveLocalValues(context);
								SaveSharedPreferences(context);
								Tcpservice.LogI("SD Load Local is Save", String.valueOf(blnSave));
							} else {
								// A file with at least one unparsable line is treated as failed,
								// and values from the local file or the preferences are read on
								// top of what was applied.
								blnOK = LoadLocalValues(context);
								if(blnOK == false) {
									LoadSharedPreferences(context);
								}
							}
						}
					} catch (Exception e) {
						// Any read or parse exception closes the stream, logs the message and
						// falls back the same way a broken file does.
						try {
							if (input != null)
								input.close();
						} catch (Exception e2) {
						}
						Tcpservice.LogI("SD File ex", String.valueOf(e.getMessage()));
						blnOK = LoadLocalValues(context);
						if(blnOK == false) {
							LoadSharedPreferences(context);
						}
					}
				} else {
					// No external file exists, so the local file is tried, then the preferences.
					blnOK = LoadLocalValues(context);
					Tcpservice.Log("SD Local is Read:" + String.valueOf(blnOK));
					if(blnOK == false) {
						LoadSharedPreferences(context);
					}
				}

				// Clears the buffer for the external file after every branch that reads it.
				byteArray.clear();
			} else {
				// Storage is not mounted, so the preferences are the only source read.
				LoadSharedPreferences(context);
			}
		}
	}
	
	/**
	 * @param context:內容
	 * @return 成功與否
	 * 
	 * 取得保存於本機，檔案路徑:ExternalFilesDir/Config.txt
	 * */
	public static boolean LoadLocalValues(Context context) {
		// Returns true only when Config.txt exists, holds at least 50 bytes and every line parses;
		// in every other case the Tcpservice fields it did not reach keep their current values.
		synchronized (objConfig) {
			FileInputStream input = null;
			boolean blnOK = false;
			String strFileName = "/Config.txt";
			File appDir = context.getExternalFilesDir(null);
			File file = new File(appDir.getAbsoluteFile() + strFileName);
			String strTemp;
			int iLen = 0;
			ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);

			// A missing file returns false without logging, which lets LoadValues move on to the
			// preferences.
			if (file.exists()) {
				try {
					input = new FileInputStream(file);

					while (true) {
						byte[] readByte = new byte[1024];
						iLen = input.read(readByte);
						if (iLen == -1)
							break;
						byteArray.append(readByte, 0, iLen);
					}

					input.close();

					Tcpservice.LogI("Local FileLen",
							String.valueOf(byteArray.toByteArray().length));

					// Same 50-byte rule as the external file; a short file is logged and reported
					// as false.
					if (byteArray.toByteArray().length < 50) {
						Tcpservice.Log("Local File Broken."
								+ String.valueOf(byteArray.toByteArray().length));
					} else {
						strTemp = new String(byteArray.toByteArray()).trim();
						String[] strArray = strTemp.split("\r\n");
						// Same line format and parser as the external file, so either file can
						// feed the same fields.
						blnOK = LoadArray(strArray);
					}
				} catch (Exception e) {
					try {
						if (input != null)
							input.close();
					} catch (Exception e2) {
					}
				}
			}

			byteArray.clear();
			// An exception while reading leaves blnOK false, so the caller moves on to its next
			// source.
			return blnOK;
		}
	}

	/**
	 * @param context:內容
	 * 
	 * 保存設定值於Android SharedPreferences
	 * */
	public static void SaveSharedPreferences(Context context) {
		// Writes each setting under a fixed key into the private "TaxiValues" preferences;
		// LoadSharedPreferences must use the same keys and types.
		synchronized (objConfig) {
			try {
				// MODE_PRIVATE limits the preferences file to this app.
				SharedPreferences sp = context.getSharedPreferences(
						"TaxiValues", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// The ten ResumeTime fields are stored under the short keys "T0" to "T9", the same
				// tags the text file uses.
				editor.putInt("T0", Tcpservice.ResumeTime0);
				editor.putInt("T1", Tcpservice.ResumeTime1);
				editor.putInt("T2", Tcpservice.ResumeTime2);
				editor.putInt("T3", Tcpservice.ResumeTime3);
				editor.putInt("T4", Tcpservice.ResumeTime4);
				editor.putInt("T5", Tcpservice.ResumeTime5);
				editor.putInt("T6", Tcpservice.ResumeTime6);
				editor.putInt("T7", Tcpservice.ResumeTime7);
				editor.putInt("T8", Tcpservice.ResumeTime8);
				editor.putInt("T9", Tcpservice.ResumeTime9);

				editor.putInt("CallMinsEnableMillisSecs", Tcpservice.intCallMinsEnableMillisSecs);
				
				editor.putInt("ReSendTimes", Tcpservice.ReSendTimes);

				editor.putInt("OrderMax", Tcpservice.OrderMax);

				editor.putInt("MessageMax", Tcpservice.MessageMax);

				editor.putInt("CancelMission", Tcpservice.CancelMission);

				editor.putInt("NoSeeCust", Tcpservice.NoSeeCust);
				editor.putInt("NoSeeCustPlus", Tcpservice.NoSeeCustPlus);
				
				// ------------------------------------------------------------------
				// IP/PORT
				// ------------------------------------------------------------------
				if (!Tcpservice.APN.equals(""))
					editor.putString("APN", Tcpservice.APN);
				// The server address fields are stored under the "IPPORT" keys rather than under
				// their field names.
				editor.putString("IPPORT", Tcpservice.IP);
				editor.putString("IPPORT2", Tcpservice.IP2);
				editor.putString("IPPORT3", Tcpservice.IP3);
				editor.putString("IPPORT4", Tcpservice.IP4);
				editor.putString("UpdateHost", Tcpservice.UpdateHost);
				editor.putInt("FTPPort", Tcpservice.FTPPort);

				// As with APN, an empty ADPAddress leaves any previously stored value untouched
				// instead of overwriting it with an empty string.
				if (!Tcpservice.ADPAddress.equals(""))
					editor.putString("ADPAddress", Tcpservice.ADPAddress);

				// ------------------------------------------------------------------
				// 其它
				// ------------------------------------------------------------------
				editor.putInt("MapMode", Tcpservice.MapMode);

				editor.putBoolean("isAutoNavi", Tcpservice.isAutoNavi);

				editor.putBoolean("isVibrator", Tcpservice.isVibrator);

				// Unlike the conditional keys, string fields here are written even when empty, so
				// an empty value replaces the stored one.
				editor.putString("Reportstring", Tcpservice.Reportstring);

				editor.putString("min1", Tcpservice.min1);

				editor.putString("min2", Tcpservice.min2);

				editor.putInt("StationOrderDefault", Tcpservice.StationOrderDefault);

				editor.putBoolean("isInputOrder", Tcpservice.isInputOrder);

				editor.putInt("ConnectCheckTime", Tcpservice.ConnectCheckTime);

				editor.putInt("MaxReportTime", Tcpservice.MaxReportTime);

				editor.putString("MissionNotifyTime", Tcpservice.MissionNotifyTime);

				editor.putInt("AltMsgTimeout", Tcpservice.AltMsgTimeout);

				
				editor.putInt("ZoomLV", Tcpservice.ZoomLV);
				
				editor.putBoolean("isWakeup", Tcpservice.isWakeup);
				
				editor.putBoolean("isForwardCanCancel", Tcpservice.isForwardCanCancel);
				
				editor.putBoolean("isPort", Tcpservice.isPort);
				
				editor.putBoolean("isShortDispatch",
						Tcpservice.isShortDispatch);
				
				editor.putBoolean("isOnlyStation",
						Tcpservice.isOnlyStation);
				
				// isQRScan is stored only while true; when false the key is removed, so a later
				// load keeps whatever value the field already holds.
				if (Tcpservice.isQRScan) {
					editor.putBoolean("isQRScan",
							Tcpservice.isQRScan);
				} else {
					editor.remove("isQRScan");
				}
				
				editor.putBoolean("isMiniAddress", Tcpservice.isMiniAddress);
				
				editor.putBoolean("isTTS", Tcpservice.isTTS);
				
				editor.putBoolean("isUseWifi", Tcpservice.isUseWifi);

				editor.putBoolean("isCloseGSM", Tcpservice.isCloseGSM);
				
				editor.putInt("Day_and_NightMode", Tcpservice.Day_and_NightMode);
				
				// TireSize is stored as text and only when nonzero; a zero value leaves any
				// earlier stored size in place.
				if(Tcpservice.TireSize != 0) {
					editor.putString("TireSize", String.valueOf(Tcpservice.TireSize));
				}
				
				editor.putBoolean("isShowReang", Tcpservice.isShowReang);
				
				// isDebug follows the same rule as isQRScan: stored only while true, removed
				// otherwise.
				if (Tcpservice.isDebug)
					editor.putBoolean("isDebug", Tcpservice.isDebug);
				else
					editor.remove("isDebug");
				
				editor.putBoolean("isReconnectCloseGSM", Tcpservice.isReconnectCloseGSM);
				
				editor.putBoolean("isPlaySound", Tcpservice.isPlaySound);
				
				editor.putBoolean("isPlaySoundLoop", Tcpservice.isPlaySoundLoop);
				
				editor.putBoolean("isInputActualTaxiFee", Tcpservice.isInputActualTaxiFee);
				
				editor.putBoolean("isReverse", Tcpservice.isReverse);
				
				editor.putString("ActualTaxiFee", Tcpservice.ActualTaxiFee);
				
				editor.putString("BillTaxiFee", Tcpservice.BillTaxiFee);
				
				editor.putInt("ReservationSort", Tcpservice.intReservationSort);
				
				editor.putBoolean("isOtherFunction", Tcpservice.isOtherFunction);
				
				editor.putBoolean("isMiniAddrAddService", Tcpservice.isMiniAddrAddService);
				
				editor.putBoolean("isShowCallDistance", Tcpservice.isShowCallDistance);
				
				editor.putInt("WaitDispatchSecs", Tcpservice.intWaitDispatchSecs);
				
				editor.putInt("StationCancelSecs", Tcpservice.intStationCancelSecs);
				
				// The key here is spelled "RejcetBack", and LoadSharedPreferences reads the same
				// spelling, so the two must change together.
				editor.putBoolean("RejcetBack", Tcpservice.isRejectBack);
				
				editor.putInt("ReservationMins", Tcpservice.ReservationMins);
				
				editor.putInt("BackToStationMins", Tcpservice.intBackToStationMins);
				
				editor.putInt("DriverCancelBackToStationMins", Tcpservice.intDriverCancelBackToStationMins);
				
				editor.putBoolean("isMeterFactor",
						Tcpservice.isMeterFactor);
				
				editor.putInt("NoSeeCustMode",
						Tcpservice.NoSeeCustMode);

				// apply() commits all edits to memory at once and writes them to disk in the
				// background without returning a result. An exception before this point means none
				// of the edits are committed, and the catch drops it silently.
				editor.apply();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * @param context:內容
	 * 
	 * 取得保存於Android內SharedPreferences之設定值
	 * */
	public static void LoadSharedPreferences(Context context) {
		// Each getter passes the field's current value as its default, so a key absent from the
		// store leaves that field unchanged.
		synchronized (objConfig) {
			try {
				SharedPreferences sp = context.getSharedPreferences(
						"TaxiValues", Context.MODE_PRIVATE);
				// All reads share one try block; an exception partway through, such as a stored
				// type that does not match the getter, leaves earlier fields updated and later
				// ones unchanged.
				Tcpservice.ResumeTime0 = sp.getInt("T0", Tcpservice.ResumeTime0);
				Tcpservice.ResumeTime1 = sp.getInt("T1", Tcpservice.ResumeTime1);
				Tcpservice.ResumeTime2 = sp.getInt("T2", Tcpservice.ResumeTime2);
				Tcpservice.ResumeTime3 = sp.getInt("T3", Tcpservice.ResumeTime3);
				Tcpservice.ResumeTime4 = sp.getInt("T4", Tcpservice.ResumeTime4);
				Tcpservice.ResumeTime5 = sp.getInt("T5", Tcpservice.ResumeTime5);
				Tcpservice.ResumeTime6 = sp.getInt("T6", Tcpservice.ResumeTime6);
				Tcpservice.ResumeTime7 = sp.getInt("T7", Tcpservice.ResumeTime7);
				Tcpservice.ResumeTime8 = sp.getInt("T8", Tcpservice.ResumeTime8);
				Tcpservice.ResumeTime9 = sp.getInt("T9", Tcpservice.ResumeTime9);
				
				Tcpservice.intCallMinsEnableMillisSecs = sp.getInt("CallMinsEnableMillisSecs", Tcpservice.intCallMinsEnableMillisSecs);
				
				Tcpservice.ReSendTimes = sp.getInt("ReSendTimes", Tcpservice.ReSendTimes);

				Tcpservice.OrderMax = sp.getInt("OrderMax", Tcpservice.OrderMax);

				Tcpservice.MessageMax = sp.getInt("MessageMax", Tcpservice.MessageMax);

				Tcpservice.CancelMission = sp.getInt("CancelMission", Tcpservice.CancelMission);

				Tcpservice.NoSeeCust = sp.getInt("NoSeeCust", Tcpservice.NoSeeCust);
				Tcpservice.NoSeeCustPlus = sp.getInt("NoSeeCustPlus", Tcpservice.NoSeeCustPlus);

				// ------------------------------------------------------------------
				// IP/PORT
				// ------------------------------------------------------------------
				Tcpservice.APN = sp.getString("APN", Tcpservice.APN);
				// The server addresses are read back from the same "IPPORT" keys that
				// SaveSharedPreferences writes.
				Tcpservice.IP = sp.getString("IPPORT", Tcpservice.IP);
				Tcpservice.IP2 = sp.getString("IPPORT2", Tcpservice.IP2);
				Tcpservice.IP3 = sp.getString("IPPORT3", Tcpservice.IP3);
				Tcpservice.IP4 = sp.getString("IPPORT4", Tcpservice.IP4);
				Tcpservice.UpdateHost = sp.getString("UpdateHost", Tcpservice.UpdateHost);
				Tcpservice.FTPPort = sp.getInt("FTPPort", Tcpservice.FTPPort);

				Tcpservice.ADPAddress = sp.getString("ADPAddress",
						Tcpservice.ADPAddress);

				// ------------------------------------------------------------------
				// 其它
				// ------------------------------------------------------------------
				Tcpservice.MapMode = sp.getInt("MapMode", Tcpservice.MapMode);

				Tcpservice.isAutoNavi = sp.getBoolean("isAutoNavi", Tcpservice.isAutoNavi);

				Tcpservice.isVibrator = sp.getBoolean("isVibrator", Tcpservice.isVibrator);
				
				Tcpservice.Reportstring = sp.getString("Reportstring",
						Tcpservice.Reportstring);

				Tcpservice.min1 = sp.getString("min1", Tcpservice.min1);

				Tcpservice.min2 = sp.getString("min2", Tcpservice.min2);

				Tcpservice.StationOrderDefault = sp.getInt("StationOrderDefault",
						Tcpservice.StationOrderDefault);

				Tcpservice.isInputOrder = sp.getBoolean("isInputOrder", Tcpservice.isInputOrder);

				Tcpservice.ConnectCheckTime = sp.getInt("ConnectCheckTime", Tcpservice.ConnectCheckTime);

				Tcpservice.MaxReportTime = sp.getInt("MaxReportTime", Tcpservice.MaxReportTime);

				Tcpservice.MissionNotifyTime = sp.getString("MissionNotifyTime",
						Tcpservice.MissionNotifyTime);

				//取得提示訊息Timeout值
				Tcpservice.AltMsgTimeout = sp.getInt("AltMsgTimeout", Tcpservice.AltMsgTimeout);

				Tcpservice.ZoomLV = sp.getInt("ZoomLV", Tcpservice.ZoomLV);
				
				Tcpservice.isWakeup = sp.getBoolean("isWakeup", Tcpservice.isWakeup);
				
				Tcpservice.isForwardCanCancel = sp.getBoolean("isForwardCanCancel", Tcpservice.isForwardCanCancel);
				
				Tcpservice.isPort = sp.getBoolean("isPort", Tcpservice.isPort);
				
				Tcpservice.isShortDispatch = sp.getBoolean("isShortDispatch", Tcpservice.isShortDispatch);
				
				Tcpservice.isOnlyStation = sp.getBoolean("isOnlyStation", Tcpservice.isOnlyStation);
				
				// When the key was removed at save time because the flag was false, the current
				// in-memory value is kept.
				Tcpservice.isQRScan = sp.getBoolean("isQRScan", Tcpservice.isQRScan);
				
				Tcpservice.isMiniAddress = sp.getBoolean("isMiniAddress", Tcpservice.isMiniAddress);
				
				Tcpservice.isTTS = sp.getBoolean("isTTS", Tcpservice.isTTS);
				
				Tcpservice.isUseWifi = sp.getBoolean("isUseWifi", Tcpservice.isUseWifi);
				
				Tcpservice.isCloseGSM = sp.getBoolean("isCloseGSM", Tcpservice.isCloseGSM);
				
				Tcpservice.Day_and_NightMode = sp.getInt("Day_and_NightMode", Tcpservice.Day_and_NightMode);
				
				// TireSize is kept as a string; the default is the current value formatted by
				// String.valueOf, for example "0.0", which parses back to the same double. A
				// stored string that does not parse throws and stops the remaining reads.
				Tcpservice.TireSize = Double.parseDouble(sp.getString("TireSize", String.valueOf(Tcpservice.TireSize)));
				
				Tcpservice.isShowReang = sp.getBoolean("isShowReang", Tcpservice.isShowReang);
				
				// Like isQRScan, this key exists only if true was saved, so a removed key leaves
				// the field as it is.
				Tcpservice.isDebug = sp.getBoolean("isDebug", Tcpservice.isDebug);
				
				Tcpservice.isReconnectCloseGSM = sp.getBoolean("isReconnectCloseGSM", Tcpservice.isReconnectCloseGSM);
				
				Tcpservice.isPlaySound = sp.getBoolean("isPlaySound", Tcpservice.isPlaySound);
				
				Tcpservice.isPlaySoundLoop = sp.getBoolean("isPlaySoundLoop", Tcpservice.isPlaySoundLoop);
				
				Tcpservice.isInputActualTaxiFee = sp.getBoolean("isInputActualTaxiFee", Tcpservice.isInputActualTaxiFee);
				
				Tcpservice.isReverse = sp.getBoolean("isReverse", Tcpservice.isReverse);
				
				Tcpservice.ActualTaxiFee = sp.getString("ActualTaxiFee", Tcpservice.ActualTaxiFee);
				
				Tcpservice.BillTaxiFee = sp.getString("BillTaxiFee", Tcpservice.BillTaxiFee);
				
				Tcpservice.intReservationSort = sp.getInt("ReservationSort", Tcpservice.intReservationSort);
				
				Tcpservice.intStationCancelSecs = sp.getInt("StationCancelSecs", Tcpservice.intStationCancelSecs);
				
				Tcpservice.isOtherFunction = sp.getBoolean("isOtherFunction", Tcpservice.isOtherFunction);
				
				Tcpservice.isMiniAddrAddService = sp.getBoolean("isMiniAddrAddService", Tcpservice.isMiniAddrAddService);
				
				Tcpservice.isShowCallDistance = sp.getBoolean("isShowCallDistance", Tcpservice.isShowCallDistance);
				
				Tcpservice.intWaitDispatchSecs = sp.getInt("WaitDispatchSecs", Tcpservice.intWaitDispatchSecs);
				
				// Reads the "RejcetBack" key with the same spelling used when it was saved.
				Tcpservice.isRejectBack = sp.getBoolean("RejcetBack", Tcpservice.isRejectBack);
				
				Tcpservice.ReservationMins = sp.getInt("ReservationMins", Tcpservice.ReservationMins);
				
				Tcpservice.intBackToStationMins = sp.getInt("BackToStationMins", Tcpservice.intBackToStationMins);
				
				Tcpservice.intDriverCancelBackToStationMins = sp.getInt("DriverCancelBackToStationMins", Tcpservice.intDriverCancelBackToStationMins);
				
				Tcpservice.isMeterFactor = sp.getBoolean("isMeterFactor", Tcpservice.isMeterFactor);
				
				Tcpservice.NoSeeCustMode = sp.getInt("NoSeeCustMode", Tcpservice.NoSeeCustMode);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * @return 含設定值字串
	 * 
	 * 取得欲儲存於本機或SD之檔案內含設定值字串
	 * */
	private static String getSaveString() {
		// Builds the text-file form: a "#" line, one "tag=value" line per setting joined by
		// "\r\n", and a closing "#" line. LoadArray skips the "#" lines because they contain no
		// "=".
		String strSave = "#\r\n";
		// For example, ResumeTime0 set to 30 gives the line "T0=30\r\n", which LoadArray maps back
		// to ResumeTime0.
		strSave += "T0=" + String.valueOf(Tcpservice.ResumeTime0) + "\r\n";
		strSave += "T1=" + String.valueOf(Tcpservice.ResumeTime1) + "\r\n";
		strSave += "T2=" + String.valueOf(Tcpservice.ResumeTime2) + "\r\n";
		strSave += "T3=" + String.valueOf(Tcpservice.ResumeTime3) + "\r\n";
		strSave += "T4=" + String.valueOf(Tcpservice.ResumeTime4) + "\r\n";
		strSave += "T5=" + String.valueOf(Tcpservice.ResumeTime5) + "\r\n";
		strSave += "T6=" + String.valueOf(Tcpservice.ResumeTime6) + "\r\n";
		strSave += "T7=" + String.valueOf(Tcpservice.ResumeTime7) + "\r\n";
		strSave += "T8=" + String.valueOf(Tcpservice.ResumeTime8) + "\r\n";
		strSave += "T9=" + String.valueOf(Tcpservice.ResumeTime9) + "\r\n";
		
		strSave += "CallMinsEnableMillisSecs=" + String.valueOf(Tcpservice.intCallMinsEnableMillisSecs)
				+ "\r\n";
		
		strSave += "ReSendTimes=" + String.valueOf(Tcpservice.ReSendTimes)
				+ "\r\n";

		strSave += "OrderMax=" + String.valueOf(Tcpservice.OrderMax)
				+ "\r\n";

		strSave += "MessageMax=" + String.valueOf(Tcpservice.MessageMax)
				+ "\r\n";

		// Concatenating an int with a String formats it the same way String.valueOf does, so these
		// lines match the others.
		strSave += "CancelMission=" + Tcpservice.CancelMission
				+ "\r\n";

		strSave += "NoSeeCust=" + Tcpservice.NoSeeCust
				+ "\r\n";
		
		strSave += "NoSeeCustPlus=" + Tcpservice.NoSeeCustPlus
				+ "\r\n";
		// ------------------------------------------------------------------
		// IP/PORT
		// ------------------------------------------------------------------

		strSave += "IPPORT=" + Tcpservice.IP + "\r\n";
		// String values are written raw; LoadArray splits only on the first "=", so a value that
		// itself contains "=" still reads back whole.
		strSave += "IPPORT2=" + Tcpservice.IP2 + "\r\n";
		strSave += "IPPORT3=" + Tcpservice.IP3 + "\r\n";
		strSave += "IPPORT4=" + Tcpservice.IP4 + "\r\n";
		strSave += "UpdateHost=" + Tcpservice.UpdateHost + "\r\n";
		strSave += "FTPPort=" + Tcpservice.FTPPort + "\r\n";

		// ADPAddress and, further down, APN are written only when non-empty; together with
		// LoadArray skipping empty values, an empty field leaves the reader's current value as it
		// is.
		if (!Tcpservice.ADPAddress.equals("")) {
			strSave += "ADPAddress=" + Tcpservice.ADPAddress + "\r\n";
		}

		// ------------------------------------------------------------------
		// 其它
		// ------------------------------------------------------------------
		strSave += "MapMode=" + String.valueOf(Tcpservice.MapMode) + "\r\n";

		// The writer uses "Reportstring"; the reader also accepts the lowercase tag
		// "reportstring".
		strSave += "Reportstring=" + Tcpservice.Reportstring + "\r\n";

		strSave += "min1=" + Tcpservice.min1 + "\r\n";

		strSave += "min2=" + Tcpservice.min2 + "\r\n";
		
		strSave += "StationOrderDefault=" + Tcpservice.StationOrderDefault + "\r\n";

		strSave += "isInputOrder=" + String.valueOf(Tcpservice.isInputOrder) + "\r\n";

		strSave += "ConnectCheckTime=" + String.valueOf(Tcpservice.ConnectCheckTime)
				+ "\r\n";
		
		strSave += "MaxReportTime=" + String.valueOf(Tcpservice.MaxReportTime)
				+ "\r\n";

		strSave += "MissionNotifyTime=" + Tcpservice.MissionNotifyTime + "\r\n";

		strSave += "AltMsgTimeout=" + String.valueOf(Tcpservice.AltMsgTimeout) + "\r\n";
		
		
		strSave += "ZoomLV=" + String.valueOf(Tcpservice.ZoomLV) + "\r\n";
		
		strSave += "isForwardCanCancel=" + String.valueOf(Tcpservice.isForwardCanCancel) + "\r\n";
		
		strSave += "isShortDispatch=" + String.valueOf(Tcpservice.isShortDispatch) + "\r\n";
		
		strSave += "isOnlyStation=" + String.valueOf(Tcpservice.isOnlyStation) + "\r\n";
		
		// isQRScan, isDebug and TireSize appear only when true or nonzero, so a file written with
		// them off does not reset them when read.
		if (Tcpservice.isQRScan) {
			strSave += "isQRScan="
					+ String.valueOf(Tcpservice.isQRScan)
					+ "\r\n";
		}
		
		strSave += "isWakeup=" + String.valueOf(Tcpservice.isWakeup) + "\r\n";

		if (!Tcpservice.APN.equals(""))
			strSave += "APN=" + Tcpservice.APN + "\r\n";

		strSave += "isAutoNavi=" + String.valueOf(Tcpservice.isAutoNavi) + "\r\n";

		strSave += "isVibrator=" + String.valueOf(Tcpservice.isVibrator) + "\r\n";

		strSave += "isPort=" + String.valueOf(Tcpservice.isPort) + "\r\n";
		
		strSave += "isMiniAddress="
				+ String.valueOf(Tcpservice.isMiniAddress) + "\r\n";
		
		strSave += "isTTS="
				+ String.valueOf(Tcpservice.isTTS) + "\r\n";
		
		strSave += "isUseWifi="
				+ String.valueOf(Tcpservice.isUseWifi) + "\r\n";
		
		strSave += "isCloseGSM="
				+ String.valueOf(Tcpservice.isCloseGSM) + "\r\n";
		
		if (Tcpservice.isDebug) {
			strSave += "isDebug=" + String.valueOf(Tcpservice.isDebug) + "\r\n";
		}
		
		strSave += "isReconnectCloseGSM="
				+ String.valueOf(Tcpservice.isReconnectCloseGSM) + "\r\n";
		
		strSave += "isPlaySound="
				+ String.valueOf(Tcpservice.isPlaySound) + "\r\n";
		
		strSave += "isPlaySoundLoop="
				+ String.valueOf(Tcpservice.isPlaySoundLoop) + "\r\n";
		
		strSave += "isReverse="
				+ String.valueOf(Tcpservice.isReverse) + "\r\n";
		
		strSave += "Day_and_NightMode="
				+ String.valueOf(Tcpservice.Day_and_NightMode) + "\r\n";
		
		if(Tcpservice.TireSize != 0) {
			strSave += "TireSize="
					+ String.valueOf(Tcpservice.TireSize) + "\r\n";
		}
		
		strSave += "isShowReang="
				+ String.valueOf(Tcpservice.isShowReang) + "\r\n";
		
		strSave += "isInputActualTaxiFee="
				+ String.valueOf(Tcpservice.isInputActualTaxiFee) + "\r\n";
		
		strSave += "ActualTaxiFee=" + Tcpservice.ActualTaxiFee + "\r\n";

		strSave += "BillTaxiFee=" + Tcpservice.BillTaxiFee + "\r\n";
		
		strSave += "ReservationSort=" + Tcpservice.intReservationSort + "\r\n";
		
		strSave += "StationCancelSecs=" + Tcpservice.intStationCancelSecs + "\r\n";
		
		strSave += "isOtherFunction="
				+ String.valueOf(Tcpservice.isOtherFunction) + "\r\n";
		
		strSave += "isMiniAddrAddService="
				+ String.valueOf(Tcpservice.isMiniAddrAddService) + "\r\n";
		
		strSave += "isShowCallDistance="
				+ String.valueOf(Tcpservice.isShowCallDistance) + "\r\n";
		
		strSave += "WaitDispatchSecs="
				+ String.valueOf(Tcpservice.intWaitDispatchSecs) + "\r\n";

		// Written under the tag "isRejcetBack", which differs from the preferences key
		// "RejcetBack"; LoadArray matches this exact spelling.
		strSave += "isRejcetBack="
				+ String.valueOf(Tcpservice.isRejectBack) + "\r\n";
		
		strSave += "ReservationMins="
				+ String.valueOf(Tcpservice.ReservationMins) + "\r\n";
		
		strSave += "BackToStationMins="
				+ String.valueOf(Tcpservice.intBackToStationMins) + "\r\n";
		
		strSave += "DriverCancelBackToStationMins="
				+ String.valueOf(Tcpservice.intDriverCancelBackToStationMins) + "\r\n";
		
		strSave += "isMeterFactor="
				+ String.valueOf(Tcpservice.isMeterFactor) + "\r\n";
		
		strSave += "NoSeeCustMode="
				+ String.valueOf(Tcpservice.NoSeeCustMode) + "\r\n";

		// Closing marker, mirroring the opening one; both are trimmed and skipped on load.
		strSave += "#\r\n";

		// A file holding every setting exceeds the 50-byte minimum that the loaders check.
		return strSave;
	}

	/**
	 * @param strArray：含設定值字串陣列
	 * 
	 * @return 成功與否
	 * 
	 * 將設定值字串陣列指定於各Variable
	 * */
	private static boolean LoadArray(String[] strArray) {
		// Stays false unless the whole loop finishes, so an exception outside the per-line handler
		// yields false.
		boolean blnOK = false;
		// Cleared by any line whose value fails to parse; the loop keeps going, so later lines are
		// still applied.
		boolean blnAllOK = true;
		try {
			for (String strTemp : strArray) {
				// Trimming strips spaces around the line and any stray carriage return before the
				// tag is compared.
				String str = strTemp.trim();
				try {
				// Lines without "=", such as the "#" markers or blank lines, are skipped and do
				// not affect the result.
				if (str.indexOf("=") != -1) {
					// The limit of 2 splits only on the first "=": "Reportstring=a=b" gives tag
					// "Reportstring" and value "a=b".
					String[] strReadArray = str.split("=", 2);
					// An empty value, as in "min1=", is skipped so the field keeps its current
					// value instead of being parsed or cleared.
					if (strReadArray.length >= 2 && strReadArray[1].length() > 0) {
						if (strReadArray.length >= 2) {
							String strTag = strReadArray[0];
							String strValue = strReadArray[1];

							// Tags are matched case-sensitively against a fixed list; unknown tags
							// are ignored and still count as success.
							if (strTag.equals("T0")) {
								// Integer.valueOf throws NumberFormatException on text such as
								// "abc", which the per-line catch turns into a false result.
								Tcpservice.ResumeTime0 = Integer
										.valueOf(strValue);
							} else if (strTag.equals("T1")) {
								Tcpservice.ResumeTime1 = Integer
										.valueOf(strValue);
							} else if (strTag.equals("T2")) {
								Tcpservice.ResumeTime2 = Integer
										.valueOf(strValue);
							} else if (strTag.equals("T3")) {
								Tcpservice.ResumeTime3 = Integer
										.valueOf(strValue);
							} else if (strTag.equals("T4")) {
								Tcpservice.ResumeTime4 = Integer
										.valueOf(strValue);
							} else if (strTag.equals("T5")) {
								Tcpservice.ResumeTime5 = Integer
										.valueOf(strValue);
							} else if (strTag.equals("T6")) {
								Tcpservice.ResumeTime6 = Integer
										.valueOf(strValue);
							} else if (strTag.equals("T7")) {
								Tcpservice.ResumeTime7 = Integer
										.valueOf(strValue);
							} else if (strTag.equals("T8")) {
								Tcpservice.ResumeTime8 = Integer
										.valueOf(strValue);
							} else if (strTag.equals("T9")) {
								Tcpservice.ResumeTime9 = Integer
										.valueOf(strValue);
							} else if (strTag.equals("CallMinsEnableMillisSecs")) {
								Tcpservice.intCallMinsEnableMillisSecs = Integer
										.valueOf(strValue);
							} else if (strTag.equals("ReSendTimes")) {
								Tcpservice.ReSendTimes = Integer
										.valueOf(strValue);
							} else if (strTag.equals("OrderMax")) {
								Tcpservice.OrderMax = Integer
										.valueOf(strValue);
							} else if (strTag.equals("MessageMax")) {
								Tcpservice.MessageMax = Integer
										.valueOf(strValue);
							} else if (strTag.equals("isInputOrder")) {
								// Boolean.parseBoolean never throws: only "true" in any letter
								// case gives true, and any other text sets the flag to false.
								Tcpservice.isInputOrder = Boolean
										.parseBoolean(strValue);
							}  else if (strTag.equals("ZoomLV")) {
								Tcpservice.ZoomLV = Integer
										.valueOf(strValue);
							} else if (strTag.equals("IPPORT")) {
								Tcpservice.IP = strValue;
							} else if (strTag.equals("IPPORT2")) {
								Tcpservice.IP2 = strReadArray[1];
							} else if (strTag.equals("IPPORT3")) {
								Tcpservice.IP3 = strValue;
							} else if (strTag.equals("IPPORT4")) {
								Tcpservice.IP4 = strValue;
							} else if (strTag.equals("UpdateHost")) {
								Tcpservice.UpdateHost = strValue;
							} else if (strTag.equals("FTPPort")) {
								Tcpservice.FTPPort = Integer.valueOf(strValue);
							} else if (strTag.equals("ADPAddress")) {
								Tcpservice.ADPAddress = strValue;
							} else if (strTag.equals("reportstring")
									|| strTag.equals("Reportstring")) {
								// Both "reportstring" and "Reportstring" fill the same field, so
								// files using either spelling load.
								Tcpservice.Reportstring = strValue;
							} else if (strTag.equals("min1")) {
								Tcpservice.min1 = strValue;
							} else if (strTag.equals("min2")) {
								Tcpservice.min2 = strValue;
							} else if (strTag.equals("StationOrderDefault")) {
								Tcpservice.StationOrderDefault = Integer.parseInt(strValue);
							} else if (strTag.equals("CancelMission")) {
								Tcpservice.CancelMission = Integer
										.parseInt(strValue);
							} else if (strTag.equals("NoSeeCust")) {
								Tcpservice.NoSeeCust = Integer
										.parseInt(strValue);
							} else if (strTag.equals("NoSeeCustPlus")) {
								Tcpservice.NoSeeCustPlus = Integer
										.parseInt(strValue);
							} else if (strTag.equals("connectchecktime")
									|| strTag.equals("ConnectCheckTime")) {
								Tcpservice.ConnectCheckTime = Integer
										.parseInt(strValue);
							} else if (strTag.equals("MaxReportTime")) {
								Tcpservice.MaxReportTime = Integer
										.parseInt(strValue);
							}  else if (strTag.equals("MissionNotifyTime")) {
								Tcpservice.MissionNotifyTime = strValue;
							}  else if (strTag.equals("AltMsgTimeout")) {
								Tcpservice.AltMsgTimeout = Integer
										.parseInt(strValue);
							}  else if (strTag.equals("isForwardCanCancel")) {
								Tcpservice.isForwardCanCancel = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("Day_and_NightMode")) {
								Tcpservice.Day_and_NightMode = Integer
										.parseInt(strValue);
							} else if (strTag.equals("TireSize")) {
								// Accepts any decimal that Double.parseDouble can read, such as
								// "0.55"; text that is not a number marks the load as failed.
								Tcpservice.TireSize = Double
										.parseDouble(strValue);
							} else if (strTag.equals("isShowReang")) {
								Tcpservice.isShowReang = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("MapMode")) {
								Tcpservice.MapMode = Integer
										.parseInt(strValue);
							} else if (strTag.equals("isShortDispatch")) {
								Tcpservice.isShortDispatch = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("isOnlyStation")) {
								Tcpservice.isOnlyStation = Boolean
										.parseBoolean(strValue);
							}  else if (strTag.equals("isQRScan")) {
								Tcpservice.isQRScan = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("isWakeup")) {
								Tcpservice.isWakeup = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("APN")) {
								Tcpservice.APN = strValue;
							} else if (strTag.equals("IsAutoNavi")
									|| strTag.equals("isAutoNavi")) {
								// Accepts the alternate tag "IsAutoNavi" as well as "isAutoNavi";
								// similar pairs exist for Vibrator, useWifi and connectchecktime.
								Tcpservice.isAutoNavi = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("Vibrator")
									|| strTag.equals("isVibrator")) {
								Tcpservice.isVibrator = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("isPort")) {
								Tcpservice.isPort = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("isMiniAddress")) {
								Tcpservice.isMiniAddress = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("isTTS")) {
								Tcpservice.isTTS = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("useWifi")
									|| strTag.equals("isUseWifi")) {
								Tcpservice.isUseWifi = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("isCloseGSM")) {
								Tcpservice.isCloseGSM = Boolean
										.parseBoolean(strValue);
							}  else if (strTag.equals("isDebug")) {
								Tcpservice.isDebug = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("isReconnectCloseGSM")) {
								Tcpservice.isReconnectCloseGSM = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("isPlaySound")) {
								Tcpservice.isPlaySound = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("isPlaySoundLoop")) {
								Tcpservice.isPlaySoundLoop = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("isReverse")) {
								Tcpservice.isReverse = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("isInputActualTaxiFee")) {
								Tcpservice.isInputActualTaxiFee = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("ActualTaxiFee")) {
								Tcpservice.ActualTaxiFee = strValue;
							} else if (strTag.equals("BillTaxiFee")) {
								Tcpservice.BillTaxiFee = strValue;
							} else if (strTag.equals("ReservationSort")) {
								Tcpservice.intReservationSort = Integer.parseInt(strValue);
							} else if (strTag.equals("StationCancelSecs")) {
								Tcpservice.intStationCancelSecs = Integer.parseInt(strValue);
							} else if (strTag.equals("isOtherFunction")) {
								Tcpservice.isOtherFunction = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("isMiniAddrAddService")) {
								Tcpservice.isMiniAddrAddService = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("isShowCallDistance")) {
								Tcpservice.isShowCallDistance = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("WaitDispatchSecs")) {
								Tcpservice.intWaitDispatchSecs = Integer.parseInt(strValue);
							} else if (strTag.equals("isRejcetBack")) {
								Tcpservice.isRejectBack = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("ReservationMins")) {
								Tcpservice.ReservationMins = Integer.parseInt(strValue);
							} else if (strTag.equals("BackToStationMins")) {
								Tcpservice.intBackToStationMins = Integer
										.parseInt(strValue);
							} else if (strTag.equals("DriverCancelBackToStationMins")) {
								Tcpservice.intDriverCancelBackToStationMins = Integer
										.parseInt(strValue);
							} else if (strTag.equals("isMeterFactor")) {
								Tcpservice.isMeterFactor = Boolean
										.parseBoolean(strValue);
							} else if (strTag.equals("NoSeeCustMode")) {
								Tcpservice.NoSeeCustMode = Integer.parseInt(strValue);
							}
						}
					}
				}
				} catch (Exception ex) {
					// Only this line is given up; the loop goes on with the next line, and the
					// failure flag makes the method return false.
					blnAllOK = false;
				}
			}

			// True once the whole loop has run and no line failed to parse, even if no tag was
			// recognised.
			blnOK = blnAllOK;
		} catch (Exception ex) {
		}
		// Callers use false to fall back to the next store, but fields set from good lines stay
		// assigned.
		return blnOK;
	}

	/**
	 * @param context
	 *            Activity
	 * 
	 * 模擬喚醒螢幕
	 * */
	public static void AddWakeup(Context context) {
		// Sends an implicit broadcast with only an action and no extras; any exception is dropped,
		// so the caller gets no feedback.
		try {
			Intent intent = new Intent();
			// The action string comes from BaseActivity.strScreenOn, so only receivers registered
			// for that exact action react.
			intent.setAction(BaseActivity.strScreenOn);
			context.sendBroadcast(intent);
		} catch (Exception e) {
		}
	}
	
	/**
	 * @param context
	 *            Activity
	 * 
	 * 模擬關閉螢幕
	 * */
	public static void RemoveWakeup(Context context) {
		try {
			Intent intent = new Intent();
			// Same as AddWakeup but with the BaseActivity.strScreenOff action.
			intent.setAction(BaseActivity.strScreenOff);
			context.sendBroadcast(intent);
		} catch (Exception e) {
		}
	}
}
