package com.torvavo.apk.activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ByteArrayBufferObj;
import com.torvavo.obj.FileSort;
import com.torvavo.obj.ObjEnable;
import com.torvavo.thread.BluetoothADP;
import com.torvavo.thread.PlaySound;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Main screen after login. Each button builds one line for the host: IMEI, GPS index and validity,
 * ddMMyy date, HHmmss time, lat, lon, heading, speed, then the one-digit rcode around the state,
 * the command code and the order fields, ending in CRLF.
 */
public class MainView extends BaseActivity{
	// 設定成static變數,讓其他類別可以控制它
	public static Handler handler = null;
	
	/**
	 * Static, so the value outlives this activity instance and other classes can read it.
	 */
	public static boolean blnLogin = false;
	/**
	 * Static so the two-minute SOS throttle still holds if the activity is recreated.
	 */
	public static Calendar calEmergency = null;
	
	public static BluetoothADP BthADP = null;
	

	DisplayMetrics dm = null; // 設定視窗大小用

	LinearLayout mainLinearLayout = null;
	Button btMapview = null; // 地圖
	Button btMission = null; // 路攔	
	Button btList = null;// 排班
	Button btRest = null;// 休息
	Button btSearch = null;// 查班
	Button btLogout = null;// 登出
	Button btNextpage = null;// 下一頁
	Button btSOS = null;// 緊急聯絡
	Button btReservation = null;//查詢預約單
	TextView txtMeterMoneyTime = null;
	TextView txtMeterDistanceSpeed = null;
	TextView txtStatus = null;
	TextView txtMissionTimeout = null;
	
	int intNPIOReportSecs = -1;

	AlertDialog meterDialog = null;
	TextView txtDialogMoney = null;
	TextView txtDialogTime = null;
	TextView txtDialogDistance = null;

	Calendar calForward = null;
	Calendar calNoSee = null;

	/**
	 * Builds the main screen and wires every button. Most handlers choose their command by the
	 * button's current label, so labels set elsewhere must match the literals here exactly.
	 */
	private void setMainLayout() {
		// Set before any view work, so other classes see the logged-in state even if later setup
		// throws.
		blnLogin = true;
		setTitle("主畫面");
		if(Tcpservice.isPort){
			setContentView(R.layout.mainlayout);
		} else {
			setContentView(R.layout.mainlayout2);
		}
		
		SharedPreferences prefsNetworkTraffic = getSharedPreferences("NetworkTraffic", 0);
		long lngTrafficLimit = prefsNetworkTraffic.getLong("TrafficLimit", 0);
		// Any positive traffic limit forces map mode 1, which the map button sends to the PaPaGo
		// path instead of GoogleNavi. A stored 0 or a missing key leaves the mode as it was.
		if (lngTrafficLimit > 0) { // 有流量限制
			Tcpservice.MapMode = 1;
		}

		// 關連畫面之元件與程式
		mainLinearLayout = (LinearLayout) findViewById(R.id.mainLinearLayout);
		btMapview = (Button) findViewById(R.id.btMap);
		btMission = (Button) findViewById(R.id.btMission);
		btList = (Button) findViewById(R.id.btList);
		btRest = (Button) findViewById(R.id.btRest);
		btSearch = (Button) findViewById(R.id.btSearch);
		btLogout = (Button) findViewById(R.id.btLogout);
		btNextpage = (Button) findViewById(R.id.btNextpage);
		btSOS = (Button) findViewById(R.id.btSOS);
		btReservation = (Button) findViewById(R.id.btReservation);
		txtStatus = (TextView) findViewById(R.id.txtStatus);
		txtMissionTimeout = (TextView) findViewById(R.id.txtMissionTimeout);
		txtMeterMoneyTime = (TextView) findViewById(R.id.txtMeterMoneyTime);
		txtMeterDistanceSpeed = (TextView) findViewById(R.id.txtMeterDistanceSpeed);

		// On short screens every button and the status text get a fixed size of 50.
		if(Tcpservice.ScreenHeight < 450){
			btMapview.setTextSize(50);
			btMission.setTextSize(50);
			btList.setTextSize(50);
			btRest.setTextSize(50);
			btSearch.setTextSize(50);
			btLogout.setTextSize(50);
			btNextpage.setTextSize(50);
			btSOS.setTextSize(50);
			btReservation.setTextSize(50);
			txtStatus.setTextSize(50);
		}
		
		txtStatus.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			}
	
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			}
	              
			@Override
			public void afterTextChanged(Editable s) {
				// In portrait the status text is 60, or 48 once it reaches three characters. In
				// landscape it stays 50 either way. Any failure is swallowed so a text change
				// never crashes the screen.
				try {
					float size;
					if(Tcpservice.isPort){
						size = 60;
					} else {
						size = 50;
					}
					if(txtStatus.getText().toString().length() >= 3){
						if(Tcpservice.isPort){
							size = 48;
						} else {
							size = 50;
						}
					}
					txtStatus.setTextSize(size);
				} catch (Exception e) {
				}
			}
		});
		
		// The meter dialog is reachable only with a Bluetooth address set, range display enabled
		// and a positive tire size. Otherwise tapping the status text does nothing.
		if (!Tcpservice.ADPAddress.equals("") && Tcpservice.isShowReang && Tcpservice.TireSize > 0) {
			txtStatus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (BthADP != null) {
						// Needs both a socket and the connected flag. With either missing, the tap
						// is ignored without a message.
						if (BthADP.getSocket() != null && BthADP.blnConnected) {
							ObjEnable objEnable = new ObjEnable(v);
							objEnable.start();

							meterDialog = new AlertDialog.Builder(baseActivity).create();
							LayoutInflater factory = LayoutInflater.from(baseActivity);
							View custView;
							if (!Tcpservice.isPort) {
								custView = factory.inflate(R.layout.distancelayout2, null);
							} else {
								custView = factory.inflate(R.layout.distancelayout, null);
							}
							// The dialog is forced to at least 90% of the screen in each
							// direction, e.g. 432 x 720 px on a 480 x 800 display.
							custView.setMinimumHeight((int) (dm.heightPixels * 0.9));
							custView.setMinimumWidth((int) (dm.widthPixels * 0.9));
							meterDialog.setView(custView); 
							Button btnDialogZero = (Button) custView.findViewById(R.id.btnDialogZero);
							final Button btnDialogStart = (Button) custView.findViewById(R.id.btnDialogStart);
							Button btnDialogCancel = (Button) custView.findViewById(R.id.btnDialogCancel);
							Button btnDialogTotal = (Button) custView.findViewById(R.id.btnDialogTotal);
							txtDialogMoney = (TextView) custView.findViewById(R.id.txtDialogMoney);
							txtDialogTime = (TextView) custView.findViewById(R.id.txtDialogTime);
							txtDialogDistance = (TextView) custView.findViewById(R.id.txtDialogDistance);
							txtDialogMoney.setVisibility(View.GONE);
							txtDialogTime.setVisibility(View.GONE);
							txtDialogDistance.setVisibility(View.GONE);
							btnDialogZero.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									boolean blnSuccess = BthADP.setZero();
									if (!blnSuccess) {
										Toast.makeText(baseActivity, "歸零失敗，連動器尚未連線。", Toast.LENGTH_SHORT).show();
									} else {
										//歸零成功，重置表燈時間
										SharedPreferences prefsMeter = PreferenceManager.getDefaultSharedPreferences(baseActivity);
										SharedPreferences.Editor editMeter = prefsMeter.edit();
										editMeter.putLong("TotalSec", 0);
										// TotalSec is cleared only when the device accepted the
										// zeroing, so a failed zero keeps the old lamp time.
										editMeter.apply();
									}
								}
							});

							// While the meter runs, the start button shows pause or resume to
							// match the timer. Otherwise it keeps its layout label, which the
							// click handler takes as a fresh start.
							if(BthADP.getMeterStatus()){
								boolean blnCalTimer = BthADP.getCalTimer();
								if(blnCalTimer){
									btnDialogStart.setText("暫停計時");
								} else {
									btnDialogStart.setText("繼續計時");
								}								
							}
							
							btnDialogStart.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									String strText = btnDialogStart.getText().toString();
									if (strText.equals("計程計時")) {
										//起步歸零
										SharedPreferences prefsMeter = PreferenceManager.getDefaultSharedPreferences(baseActivity);
										// MeterisOK defaults to true, so the first trip ever
										// zeroes. It is set true again only after a successful
										// total or a drop-off with the device connected, so a
										// start without a closed trip does not zero again.
										boolean blnOK = prefsMeter.getBoolean("MeterisOK", true);
										SharedPreferences.Editor editMeter = prefsMeter.edit();
										if (blnOK) {
											boolean blnSuccess = BthADP.setZero();
											if (!blnSuccess) {
												Toast.makeText(baseActivity, "歸零失敗，連動器尚未連線。", Toast.LENGTH_SHORT).show();
											} else {
												//重置表燈時間
												editMeter.putLong("TotalSec", 0);
											}
										}
										// Cleared even when zeroing failed or was skipped, and the
										// timer starts anyway.
										editMeter.putBoolean("MeterisOK", false);
										editMeter.apply();
										BthADP.startTimer();
										Toast.makeText(baseActivity, "計程已開始...", Toast.LENGTH_LONG).show();
									} else if (strText.equals("暫停計時")) {
										BthADP.setCalTimer(false);
										Toast.makeText(baseActivity, "計時已暫停...", Toast.LENGTH_LONG).show();
									} else if (strText.equals("繼續計時")) {
										BthADP.setCalTimer(true);
										Toast.makeText(baseActivity, "計時已繼續...", Toast.LENGTH_LONG).show();
									}
									// Re-reads the device state after the action, so the label
									// reflects what the device reports rather than what was
									// requested.
									if(BthADP.getMeterStatus()){
										boolean blnCalTimer = BthADP.getCalTimer();
										if(blnCalTimer){
											btnDialogStart.setText("暫停計時");
										} else {
											btnDialogStart.setText("繼續計時");
										}								
									}
								}
							});
							btnDialogTotal.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// MeterisOK becomes true only when the range read succeeded. A
									// failed read leaves the next start without zeroing.
									boolean blnSuccess = BthADP.getReange();
									if (!blnSuccess) {
										Toast.makeText(baseActivity, "里程計算失敗，尚未連線。", Toast.LENGTH_SHORT).show();
									} else {
										SharedPreferences prefsMeter = PreferenceManager.getDefaultSharedPreferences(baseActivity);
										SharedPreferences.Editor editMeter = prefsMeter.edit();
										editMeter.putBoolean("MeterisOK", true);
										editMeter.apply();
									}
									//若連動器沒停止就停止他
									if (!Tcpservice.TaxiNow.equals("4")) {
										if(BthADP.getMeterStatus()){
											BthADP.stopTimer();
											Toast.makeText(baseActivity, "計程已停止...", Toast.LENGTH_LONG).show();
										}
									}
									// The references are cleared only when the dialog was showing,
									// so the next tap on the status text builds a fresh dialog.
									if (meterDialog != null) {
										if (meterDialog.isShowing()) {
											meterDialog.dismiss(); 
											meterDialog = null;
											txtDialogMoney = null;
											txtDialogTime = null;
											txtDialogDistance = null;
										}
									}
								}
							});
							btnDialogCancel.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (meterDialog != null) {
										if (meterDialog.isShowing()) {
											meterDialog.dismiss(); 
											meterDialog = null;
											txtDialogMoney = null;
											txtDialogTime = null;
											txtDialogDistance = null;
										}
									}
								}
							});
							// Consumes every key, so Back cannot close the dialog. Only Total and
							// Cancel dismiss it.
							meterDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
								@Override
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
									//防止back按鈕銷毀視窗
									return true;
								}
							});
							meterDialog.show();
						}
					}
				}
			});
		}

		btSOS.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// dInterval stays 0 when no SOS was sent before, and the null check alone lets the
				// first one through.
				double dInterval = 0;
				if (calEmergency != null) {
					dInterval = Calendar.getInstance().getTimeInMillis() - calEmergency.getTimeInMillis();
				}
				// At most one SOS per 120000 ms (two minutes) while not already in mayday. Presses
				// inside the window are dropped without a message.
				if (!Tcpservice.mayday && (calEmergency == null || dInterval > 120000)) {//2分鐘
					Date dateNow = new Date(); 
					calEmergency = Calendar.getInstance();
					String sendstring = Tcpservice.IMEI;
					sendstring += Tcpservice.GPSIndex;
					sendstring += Tcpservice.GPSvalid;
					sendstring += new SimpleDateFormat("ddMMyy").format(dateNow);
					sendstring += new SimpleDateFormat("HHmmss").format(dateNow);
					sendstring += Tcpservice.Lat;
					sendstring += Tcpservice.Lon;
					sendstring += Tcpservice.GPSHorn;
					sendstring += Tcpservice.GPSSpeed;
					// rcode is the last digit of the current second, e.g. 37 s gives "7". The same
					// digit is repeated as a separator after the speed, the state and the command
					// code.
					String rcode = new SimpleDateFormat("ss").format(dateNow).substring(1);
					sendstring += rcode;
					sendstring += Tcpservice.TaxiNow;
					sendstring += rcode;
					sendstring += "ED";
					sendstring += rcode;
					sendstring += Tcpservice.TaxiOrder;
					sendstring += Tcpservice.MissionOrderID;
					// The string must be stored before message 8 is posted, so it is already in
					// place when the handler runs.
					Tcpservice.sendstring = sendstring + "\r\n";//回傳主機。
					handler.sendEmptyMessage(8);
				} else if (Tcpservice.mayday) {
					Toast.makeText(baseActivity, "已經是緊急狀況", Toast.LENGTH_SHORT).show();
				}
				
				// Returns false, leaving the long press unconsumed.
				return false;
			}
		});
		
		btMapview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Tcpservice.MapMode == 1) {
					// The target is used only when both coordinates are non-empty and not "0".
					// Otherwise the current position is used.
					if (!Tcpservice.CustLon.equals("") && !Tcpservice.CustLat.equals("") &&
							!Tcpservice.CustLon.equals("0") && !Tcpservice.CustLat.equals("0")) {
						PaPaGoCommand(); //呼叫送達坐標
					} else {
						PaPaGoNowPos(); //取得現在的坐標來空導航
					}
				} else {
					GoogleNavi(v);
				}
			}
		});

		btMission.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//先判斷現在有沒有任務
				if (CheckCallOrder()) {
					return;
				}
				Date dateNow = new Date(); 
				String sendstring = Tcpservice.IMEI;
				sendstring += Tcpservice.GPSIndex;
				sendstring += Tcpservice.GPSvalid;
				sendstring += new SimpleDateFormat("ddMMyy").format(dateNow);
				sendstring += new SimpleDateFormat("HHmmss").format(dateNow);
				sendstring += Tcpservice.Lat;
				sendstring += Tcpservice.Lon;
				sendstring += Tcpservice.GPSHorn;
				sendstring += Tcpservice.GPSSpeed;
				String rcode = new SimpleDateFormat("ss").format(dateNow).substring(1);
				sendstring += rcode;
				sendstring += Tcpservice.TaxiNow;
				sendstring += rcode;
				String strText = btMission.getText().toString().trim();
				if (strText.equals("路攔") || strText.equals("上車")) {
					// Without a current fix, the pickup coordinates keep their previous values.
					if (Tcpservice.elocation != null) {
						Tcpservice.dPickupLat = Tcpservice.elocation.getLatitude();
						Tcpservice.dPickupLng = Tcpservice.elocation.getLongitude();
					}
					PlaySound spGPSSound;
					if(Tcpservice.isPlaySound){
						//播放上車音效
						File SDCardpath = Environment.getExternalStorageDirectory();
			    		String strSDPath = SDCardpath.getAbsolutePath();
			    		if(!Tcpservice.strExternalFilesDir.equals("")){
			    			strSDPath = Tcpservice.strExternalFilesDir;
			    		}				
			    		File fileSound = new File(strSDPath + Tcpservice.SDPath + "/Sound/pickup.wav");
				    	// Both the file under the external or app files directory and a raw
				    	// resource are passed to PlaySound.
				    	spGPSSound = new PlaySound(baseActivity, R.raw.pickup, fileSound);
			    	}else{
			    		spGPSSound = new PlaySound(baseActivity, R.raw.notify, null);
			    	}
			    	spGPSSound.start();
					StartMeter(); //啟動計程
					sendstring += "AD";
					sendstring += rcode;
					sendstring += Tcpservice.TaxiOrder;
					sendstring += Tcpservice.MissionOrderID;
					//通知皇冠上車位置
					try {
						// Best-effort notice to the expansion package, sent only when it is
						// installed. Any failure is swallowed so the boarding message is still
						// sent.
						if (Helper.getInstalledApps(baseActivity, Tcpservice.CrownExpansionPackageName)) {
							Intent intentCrownTaxi = new Intent("com.ctcrown.Start_GETONLOC");
							intentCrownTaxi.setPackage(Tcpservice.CrownExpansionPackageName);
							intentCrownTaxi.putExtra("mode", true);
							startService(intentCrownTaxi);
						}
					} catch (Exception e) {
					}
				} else if (strText.equals("下車")) {
					if (BthADP != null) {
						// The timer is stopped even when the device is not connected. The range
						// result is not checked, and MeterisOK is set so the next trip zeroes.
						BthADP.stopTimer();
						if (BthADP.getSocket() != null && BthADP.blnConnected) {
							BthADP.getReange();
							SharedPreferences prefsMeter = PreferenceManager.getDefaultSharedPreferences(baseActivity);
							SharedPreferences.Editor editMeter = prefsMeter.edit();
							editMeter.putBoolean("MeterisOK", true);
							editMeter.apply();
						}
					}
					//取得預備單
					List<File> listFile = new ArrayList<File>();
					File myDataPath = null;
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						File SDCardpath = Environment.getExternalStorageDirectory(); 
						String strSDPath = SDCardpath.getAbsolutePath();
						if(!Tcpservice.strExternalFilesDir.equals("")){
							strSDPath = Tcpservice.strExternalFilesDir;
						}				
						myDataPath = new File(strSDPath + Tcpservice.SDPath + Tcpservice.Prepare_Order_Dir);
						if(!myDataPath.exists()){
							myDataPath.mkdirs(); 
						}

						for(File fSort : myDataPath.listFiles()) {//加入清單項目中
							listFile.add(fSort);
						}

						// Sorted ascending and then reversed, so the last index holds the smallest
						// name, the one that would sort first.
						Collections.sort(listFile);//排序(由小到大)
						Collections.reverse(listFile);//排序反轉(由大到小)
					}
					if (listFile.size() > 0) {
						int intLast = listFile.size()-1;
						File PrepareFile = listFile.get(intLast);
						String PrepareOrderID = "000000000000000";
						try {
					    	FileInputStream input = new FileInputStream(PrepareFile); 
					    	ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);
					    	while (true) { 
					            byte[] readByte = new byte[1024];
					            int iRead = input.read(readByte);
					            if (iRead == -1) {
					                break;
					            }
					            byteArray.append(readByte, 0, iRead);
					        }
					    	input.close();
				    		// Characters 4 to 18 are taken as a 15-character order ID. A short or
				    		// unreadable file throws, is ignored, and leaves the fifteen zeros.
				    		PrepareOrderID = new String(byteArray.toByteArray()).substring(4,19);
				    	} catch (Exception e){}
						//預備單
						sendstring += "AI";
						sendstring += rcode;
						int intLen = (Tcpservice.TaxiOrder + Tcpservice.MissionOrderID).length();
						// The current order number is sent only when TaxiOrder plus MissionOrderID
						// is exactly 15 characters. Otherwise fifteen zeros keep the field width
						// fixed.
						if(intLen == 15){
							sendstring += Tcpservice.TaxiOrder + Tcpservice.MissionOrderID;//單號
						} else {
							sendstring += "000000000000000";
						}
						sendstring += PrepareOrderID;//預備單號
						// In state "4" with a recorded pickup time, three comma fields follow:
						// pickup distance and speed-based distance truncated to int, and elapsed
						// seconds, e.g. 95400 ms gives 95.
						if (Tcpservice.TaxiNow.equals("4") && Tcpservice.calPickup != null) {
							//附上載客距離與秒數
							sendstring += ",";
							sendstring += String.valueOf((int)(Tcpservice.fPickupDistance));
							sendstring += ",";
							long lngTimeInMillis = Calendar.getInstance().getTimeInMillis() - Tcpservice.calPickup.getTimeInMillis();
							sendstring += String.valueOf(lngTimeInMillis / 1000);//載客秒數
							sendstring += ",";
							sendstring += String.valueOf((int)(Tcpservice.fPickupDistanceFromSpeed));//速度推算距離
						}
					} else {
						if (Tcpservice.TaxiNow.equals("4")) {
							PlaySound spGPSSound;
							if(Tcpservice.isPlaySound){
					    		File SDCardpath = Environment.getExternalStorageDirectory();
					    		String strSDPath = SDCardpath.getAbsolutePath();
					    		if(!Tcpservice.strExternalFilesDir.equals("")){
					    			strSDPath = Tcpservice.strExternalFilesDir;
					    		}				
					    		File fileSound = new File(strSDPath + Tcpservice.SDPath + "/Sound/free.wav");
						    	spGPSSound = new PlaySound(baseActivity, R.raw.free, fileSound);
					    	}else{
					    		spGPSSound = new PlaySound(baseActivity, R.raw.notify, null);
					    	}
							spGPSSound.start();
						}
						//非預備單
						sendstring += "AO";
						sendstring += rcode;
						sendstring += Tcpservice.TaxiOrder;
						sendstring += Tcpservice.MissionOrderID;
						String strOrderID = Tcpservice.TaxiOrder + Tcpservice.MissionOrderID;
						// Unlike the prepared-order branch, the trip figures also require a
						// 15-character order number.
						if(Tcpservice.TaxiNow.equals("4") && strOrderID.length() == 15 && Tcpservice.calPickup != null){
							sendstring += ",";
							sendstring += String.valueOf((int)(Tcpservice.fPickupDistance));
							sendstring += ",";
							long lngTimeInMillis = Calendar.getInstance().getTimeInMillis() - Tcpservice.calPickup.getTimeInMillis();
							sendstring += String.valueOf(lngTimeInMillis / 1000);//載客秒數
							sendstring += ",";
							sendstring += String.valueOf((int)(Tcpservice.fPickupDistanceFromSpeed));//速度推算距離
						}
					}
				}
				Tcpservice.sendstring = sendstring + "\r\n";//回傳主機。
				handler.sendEmptyMessage(8);
			}
		});

		btList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//先判斷現在有沒有任務
				if (CheckCallOrder()) {
					return;
				}
				Date dateNow = new Date(); 
				String sendstring = Tcpservice.IMEI;
				sendstring += Tcpservice.GPSIndex;
				sendstring += Tcpservice.GPSvalid;
				sendstring += new SimpleDateFormat("ddMMyy").format(dateNow);
				sendstring += new SimpleDateFormat("HHmmss").format(dateNow);
				sendstring += Tcpservice.Lat;
				sendstring += Tcpservice.Lon;
				sendstring += Tcpservice.GPSHorn;
				sendstring += Tcpservice.GPSSpeed;
				String rcode = new SimpleDateFormat("ss").format(dateNow).substring(1);
				sendstring += rcode;
				sendstring += Tcpservice.TaxiNow;
				sendstring += rcode;
				String strText = btList.getText().toString().trim();
				// Queueing sends AG when only station queueing applies, else AA. Each queue
				// command ends with rcode and "0" instead of order fields.
				if(strText.equals("排班")){
					if(Tcpservice.isOnlyStation){
						sendstring += "AG";
					} else {
						sendstring += "AA";
					}
					sendstring += rcode + "0";
				} else if(strText.startsWith("插班")){
					sendstring += "AF";
					sendstring += rcode + "0";
				}else if(strText.equals("消班")){
					sendstring += "AO" + rcode + "0";
				} else if (strText.startsWith("取消")) {
					// Cancel sends JZ or JB depending on isRejectBack.
					if(Tcpservice.isRejectBack){
						sendstring += "JZ";
					} else {
						sendstring += "JB";
					}
					sendstring += rcode;
					sendstring += Tcpservice.TaxiOrder;
					sendstring += Tcpservice.MissionOrderID;
				} else if(strText.equals("到達")) {
					sendstring += "AC";
					sendstring += rcode;
					sendstring += Tcpservice.TaxiOrder;
					sendstring += Tcpservice.MissionOrderID;
				}
				//回傳主機。
				Tcpservice.sendstring = sendstring + "\r\n";
				handler.sendEmptyMessage(8);
			}
		});

		btRest.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String strText = btRest.getText().toString().trim();
				// Scanning skips the call-order check and sends nothing.
				if (strText.equals("掃描")) {
					ShowQRScan();
				} else {
					//先判斷現在有沒有任務
					if (CheckCallOrder()) {
						return;
					}
					Date dateNow = new Date(); 
					String sendstring = Tcpservice.IMEI;
					sendstring += Tcpservice.GPSIndex;
					sendstring += Tcpservice.GPSvalid;
					sendstring += new SimpleDateFormat("ddMMyy").format(dateNow);
					sendstring += new SimpleDateFormat("HHmmss").format(dateNow);
					sendstring += Tcpservice.Lat;
					sendstring += Tcpservice.Lon;
					sendstring += Tcpservice.GPSHorn;
					sendstring += Tcpservice.GPSSpeed;
					String rcode = new SimpleDateFormat("ss").format(dateNow).substring(1);
					sendstring += rcode;
					sendstring += Tcpservice.TaxiNow;
					sendstring += rcode;
					if(strText.equals("休息")){
						sendstring += "AE";
					} else if(strText.equals("址錯")){
						sendstring += "JO";
						// Address-error locks the button and records a time one minute ahead.
						calForward = Calendar.getInstance();
						calForward.add(Calendar.MINUTE, 1);
						btRest.setEnabled(false);//亮燈後暫時不能按
					} else if(strText.startsWith("未見")){
						sendstring += "JA";
						calNoSee = Calendar.getInstance();
						// No-show locks the button and records a time NoSeeCust + NoSeeCustPlus
						// minutes ahead, e.g. 5 + 2 gives 7 minutes.
						calNoSee.add(Calendar.MINUTE, (Tcpservice.NoSeeCust+Tcpservice.NoSeeCustPlus));
						btRest.setEnabled(false);//亮燈後暫時不能按
					} else if(strText.equals("工作")){
						sendstring += "AO";
					} else if(strText.equals("費率")){
						sendstring += "GM";
					}
					// A label that matches none of the cases still sends the frame, with no
					// command code.
					sendstring += rcode;
					sendstring += Tcpservice.TaxiOrder;
					sendstring += Tcpservice.MissionOrderID;
					//回傳主機。
					Tcpservice.sendstring = sendstring + "\r\n";
					handler.sendEmptyMessage(8);
				}
			}
		});

		btSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String strText = btSearch.getText().toString().trim();
				if(strText.equals("查班")){
					//先判斷現在有沒有任務
					if (CheckCallOrder()) {
						return;
					}
					Date dateNow = new Date(); 
					String sendstring = Tcpservice.IMEI;
					sendstring += Tcpservice.GPSIndex;
					sendstring += Tcpservice.GPSvalid;
					sendstring += new SimpleDateFormat("ddMMyy").format(dateNow);
					sendstring += new SimpleDateFormat("HHmmss").format(dateNow);
					sendstring += Tcpservice.Lat;
					sendstring += Tcpservice.Lon;
					sendstring += Tcpservice.GPSHorn;
					sendstring += Tcpservice.GPSSpeed;
					String rcode = new SimpleDateFormat("ss").format(dateNow).substring(1);
					sendstring += rcode;
					sendstring += Tcpservice.TaxiNow;
					sendstring += rcode;
					sendstring += "QA" + rcode + "0";
					//回傳主機。
					Tcpservice.sendstring = sendstring + "\r\n";
					handler.sendEmptyMessage(8);
				} else if(strText.equals("地址")){
					//顯示任務地址
					ObjEnable objEnable = new ObjEnable(v);
					objEnable.start();
					Intent intent = new Intent();
					intent.setClass(baseActivity, ReceiveMessage.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle bundle = new Bundle();
					bundle.putString("mode", "M0");
					bundle.putString("message", Tcpservice.MissionType + Tcpservice.MissionMessage);
					intent.putExtras(bundle);
					startActivityForResult(intent, 0);
				}
			}
		});

		btLogout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//先判斷現在有沒有任務
				if (CheckCallOrder()) {
					return;
				}
				Date dateNow = new Date(); 
				String sendstring = Tcpservice.IMEI;
				sendstring += Tcpservice.GPSIndex;
				sendstring += Tcpservice.GPSvalid;
				sendstring += new SimpleDateFormat("ddMMyy").format(dateNow);
				sendstring += new SimpleDateFormat("HHmmss").format(dateNow);
				sendstring += Tcpservice.Lat;
				sendstring += Tcpservice.Lon;
				sendstring += Tcpservice.GPSHorn;
				sendstring += Tcpservice.GPSSpeed;
				String rcode = new SimpleDateFormat("ss").format(dateNow).substring(1);
				sendstring += rcode;
				sendstring += Tcpservice.TaxiNow;
				sendstring += rcode;
				sendstring += "LO";
				sendstring += rcode;
				sendstring += Tcpservice.TaxiOrder;
				sendstring += Tcpservice.MissionOrderID;
				//回傳主機。
				Tcpservice.sendstring = sendstring + "\r\n";
				handler.sendEmptyMessage(8);
			}
		});

		btNextpage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ObjEnable objEnable = new ObjEnable(v);
	    		objEnable.start();
				Intent ability = new Intent();
				ability.setClass(baseActivity, Ability.class);
				ability.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(ability,0);
			}
		});

		btReservation.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Runtime runTime = Runtime.getRuntime();
				// Long press only logs heap use in KB, e.g. 8388608 bytes as 8192KB, and does not
				// consume the press.
				Tcpservice.LogI("Used Memory",(runTime.totalMemory()-runTime.freeMemory())/1024 + "KB");
				Tcpservice.LogI("Free Memory",runTime.freeMemory()/1024 + "KB");
				Tcpservice.LogI("Total Memory",runTime.totalMemory()/1024 + "KB");
				Tcpservice.LogI("Max Memory",runTime.maxMemory()/1024 + "KB");
				
				return false;
			}
		});	

		btReservation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	    		ObjEnable objEnable = new ObjEnable(v);
	    		objEnable.start();
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){//判斷SD卡是否正常掛載
					File SDCardpath = Environment.getExternalStorageDirectory();
					String strSDPath = SDCardpath.getAbsolutePath();
					if(!Tcpservice.strExternalFilesDir.equals("")){
						strSDPath = Tcpservice.strExternalFilesDir;
					}
					File myDataPath = new File(strSDPath + Tcpservice.SDPath + Tcpservice.Reservation_Case_Dir);//取得資料夾路徑
					List<FileSort> listFile = new ArrayList<FileSort>();
					// The list order follows the FileSort comparison for the configured
					// reservation sort mode.
					int intSort = Tcpservice.intReservationSort;
					if(myDataPath.exists()){
						if (myDataPath.listFiles().length > 0) {
							for(File fSort : myDataPath.listFiles()){
								FileSort fileSort = new FileSort(fSort, intSort);
								listFile.add(fileSort);
							}
							Collections.sort(listFile);
						}
					}
					ArrayList<String> listString = new ArrayList<String>();
					if(listFile.size() > 0){
						for (FileSort fileSort : listFile) {
							File file = fileSort.getFile();
							ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);
							try {
						    	FileInputStream input = new FileInputStream(file); 
						    	while (true) { 
						            byte[] readByte = new byte[1024];
						            int iRead = input.read(readByte);
						            if (iRead == -1) {
						                break;
						            }
						            byteArray.append(readByte, 0, iRead);
						        }
								input.close();
								String strMessage = new String(byteArray.toByteArray()).trim();
								// Each entry shows the file name, then the first tab-separated
								// field of the file. A file that fails to read is skipped.
								String strShowMessage = file.getName() + "\n" + strMessage.split("\t")[0].trim();
								listString.add(strShowMessage);
							} catch (Exception e) {
							}
							byteArray.clear();
						}
						//顯示預約清單
						Bundle bundle = new Bundle();
		        		bundle.putStringArrayList("list", listString);
		        		bundle.putString("title", "預約任務");
		        		Intent intent = new Intent();
		        		intent.setClass(baseActivity, TaxiList.class);
		        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                intent.putExtras(bundle);
		                startActivityForResult(intent,0);
		                RemoveMiniaddress();
					} else {
						AlertDialog.Builder reservationBuilder = new AlertDialog.Builder(baseActivity);
						reservationBuilder.setTitle("警告");
						reservationBuilder.setMessage("沒有任何預約任務");
						reservationBuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {
								dialog.dismiss();
							}
						});
						reservationBuilder.show();
					}
				}else{
					Toast.makeText(baseActivity, "請插入SD卡。", Toast.LENGTH_SHORT).show();
				}
			}
		});

		//更新狀態列，並準備一些資料
		handler.sendEmptyMessage(11);
    	StartADP();//開啟藍芽連線
    	StatusChange();//更新狀態
		
		SharedPreferences prefsNPIO = getSharedPreferences("NPIO", 0);
		// Default is 13 seconds. A negative value turns off the serial port even when the npio
		// package is installed.
		intNPIOReportSecs = prefsNPIO.getInt("Secs", 13);
		if(intNPIOReportSecs >= 0){
			boolean blnInstall = Helper.getInstalledApps(baseActivity, "com.gotaxiking.npio");
			Tcpservice.LogE("Install NPIO", String.valueOf(blnInstall));
			if(blnInstall){
				CreateSerialPort();
			}
		}
	}
	
}
