package com.torvavo.apk;
import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import com.torvavo.apk.activity.MainView;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ByteArrayBufferObj;
import com.torvavo.obj.SystemMemory;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Tcpservice extends Service {
	public static String History_Order_Dir = "/History_Order/";
	public static Socket ClientSocket = null;
	public static String TaxiNow = "6", TaxiOrder = "0", MissionOrderID = "",
			MissionType = "", MissionMessage = "", CustLon = "", CustLat = "",
			IMEI = "", sendstring = "", Lat = "25031077", Lon = "121335819",
			GPSvalid = "0", GPSSpeed = "0000", GPSHorn = "0000";
	public static int GPSIndex = 0;
	public static String D1OrderID = "", D1Status = "",
			MissionNotifyTime = "12;12;12;12;12";
	public static String SDPath = "/派車王2";
	public static Handler handler = null;// 執行緒回到主線程中
	public static boolean isServiceRunning = false;
	public static int intStationCancelSecs = 3;
	public static String strExternalFilesDir = "";

	TextView txtMissionMessage = null, txtMissionType = null,
			txtReportTimeout = null;
	String strMissionTimeoutKey = "", strMissionLon = "", strMissionLat = "";
	/**
	 * Only order IDs starting with 1, 2 or 5 are checked. JE is sent and true returned when
	 * TaxiNow is "4" for an order other than D1OrderID, or when the order matches but TaxiNow
	 * differs from D1Status. Any failure, such as a null ClientSocket, is swallowed and returns
	 * false.
	 */
	private boolean CheckD2Status(String strOrderID) {
		try {
			if (strOrderID.startsWith("1") || strOrderID.startsWith("2")
					|| strOrderID.startsWith("5")) {
				boolean blnOrderID = strOrderID.equals(D1OrderID), blnStatus = false;
				if (TaxiNow.equals("4") && !blnOrderID)
					blnStatus = true;

				// D2狀態跟本機狀態不一致，回傳拒絕本次任務。
				if (blnStatus || (blnOrderID && !TaxiNow.equals(D1Status))) {
					if (blnStatus)
						Log("未搶答且狀態為:" + TaxiNow);
					else
						Log("搶答時狀態:" + D1Status + ";承接時狀態:" + TaxiNow);
					Date dateNow = new Date();
					String sendstring = IMEI;
					// 傳送JE
					sendstring += "J";
					sendstring += GPSvalid;
					sendstring += new SimpleDateFormat("ddMMyy")
							.format(dateNow);
					sendstring += new SimpleDateFormat("HHmmss")
							.format(dateNow);
					sendstring += Lat;
					sendstring += Lon;
					sendstring += GPSHorn;
					sendstring += GPSSpeed;
					// rcode is the last digit of the current seconds, e.g. 47 seconds gives "7";
					// it is inserted three times below.
					String rcode = new SimpleDateFormat("ss").format(dateNow)
							.substring(1);
					sendstring += rcode;
					sendstring += TaxiNow;
					sendstring += rcode;
					sendstring += "JE";
					sendstring += rcode;
					sendstring += strOrderID;
					// 強制送出到伺服器
					sendstring += "\r\n";
					Tcpservice.sendOutputStream(ClientSocket.getOutputStream(),
							sendstring.getBytes());
					LogE("狀態不符", "發送JE");
					return true;
				}
			}
		} catch (Exception ex) {
		}
		return false;
	}

	public static int MATCH_PARENT = -1, WRAP_CONTENT = -2;
	Toast toast = null;

	private void ToastCustom(final String strText) {
		// The default text color is opaque yellow in ARGB.
		ToastCustom(strText, 0xFFFFFF00);
	}

	private void ToastCustom(final String strText, final int textColor) {
		try {
			// Cancel the previous toast first so a new message replaces it instead of waiting
			// behind it.
			if (toast != null) {
				toast.cancel();
				toast = null;
			}
			TextView text = new TextView(Tcpservice.this, null,
					R.style.font3);
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.width = MATCH_PARENT; // 寬度填滿，高度包裹文字
			layoutParams.height = WRAP_CONTENT;
			text.setLayoutParams(layoutParams);
			text.setText(strText);
			text.setTextSize(30);
			text.setTextColor(textColor);
			text.setBackgroundColor(Color.BLACK);
			toast = new Toast(this);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0); // 垂直置中顯示
			toast.setDuration(Toast.LENGTH_LONG); // 显示时间
			toast.setView(text);
			toast.show();
		} catch (Exception ex) {
			LogE("Toast", ex.getMessage());
		}
	}

	/**
	 * Returns true only when the saved history file starts with "(已取消)", dropping the mission.
	 * Otherwise the pending mission becomes the current one and false is returned.
	 */
	private boolean CheckOrderStatusFromFile(String strMissionFileName) {
		try {
			// 根據檔案狀態判斷
			if (MissionMessage.equals("")
					|| (TaxiOrder + MissionOrderID).length() != 15) {
				// Unmounted storage, a missing file or a read error all leave forwarding allowed.
				boolean blnCanForward = true;// 可以轉傳
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File SDCardpath = Environment.getExternalStorageDirectory();
					try {
						String strSDPath = SDCardpath.getAbsolutePath();
						if (!strExternalFilesDir.equals(""))
							strSDPath = strExternalFilesDir;

						File fileMission = new File(strSDPath + SDPath
								+ History_Order_Dir + strMissionFileName);
						if (fileMission.exists()) {
							FileInputStream input = new FileInputStream(
									fileMission.getAbsolutePath());
							ByteArrayBufferObj byteArray = new ByteArrayBufferObj(
									0);
							for (;;) {
								byte[] readByte = new byte[1024];
								int iRead = input.read(readByte);
								if (iRead == -1) {
									break;
								}
								byteArray.append(readByte, 0, iRead);
							}
							input.close();
							// Decoded with the platform default charset.
							String strOrderMessage = new String(
									byteArray.toByteArray());
							byteArray.clear();
							if (strOrderMessage.startsWith("(已取消)"))
								blnCanForward = false;
						}
					} catch (Exception ex) {
					}
				}

				if (!blnCanForward) {
					Log("任務已取消無法帶入任務資訊:" + MissionOrderID + MissionMessage);
					ToastCustom("請勿前往:任務已取消");
					handler.sendEmptyMessage(0);
					return true;
				}
				MissionType = txtMissionType.getText().toString();
				MissionMessage = txtMissionMessage.getText().toString();
				// MissionOrderID needs at least 15 characters: the first becomes TaxiOrder and the
				// next 14 the ID, restoring a length of 15. Shorter input throws and is swallowed
				// after MissionType and MissionMessage have already changed.
				TaxiOrder = MissionOrderID.substring(0, 1);
				MissionOrderID = MissionOrderID.substring(1, 15);
				// Empty or "0" coordinates keep the previous customer position.
				if (!strMissionLon.equals("") && !strMissionLat.equals("")
						&& !strMissionLon.equals("0")
						&& !strMissionLat.equals("0")) {
					CustLon = strMissionLon;
					CustLat = strMissionLat;
				}
				Log("帶入任務資訊:" + MissionOrderID + MissionMessage);
			}
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Compares free memory with the "AvailMemoryPercent" preference once a minute. A stored value
	 * of 0 or less disables the check.
	 */
	class ScanSystemMemory extends Thread {
		boolean blnRunning = false;
		Context context = null;

		public ScanSystemMemory(Context context) {
			this.context = context;
			blnRunning = true;
		}

		public void SetStop() {
			blnRunning = false;
		}

		@Override
		public void run() {
			super.run();
			// The service flag is read only at start; after that, only SetStop ends the loop.
			if (!isServiceRunning) {
				SetStop();
				return;
			}
			while (blnRunning) {
				try {
					long lngAvailMemoryPercent = getSharedPreferences(
							NetworkTraffic.Network_Traffic_Name, 0).getLong(
							"AvailMemoryPercent", 0);
					if (lngAvailMemoryPercent > 0) {
						SystemMemory systemMemory = new SystemMemory();
						long lngAvailMemory = systemMemory
								.getAvailMemory(context),
								lngTotalMemory = systemMemory
										.getTotalMemory(context);
						// e.g. 512 free of 2048 total gives 25.0 percent.
						double dPercent = (double) lngAvailMemory
								/ (double) lngTotalMemory * 100;
						try {
							dPercent = Helper.getBD_Double(dPercent);
							LogE("可用記憶體 ",
									String.valueOf(lngAvailMemory) + " ("
											+ String.valueOf(dPercent) + " %)");
							LogE("記憶體大小 ", String.valueOf(lngTotalMemory));

							if (dPercent < lngAvailMemoryPercent) {
								Log("可用記憶體 " + String.valueOf(dPercent) + " %");
								Helper.getBD_Double(lngAvailMemory);
								// Without a handler the low-memory warning is only logged.
								if (handler != null) {
									final double _dPercent = dPercent;
									handler.post(new Runnable() {
										@Override
										public void run() {
											ToastCustom("可用記憶體剩餘 "
													+ String.valueOf(_dPercent)
													+ " %");
										}
									});
								}
							}
						} catch (Exception ex) {

						}
					}
				} catch (Exception ex) {
				}
				// 每分鐘檢查一次
				try {
					Thread.sleep(60 * 1000);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Counts down on a disabled btnOther, then enables it. With intStationCancelSecs of 3 it shows
	 * 3, 2, 1 and 0 one second apart, then the label.
	 */
	private class PickUpTimeout extends Thread {
		Button btnOther = null;
		boolean blnRunning = true;

		public PickUpTimeout(Button btnOther) {
			this.btnOther = btnOther;
		}

		public void SetStop() {
			blnRunning = false;
		}

		public void run() {
			if (!isServiceRunning) {
				SetStop();
				return;
			}
			// 停留N秒允許其他組車
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {
			}
			int intTime = intStationCancelSecs;
			while (blnRunning && btnOther != null) {
				if (intTime >= 0) {
					final String strText = String.valueOf(intTime);
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								btnOther.setText(strText);
								btnOther.setVisibility(View.VISIBLE);
								btnOther.setEnabled(false);
							} catch (Exception ex) {
							}
						}
					});
					intTime--;
					try {
						Thread.sleep(1000);
					} catch (Exception ex) {
					}
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								btnOther.setText(String.valueOf("路攔\n另派"));
								btnOther.setVisibility(View.VISIBLE);
								btnOther.setEnabled(true);
							} catch (Exception ex) {
							}
						}
					});
					break;
				}
			}
			SetStop();
		}
	}

	/**
	 * Counts down the notify time for one mission key and queues DE when it runs out.
	 */
	private class Timeout extends Thread {
		String D1Key = "";
		int intMissionNotify = 12;
		boolean blnRunning = true;

		/**
		 * The constructor updates txtReportTimeout, so it must run on the thread that owns that
		 * view.
		 */
		public Timeout(String key) {
			D1Key = key;
			try {
				// MissionNotifyTime holds five second counts chosen by the key's first digit, 1 to
				// 5. Any other first character, or fewer than five fields, uses the first count. A
				// parse failure falls back to 12.
				String[] strNotifyTimeArray = MissionNotifyTime.trim().split(
						";");
				if (strNotifyTimeArray.length >= 5) {
					if (key.startsWith("1"))
						intMissionNotify = Integer
								.parseInt(strNotifyTimeArray[0]);
					else if (key.startsWith("2"))
						intMissionNotify = Integer
								.parseInt(strNotifyTimeArray[1]);
					else if (key.startsWith("3"))
						intMissionNotify = Integer
								.parseInt(strNotifyTimeArray[2]);
					else if (key.startsWith("4"))
						intMissionNotify = Integer
								.parseInt(strNotifyTimeArray[3]);
					else if (key.startsWith("5"))
						intMissionNotify = Integer
								.parseInt(strNotifyTimeArray[4]);
					else
						intMissionNotify = Integer
								.parseInt(strNotifyTimeArray[0]);
				} else
					intMissionNotify = Integer.parseInt(strNotifyTimeArray[0]);
			} catch (Exception ex1) {
				intMissionNotify = 12;
			}
			String strTemp = AllChange(String.valueOf(intMissionNotify));
			txtReportTimeout.setText(strTemp);
			txtReportTimeout.setVisibility(View.VISIBLE);
			txtReportTimeout.setTextColor(Color.RED);
		}

		public void SetStop() {
			blnRunning = false;
		}

		public void run() {
			if (!isServiceRunning) {
				SetStop();
				return;
			}
			// 逾時則要發送DE
			Calendar startDT = Calendar.getInstance();
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {
			}
			LogI("Mission", "開始倒數:" + String.valueOf(intMissionNotify));
			// Setting strMissionTimeoutKey to a different key ends this countdown without sending
			// DE.
			while (blnRunning && !D1Key.equals("")
					&& D1Key.equals(strMissionTimeoutKey)) {
				try {
					// The division is done on longs, so fInterval holds whole seconds.
					final float fInterval = (Calendar.getInstance()
							.getTimeInMillis() - startDT.getTimeInMillis()) / 1000;
					// Because of Math.abs, a backwards clock jump larger than the limit also
					// counts as expired.
					if (Math.abs(fInterval) > intMissionNotify) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Date dateNow = new Date();
								String sendstring = IMEI;
								// GPSIndex fills the slot where the JE message has "J".
								sendstring += GPSIndex;
								sendstring += GPSvalid;
								sendstring += new SimpleDateFormat("ddMMyy")
										.format(dateNow);
								sendstring += new SimpleDateFormat("HHmmss")
										.format(dateNow);
								sendstring += Lat;
								sendstring += Lon;
								sendstring += GPSHorn;
								sendstring += GPSSpeed;
								String rcode = new SimpleDateFormat("ss")
										.format(dateNow).substring(1);
								sendstring += rcode;
								sendstring += TaxiNow;
								sendstring += rcode;
								sendstring += "DE";
								sendstring += rcode;
								sendstring += D1Key;
								// The DE line is not written here. It is left in
								// Tcpservice.sendstring, and MainView.handler is signalled with
								// message 8.
								Tcpservice.sendstring = sendstring + "\r\n";
								MainView.handler.sendEmptyMessage(8);
								handler.sendEmptyMessage(0);
							}
						});
						break;
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									int interval = (int) (intMissionNotify - fInterval);
									// Clamped at 0 so the display never shows a negative count.
									if (interval < 0)
										interval = 0;
									txtReportTimeout.setTextColor(Color.RED);
									String strTemp = AllChange(String
											.valueOf(interval));
									txtReportTimeout.setText(strTemp);
								} catch (Exception ex1) {
								}
							}
						});
						Thread.sleep(1000);
					}
				} catch (Exception ex) {
					continue;
				}
			}
			LogI("Mission", "Timeout End.");
		}
	}
}
