/*
 * Supervises an external NPIO service: the constructor starts it, and the thread then checks,
 * every heartbeat interval, how long it has been since updateCalendar last reset the report clock.
 * While that gap stays within the timeout, a test payload is broadcast on the serial-send action.
 * Once the gap exceeds the timeout, the service is stopped, restarted after a wait, and the clock
 * is reset. Timing values come from the "NPIO" shared preferences with fallback defaults, and
 * start and stop share one lock so they do not interleave.
 */
package com.torvavo.thread;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;

import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;

import java.util.Calendar;

public class NPIOObject extends Thread {
	volatile boolean blnRunning = false; // 小執行緒是否執行中
	Context context = null; // 主畫面
	/**
	 * updateCalendar resets this value, and the run loop measures the gap from this instant to
	 * decide between a heartbeat and a restart.
	 */
	Calendar calNPIORead = Calendar.getInstance(); // 上次回傳NPIO的時間
	boolean blnShow = false; // 是否在前景啟動NPIO程式
	int intNotFindUSBToastSecs = 30; // 偵測 USB裝置通知訊息時間間隔(單位:秒)
	String SerialPort_SEND = "com.gotaxiking.serial.send"; // 傳送序列埠指令廣播
	String SerialPort_OPEN = "com.gotaxiking.serial.open"; // 開啟序列埠指令廣播
	String SerialPort_CLOSE = "com.gotaxiking.serial.close"; // 關閉序列埠指令廣播
	String strNPIOService = "com.gotaxiking.npio.NPIOService";
	final Object lockObj = new Object();
	int intHeartbeatSecs, intTimeoutSecs, intRestartWaitSecs;

	/**
	 * 建構子</br> 各項參數無法有效取得則使用預設值
	 * 
	 * @param context
	 *            主畫面
	 */
	public NPIOObject(Context context, boolean blnShowService) {
		this.context = context;
		SharedPreferences spNPIO = this.context.getSharedPreferences("NPIO", 0);
		intHeartbeatSecs = spNPIO.getInt("HeartbeatSecs", 25); // NPIO使用自動偵測USB心跳間隔時間,單位:秒
		intTimeoutSecs = spNPIO.getInt("TimeoutSecs", 30); // NPIO參數為自動偵側USB裝置,且無訊號自動重起NPIO
		intRestartWaitSecs = spNPIO.getInt("RestartWaitSecs", 5); // NPIO重起等待時間
		intNotFindUSBToastSecs = spNPIO.getInt("NotFindUSBToastSecs", 30); // 偵測USB裝置通知訊息時間間隔
		this.blnShow = blnShowService;
		startNPIO();
	}

	/* 更新NPIO非上次更新系統日期時間 */
	public void updateCalendar() {
		calNPIORead = Calendar.getInstance();
	}

	/* 取得NPIO上次更新系統日期時間 */
	public Calendar getCalendar() {
		return calNPIORead;
	}
	/* 停止NPIO */
	public void setStop() {
		// The service is stopped before the flag clears, so a loop asleep in its heartbeat or
		// restart wait sees the cleared flag afterwards and returns without restarting.
		stopNPIO();
		// 停止小執行緒
		blnRunning = false;
	}

	/* 設定NPIO回傳秒數 */
	public void setNPIOSecs(int intNPIOReportSecs) {
		// 設定NPIO回傳秒數
		try {
			Intent send = new Intent();
			send.setAction(SerialPort_SEND);
			Bundle data = new Bundle();
			data.putString("Key", "NPIO");
			// For example, 10 gives "$NPIO,10,2\n", sent as bytes under the key NPIO.
			String NPIO = "$NPIO," + String.valueOf(intNPIOReportSecs) + ",2\n";
			data.putByteArray("SendByte", NPIO.getBytes());
			send.putExtras(data);
			context.sendBroadcast(send);
		} catch (Exception ex) {
		}
	}

	/* 實做NPIO小執行緒 */
	public void run() {
		blnRunning = true;
		try {
			// After a 3 s grace period the clock is reset, so the service started by the
			// constructor is not judged by the time spent waiting.
			Thread.sleep(3000);
		} catch (Exception e) {
		}
		updateCalendar();
		while (blnRunning) {
			// 檢查充電狀態
			boolean blnBat = false;
			// The charging flag only feeds the log line below, and UNKNOWN is counted together
			// with charging and full.
			switch (Tcpservice.BatteryStatus) {
			case BatteryManager.BATTERY_STATUS_CHARGING: // 電池正在充電 2
			case BatteryManager.BATTERY_STATUS_FULL: // 電池已經充滿 5
			case BatteryManager.BATTERY_STATUS_UNKNOWN: // 未知的充電狀態(靜止狀態) 1
				// 已接上充電器
				blnBat = true;
				break;
			default:
				// 沒有接上充電器
				blnBat = false;
				break;
			}
			try {
				boolean blnStatus = Helper.isMyServiceRunning(context,
						strNPIOService);
				if (!blnStatus) {
					Tcpservice.Log("NPIO is not running.充電狀態 : " + blnBat + ".");
				}
				Tcpservice.LogI("NPIO Status", String.valueOf(blnStatus));
			} catch (Exception ex) {
			}
			float intTimeSpan = 0;
			if (calNPIORead != null) {
				// 計算與上次取得NPIO回傳值時間差異
				long lngTimeSpan = Math.abs(Calendar.getInstance()
						.getTimeInMillis() - calNPIORead.getTimeInMillis());
				// Integer division truncates before the float store, so 30.9 s counts as 30 and,
				// with the default timeout of 30, is not yet a timeout.
				intTimeSpan = lngTimeSpan / 1000;
			} else {
				updateCalendar();
			}
			// 上次取得NPIO資料未逾時
			if (intTimeSpan <= intTimeoutSecs) {
				try {
					// 驗證Handlebar的通訊是否OK
					Intent send = new Intent();
					send.setAction(SerialPort_SEND);
					Bundle data = new Bundle();
					data.putString("Key", "NPIO");
					String Send = "Test";
					data.putByteArray("SendByte", Send.getBytes());
					send.putExtras(data);
					context.sendBroadcast(send);
				} catch (Exception ex) {
				}
			} else {
				if (blnRunning) {
					// 強制關閉NPIO服務程式
					stopNPIO();
					// 重新啟動NPIO服務程式
					try {
						Thread.sleep(intRestartWaitSecs * 1000);
					} catch (Exception e) {
					}
					if (blnRunning) {
						startNPIO();
						updateCalendar();
					} else {
						return;
					}
				} else {
					return;
				}
			}
			try {
				Thread.sleep(intHeartbeatSecs * 1000);
			} catch (Exception e) {
			}
		}
	}

	/* 開啟NPIO服務程式 */
	public void startNPIO() {
		synchronized (lockObj) {
			try {
				boolean blnStatus = com.torvavo.helper.Helper
						.isMyServiceRunning(context, strNPIOService);
				if (!blnStatus) {
					Intent intentNPIO = new Intent(strNPIOService);
					Bundle data = new Bundle();
					// CheckToast is the inverse of the blnShow flag given to the constructor.
					data.putBoolean("CheckToast", !blnShow);
					data.putInt("NotFindUSBToastSecs", intNotFindUSBToastSecs);
					// 需運行於背景模式 NO UI(Toast)
					intentNPIO.putExtras(data);
					context.startService(intentNPIO);
				}
			} catch (Exception ex) {
			}
		}
	}

	/* 關閉NPIO服務程式 */
	public void stopNPIO() {
		synchronized (lockObj) {
			try {
				boolean blnStatus = Helper.isMyServiceRunning(context,
						strNPIOService);
				if (blnStatus) {
					Intent intentNPIO = new Intent(strNPIOService);
					context.stopService(intentNPIO);
				}
			} catch (Exception ex) {

			}
		}
	}
}
