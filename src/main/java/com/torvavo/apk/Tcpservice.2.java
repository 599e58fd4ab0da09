package com.torvavo.apk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.torvavo.apk.activity.MainView;
import com.torvavo.helper.Helper;
import com.torvavo.obj.NotifyValue;
import com.torvavo.thread.OBDThread;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Calendar;

public class Tcpservice extends Service{

	public static boolean isTTS = true;
	public static Socket ClientSocket = null;
	LocationManager locationManager = null;
	public static Calendar CalCheck = Calendar.getInstance();
	public static String Lat = "25031077";
	public static String Lon = "121335819";
	public static float distance = 0;

	public static String GPSvalid = "0";
	public static String GPSSpeed = "0000";
	public static String GPSHorn = "0000";

	public static Calendar calReport = Calendar.getInstance();
	public static int ConnectCheckTime = 130;
	public static Location mlocation = null, elocation = null; // mlocation , elocation : startLocation , endLocation
	public static Handler handler = null;
	public static boolean isServiceRunning = false;
	public static OBDThread obdThread = null;
	public static boolean isOBDReport = false;
	public static int intMiniAddressLINE = 3;
	public static boolean blnHistorySaveExternalFilesDir = false;
	public static String strExternalFilesDir = "";
	
	public static boolean blnConnectedWifi=false;//Whether the device is connected to Wi-Fi.
	public static Calendar calScreen=Calendar.getInstance();	
	public static String PLAY_TTS="com.torvavo.play_tts";
	public static String Oil_GET = "com.gotaxiking.oilget";
	public static String Oil_SEND = "com.gotaxiking.oilsend";
	public static String OBD_GET = "com.gotaxiking.obdget";
	public static String OBD_SEND = "com.gotaxiking.obdsend";
	public static String[] strOilArray = {"", "", "", ""};
	

	boolean isAddGPS_Event = false;
	NotificationManager notificationManager = null;
	TextToSpeech TTS = null;
	String STX = Character.toString((char) 2);
	final static Object OBDObj = new Object();

	Button bt1 = null;
	Button bt2 = null;
	Button bt3 = null;
	Button bt4 = null;
	Button bt5 = null;
	Button bt6 = null;
	Button bt7 = null;
	Button bt8 = null;
	TextView txtD1Distance = null;
	TextView txtDoubleClick = null;
	TextView txtMissionMessage = null;
	TextView txtMissionType = null;
	TextView txtReportTimeout = null;
	LinearLayout missionLinearlayout = null;
	View missionView = null;
	String strMissionTimeoutKey = "";
	String[] strMinsArray = null;
	String strMissionLon = "";
	String strMissionLat = "";
	boolean blnDoubleClick = false;
	int intDoubleClick = -1;
	private Runnable DoubleClickRunnable = new Runnable() {
		public void run() {
			blnDoubleClick = true;
			intDoubleClick = -1;
			txtDoubleClick.setText("螢幕鎖定中，請雙擊");
		}
	};
	String strDataTemp = "";
	boolean blnD2StatusError = false;
	PickUpTimeout pickupTimeout = null;
	Timeout timeOut = null;
	View miniAddress = null;
	PowerManager.WakeLock wakeLock = null;

	// Answers OBD and oil data requests from other components.
	private BroadcastReceiver Yzuedu_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			if (strAction.equals(OBD_GET)) {
				if (obdThread != null) {
					String[] strOBDArray = obdThread.getobdiidata2();
					if (strOBDArray != null) {
						Intent it = new Intent();
						it.setAction(OBD_SEND);
						Bundle bd = new Bundle();
						bd.putStringArray("getobdiidata2", strOBDArray);
						it.putExtras(bd);
						context.sendBroadcast(it);
					}
				}
			} else if (strAction.equals(Oil_GET)) {
				Bundle bd = new Bundle();
				bd.putStringArray("OilArray", strOilArray);
				Intent it = new Intent();
				it.setAction(Oil_SEND);
				it.putExtras(bd);
				context.sendBroadcast(it);
			}
		}
	};
	Toast toast = null;

	private BroadcastReceiver wifiStatus_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			try {
				if (action.equals("android.net.wifi.STATE_CHANGE")) {
					WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
					NetworkInfo.State state = networkInfo.getState();
					if (state == NetworkInfo.State.CONNECTED) {
						LogE("Wifi", "Connected");
						blnConnectedWifi = true;
					} else if (state == NetworkInfo.State.DISCONNECTED) {
						LogE("Wifi", "is Connected from wifi ? " + String.valueOf(blnConnectedWifi));
						LogE("Wifi", "Disconnected, is wifi open ? " + wifiManager.isWifiEnabled());
						blnConnectedWifi = false;
					}
				}
			} catch (Exception e) {}
		}
	};

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		Create();
		LogE("Tcpservice", "Start.");
		
		//通知
		int intIcon = R.drawable.app_logo;
        int intSmallIcon = R.drawable.applogo_bar;
        if (Build.VERSION.SDK_INT >= 21) {
            intSmallIcon = R.drawable.applogo_bar_black;
        }
        AddServiceNotify(intIcon, intSmallIcon);

        SharedPreferences spTaxiKing = Tcpservice.this.getSharedPreferences("TaxiKing", MODE_PRIVATE);
        intMiniAddressLINE = spTaxiKing.getInt("MiniAddressLINE", intMiniAddressLINE);
        if (blnHistorySaveExternalFilesDir) {
            strExternalFilesDir = getExternalFilesDir(null).getAbsolutePath();
        }
		super.onCreate();
	}
	
	
	// The function of adding a running notification.
	private void AddServiceNotify(int intIcon, int intSmallIcon) {
        try {
            Intent shortCutIntent = new Intent(Intent.ACTION_MAIN);
            ComponentName componentName = new ComponentName(this, MainView.class);
            shortCutIntent.setComponent(componentName);
            shortCutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            shortCutIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            shortCutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortCutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            PendingIntent appIntent = PendingIntent.getActivity(this, 0, shortCutIntent, 0);

            String strID = "default";
            NotificationCompat.Builder mBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder = new NotificationCompat.Builder(this, strID);
                NotificationChannel notificationChannel = new NotificationChannel(strID, "Service", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("");
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setShowBadge(false);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                mBuilder = new NotificationCompat.Builder(this);
            }
            mBuilder.setSmallIcon(intSmallIcon);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), intIcon);
            mBuilder.setLargeIcon(bitmap);
            final String strAppName = this.getResources().getString(R.string.app_name);
            mBuilder.setContentIntent(appIntent);
            mBuilder.setTicker("歡迎使用，" + strAppName + "。");
            mBuilder.setContentTitle(strAppName);
            mBuilder.setContentText("運行中。");

            Notification myNotification = mBuilder.build();
            myNotification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            startForeground(NotifyValue.APP_Running, myNotification);
        } catch (Exception e) {}
    }
	
	@Override
	public void onDestroy() {
        LogE("OnDestroy", "Destroy");
        Destory();

        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {}
        super.onDestroy();
    }
	
	private void AddGPSNotify(String strText,int intImageSource){
		try
		{
			String strID = "default";
			NotificationCompat.Builder mBuilder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				mBuilder = new NotificationCompat.Builder(this,strID);
				NotificationChannel notificationChannel=new NotificationChannel(strID,"GPS",NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.setDescription("");
				notificationChannel.enableLights(false); 
				notificationChannel.enableVibration(false);
				notificationChannel.setShowBadge(false);
				NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(notificationChannel);
			}else{
				mBuilder = new NotificationCompat.Builder(this);
			}
			Intent resultIntent = new Intent();
	        PendingIntent pendingIntent  = PendingIntent.getActivity(this, 0,resultIntent, 0);
	        mBuilder.setContentIntent(pendingIntent);  
		    mBuilder.setContentTitle("GPS");
		 	mBuilder.setContentText(strText);
		 	mBuilder.setSmallIcon(intImageSource);
		 	Bitmap bitmap=BitmapFactory.decodeResource(getResources(), intImageSource);
		 	mBuilder.setLargeIcon(bitmap);

		 	Notification notification = mBuilder.build();
	        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR ;
	        if(notificationManager==null){
	        	notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        }
	        notificationManager.notify(NotifyValue.LOCATION_STATUS, notification);

		}catch(Exception e){}
		
		
		
	}
	private LocationListener mlocationlistener = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (location != null)
			{
				LocationChange lc = new LocationChange(Tcpservice.this, location);
				lc.start();	
			}
		}		

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private void AddGPS() {
		if (isAddGPS_Event == false) {
			int lat_part , lon_part;
			Location lastlocation = null;
			try {
				if (locationManager == null) {
					locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE);
				}
                // 先取 GPS 位置
                if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
                    lastlocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                // 無法取得則取 網路位置
                else if (locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
                    lastlocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
				// 找不到定位?
				if (lastlocation == null) {
					AddGPSNotify("定位中...",R.drawable.onebit_37);
				} else {
					boolean BlnisMockLock=false;
					boolean BlnisMockOn=false;
					String strMsg="";
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
						// 是否為模擬位置?
						BlnisMockLock=lastlocation.isFromMockProvider();
					}else{
						BlnisMockOn=Helper.isMockSettingsON(this);
					}
					
					if (BlnisMockLock==true || BlnisMockOn==true) {
						GPSvalid = "3"; // GPS 有定位，收到模擬位置資料
						if(BlnisMockLock==true){
							strMsg+="GPS點位為模擬位置...";
						}
						if(BlnisMockOn==true){
							strMsg+="請關閉GPS模擬位置...並重開程式";
						}
						if(strMsg.equals("")==false){
							ToastCustom(strMsg);
						}
					} else {
						GPSvalid = "2"; // GPS 有定位，收到定位資料
					}
					
					mlocation = lastlocation;

					lat_part = (int) mlocation.getLatitude();
					 lat_part = lat_part * 1000000 + (int) ((mlocation.getLatitude() - lat_part) * 60 * 10000); // 換算格式
					String llat = String.valueOf(lat_part);
					
					lon_part = (int) mlocation.getLongitude();
					lon_part = lon_part * 1000000 + (int) ((mlocation.getLongitude() - lon_part) * 60 * 10000); // 換算格式
					String llon = String.valueOf(lon_part);
					for (; llat.length() < 8;) {
						llat = llat + "0";
					}
					for (; llon.length() < 9;) {
						llon = llon + "0";
					}
					Lat = llat.substring(0, 8);
					Lon = llon.substring(0, 9);
					int gspSpeed = (int) (mlocation.getSpeed() * 10); // 格式換算
					int gspHorn = (int) (mlocation.getBearing() * 10); // 格式換算
					String gspspeed = String.valueOf(gspSpeed);
					String gsphorn = String.valueOf(gspHorn);
					for (; gspspeed.length() < 4;) {
						gspspeed = "0" + gspspeed;
					}
					for (; gsphorn.length() < 4;) {
						gsphorn = "0" + gsphorn;
					}
					GPSSpeed = gspspeed.substring(0, 4);
					GPSHorn = gsphorn.substring(0, 4);
				}
			} catch (Exception e) {
			}
			
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))// 有啟用GPS
			{
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, (float) 10, mlocationlistener);
				isAddGPS_Event = true;
			} else {
				// 沒有啟用GPS
				Thread addGPS_Event = new Thread(new Runnable() {
					public void run() {
						while (isAddGPS_Event == false && isServiceRunning == true) {
							handler.post(new Runnable() {
								public void run() {
									try {
										if (locationManager == null) {
											locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
										}
										if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
											locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, (float) 10, mlocationlistener);
											isAddGPS_Event=true;
										} 
									} catch (Exception e) {
									}
								}
							});
							try {
								Thread.sleep(5000);
							} catch (Exception e) {
							}
						}
						LogI("Add Event", "End");
					}
				});
				addGPS_Event.start();
			}
		}
	}
	
	public static void ScreenOn(final Context context){
		new Thread(new Runnable(){
			public void run() {
				float second=Calendar.getInstance().getTimeInMillis()-calScreen.getTimeInMillis();
				if(second <1000){
					try{
						Thread.sleep(1000-(int)second);	
					}catch(Exception e){}
				}
				Intent it=new Intent(BaseActivity.strScreenOn);
				context.sendBroadcast(it);
			}
		}).start();
		
	}
	public static void ScreenOff(final Context context){
		new Thread(new Runnable(){
			public void run() {
				float second=Calendar.getInstance().getTimeInMillis()-calScreen.getTimeInMillis();
				if(second <1000){
					try{
						Thread.sleep(1000-(int)second);	
					}catch(Exception e){}
				}
				Intent it=new Intent(BaseActivity.strScreenOff);
				context.sendBroadcast(it);
				
			}
		}).start();
		
	}
	
	private void SpeakTTS(String value) {
			try{
				if (isTTS == false) { return; }
				if (TTS != null)
				{
					if (TTS.isSpeaking()) // 正在播放通知，則停止
					{
						TTS.stop();
					}
					value=value.replaceAll(" ", ",");// 取代空白
					if (android.os.Build.VERSION.SDK_INT >= 21)
					{
						TTS.speak(value, TextToSpeech.QUEUE_FLUSH, null, null);
					}
					else{
						TTS.speak(value,TextToSpeech.QUEUE_FLUSH, null);
					}
					LogI("Play TTS", value);
				}
			}catch(Exception e){
				LogI("Play TTS",e.getMessage());
			}
	}
	
	private void StopTTS() {
		try{
			if (isTTS == false) { return; }
			if (TTS != null)
			{
				TTS.stop();
			}
		}catch(Exception e){LogI("Stop TTS",e.getMessage());}
	}
	
	public static void PlayTTS(Context context, String strTTSText){
		if (isTTS == true) {
			try {
				Intent it = new Intent();
				it.setAction(PLAY_TTS);
				Bundle bd = new Bundle();
				bd.putString("TTSText", strTTSText);
				it.putExtras(bd);
				context.sendBroadcast(it);
			} catch (Exception e) {}
		}
	}
		
	public static synchronized void sendOutputStream(final OutputStream output,byte[] writeByte){
		if(output == null || writeByte==null){return;}
		String strMessage=new String(writeByte).trim();
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) { //Currently on UI Thread
			strMessage="Main Thread " + strMessage ;
			
			final byte[] byteSend=writeByte;
			new Thread(new Runnable(){
				public void run() {
					try {
						output.write(byteSend);
					} catch (Exception e1) {}
				}
			}).start();
		} else {
			strMessage="Not Main Thread " + strMessage ;
			try {
				output.write(writeByte);
			} catch (Exception e) {}
		}
		LogE("sendOutputStream",strMessage);
	}

	public static synchronized void sendToServer(String strCommand) {
		if (strCommand == null || strCommand.equals("")) {
			return;
		}
		strCommand = strCommand.trim();
		if (GPSvalid.equals("0") == false && GPSvalid.equals("3") == false && GPSvalid.equals("4") == false) {
			GPSvalid = "2";
		}
		calReport = Calendar.getInstance();
		if (elocation != null) {
			mlocation = elocation;
		}
		distance = 0;

		if (obdThread != null && MainView.blnLogin && isOBDReport == true) {
			synchronized (OBDObj) {
				String strOBDData = obdThread.getData();
				if (strOBDData.equals("") == false) {
					String STX = Character.toString((char) 2);
					strCommand += STX + strOBDData + STX;
					LogE("OBD Data", strOBDData);
				}
			}
		}
		try {
			if (ClientSocket != null && ClientSocket.isClosed() == false) {
				String strSend = strCommand;
				if (strSend.endsWith("\r\n") == false) {
					strSend += "\r\n";
				}
				OutputStream mOS = ClientSocket.getOutputStream();// 連接輸出流
				sendOutputStream(mOS, strSend.getBytes());
			}
		} catch (Exception e) {
			LogE("SendExcetpion", e.toString() + e.getMessage());
			try {
				CalCheck.add(Calendar.SECOND, -1 * ConnectCheckTime); // 傳送失敗,連線檢查時間往前設,視為連線逾時
			} catch (Exception ee) {};
		}
	};

}
