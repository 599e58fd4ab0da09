package com.torvavo.apk;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.torvavo.helper.AppConfig;
import com.torvavo.helper.Helper;
import com.torvavo.obj.MissionObj;
import com.torvavo.obj.NotifyValue;
import com.torvavo.thread.KillService;
import com.torvavo.thread.OBDThread;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class Tcpservice extends Service
{
	public static String Version = "v8." + "5.5";

	public static boolean isDebug = false;
	public static boolean isPort = true;
	public static Socket ClientSocket = null;
	public static boolean Connected = false;
	public static String TaxiNow = "6";
	public static String MissionType = "";
	public static String MissionMessage = "";
	public static String IMEI = "";
	public static Location mlocation = null;
	public static Location elocation = null;
	public static Handler handler = null;
	public static boolean isWakeup = true;
	public static boolean isServiceRunning = false;
	public static OBDThread obdThread = null;
	public static boolean isOBDReport = false;
	public static boolean isMiniAddrAddService = false;
	public static boolean blnGetIMEI = false;
	public static int intMiniAddressLINE = 3;
	public static String PLAY_TTS = "com.torvavo.play_tts";
	public static String STOP_TTS = "com.torvavo.stop_tts";
	public static String OBD_START = "com.torvavo.apk.odb_start";
	public static String OBD_STOP = "com.torvavo.apk.odb_stop";
	public static boolean blnD2Order = false;
	public static boolean blnD2Prepare = false;

	public static List<String> listLog = new ArrayList<String>();
	public static String Oil_GET = "com.gotaxiking.oilget";
	public static String OBD_GET = "com.gotaxiking.obdget";
	LocationManager locationManager = null;
	SendGPS sendGPS = null;
	ReadThread readThread = null;
	TextView txtDebug = null;
	private WindowManager windowManager = null;
	boolean blnGPSCanOpen = false;
	final Object lockObj = new Object();
	final Object chkObj = new Object();
	KillService killService = null;
	ScanSystemMemory scanSystemMemory = null;
	NotificationManager notificationManager = null;
	boolean isAddGPS_Event = false;
	TextToSpeech TTS = null;
	CheckThread checkThread = null;
	final Object readObj = new Object();
	final Object gpsObj = new Object();
	ScanfStatus scanfStatus = null;
	TextView txtMissionMessage = null;
	View missionView = null;
	String strMissionTimeoutKey = "";
	PickUpTimeout pickupTimeout = null;
	Timeout timeOut = null;
	View miniAddress = null;
	PowerManager.WakeLock wakeLock = null;

	public static String AllChange(String NewText)
	{
		return NewText;
	}

	public static String Test(String Text)
	{
		return "";
	}
	
	private void AddMiniaddress()
	{
		// Any earlier overlay is removed first, so at most one mini-address view is ever attached
		// to the window manager.
		RemoveMiniaddress();
		try
		{
			if (windowManager == null)
			{
				windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			}
			LayoutInflater inflater = LayoutInflater.from(Tcpservice.this);
			miniAddress = inflater.inflate(R.layout.miniaddress, null);
			LinearLayout miniaddressLinearLayout = (LinearLayout) miniAddress.findViewById(R.id.miniaddressLinearLayout);
			TextView txtMiniAddress = (TextView) miniAddress.findViewById(R.id.txtMiniAddress);
			String strMessage = "";
			String[] strMessageArray = MissionMessage.split("\u3000");
			if (strMessageArray.length >= 2)
			{
				for (int intStart = 1; intStart < strMessageArray.length; intStart++)
				{
					strMessage = strMessage + strMessageArray[intStart] + " ";
				}
				strMessage = strMessage.trim();
			}
			else
			{
				strMessage = MissionMessage;
			}
			boolean blnNight = Helper.isNightMode();
			if (blnNight)
			{
				miniaddressLinearLayout.setBackgroundColor(Color.BLACK);
				txtMiniAddress.setTextColor(Color.LTGRAY);
			}
			else
			{
				miniaddressLinearLayout.setBackgroundColor(Color.WHITE);
				txtMiniAddress.setTextColor(Color.BLACK);
			}
			if (isPort)
			{
				txtMiniAddress.setMaxLines(intMiniAddressLINE);
			}
			else
			{
				txtMiniAddress.setMaxLines(intMiniAddressLINE);
			}
			if (isMiniAddrAddService)
			{
				// MissionType is prepended with no separator.
				strMessage = MissionType + strMessage;
			}
			txtMiniAddress.setText(strMessage);
			txtMiniAddress.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					RemoveMiniaddress();
				}
			});
			// Overlay window at the bottom, shown over the lock screen
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
			layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
			windowManager.addView(miniAddress, layoutParams);
		}
		catch (Exception e)
		{
		}
	}

	private void RemoveMiniaddress()
	{
		// The reference is cleared in finally so a failed removal is not retried on the same view.
		if (miniAddress != null)
		{
			try
			{
				if (windowManager == null)
				{
					windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				}
				windowManager.removeView(miniAddress);
			}
			catch (Exception e)
			{
				Log("miniAddress removeView " + e.getMessage());
			}
			finally
			{
				miniAddress = null;
			}
		}
	}

	private void RemoveRunningMission()
	{
		// Timers are stopped before the view is removed; the two D2 flags are reset only when a
		// mission view was actually removed.
		strMissionTimeoutKey = "";
		StopTTS();
		if (timeOut != null)
		{
			timeOut.SetStop();
			timeOut = null;
		}
		if (pickupTimeout != null)
		{
			pickupTimeout.SetStop();
			pickupTimeout = null;
		}
		if (windowManager != null && missionView != null)
		{
			try
			{
				windowManager.removeView(missionView);
			}
			catch (Exception e)
			{
				Log("missionView removeView " + e.getMessage());
			}
			finally
			{
				missionView = null;
				blnD2Order= false;
				blnD2Prepare = false;
			}
		}
		StopTTS();
	}

	private void Create()
	{
		try
		{
			// Any lock from an earlier Create is released first so repeated calls do not stack
			// locks; the partial lock keeps the CPU running with the screen off.
			if (wakeLock != null)
			{
				wakeLock.release();
				wakeLock = null;
			}

		} catch (Exception ex)
		{

		}
		try
		{
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock");
			wakeLock.acquire();
		} catch (Exception ex)
		{

		}
		// The static handler is replaced on every Create, and the no-argument Handler binds to the
		// calling thread's Looper, so Create must run on a thread that has one.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				// All message codes are handled under lockObj, so overlay and mission changes from
				// different codes never interleave.
				synchronized (lockObj)
				{
					try
					{
						switch (msg.what)
						{
						case 1: // receive message
							String strInfomation = String.valueOf(msg.obj);
							if (txtDebug != null)
							{
								txtDebug.setText(strInfomation);
							}
							break;
						case 2: // Mission
							String strMissionTemp = String.valueOf(msg.obj);
							GetMission(strMissionTemp);
							break;
						case 5:
							AddGPS();
							break;
						case 4:
							RemoveMiniaddress();
							break;
						case 3:
							AddMiniaddress();
							break;
						case 6:
							// This refresh shows the full MissionMessage, without the splitting or
							// MissionType prefix that AddMiniaddress applies.
							if (miniAddress != null)
							{
								if (TaxiNow.equals("2"))
								{
									TextView txtMiniAddress = (TextView) miniAddress.findViewById(R.id.txtMiniAddress);
									txtMiniAddress.setText(MissionMessage);
								}
							}
							break;
						case 7: // OrderID changed, so change mission message
							// The text is changed only when the view's tag matches this order ID,
							// so an update for another order never overwrites the shown mission.
							if (msg.obj instanceof MissionObj)
							{
								MissionObj missionObj = (MissionObj) msg.obj;
								String strOrderID = missionObj.getOrderID();
								String strAddress = missionObj.getAddress();
								if (missionView != null)
								{
									if (txtMissionMessage != null)
									{
										Object tagObj = txtMissionMessage.getTag();
										if (tagObj != null && tagObj instanceof String)
										{
											String strTextViewOrderID = String.valueOf(tagObj);
											if (strTextViewOrderID.equals(strOrderID))
											{
												txtMissionMessage.setText(strAddress);
											}
										}
									}
								}
							}
							break;
						case 0: // removerunningmission message
							RemoveRunningMission();
							break;
						case -1: // remove the running mission only if its order ID matches
							if (missionView != null && missionView.getTag() != null)
							{
								String strOrderID = String.valueOf(missionView.getTag());
								String strObj = String.valueOf(msg.obj);
								if (strOrderID.equals(strObj))
								{
									RemoveRunningMission();
								}
							}
							break;
						case 8: // log message
							LogExternalFilesDir(String.valueOf(msg.obj));
							break;
						default:
							break;
						}
					}
					catch (Exception ex)
					{
						// Each failure is logged with its message code and swallowed, so one bad
						// message does not stop the handler.
						Log("Service handler error " + msg.what + " : " + ex.getMessage());
					}
				}
			}
		};
		isServiceRunning = true;
		SharedPreferences spTaxiKing = getSharedPreferences("TaxiKing", 0);
		TaxiNow = spTaxiKing.getString("Status", "6");
		// The current static value is the default when nothing is stored.
		isOBDReport = spTaxiKing.getBoolean("OBDReport", isOBDReport);
		String strLastVersion = spTaxiKing.getString("LastVersion", "");
		// LastVersion is written only when it is missing or differs from Version.
		if (!strLastVersion.equals(""))
		{
			if (!strLastVersion.equals(Version))
			{
				SharedPreferences.Editor editor = spTaxiKing.edit();
				editor.putString("LastVersion", Version);
				editor.commit();
			}
		}
		else
		{
			SharedPreferences.Editor editor = spTaxiKing.edit();
			editor.putString("LastVersion", Version);
			editor.commit();
		}

		AppConfig.LoadValues(this);

		if (isWakeup)
		{
			AppConfig.AddWakeup(this);
		}
		else
		{
			AppConfig.RemoveWakeup(this);
		}

		boolean bln = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		LogE("FEATURE_TELEPHONY", String.valueOf(bln));
		if (bln)
		{
			blnGetIMEI = false;
			TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String strIMEI = telMgr.getDeviceId();
			// When the device reports exactly this value, its ID is not used and the IMEI stored
			// in preferences is read instead.
			if (strIMEI.equals("012345678912345"))
			{
				blnGetIMEI = true;
			}
			else
			{
				// A short IMEI is padded by repeating its first character until it reaches 15,
				// e.g. "12345" becomes "123451111111111" and IMEI becomes "%123451111111111".
				while (strIMEI.length() < 15)
				{
					strIMEI += strIMEI.substring(0, 1);
				}
				IMEI = "%" + strIMEI.substring(0, 15);
				LogI("IMEI", strIMEI);
			}
		}
		// Fall back to the stored IMEI when the device one is unusable.
		else
		{
			blnGetIMEI = true;
		}
		if (blnGetIMEI)
		{
			SharedPreferences sp = getSharedPreferences("TaxiKing", 0);
			if (sp.contains("IMEI"))
			{
				String strIMEI = sp.getString("IMEI", "");
				// The stored value is expected to hold at least 15 characters; only the first 15
				// are kept, behind the same "%" prefix.
				IMEI = "%" + strIMEI.substring(0, 15);
				LogI("IMEI", strIMEI);
			}
		}
		// CheckThread is stopped and replaced under chkObj, the same lock Destory uses, so only
		// one instance runs.
		synchronized (chkObj)
		{
			if (checkThread != null)
			{
				checkThread.SetStop();
				checkThread = null;
			}
			checkThread = new CheckThread(this);
			checkThread.SetCreate();
			checkThread.start();
		}

		registerReceiver(battery_receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		IntentFilter filter_keylock = new IntentFilter();
		filter_keylock.addAction(Intent.ACTION_SCREEN_ON);
		filter_keylock.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(keylock_receiver, filter_keylock);

		IntentFilter filter_tts = new IntentFilter();
		filter_tts.addAction(PLAY_TTS);
		filter_tts.addAction(STOP_TTS);

		registerReceiver(tts_receiver, filter_tts);

		IntentFilter filter_obd = new IntentFilter();
		filter_obd.addAction(OBD_START);
		filter_obd.addAction(OBD_STOP);
		registerReceiver(odb_receiver, filter_obd);

		IntentFilter filter_Yzuedu = new IntentFilter();
		filter_Yzuedu.addAction(OBD_GET);
		filter_Yzuedu.addAction(Oil_GET);
		registerReceiver(Yzuedu_receiver, filter_Yzuedu);

		IntentFilter filter_Wifi = new IntentFilter();
		filter_Wifi.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(wifiStatus_receiver, filter_Wifi);

		// An existing TextToSpeech is kept; it is created only when none exists.
		if (TTS == null)
		{
			TTS = new TextToSpeech(this, TTSListener);
		}

		// Create only stops killService; it does not start a new one here.
		if (killService != null)
		{
			killService.SetStop();
			killService = null;
		}
		if (scanfStatus != null)
		{
			scanfStatus.SetStop();
			scanfStatus = null;
		}
		// Each worker is stopped before its replacement starts, so repeated Create calls leave one
		// of each.
		scanfStatus = new ScanfStatus(this);
		scanfStatus.start();
		if (scanSystemMemory != null)
		{
			scanSystemMemory.SetStop();
			scanSystemMemory = null;
		}
		scanSystemMemory = new ScanSystemMemory(this);
		scanSystemMemory.start();

		// ScanfStatus reads this flag on every pass, so setting it after the thread starts takes
		// effect within one 3-second cycle.
		blnGPSCanOpen = Helper.canToggleGPS(this);
		AddGPS();

		// #region debug
		if (isDebug)
		{
			windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams layout = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
			layout.gravity = Gravity.TOP | Gravity.LEFT;
			layout.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
			layout.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
			txtDebug = new TextView(this);
			txtDebug.setText("");
			txtDebug.setTextColor(Color.BLACK);
			txtDebug.setBackgroundColor(Color.WHITE);
			txtDebug.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					txtDebug.setText("");
				}
			});
			// Alpha 160 of 255 is about 63% opaque; this must follow setBackgroundColor, which
			// creates the drawable being changed.
			txtDebug.getBackground().setAlpha(160);
			windowManager.addView(txtDebug, layout);
		}
		// #endregion
		listLog.clear();
	}

	private void Destory()
	{
		AppConfig.RemoveWakeup(this);
		isServiceRunning = false;

		// Each thread is stopped under the same lock its owner uses, so a concurrent restart
		// cannot leave one running.
		synchronized (gpsObj)
		{
			if (sendGPS != null)
			{
				sendGPS.SetStop();
				sendGPS = null;
			}
		}

		synchronized (readObj) {
			if (readThread != null) {
				readThread.SetStop();
				readThread = null;
			}
		}

		if (killService != null) {
			killService.SetStop();
			killService = null;
		}
		if (scanfStatus != null) {
			scanfStatus.SetStop();
			scanfStatus = null;
		}
		if (scanSystemMemory != null) {
			scanSystemMemory.SetStop();
			scanSystemMemory = null;
		}
		if (obdThread != null) {
			obdThread.SetStop();
			obdThread = null;
		}

		synchronized (chkObj) {
			if (checkThread != null) {
				checkThread.SetStop();
				checkThread = null;
			}
		}

		// Receivers are nulled after unregistering, so the repeated blocks further down skip them
		// instead of unregistering twice, which throws.
		if (keylock_receiver != null) {
			unregisterReceiver(keylock_receiver);
			keylock_receiver = null;
		}
		if (battery_receiver != null) {
			unregisterReceiver(battery_receiver);
			battery_receiver = null;
		}
		if (tts_receiver != null) {
			unregisterReceiver(tts_receiver);
			tts_receiver = null;
		}
		if (odb_receiver != null) {
			unregisterReceiver(odb_receiver);
			odb_receiver = null;
		}
		if (Yzuedu_receiver != null) {
			unregisterReceiver(Yzuedu_receiver);
			Yzuedu_receiver = null;
		}

		if (wifiStatus_receiver != null) {
			unregisterReceiver(wifiStatus_receiver);
			wifiStatus_receiver = null;
		}
		
		try {
			if (isAddGPS_Event) {
				if (locationManager != null) {
					locationManager.removeUpdates(mlocationlistener);
				}
				isAddGPS_Event = false;
			}
		} catch (Exception e) {
		}

		try {
			if (keylock_receiver != null) {
				unregisterReceiver(keylock_receiver);
				keylock_receiver = null;
			}
		} catch (Exception e) {
		}
		try {
			if (battery_receiver != null) {
				unregisterReceiver(battery_receiver);
				battery_receiver = null;
			}
		} catch (Exception e) {
		}
		try {
			// Connected is cleared below whether or not the close succeeds.
			if (ClientSocket != null) {
				ClientSocket.close();
				LogE("Destory Socket", "Close");
			}
		} catch (Exception e) {
		}
		Connected = false;
		if (timeOut != null) {
			timeOut.SetStop();
			timeOut = null;
		}
		if (pickupTimeout != null) {
			pickupTimeout.SetStop();
			pickupTimeout = null;
		}
		// Removal failures are logged and the references still cleared, so Destory always runs to
		// the end.
		if (windowManager != null) {
			if (missionView != null) {
				try {
					windowManager.removeView(missionView);
				} catch (Exception e) {
					Log("missionView removeView " + e.getMessage());
				} finally {
					missionView = null;
				}
			}
			if (miniAddress != null) {
				try {
					windowManager.removeView(miniAddress);
				} catch (Exception e) {
					Log("miniAddress removeView " + e.getMessage());
				} finally {
					miniAddress = null;
				}
			}
			if (txtDebug != null) {
				try {
					windowManager.removeView(txtDebug);
				} catch (Exception e) {
					Log("txtDebug removeView " + e.getMessage());
				} finally {
					txtDebug = null;
				}
			}
		}

		if (TTS != null) {
			TTS.shutdown();
			TTS = null;
		}

		if (notificationManager != null) {
			notificationManager.cancel(NotifyValue.LOCATION_STATUS);
			notificationManager = null;
		}
		// Passing true also removes the foreground notification.
		stopForeground(true);
		// These are static and outlive the service instance, so they are cleared here.
		mlocation = null;
		elocation = null;
		listLog.clear();
	}

	/*** class section start ***/
    class ScanfStatus extends Thread {
        boolean blnRunning = true;
        Context context = null;

        public ScanfStatus(Context context) {
            this.context = context;
        }

        public void SetStop() {
            this.blnRunning = false;
			LogE("Scanf Status", "Stop");
        }

        @Override
        public void run() {

            // Ends at once when the service is already flagged as stopped.
            if (!isServiceRunning) {
                SetStop();
                return;
            }
			LogE("Scanf Status", "Start.");

			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

			// Keep switching GPS back on while running
			while (blnRunning) {
				try {
					if (blnGPSCanOpen) {
						if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
							Helper.turnGPSOn(Tcpservice.this);
						}
					}
				} catch (Exception ex) {

				}

				try {
					// Polls every 3 seconds, so after SetStop the loop can take up to that long to
					// end.
					Thread.sleep(3000);
				} catch (Exception ex) {
				}
			}

			LogE("Scanf Status", "End.");
		}
    }

}
