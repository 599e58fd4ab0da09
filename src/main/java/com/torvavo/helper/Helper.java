/*
 * Static utilities for the app's services and screens: parsing the centre's packed address and
 * hex-text strings, reading feature switches and day/night mode from shared Tcpservice fields,
 * file housekeeping (trimming a folder, deleting, copying, zipping, hashing), and device queries
 * and toggles for packages, services, radios, GPS and Bluetooth bonding. The class keeps no state
 * of its own. Many methods swallow failures and return null, "", false or -1 instead of throwing,
 * so callers must check those values.
 */
package com.torvavo.helper;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.torvavo.apk.Tcpservice;
import com.torvavo.apk.payment.TaiShiActivity;
import com.torvavo.obj.FileSort;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Helper {

	/**
	 * Packed address: 12-digit zero-padded IPv4 then a 5-digit port,
	 * e.g. "20300011300105106" is 203.0.113.1:5106. Any other value gives null.
	 */
	public static InetSocketAddress getIPAddress(String strIPPort) {
		try {
			if (strIPPort == null || strIPPort.length() != 17) return null;
			byte[] byteIP = new byte[4];
			for (int i = 0; i < 4; i++) {
				// Octet i sits at [3i, 3i+3): for "20300011300105106", i=2 reads "113" and i=3
				// reads "001".
				int intPart = Integer.parseInt(strIPPort.substring(i * 3, i * 3 + 3));
				if (intPart > 255) return null;
				// The cast keeps the low 8 bits, so 203 is stored as byte -53; getByAddress reads
				// the bytes back as the unsigned 203.
				byteIP[i] = (byte) intPart;
			}
			// The last five digits, e.g. "05106" parses as 5106; the range check below rejects
			// "00000".
			int intPort = Integer.parseInt(strIPPort.substring(12));
			if (intPort < 1 || intPort > 65535) return null;
			// getByAddress builds the address from the four bytes without a DNS lookup.
			return new InetSocketAddress(InetAddress.getByAddress(byteIP), intPort);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The centre sends each byte as hex text separated by spaces ("30 d a" is "0\r\n").
	 * A value that is not hex gives "".
	 */
	public static String Int16toString(String strInt16) {
		try {
			// Splitting on runs of whitespace after trim keeps extra or repeated spaces from
			// making empty tokens.
			String[] strArray = strInt16.trim().split("\\s+");
			byte[] bytes = new byte[strArray.length];
			for (int i = 0; i < strArray.length; i++) {
				int intByte = Integer.parseInt(strArray[i], 16);
				// One value above FF makes the whole result "" rather than a shortened string.
				if (intByte > 0xFF) return "";
				bytes[i] = (byte) intByte;
			}
			// Bytes are decoded with the platform's default charset.
			return new String(bytes);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Two uppercase hex digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF"; the 0xFF mask
	 * keeps a negative byte from printing as eight digits.
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}

	/** Day_and_NightMode (AppSetup): 0 day, 1 night, 2 by the hour (night from 18:00 to 06:00). */
	public static boolean isNightMode() {
		int intMode = Tcpservice.Day_and_NightMode;
		if (intMode == 0) return false;
		if (intMode == 1) return true;
		// Any mode other than 0 and 1 lands here and uses the device's local hour, e.g. hour 5
		// gives true and hour 6 false.
		int intHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return intHour >= 18 || intHour < 6;
	}

	/** The centre's OtherAbilitySwitch lists the abilities turned on, separated by commas. */
	public static boolean CheckAbilitySwitch(String strAbility) {
		// A null name or a switch list not yet set gives false without splitting.
		if (strAbility == null || Tcpservice.OtherAbilitySwitch == null) return false;
		for (String str : Tcpservice.OtherAbilitySwitch.split(",")) {
			// Entries are trimmed, so "A, B" matches "B"; the match is exact and case-sensitive.
			if (str.trim().equals(strAbility)) return true;
		}
		return false;
	}

	/** Whether the checkout dialog (Ability's "other" button) has any option to show. */
	public static boolean OnlineCheckout(Context context) {
		// TaiShimPOS counts only when its app is also installed, while the
		// CrownExpansionPackageName package counts whenever it is installed, whatever the switches
		// say.
		return CheckAbilitySwitch(Tcpservice.IPass)
				|| (CheckAbilitySwitch(Tcpservice.TaiShimPOS) && getInstalledApps(context, TaiShiActivity.strTaiShi))
				|| getInstalledApps(context, Tcpservice.CrownExpansionPackageName);
	}

	/** Keeps the intCount newest files of the folder (names begin with their time) and deletes the rest. */
	public static void DeleteFile(File dir, int intCount) {
		// listFiles returns null when dir is not a readable directory, and then nothing is
		// deleted.
		File[] files = dir.listFiles();
		if (files == null) return;
		List<FileSort> listFile = new ArrayList<FileSort>();
		for (File file : files) {
			// Subfolders are neither counted nor deleted.
			if (file.isFile()) listFile.add(new FileSort(file));
		}
		Collections.sort(listFile);
		// Deletes the first size - intCount entries in FileSort's order, e.g. 10 files with
		// intCount 3 deletes indexes 0 to 6 and keeps the last three; when intCount is at or above
		// the size, nothing is deleted.
		for (int i = 0; i < listFile.size() - intCount; i++) {
			listFile.get(i).getFile().delete();
		}
	}

	/** Deletes the folder with everything in it. */
	public static boolean deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Subfolders are emptied first, because File.delete fails on a non-empty
				// directory.
				if (file.isDirectory()) deleteDirectory(file);
				else file.delete();
			}
		}
		// The result covers only the top folder: it is false when a child couldn't be removed and
		// the folder stayed non-empty.
		return dir.delete();
	}

	public static void copyFile(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		try {
			while ((len = input.read(buffer)) != -1) output.write(buffer, 0, len);
			output.flush();
		} finally {
			// The nested finally still closes output when closing input throws.
			try {
				input.close();
			} finally {
				output.close();
			}
		}
	}

	public static void zip(File[] files, String strZipFile) throws IOException {
		// Any existing file at strZipFile is overwritten.
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(strZipFile));
		byte[] buffer = new byte[1024];
		try {
			for (File file : files) {
				BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
				try {
					// Entries are flat: only the file name is stored, with no folder path.
					zos.putNextEntry(new ZipEntry(file.getName()));
					int len;
					while ((len = input.read(buffer)) != -1) zos.write(buffer, 0, len);
					zos.closeEntry();
				} finally {
					input.close();
				}
			}
		} finally {
			zos.close();
		}
	}

	public static void unzip(String strZipFile, String strDir) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(strZipFile));
		byte[] buffer = new byte[1024];
		ZipEntry entry;
		try {
			while ((entry = zis.getNextEntry()) != null) {
				// strDir is joined by plain concatenation, so it must end with a separator, e.g.
				// "/data/x/" plus "a.txt".
				File file = new File(strDir + entry.getName());
				// Checked before anything is written: an entry whose name resolves outside strDir,
				// e.g. through "..", stops the whole unzip with an IOException, and entries
				// written before it stay in place.
				if (!isInsideDirectory(new File(strDir), file)) throw new IOException("Entry outside target folder: " + entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Creates missing parent folders for entries listed before their directory entry.
				if (file.getParentFile() != null) file.getParentFile().mkdirs();
				FileOutputStream output = new FileOutputStream(file);
				try {
					// zis.read returns -1 at the end of the current entry, not of the whole
					// archive.
					int len;
					while ((len = zis.read(buffer)) != -1) output.write(buffer, 0, len);
				} finally {
					output.close();
				}
			}
		} finally {
			zis.close();
		}
	}

	public static boolean isInsideDirectory(File dir, File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links before the comparison.
		String strDir = dir.getCanonicalPath();
		// The trailing separator stops a sibling such as /data/appX from passing as inside
		// /data/app.
		if (!strDir.endsWith(File.separator)) {
			strDir = strDir + File.separator;
		}
		return file.getCanonicalPath().startsWith(strDir);
	}

	/** MD5 of the file as 32 lowercase hex digits, "" when it can't be read. */
	public static String getMD5Checksum(String strFileName) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream input = new FileInputStream(strFileName);
			try {
				byte[] buffer = new byte[1024];
				int len;
				while ((len = input.read(buffer)) != -1) md.update(buffer, 0, len);
			} finally {
				input.close();
			}
			// The digest is 16 bytes, so 32 hex digits once bytesToHex's uppercase output is
			// lowercased.
			return bytesToHex(md.digest()).toLowerCase();
		} catch (Exception e) {
			return "";
		}
	}

	/** Whether the package is installed. */
	public static boolean getInstalledApps(Context context, String strPackageName) {
		// Linear scan over every installed package; the name must match exactly.
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			if (info.packageName.equals(strPackageName)) return true;
		}
		return false;
	}

	/** The uid of the package, -1 when it is not installed. */
	public static int getAppID(Context context, String strPackageName) {
		try {
			return context.getPackageManager().getApplicationInfo(strPackageName, 0).uid;
		} catch (Exception e) {
			return -1;
		}
	}

	public static boolean isMyServiceRunning(Context context, String strServiceName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// strServiceName must be the fully qualified class name, since it is compared exactly with
		// getClassName.
		for (ActivityManager.RunningServiceInfo rsi : am.getRunningServices(Integer.MAX_VALUE)) {
			if (rsi.service.getClassName().equals(strServiceName)) return true;
		}
		return false;
	}

	/** Package of the activity on top of the running task, "" when unknown. */
	public static String getRunningTaskName(Context context) {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the first running task is read; an empty list throws and gives "".
			return am.getRunningTasks(1).get(0).topActivity.getPackageName();
		} catch (Exception e) {
			return "";
		}
	}

	/** Class of the activity on top of the running task, "" when unknown. */
	public static String getRunningClassName(Context context) {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			return am.getRunningTasks(1).get(0).topActivity.getClassName();
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isMockSettingsON(Context context) {
		// Only the string "1" counts as on; null or any other value gives false.
		return "1".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION));
	}

	/** Whether the system settings' power widget can switch GPS for us. */
	public static boolean canToggleGPS(Context context) {
		try {
			// Without GET_RECEIVERS, the returned info has no receivers listed.
			PackageInfo info = context.getPackageManager().getPackageInfo("com.android.settings", android.content.pm.PackageManager.GET_RECEIVERS);
			if (info != null && info.receivers != null) {
				for (ActivityInfo receiver : info.receivers) {
					// The widget receiver must also be exported, or a broadcast from this app
					// couldn't reach it.
					if (receiver.name.equals("com.android.settings.widget.SettingsAppWidgetProvider") && receiver.exported) return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/** Switches GPS on through the settings' power widget (button 3 is GPS). */
	public static void turnGPSOn(Context context) {
		String strProvider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		// Sends nothing when the allowed providers already include "gps"; a null setting counts as
		// off.
		if (strProvider == null || !strProvider.contains("gps")) {
			Intent intent = new Intent();
			intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
			intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
			intent.setData(Uri.parse("3"));
			context.sendBroadcast(intent);
		}
	}

	/** Mobile data on or off. */
	public static void GSM(Context context, boolean blnEnabled) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception from the call is swallowed, so the caller can't tell whether it took
			// effect.
			tm.setDataEnabled(blnEnabled);
		} catch (Exception e) {
		}
	}

	public static boolean isAirplaneModeOn(Context context) {
		// A missing setting reads as 0, which means off.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	/** Only works before API 17 (the caller checks). */
	public static void setAirplaneMode(Context context, boolean blnOn) {
		Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, blnOn ? 1 : 0);
		// Writing the setting alone does not tell the system of the change; this broadcast with
		// the "state" extra does.
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent.putExtra("state", blnOn);
		context.sendBroadcast(intent);
	}

	public static boolean setWifiApEnabled(WifiManager wm, WifiConfiguration config, boolean blnEnabled) {
		try {
			// Reflection reaches a WifiManager method outside the public API; a missing method or
			// a failed call gives false, and isWifiApEnabled below works the same way.
			return (Boolean) wm.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class).invoke(wm, config, blnEnabled);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isWifiApEnabled(WifiManager wm) {
		try {
			return (Boolean) wm.getClass().getMethod("isWifiApEnabled").invoke(wm);
		} catch (Exception e) {
			return false;
		}
	}

	/** Whether any network is connected. */
	public static boolean _checkNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Starts bonding with the device, with its PIN. */
	public static boolean pair(String strAddress, String strPin) {
		try {
			// A malformed address or a device without Bluetooth throws, and that is caught below
			// as false.
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(strAddress);
			try {
				// A failure to set the PIN is ignored, so createBond still runs when setPin is
				// unavailable.
				device.getClass().getMethod("setPin", byte[].class).invoke(device, strPin.getBytes());
			} catch (Exception e) {
			}
			// createBond's true only means bonding has started, not that it finished.
			return (Boolean) device.getClass().getMethod("createBond").invoke(device);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean unPair(String strAddress) {
		try {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(strAddress);
			return (Boolean) device.getClass().getMethod("removeBond").invoke(device);
		} catch (Exception e) {
			return false;
		}
	}

	public static void showInstalledAppDetails(Context context, String strPackageName) {
		// Opens the system's details screen for that package; NEW_TASK lets a non-Activity context
		// start it.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", strPackageName, null));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Rounds half up to two decimals. */
	public static double getBD_Double(double d) {
		// BigDecimal.valueOf uses the double's shortest decimal text, so 2.675 rounds to 2.68
		// rather than the 2.67 that new BigDecimal(2.675) would give.
		return BigDecimal.valueOf(d).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/** Logs the button key (command at [58,60)) of each command sent. */
	public static void SaveButtonKey(String strCommand) {
		// Characters 58 and 59; a null command or one shorter than 60 characters is skipped
		// without logging.
		if (strCommand != null && strCommand.length() >= 60)
			Tcpservice.Log("BtKey = " + strCommand.substring(58, 60));
	}
}
