package com.torvavo.thread;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torvavo.apk.Tcpservice;
import com.torvavo.apk.activity.MainView;
import com.torvavo.obj.CalMoney;
import com.torvavo.obj.MeterObj;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Link to the Bluetooth taxi meter (ADP) at Tcpservice.ADPAddress, over SPP. The device counts
 * the wheel's pulses; one pulse is Tcpservice.TireSize metres. Lines end in CR LF: the device
 * sends the pulse count since it was last zeroed, "Z" zeroes it and "R" asks for the count.
 * The fare is CalMoney's rule on the distance; the lamp time is TotalSec in the default
 * preferences (the meter dialog resets it). MainView's handler gets the link status (10) and
 * the meter (14).
 */
public class BluetoothADP extends Thread {

	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	Context context = null;
	BluetoothSocket socket = null;
	public boolean blnConnected = false;
	volatile boolean blnRunning = true;
	boolean blnMeter = false;
	boolean blnCalTimer = false;
	long lngPulse = 0, lngLastPulse = 0, lngLastTime = 0;
	double dSpeed = 0;
	Timer timer = null;
	String strStatus = "";

	public BluetoothADP(Context context) {
		this.context = context;
	}

	public BluetoothSocket getSocket() {
		return socket;
	}

	public void run() {
		while (blnRunning) {
			try {
				Notify("跳錶機連結中...");
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				adapter.cancelDiscovery();
				BluetoothDevice device = adapter.getRemoteDevice(Tcpservice.ADPAddress);
				socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
				socket.connect();
				blnConnected = true;
				Notify("跳錶機已連結");
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String strLine;
				while (blnRunning && (strLine = reader.readLine()) != null) {
					try {
						setPulse(Long.parseLong(strLine.trim()));
					} catch (NumberFormatException e) {
					}
				}
			} catch (Exception e) {
				Tcpservice.LogE("ADP", String.valueOf(e.getMessage()));
			}
			close();
			if (blnRunning) {
				if (strStatus.equals("跳錶機已連結")) Notify("跳錶機已斷線");
				try {
					Thread.sleep(5000);
				} catch (Exception e) {
				}
			}
		}
	}

	public void SetStop() {
		blnRunning = false;
		stopTimer();
		close();
	}

	private void close() {
		blnConnected = false;
		try {
			if (socket != null) socket.close();
		} catch (Exception e) {
		}
		socket = null;
	}

	/** Zeroes the device's count; false when the device is not reached. */
	public boolean setZero() {
		if (!write("Z")) return false;
		synchronized (this) {
			lngPulse = 0;
			lngLastTime = 0;
			dSpeed = 0;
		}
		postMeter();
		return true;
	}

	/** Asks the device for the distance run; false when the device is not reached. */
	public boolean getReange() {
		if (!write("R")) return false;
		postMeter();
		return true;
	}

	/** Whether the meter runs (between startTimer and stopTimer). */
	public boolean getMeterStatus() {
		return blnMeter;
	}

	/** Whether the time is counted (false while paused). */
	public boolean getCalTimer() {
		return blnCalTimer;
	}

	public void setCalTimer(boolean blnCalTimer) {
		this.blnCalTimer = blnCalTimer;
	}

	public synchronized void startTimer() {
		blnMeter = true;
		blnCalTimer = true;
		if (timer != null) return;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				if (blnCalTimer) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
					sp.edit().putLong("TotalSec", sp.getLong("TotalSec", 0) + 1).apply();
				}
				postMeter();
			}
		}, 1000, 1000);
	}

	public synchronized void stopTimer() {
		blnMeter = false;
		blnCalTimer = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private synchronized boolean write(String strCommand) {
		if (socket == null || !blnConnected) return false;
		try {
			socket.getOutputStream().write((strCommand + "\r\n").getBytes());
			socket.getOutputStream().flush();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** A count from the device: the speed comes from the pulses since the last count. */
	private void setPulse(long lngCount) {
		synchronized (this) {
			long lngNow = System.currentTimeMillis();
			if (lngLastTime > 0 && lngNow > lngLastTime && lngCount >= lngLastPulse)
				dSpeed = (lngCount - lngLastPulse) * Tcpservice.TireSize / (lngNow - lngLastTime) * 3600;
			else
				dSpeed = 0;
			lngLastPulse = lngCount;
			lngLastTime = lngNow;
			lngPulse = lngCount;
		}
		postMeter();
	}

	private void postMeter() {
		if (MainView.handler == null) return;
		double dMeters;
		double dSpeedNow;
		synchronized (this) {
			dMeters = lngPulse * Tcpservice.TireSize;
			dSpeedNow = dSpeed;
		}
		long lngSecs = PreferenceManager.getDefaultSharedPreferences(context).getLong("TotalSec", 0);
		String strDistance = BigDecimal.valueOf(dMeters / 1000).setScale(2, BigDecimal.ROUND_DOWN).toPlainString();
		MeterObj meterObj = new MeterObj(lngSecs * 1000, strDistance, new CalMoney((int) dMeters).dMoney, dSpeedNow);
		MainView.handler.obtainMessage(14, meterObj).sendToTarget();
	}

	private void Notify(String strADPStatus) {
		if (strADPStatus.equals(strStatus)) return;
		strStatus = strADPStatus;
		if (MainView.handler != null) MainView.handler.obtainMessage(10, strADPStatus).sendToTarget();
	}
}
