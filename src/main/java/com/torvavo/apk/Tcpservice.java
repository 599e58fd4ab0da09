package com.torvavo.apk;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.torvavo.apk.activity.DualMsg;
import com.torvavo.apk.activity.MainView;
import com.torvavo.apk.activity.ReceiveMessage;
import com.torvavo.helper.AppConfig;
import com.torvavo.helper.Helper;
import com.torvavo.obj.AESHelper;
import com.torvavo.obj.ByteArrayBufferObj;
import com.torvavo.obj.DistanceCall;
import com.torvavo.obj.MissionObj;
import com.torvavo.obj.NotifyValue;
import com.torvavo.obj.ObjEnable;
import com.torvavo.obj.SystemMemory;
import com.torvavo.thread.BluetoothADP;
import com.torvavo.thread.KillService;
import com.torvavo.thread.OBDThread;
import com.torvavo.thread.PlaySound;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/*
 * Shared configuration fields, status flags and broadcast receivers of the
 * service, plus a small thread that watches the GPS provider.
 */
/**
 * Background service that keeps the server socket, the latest GPS fix and the report state in
 * static fields, so MainView and the worker threads below all read and write the same values.
 */
/**
 * Android service holding one TCP link to the server. Connection state lives in static fields, so
 * it is shared by the service threads and other classes.
 */
@SuppressLint("Wakelock")
public class Tcpservice extends Service {
	public static String Version = "v8.5.5";	//自訂APK版本字串
	public static boolean isDebug = false;


    public static String[] FeeDirArray = {"/History_ActualTaxiFee/","/History_BillTaxiFee/"};


	public static String History_Order_Dir = "/History_Order/";
	public static String History_Message_Dir = "/History_Message/";
	public static String History_Payment_Dir = "/History_Payment/";
	public static String Reservation_Case_Dir = "/Reservation_Case/";
	public static String Prepare_Order_Dir = "/Prepare_Order/";


	public static String CallNo = "";
	public static boolean isTTS = true;
	public static boolean isPort = true;
	public static Socket ClientSocket = null;	//TCP/IP Socket物件
	public static boolean Connected = false;	//Socket是否連線成功
	public static String TaxiNow = "6";
	public static boolean Taxiemergent = false;

	public static String TaxiOrder = "0";
	public static String MissionOrderID = "";
	public static String MissionType = "";
	public static String MissionMessage = "";
	public static Calendar CalCheck = Calendar.getInstance();	//用於計算連線檢查的訊號間隔
	public static String MissionFileName = "";
	public static String CustLon = "";
	public static String CustLat = "";

	public static String IMEI = "";

	public static int StationOrderDefault = 3;
	public static int CancelMission = 3;
	public static int NoSeeCustMode = 0;
	public static int NoSeeCust = 1;
	public static int NoSeeCustPlus = 2;

	public static String sendstring = "";	//送出字串的待送字串
	public static String Lat = "25031077";
	public static String Lon = "121335819";

	public static boolean blnSending = false;	//是否有當次送出要回報的電文

	public static int ZoomLV = 17;

	public static String ServationTaxiOrder = "";
	public static String ServationMissionOrderID = "";
	public static String ServationMissionType = "";
	public static String ServationMissionMessage = "";
	public static String ServationCustLon = "";
	public static String ServationCustLat = "";
	public static String ServationEndLon = "";
	public static String ServationEndLat = "";
	public static String ServatioOrderFileName = "";
	public static float distance = 0f;

	public static int BatteryStatus = 0;
	public static int BatteryNum = 0;
	public static int BatteryHealth = 0;

	public static boolean mayday = false;

	public static int MessageMax = 200;
	public static int OrderMax = 200;


	public static MediaPlayer mPlayer = null;
	public static String resendstring = "";	//重送字串(斷線時)
	public static String GPSvalid = "0";
	public static String GPSSpeed = "0000";
	public static String GPSHorn = "0000";
	public static int GPSIndex = 0;
	public static int CallMin = 0;
	public static String D1OrderID = "";
	public static String D1Status = "";
	public static final Object soundObj = new Object();

	public static Calendar calReport = Calendar.getInstance();


	public static int Resumetime = 30;
	public static int ResumeTime0 = 30;
	public static int ResumeTime1 = 30;
	public static int ResumeTime2 = 30;
	public static int ResumeTime3 = 30;
	public static int ResumeTime4 = 30;
	public static int ResumeTime5 = 60;
	public static int ResumeTime6 = 60;
	public static int ResumeTime7 = 30;
	public static int ResumeTime8 = 30;
	public static int ResumeTime9 = 5;
	public static int ReSendTimes = 3;
	public static int BatteryReport = 30;
	public static int ScreenWidth = 0;
	public static int ScreenHeight = 0;

	public static boolean isInputOrder = false;
	public static String APN = "";
	public static String IP = "20300011300105106";
	public static String IP2 = "20300011300205106";
	public static String IP3 = "";
	public static String IP4 = "";
	public static String UpdateHost = "ftp.update.example";	// UpdateCheck's FTP host
	public static int FTPPort = 21;	// port of the FTP hosts (update, FU/FD)
	public static String ADPAddress = "";
	public static int MapMode = 0;
	public static boolean isVibrator = false;
	public static boolean isMiniAddress = true;
	public static boolean isAutoNavi = false;
	public static int Day_and_NightMode = 0;

	public static String Reportstring = "空班,要求插班,議錯價,再繞一圈,往前停車,往後停車,要求改派,請求協助,拒絕長途,願接長途,拋錨,道路中斷,載不下,車禍無傷,車禍人傷,是,否";
    /**
     * Comma-separated three-digit minute values, eight entries. A 000 entry leaves its button
     * hidden.
     */
    public static String min1        = "003,005,007,000,010,015,000,000";
    public static String min2        = "005,010,015,000,020,030,000,000";
	public static int ConnectCheckTime = 130;	//訊號間隔超過此秒數即重新連線
	public static int MaxReportTime = 300;
	public static int SystemReportTime = -1;
    public static String MissionNotifyTime = "12;12;12;12;12";
	public static int AltMsgTimeout = 12;
	/**
	 * Held by SendGPS while it builds and sends a report, so that only one report frame is
	 * assembled at a time.
	 */
	public static final Object sendlockObj = new Object();
	public static String SDPath = "/派車王2";
	public static String DeviceName = "Android";
	public static boolean isUseWifi = true;	//是否使用與設定WiFi連線
	public static BluetoothADP BthADP = null;
	public static int SendFaliedTimes = 0;
	public static double TireSize = 0.2;
	public static boolean isShowReang = false;
	public static boolean isCloseGSM = false;
	public static boolean isInputActualTaxiFee = false;
	public static boolean isReverse = false;

	public static Location mlocation = null;	// mlocation , elocation : startLocation , endLocation
	public static Location elocation = null;
	public static Handler handler = null;	// 執行緒回到主線程中
	public static boolean isGetValues = false;
	public static List<Bundle> listHighway = new ArrayList<Bundle>();
	public static boolean isReconnectCloseGSM = false;	//斷線時是否先關閉GSM
	public static String StationName = "";
	public static String ActualTaxiFee = "車金";
	public static String BillTaxiFee = "請款";

	public static boolean isPlaySound = true;
	public static boolean isPlaySoundLoop = true;

	public static boolean isWakeup = true;
	public static boolean isForwardCanCancel = false;
	public static boolean isServiceRunning = false;	//服務是否執行中
	public static boolean isOnlyStation = false;
	public static boolean isQRScan = false;

	public static OBDThread obdThread = null;
	public static boolean isOBDReport = false;
	public static boolean isShortDispatch = false;

	public static int STORAGE_PERCENT = -1;
	public static String STORAGE_STATUS = "";

	public static int intReservationSort = 0;
	
	public static int intStationCancelSecs = 3;
	
	public static boolean isOtherFunction = true;
	
	public static boolean isMiniAddrAddService = false;
	public static boolean isShowCallDistance = true;
	public static boolean isNetworkOverRangeClose = false;
	
//	皇冠
	public static String CrownExpansionPackageName = "com.ctcrown.ctelectroniclottery";
	public static String CrownExpansionPackageNameClassName = "com.ctcrown.ctelectroniclottery.LoginMain";
	
	public static Calendar calCallDispatch = null;
	
//	待派車時間 (秒)
	public static int intWaitDispatchSecs = 3;
	
//	其他能力開關
	public static String OtherAbilitySwitch = "";
	public static String TaiShimPOS = "台新mPOS";
	public static String EasyCard = "悠遊卡";
	public static String IPass = "一卡通";
	public static String OnlinePay = "電子支付";

//	乘客要退時狀態
	public static boolean isRejectBack = false;
	
//	預約訂單 (分鐘)
	public static int ReservationMins = 40;
	
//	派單目標 (經緯度)
	public static double dPickupLat = 25.041568;
	public static double dPickupLng = 121.54403;
	
	/**
	 * Besides enabling the 11 s IMEI wait before login, this also skips the device ID lookup.
	 */
	public static boolean blnGetIMEI = false;	//是否啟用判斷IMEI已取得狀態

	public static List<DistanceCall > listDistanceCall = new ArrayList<DistanceCall >();
	
	public static int intCallMinsEnableMillisSecs = 1000;
	
	public static float fPickupDistance = 0F;

    public static float fPickupDistanceFromSpeed = 0F;

	public static Calendar calPickup = null;


    public static boolean blnPrintOrder = false;

    public static boolean blnInputFleetCode = false;	//是否送出FleetCode

    public static String strMTPCarGrade = "";

    public static double dTaxiBasicFee = 0D;
    public static double dTaxiBasicDistance = 0D;

    public static double dTaxiUnitFee = 0D;
    public static double dTaxiUnitDistance = 0D;

    public static double dTaxiFeeTopFactor = 0D;
    public static double dTaxiFeeBottomFactor = 0D;
    
    public static double dCallTaxiFee = 0D;
    
    public static int intExtraDispatchTimes = 0;
    public static int intDispatchInterval = 0;
    
    public static String DestAddr = "";
    public static String DestLatLng = "";
   
	public static boolean isMeterFactor = false;
	
	public static int intBackToStationMins = 0;
	public static int intDriverCancelBackToStationMins = 0;
	
//	線上付款方式
	public static String strOnlinePayMethod = "";
	public static String strOnlinePayMethodChinese = "";
	
//	客戶地址顯示行數
	public static int intMiniAddressLINE = 3;
	
//	History系列存入用戶儲存路徑
	public static boolean blnHistorySaveExternalFilesDir = false;
	public static String strExternalFilesDir = "";

//	是否已連線WIFI
	public static boolean blnConnectedWifi = false;
	

	public static List<String> listStation = new ArrayList<String >();
	
	public static boolean blnScreenStatus = false;
	public static Calendar calScreen = Calendar.getInstance();

//	Action
	public static String PLAY_TTS = "com.torvavo.play_tts";
	public static String STOP_TTS = "com.torvavo.stop_tts";
	
	public static String OBD_START = "com.torvavo.apk.odb_start";
	public static String OBD_CLEAR = "com.torvavo.apk.odb_clear";
	public static String OBD_STOP  = "com.torvavo.apk.odb_stop";
	final static Object OBDObj = new Object();
	
	public static String strGPSAccuracy = "";
	public static String strGPSTime = "";
	public static String GPSChange = "com.torvavo.apk.gpschange";
	
	public static int DOUBLE_CLICK_MILLISEC = 500;

    public static boolean blnD2Order = false,blnD2Prepare = false;
    
    /**
     * Newest entry at index 0; changes through LogI hold the class lock.
     */
    public static List<String> listLog = new ArrayList<String >();
    
 // 共用廣播
	public static String Oil_GET 	  = "com.gotaxiking.oilget";
	public static String Oil_SEND  	  = "com.gotaxiking.oilsend";
	public static String OBD_GET 	  = "com.gotaxiking.obdget";
	public static String OBD_SEND  	  = "com.gotaxiking.obdsend";
	
	public static String[] strOilArray = {"","","",""};
	
	public static int MATCH_PARENT = -1;
	public static int WRAP_CONTENT = -2;

	LocationManager locationManager = null;
	SendGPS sendGPS = null;	//GPS傳輸封包執行緒
	ReadThread readThread = null;	//Receive接收執行緒
	TextView txtDebug = null;
	private WindowManager windowManager = null;


	boolean blnGPSCanOpen = false;
	final Object lockObj = new Object();
	/**
	 * chkObj guards checkThread, readObj guards readThread, and gpsObj guards sendGPS. Each field
	 * is replaced only while its lock is held.
	 */
	final Object chkObj = new Object();
	KillService killService = null;
	ScanSystemMemory scanSystemMemory = null;
	NotificationManager notificationManager = null;
	
	
	boolean isAddGPS_Event = false;

	/**
	 * Every 3 seconds, while blnGPSCanOpen is set, asks Helper to switch the GPS provider on if it
	 * is off.
	 */
	class ScanfStatus extends Thread {
		volatile boolean blnRunning = true;
		Context context = null;
		public ScanfStatus(Context context) {
			this.context = context;
		}
		public void SetStop() {
			blnRunning = false;
			LogE("Scanf Status","Stop");
		}
		@Override
		public void run() {
			// Ends at once when the service is already flagged as stopped.
			if( isServiceRunning == false ) {
				SetStop();
				return;
			}
			LogE("Scanf Status","Start.");
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Keep switching GPS back on while running
			while( blnRunning ) {
				try {

					if( blnGPSCanOpen ) {
						if( locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)==false ) {
							Helper.turnGPSOn(Tcpservice.this);
						}						
					}						

				}
				catch(Exception e) {}
				try {
					// Polls every 3 seconds, so after SetStop the loop can take up to that long to
					// end.
					Thread.sleep(3000L);
				}
				catch(Exception e) {}
	        }
			LogE("Scanf Status","End.");
		}
	};

    BroadcastReceiver keylock_receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if (strAction == null) return;
            LogE("Screen", strAction);
            if (strAction.equals(Intent.ACTION_SCREEN_ON)) {
                blnScreenStatus = true;
            }
            if (strAction.equals(Intent.ACTION_SCREEN_OFF)) {
                blnScreenStatus = false;
            }
            calScreen = Calendar.getInstance();
        }
    };
    private BroadcastReceiver battery_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            try {
	            if(Intent.ACTION_BATTERY_CHANGED.equals(strAction))
	            { 
	                int bLevel = intent.getIntExtra("level", 0);//電池剩餘電量
	                int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
	                int temperature = intent.getIntExtra("temperature", 0);//機器的冷熱
	                int health = intent.getIntExtra("health", BatteryManager.BATTERY_HEALTH_UNKNOWN);
	                
	                BatteryStatus = status;
	                BatteryNum = bLevel;
	                BatteryHealth = health;
	                
	                String BatteryStatus = "";
	                String BatteryHealth = "";
	                switch( status ) {
	                    case BatteryManager.BATTERY_STATUS_UNKNOWN : BatteryStatus = "未知狀態"; break;
	                    case BatteryManager.BATTERY_STATUS_FULL : BatteryStatus = "充滿電"; break;
	                    case BatteryManager.BATTERY_STATUS_CHARGING  : BatteryStatus = "充電狀態"; break;
	                    case BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryStatus = "放電狀態";  break;
	                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING : BatteryStatus = "未充電"; break;
	                }
	                switch( health ) {
	                    case BatteryManager.BATTERY_HEALTH_UNKNOWN : BatteryHealth = "未知錯誤"; break;
	                    case BatteryManager.BATTERY_HEALTH_GOOD : BatteryHealth = "狀態良好"; break;
	                    case BatteryManager.BATTERY_HEALTH_OVERHEAT  : BatteryHealth = "電池過熱"; break;
	                    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE : BatteryHealth = "電池電壓過高"; break;
	                    case BatteryManager.BATTERY_HEALTH_DEAD : BatteryHealth = "電池沒有電"; break;
	                }
	
	                LogI("Battery", BatteryStatus + "_" + BatteryHealth + "_" + String.valueOf(bLevel) +
	                					"_" + String.valueOf(temperature));
	                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	                    //取得記憶卡路徑
	                    String strSDPath = Environment.getExternalStorageDirectory().getPath();
	                    StatFs stat = new StatFs(strSDPath);
	                    long blockSize = 0L, blockCount = 0L, availableBlocks = 0L;
	                    if (Build.VERSION.SDK_INT < 18) {
	                         blockSize = stat.getBlockSize();
	                         blockCount = stat.getBlockCount();
	                         availableBlocks = stat.getAvailableBlocks();
	                    }
	                    else {
	                    	blockSize = stat.getBlockSizeLong();
	                    	blockCount = stat.getBlockCountLong();
	                    	availableBlocks = stat.getAvailableBlocksLong();
	                    }
	                    
	                    long availableSize = availableBlocks * blockSize;
	                    long totalSize = blockCount * blockSize;
                        int intPercent = (int) ( (((double)availableSize/(double)totalSize) * 100D) + 0.5D );
                        if( intPercent > 100 ) intPercent = 100 ;
                        if( intPercent < 0 ) intPercent = 0 ;                        
                        STORAGE_PERCENT = intPercent;                        
	                    
	                    double DISK_FREE_SPACE = (double) availableSize / (double) 1024 / (double) 1024 / (double) 1024 ;
	                    String DISK_SIZE = " GB";
	                    if (DISK_FREE_SPACE < 1) { 
	                    	DISK_FREE_SPACE = (double) availableSize / (double) 1024 / (double) 1024; 
	                    	DISK_SIZE = " MB"; 
	                    };
	                    if (DISK_FREE_SPACE < 1) {
	                    	DISK_FREE_SPACE = (double) availableSize / (double) 1024; 
	                    	DISK_SIZE = " KB"; 
	                    };
	                    if (DISK_FREE_SPACE < 1) {
	                    	DISK_FREE_SPACE = (double) availableSize; 
	                    	DISK_SIZE = " B"; 
	                    };
	                    
	                    String strMsg = "空間剩餘" + String.valueOf((long) DISK_FREE_SPACE) + DISK_SIZE;
	                    STORAGE_STATUS = strMsg;
	                    
	                }
	                else {
	                	STORAGE_PERCENT = -1;
	                	STORAGE_STATUS = "";
	                	LogI("磁碟","未掛載");
	                }
	                
	            }
            }
            catch(Exception e ) {}
        }
    };
	BroadcastReceiver tts_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	try {
				String strAction = intent.getAction();
				if( strAction.equals(PLAY_TTS) ) {
					Bundle bundle = intent.getExtras();
					if( bundle != null ) {
						if( bundle.containsKey("TTSText") ) {
							String strText = bundle.getString("TTSText");
							SpeakTTS(strText);
						}	
					}
				}
				else if( strAction.equals(STOP_TTS) ) {
					StopTTS();
				}
			}
			catch(Exception e) {}
		}
	};

	List<String> listOBD_Get = new ArrayList<String >();
    BroadcastReceiver odb_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	synchronized(OBDObj){
        		try {
					String strAction = intent.getAction();
					if( strAction.equals(OBD_START) ) {
						if( obdThread != null )  {
							obdThread.SetStop();
							obdThread = null;
						}
						obdThread = new OBDThread(context);
						obdThread.start();
					}
					else if( strAction.equals(OBD_STOP)  ) {
						if( obdThread != null )  {
							obdThread.SetStop();
							obdThread = null;
						}
					}
					else if( strAction.equals(OBD_CLEAR ) ) {
						if( obdThread != null )  {
							for(String str : listOBD_Get) {
								obdThread.clearData(str);
							}
							listOBD_Get.clear();
							LogI("OBD SIZE", String.valueOf(obdThread.getListSize()));
						}
					}
				}
				catch(Exception e) {}
        	}
		}
	};
	TextToSpeech TTS = null;
    private TextToSpeech.OnInitListener TTSListener = new TextToSpeech.OnInitListener(){
        public void onInit(int arg0) {
            if (arg0 == TextToSpeech.SUCCESS) {
            	try {
                    Locale settingLanguage = TTS.getLanguage();
            		Locale TRADITIONAL_CHINESE = Locale.TRADITIONAL_CHINESE;
                    Locale CHINESE = Locale.CHINESE;
                    Locale CHINA = Locale.CHINA;
                    List<Locale > listLocale = new ArrayList<Locale >();
                    listLocale.add(TRADITIONAL_CHINESE);
                    listLocale.add(CHINESE);
                    listLocale.add(CHINA);
                    // Keep the current language if it is already Chinese
                    if( settingLanguage != null ) {
                    	String strDisplayName = settingLanguage.getDisplayName();
                    	LogE("SettingLanguage",strDisplayName);
                    	for(Locale locale : listLocale) {
                    		if( strDisplayName.equals(locale.getDisplayName()) ) {
                    			return;
                    		}
                    	}                    	
                    }
                	for(Locale locale : listLocale) {
                		if ( TTS.isLanguageAvailable(locale) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                            TTS.setLanguage(locale);
                			return;
                		}     	
                	}
            	}
            	catch(Exception e) {
            		LogE("TTS Init", e.getMessage());
            	}
            }  
        }
    };

	CheckThread checkThread = null;	//CheckConnection連線檢查執行緒
	final Object readObj = new Object();
	final Object gpsObj = new Object();
	ScanfStatus scanfStatus = null;
	String STX = Character.toString('\u0002');	// 設定起始字元(STX)
	String EOT = Character.toString('\u0004');	// 設定結束字元(EOT)
	final Object locationObj = new Object();
	Calendar calendar = null;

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
	String strDataTemp = "";	//D2回報收到重複工單，會提示訊息，所以用此變數紀錄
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
	
	
	/**
	 * Parses one dispatch record. strData must hold at least 20 characters: [2,4) is the start tag
	 * (D1 or D2), [4,5) the job tag, [4,19) the 15-character order ID, and [19,20) a single digit
	 * giving the mission-type length (0-9). After that come the mission type and the address,
	 * optionally followed by a tab and "lon,lat". A shorter record or a non-digit at 19 throws
	 * here, and nothing in this method catches it.
	 */
	@SuppressLint({ "InlinedApi", "SimpleDateFormat" }) private void GetMission(String strData) {

		// Snapshot of the status at arrival. The listeners compare it with the live TaxiNow, so a
		// status that was "1" and has changed since reports JF instead of AB.
		final String strGetTaxiNow = TaxiNow;
		blnD2Order = false;
		blnD2Prepare = false;
		blnDoubleClick = false;
		intDoubleClick = -1;
		
		// The previous overlay is removed first. missionView is cleared in finally, so a failed
		// removeView is logged and never retried on the stale view.
		if(windowManager==null)
			windowManager=(WindowManager) Tcpservice.this.getSystemService(Context.WINDOW_SERVICE);
		if(missionView!=null){
			try{
				windowManager.removeView(missionView);
			}catch(Exception ex){
				Tcpservice.Log("missionView removeView " + ex.getMessage());
			}finally{
				missionView=null;
			}
		}
		
		if(!Tcpservice.isPort)
			missionView = LayoutInflater.from(this).inflate(R.layout.missionlayout2, null);
		else
			missionView = LayoutInflater.from(this).inflate(R.layout.missionlayout, null);
		bt1=(Button) missionView.findViewById(R.id.btTime1);
		bt2=(Button) missionView.findViewById(R.id.btTime2);
		bt3=(Button) missionView.findViewById(R.id.btTime3);
		bt4=(Button) missionView.findViewById(R.id.btTime4);
		bt5=(Button) missionView.findViewById(R.id.btTime5);
		bt6=(Button) missionView.findViewById(R.id.btTime6);
		bt7=(Button) missionView.findViewById(R.id.btTime7);
		bt8=(Button) missionView.findViewById(R.id.btTime8);
		txtD1Distance = (TextView) missionView.findViewById(R.id.txtD1Distance);
		txtDoubleClick = (TextView) missionView.findViewById(R.id.txtDoubleClick);
		txtMissionMessage=(TextView) missionView.findViewById(R.id.txtMissionMessage);
		txtMissionType=(TextView) missionView.findViewById(R.id.txtMissionType);
		txtReportTimeout=(TextView) missionView.findViewById(R.id.txtReportTimeout);
		
		bt1.setText("");
		bt2.setText("");
		bt3.setText("");
		bt4.setText("");
		bt5.setText("");
		bt6.setText("");
		bt7.setText("");
		bt8.setText("");
		
		boolean blnNight = Helper.isNightMode();
		int intDayNightMode = Tcpservice.Day_and_NightMode;
		
		missionLinearlayout = (LinearLayout) missionView.findViewById(R.id.missionLinearlayout);
		missionLinearlayout.setBackgroundResource(R.drawable.black);//Default:Black
		if(!blnNight){
			missionLinearlayout.setBackgroundResource(R.drawable.missionbackground);
			txtMissionMessage.setTextColor(Color.BLACK);
			bt1.setBackgroundResource(R.drawable.viewcorn);
			bt2.setBackgroundResource(R.drawable.viewcorn);
			bt3.setBackgroundResource(R.drawable.viewcorn);
			bt4.setBackgroundResource(R.drawable.viewcorn);
			bt5.setBackgroundResource(R.drawable.viewcorn);
			bt6.setBackgroundResource(R.drawable.viewcorn);
			bt7.setBackgroundResource(R.drawable.viewcorn);
			bt8.setBackgroundResource(R.drawable.viewcorn);			
		}

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		lp.setMargins(2, 2, 2, 2);
		bt1.setLayoutParams(lp);
		bt2.setLayoutParams(lp);
		bt3.setLayoutParams(lp);
		bt4.setLayoutParams(lp);
		bt5.setLayoutParams(lp);
		bt6.setLayoutParams(lp);
		bt7.setLayoutParams(lp);
		bt8.setLayoutParams(lp);
		
		txtReportTimeout.setVisibility(View.GONE);
		txtMissionType.setText("");
		
		String strMissionType="";
		double dOrderDistance = -1D;

		// A single digit, so the mission type is at most 9 characters, and the address starts at
		// 20 + that length.
		int intMissionTypeEnd = Integer.parseInt(strData.substring(19, 20));

		int intCustPointPos = -1;
		strMissionLon = "";
		strMissionLat = "";
		intCustPointPos = strData.indexOf("\t");
		String strAddress = "";
		String strCustPoint = "";
		// Without a tab, the rest of the record is the address and is trimmed. With a tab, the
		// address is taken as is. The coordinates are kept only when at least two comma-separated
		// parts exist.
		if(intCustPointPos == -1) {
			strAddress = strData.substring(intMissionTypeEnd + 20).trim();
		}else{
			strAddress = strData.substring(intMissionTypeEnd + 20, intCustPointPos);
			strCustPoint = strData.substring(intCustPointPos + 1);
			int intCommaPos = strCustPoint.indexOf(",");
			if(intCommaPos != -1){
				String[] strPointArray = strCustPoint.split(",");
				if(strPointArray.length >= 2){
					strMissionLon = strPointArray[0];
					strMissionLat = strPointArray[1];
				}			
			}
		}
		// Spaces become line breaks. D1 shows them as breaks, while D2 turns them into full-width
		// spaces below.
		strAddress = strAddress.replaceAll(" ", "\r");
		String strStartTag=strData.substring(2, 4);
		String strJobTag=strData.substring(4, 5);
		// This local shadows the static Tcpservice.MissionOrderID. Every bare MissionOrderID
		// below, including inside the listeners, is this full 15-character ID with the job tag in
		// front. The static field is only written through the Tcpservice prefix, and holds just
		// the last 14 characters.
		String MissionOrderID = strData.substring(4, 19);

		// Empty or "0" coordinates count as missing. The distance needs a current fix in
		// mlocation.
		if (!strMissionLon.equals("") && !strMissionLon.equals("0") && !strMissionLat.equals("") && !strMissionLat.equals("0") && mlocation != null) {
			try{
				Location loc =new Location("Point");
				loc.setLatitude(Double.parseDouble(strMissionLat));
				loc.setLongitude(Double.parseDouble(strMissionLon));	
				dOrderDistance = mlocation.distanceTo(loc);
				if(isShowCallDistance){
					// Over 1000 m the distance is shown in km via Helper.getBD_Double. Otherwise
					// it is shown in whole metres, truncated, so 850.7 shows 850.
					if(dOrderDistance > 1000D) {
						double dDistanceKm = Helper.getBD_Double(dOrderDistance / 1000D);
						String strOrderDistance = String.valueOf(dDistanceKm);
						txtD1Distance.setText("距離約" + strOrderDistance + "公里");
					}else{
						float fOrderDistance = (float) dOrderDistance;
						String strOrderDistance = String.valueOf((int) fOrderDistance);
						txtD1Distance.setText("距離約" + strOrderDistance + "公尺");
					}
					txtD1Distance.setVisibility(View.VISIBLE);
				}
			} catch (Exception ex) {
				Tcpservice.Log("Mission location parse error :" + ex.getMessage());
			}			
		}				
		
		// Reset per mission. Once CheckD2Status returns true, it is not called again for this
		// mission.
		blnD2StatusError = false;
		
		if(intMissionTypeEnd!=0){
			strMissionType=strData.substring(20,intMissionTypeEnd+20);	
			txtMissionType.setText(strMissionType);
			txtMissionType.setVisibility(View.VISIBLE);
			txtMissionType.setSelected(true);
		}else{
			txtMissionType.setVisibility(View.GONE);
		}
		
		try {
			if (strStartTag.equals("D2")) {
				missionView.setTag(MissionOrderID);
				// strDataTemp holds the previous D2 record, so a repeated order ID can be logged
				// with both copies. Errors here are swallowed.
				int intDataTempLen = strDataTemp.length();
				if(intDataTempLen >= 19){
					LogE("DataTemp", strDataTemp);
					String strDataOrderID = strDataTemp.substring(4, 19);
					if(strDataOrderID.equals(MissionOrderID)){
						Tcpservice.Log("之前任務:" + strDataTemp);
						Tcpservice.Log("任務重複:" + strData);
					}
				}
				strDataTemp = strData;
				if(!blnD2StatusError){
					blnD2StatusError = CheckD2Status(MissionOrderID);					
				}
			}			
		} catch (Exception e) {}
		
		
		if(strStartTag.equals("D1")){
			if(MainView.blnScreenLock){
				blnDoubleClick = true;
				txtDoubleClick.setText("螢幕鎖定中，請雙擊");
				txtDoubleClick.setVisibility(View.VISIBLE);
			}else{
				blnDoubleClick = false;
			}
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {	
				File SDCardpath = Environment.getExternalStorageDirectory();
				String strSDPath = SDCardpath.getAbsolutePath();
				if(!strExternalFilesDir.equals(""))
					strSDPath = strExternalFilesDir;
				File myDataPath = new File(strSDPath + Tcpservice.SDPath + History_Message_Dir);
				FileOutputStream os;
				// Names are timestamps to the second. On a clash a counter is appended
				// (<timestamp>0, <timestamp>1, ...), and the timestamp is re-read on each try.
				String FileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				File file = new File(strSDPath + Tcpservice.SDPath + History_Message_Dir + FileName);
				int count = 0;
				try{
					if (!myDataPath.exists()) {
						myDataPath.mkdirs();
					}
					while (file.exists()) {
						FileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
								+ String.valueOf(count);
						file = new File(strSDPath + Tcpservice.SDPath
								+ History_Message_Dir + FileName);
						count++;
					}
					os = new FileOutputStream(file, false);
					os.write((strMissionType+strAddress).getBytes());
					os.flush();
					os.close();
					Helper.DeleteFile(myDataPath,Tcpservice.MessageMax);
				}
				catch (Exception e) {
				}
			}
			txtMissionMessage.setText(strAddress);

		}
		else{
			txtMissionMessage.setText(strAddress.replaceAll("\r", "　"));
		}
		// Stop the previous mission's timers, so they cannot fire against this mission.
		strMissionTimeoutKey = MissionOrderID;
		if(timeOut!=null){
			timeOut.SetStop();
			timeOut = null;
			LogI("Timeout", "Stop");
		}
		
		if(pickupTimeout!=null){
			pickupTimeout.SetStop();
			pickupTimeout = null;
		}
				
		// Statuses 0, 1 and 5 count as idle. Any other status marks a 1/2/5 job with "娃娃".
		boolean blnIdleStatus = TaxiNow.equals("0") || TaxiNow.equals("1") || TaxiNow.equals("5");
		if(strStartTag.equals("D1")){
			timeOut = new Timeout(strMissionTimeoutKey);
			timeOut.start();
			
			if(strJobTag.equals("1")){
				int intLetterColor = Color.GREEN;
				if(!blnNight){
					intLetterColor = Color.rgb(0, 208, 0);
				}		
				bt1.setTextColor(intLetterColor);	
				bt2.setTextColor(intLetterColor);	
				bt3.setTextColor(intLetterColor);	
				bt4.setTextColor(intLetterColor);	
				bt5.setTextColor(intLetterColor);	
				bt6.setTextColor(intLetterColor);	
				bt7.setTextColor(intLetterColor);	
				bt8.setTextColor(intLetterColor);		
				strMinsArray = min1.split(",");	
				// Distance tiers. The last entry is the fallback, and the first entry whose
				// dDistance (km) exceeds the order distance wins. With tiers 1, 3, 5 and an order
				// 2.5 km away, tier 3 is chosen. With no coordinates, dOrderDistance stays -1, so
				// the first tier always wins. The tiers are assumed to be in ascending order.
				if(listDistanceCall.size() > 0){
					strMinsArray = listDistanceCall.get(listDistanceCall.size() - 1).strMinsArray;//取出最後一筆，預設
					for(DistanceCall item : listDistanceCall){
						if(dOrderDistance / 1000.0D < item.dDistance){
							strMinsArray = item.strMinsArray;
							break;
						}
					}
				}

				// Only the first seven values reach bt1..bt7; bt8 is always the reject button, so
				// the eighth value in min1/min2 is ignored. A value that fails to parse leaves its
				// button blank. A "0" is hidden by the visibility pass further down.
				int intIndex = 0;
				for(String strMin : strMinsArray){
					Button btn = null;
					switch(intIndex){
						case 0:
							btn = bt1;
							break;
						case 1:
							btn = bt2;
							break;
						case 2:
							btn = bt3;
							break;
						case 3:
							btn = bt4;
							break;
						case 4:
							btn = bt5;
							break;
						case 5:
							btn = bt6;
							break;
						case 6:
							btn = bt7;
							break;
					}
					if(btn != null){
						try{
							int intMin = Integer.valueOf(strMin);
							if(intMin >= 999)
								intMin = 999;//錯誤保護
							btn.setText(String.valueOf(intMin));
						}
						catch (Exception ex) {}
					}
					intIndex++;
				}
				bt8.setText("拒絕");				
			}
			else if(strJobTag.equals("2") || strJobTag.equals("5")){
				int intLetterColor = Color.rgb(0, 160, 255);
				if(!blnNight){
					intLetterColor = Color.rgb(0, 192, 255);
				}		
				bt1.setTextColor(intLetterColor);	
				bt2.setTextColor(intLetterColor);	
				bt3.setTextColor(intLetterColor);	
				bt4.setTextColor(intLetterColor);	
				bt5.setTextColor(intLetterColor);	
				bt6.setTextColor(intLetterColor);	
				bt7.setTextColor(intLetterColor);	
				bt8.setTextColor(intLetterColor);
				strMinsArray = min2.split(",");	
				if(listDistanceCall.size() > 0){
					strMinsArray = listDistanceCall.get(listDistanceCall.size() - 1).strMinsArray;//取出最後一筆，預設
					for(DistanceCall item : listDistanceCall){
						if(dOrderDistance / 1000.0D < item.dDistance){
							strMinsArray = item.strMinsArray;
							break;
						}
					}
				}
				
				int intIndex = 0;
				for(String strMin : strMinsArray){
					Button btn = null;
					switch(intIndex){
						case 0:
							btn = bt1;
							break;
						case 1:
							btn = bt2;
							break;
						case 2:
							btn = bt3;
							break;
						case 3:
							btn = bt4;
							break;
						case 4:
							btn = bt5;
							break;
						case 5:
							btn = bt6;
							break;
						case 6:
							btn = bt7;
							break;
					}
					if(btn != null){
						try{
							int intMin = Integer.valueOf(strMin);
							if(intMin >= 999)
								intMin = 999;//錯誤保護
							btn.setText(String.valueOf(intMin));
						}
						catch (Exception ex) {}
					}
					intIndex++;
				}
				bt8.setText("拒絕");
			}
			if((strJobTag.equals("1") || strJobTag.equals("2") || strJobTag.equals("5")) && !blnIdleStatus){//非0、1、5
				txtMissionType.setText("娃娃" + txtMissionType.getText().toString());
				txtMissionType.setVisibility(View.VISIBLE);
			}
			
			
			View.OnClickListener minClick = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(view instanceof Button){
						Button btnClick = (Button) view;
						if(MainView.blnScreenLock){
							int intID = btnClick.getId();
							// With the screen locked, the first tap, or a tap on a different
							// button, only arms the double-click and returns. A second tap on the
							// same button passes through. blnDoubleClick is true at the start of
							// each mission, so the very first tap always arms, even if
							// intDoubleClick happens to match.
							if(blnDoubleClick || !(intID == intDoubleClick)){
								blnDoubleClick = false;
								intDoubleClick = intID;
								handler.removeCallbacks(DoubleClickRunnable);  // 将原线程从消息队列中移除
								handler.postDelayed(DoubleClickRunnable, Tcpservice.DOUBLE_CLICK_MILLISEC);
								txtDoubleClick.setText("請再點一次");
								txtDoubleClick.setVisibility(View.VISIBLE);
								return;
							}
						}
						int intIndex = -1;
						if(btnClick.equals(bt1)){
							intIndex = 0;
						}else if(btnClick.equals(bt2)){
							intIndex = 1;
						}else if(btnClick.equals(bt3)){
							intIndex = 2;
						}else if(btnClick.equals(bt4)){
							intIndex = 3;
						}else if(btnClick.equals(bt5)){
							intIndex = 4;
						}else if(btnClick.equals(bt6)){
							intIndex = 5;
						}else if(btnClick.equals(bt7)){
							intIndex = 6;
						}else if(btnClick.equals(bt8)){
							intIndex = 7;
						}
						if(intIndex == -1)
							return;
						// Reply frame: IMEI, GPSIndex, GPSvalid, ddMMyy, HHmmss, Lat, Lon,
						// GPSHorn, GPSSpeed, GPScode, TaxiNow, GPScode, then a two-letter command,
						// GPScode and a payload, ending in CRLF. GPScode is the last digit of the
						// current second, so second 47 gives "7".
						Date date = new Date();
						String strAns=IMEI;					
						strAns=strAns+GPSIndex;
						strAns=strAns+GPSvalid;	
						strAns+=new SimpleDateFormat("ddMMyy").format(date);
						strAns+=new SimpleDateFormat("HHmmss").format(date);
						strAns+=Lat;
						strAns+=Lon;
						strAns+=Tcpservice.GPSHorn;
						strAns+=Tcpservice.GPSSpeed;					
						String GPScode=new SimpleDateFormat("ss").format(date).substring(1);
						strAns+=GPScode;
						strAns+=TaxiNow;
						strAns+=GPScode;
						String strText = btnClick.getText().toString();
						if(strText.equals("承接")){
							strAns+="DB";
							strAns+=GPScode;
							strAns+=MissionOrderID;
						}
						else if(strText.equals("拒絕")){
							strAns+="DD";
							strAns+=GPScode;
							strAns+=MissionOrderID;	
						}
						else{
							if(strMinsArray.length > intIndex){
								int intMin = 0;
								try{
									intMin = Integer.parseInt(strText);
								}catch(Exception ex){}
								if(intMin <= 0)
									return;
								// Minutes are left-padded to three digits and cut to three, so "5"
								// becomes "005". Values were capped at 999, so nothing is lost.
								// Job 1/2 puts the minutes before the order ID (DA); job 5 puts
								// them after it (DB).
								String strTextMin = strText;
								while(strTextMin.length() < 3){
									strTextMin = "0" + strTextMin;
								}
								strTextMin = strTextMin.substring(0, 3);
								
								if(strJobTag.equals("1") || strJobTag.equals("2")){
									strAns+="DA";
									strAns+=GPScode;
									strAns+=strTextMin;
									strAns+=MissionOrderID;	
								}else if(strJobTag.equals("5")){
									strAns+="DB";
									strAns+=GPScode;
									strAns+=MissionOrderID;
									strAns+=strTextMin;
								}
							}
						}
						strAns+="\r\n";
						
						// sendstring is assigned before message 8 is posted to MainView.handler
						// and message 0 to this service's handler.
						sendstring=strAns;
						MainView.handler.sendEmptyMessage(8);
						handler.sendEmptyMessage(0);
						if(MainView.blnScreenLock){
							handler.removeCallbacks(DoubleClickRunnable);  // 将原线程从消息队列中移除
						}
					}
				}
			};
			bt1.setOnClickListener(minClick);
			bt2.setOnClickListener(minClick);
			bt3.setOnClickListener(minClick);
			bt4.setOnClickListener(minClick);
			bt5.setOnClickListener(minClick);
			bt6.setOnClickListener(minClick);
			bt7.setOnClickListener(minClick);
			bt8.setOnClickListener(minClick);
			
			// D1 jobs 3/4 show only accept on bt4 (sent as DB) and reject on bt8 (sent as DD).
			if(strJobTag.equals("1") || strJobTag.equals("2") || strJobTag.equals("5")){
				float fSize = 50F;
				bt8.setTextSize(fSize);
				if(isPort)
					bt8.setGravity(Gravity.CENTER);
			}else if(strJobTag.equals("3") || strJobTag.equals("4")){
				float fSize = 50F;
				bt4.setTextSize(fSize);
				bt8.setTextSize(fSize);
				bt4.setTextColor(Color.GREEN);	
				bt8.setTextColor(Color.RED);	
				bt4.setText("承接");
				bt8.setText("拒絕");
				if(isPort){
					bt4.setGravity(Gravity.CENTER);
					bt8.setGravity(Gravity.CENTER);
				}
			}		
		}
		else {
			if(strJobTag.equals("1") || strJobTag.equals("2") || strJobTag.equals("5")){
				// A D2 for job 1/2/5 while idle becomes the current order. Its first ID character
				// goes to TaxiOrder and the remaining 14 go to the static MissionOrderID. While
				// busy, it is only flagged as prepared.
				if (blnIdleStatus) {
					MissionType = txtMissionType.getText().toString();
					MissionMessage = txtMissionMessage.getText().toString();
					TaxiOrder = MissionOrderID.substring(0, 1);
					Tcpservice.MissionOrderID = MissionOrderID.substring(1, 15);
					if (!strMissionLon.equals("") && !strMissionLat.equals("") && !strMissionLon.equals("0") && !strMissionLat.equals("0")) {
						CustLon = strMissionLon;
						CustLat = strMissionLat;
					}
					blnD2Order = true;
				} else {
					blnD2Prepare = true;
				}
			}
			txtMissionMessage.setTag(MissionOrderID);
			// File name is the first two digits of the current year plus ID characters [1,13),
			// giving 14 characters. The same name is rebuilt in bt4Click and must stay in step
			// with this.
			String strTime = new SimpleDateFormat("yyyy").format(new Date()).substring(0, 2);
			String strMissionFileName = strTime + MissionOrderID.substring(1, 13);
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File SDCardpath = Environment.getExternalStorageDirectory();
				try {
					String strSDPath = SDCardpath.getAbsolutePath();
					if(!strExternalFilesDir.equals(""))
						strSDPath = strExternalFilesDir;
					// Reservation jobs (not 1/2/5) are stored tab-separated as type+message, ID,
					// then lat before lon. That is the reverse of the incoming "lon,lat".
					if (!strJobTag.equals("1") && !strJobTag.equals("2") && !strJobTag.equals("5")) {
						File myDataPath = new File(strSDPath + SDPath + Reservation_Case_Dir);
						if (!myDataPath.exists()) {
							myDataPath.mkdirs();
						}
						FileOutputStream os = new FileOutputStream(strSDPath + SDPath + Reservation_Case_Dir + strMissionFileName, false);
						String strFileMessage = txtMissionType.getText().toString() + txtMissionMessage.getText().toString() + "\t";
						strFileMessage += MissionOrderID + "\t";
						if (!strMissionLat.equals("") && !strMissionLon.equals("") && !strMissionLat.equals("0") && !strMissionLon.equals("0")) {
							strFileMessage += strMissionLat + "\t" + strMissionLon;
						}
						os.write(strFileMessage.getBytes());
						os.flush();
						os.close();
					} else {
						if (blnIdleStatus) {
							File myDataPath = new File(strSDPath + SDPath + History_Order_Dir);
							if (!myDataPath.exists()) {
								myDataPath.mkdirs();
							}
							FileOutputStream os = new FileOutputStream(strSDPath + SDPath + History_Order_Dir + strMissionFileName, false);
							String strText = txtMissionType.getText().toString().trim() + txtMissionMessage.getText().toString() + "\t" + MissionOrderID;
							os.write(strText.getBytes());
							os.flush();
							os.close();
							Helper.DeleteFile(myDataPath, Tcpservice.OrderMax);
							MissionFileName = strMissionFileName;
						} else {
							// The same ID as the current order (TaxiOrder + static MissionOrderID)
							// is a repeat. It is not stored in Prepare_Order and gets no "娃娃"
							// prefix.
							String strOrderID = MissionOrderID.substring(0, 15);
							if(!strOrderID.equals(TaxiOrder + Tcpservice.MissionOrderID)) {//任務不重複
								File myDataPath = new File(strSDPath + SDPath + Prepare_Order_Dir);// 背娃娃內容
								if (!myDataPath.exists()) {
									myDataPath.mkdirs();
								}
								FileOutputStream os = new FileOutputStream(strSDPath + SDPath + Prepare_Order_Dir + strMissionFileName, false);
								os.write(strData.getBytes());// 原始資料
								os.flush();
								os.close();
								txtMissionType.setText("娃娃" + txtMissionType.getText().toString());
							}else{
								txtMissionType.setText(txtMissionType.getText().toString() + "");
								Tcpservice.Log(strOrderID + "任務重複(非背娃娃)");
							}
							txtMissionType.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {}
			}

			final String strRStrJobTag = strJobTag;
			final String strData2 = strData ;
			final String strDataOrderID = MissionOrderID;

			// Handler for the "了解" button. For job 1/2/5 it replies AB, or JF when the status
			// changed after arrival. When idle, it first lets CheckOrderStatusFromFile abort the
			// reply. The history file is written only if it doesn't exist yet, and then the
			// matching Prepare_Order copy is deleted. Any other job tag sends DC, and only if its
			// Reservation_Case file exists.
			View.OnClickListener bt4Click = new View.OnClickListener() {
				@SuppressLint("SimpleDateFormat")
				@Override
				public void onClick(View v) {
					if (strRStrJobTag.equals("1") || strRStrJobTag.equals("2") || strRStrJobTag.equals("5")) {
						boolean blnStatus = TaxiNow.equals("0") || TaxiNow.equals("1") || TaxiNow.equals("5");
						boolean blnForwardStatusError = false;
						if (blnStatus) {
							boolean blnReturn = CheckOrderStatusFromFile(strMissionFileName);
							if(blnReturn)
								return;
						}else{
							if(strGetTaxiNow.equals("1") && !strGetTaxiNow.equals(Tcpservice.TaxiNow)){
								Tcpservice.Log("排班承接後狀態更變為:" + Tcpservice.TaxiNow);
								blnForwardStatusError = true;						
							}
							else{
								if(!blnD2StatusError){
									blnD2StatusError = CheckD2Status(strDataOrderID);			
								}		
							}	
						}
						Date date = new Date();
						String strAns = IMEI;
						strAns = strAns + GPSIndex;
						strAns = strAns + GPSvalid;
						strAns += new SimpleDateFormat("ddMMyy").format(date);
						strAns += new SimpleDateFormat("HHmmss").format(date);
						strAns += Lat;
						strAns += Lon;
						strAns += Tcpservice.GPSHorn;
						strAns += Tcpservice.GPSSpeed;
						String GPScode = new SimpleDateFormat("ss").format(date).substring(1);
						strAns += GPScode;
						strAns += TaxiNow;
						strAns += GPScode;
						if(blnForwardStatusError)
							strAns += "JF";//回報狀態異常
						else
							strAns += "AB";
						strAns += GPScode;
						strAns += strData2.substring(4, 19);
						if(strDataOrderID.equals("0") || strDataOrderID.equals(""))
							Log("OrderID error " + strData2);
						strAns += "\r\n";
						sendstring = strAns;
						MainView.handler.sendEmptyMessage(8);
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							File SDCardpath = Environment.getExternalStorageDirectory();
							try {
								String strSDPath = SDCardpath.getAbsolutePath();
								if(!strExternalFilesDir.equals(""))
									strSDPath = strExternalFilesDir;
								if (blnStatus && !strMissionFileName.equals("")) {
									File myDataPath = new File(strSDPath + SDPath + History_Order_Dir);
									if (!myDataPath.exists()) {
										myDataPath.mkdirs();
									}
									File file = new File(strSDPath + SDPath + History_Order_Dir + strMissionFileName);
									if (!file.exists()) {
										FileOutputStream os = new FileOutputStream(file, false);
										String strMissionType = txtMissionType.getText().toString().replaceAll("娃娃", "").trim();
										String strMissionMessage = txtMissionMessage.getText().toString();
										String strText = strMissionType + strMissionMessage + "\t" + MissionOrderID;
										os.write(strText.getBytes());
										os.flush();
										os.close();
										Helper.DeleteFile(myDataPath, Tcpservice.OrderMax);
										file = new File(strSDPath + SDPath + Prepare_Order_Dir + strMissionFileName);
										if(file.exists())
											file.delete();
									}
								}
							} catch (Exception ex) {}
						}
					}else{
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							File SDCardpath = Environment.getExternalStorageDirectory();
							String strSDPath = SDCardpath.getAbsolutePath();
							if(!strExternalFilesDir.equals(""))
								strSDPath = strExternalFilesDir;
							String strTime = new SimpleDateFormat("yyyy").format(new Date()).substring(0, 2);
							String strMissionFileName = strTime + MissionOrderID.substring(1, 13);
							File file = new File(strSDPath + Tcpservice.SDPath + Reservation_Case_Dir + strMissionFileName);
							if (file.exists()) {
								Date date = new Date();
								String strAns = IMEI;
								strAns = strAns + GPSIndex;
								strAns = strAns + GPSvalid;
								strAns += new SimpleDateFormat("ddMMyy").format(date);
								strAns += new SimpleDateFormat("HHmmss").format(date);
								strAns += Lat;
								strAns += Lon;
								strAns += Tcpservice.GPSHorn;
								strAns += Tcpservice.GPSSpeed;
								String GPScode = new SimpleDateFormat("ss").format(date).substring(1);
								strAns += GPScode;
								strAns += TaxiNow;
								strAns += GPScode;
								strAns += "DC";
								strAns += GPScode;
								strAns += MissionOrderID;	
								if(MissionOrderID.equals("0") || MissionOrderID.equals("") )
									Tcpservice.Log( strData2);
								strAns += "\r\n";
								sendstring = strAns;
								MainView.handler.sendEmptyMessage(8);
							}else{
								Tcpservice.Log("錯誤:預約任務-檔案不存在。");							
							}
						}					
					}

					handler.sendEmptyMessage(0);
				}
			};
			bt4.setOnClickListener(bt4Click);
			bt4.setText("了解");
			bt4.setGravity(Gravity.CENTER);
			if(!isPort){
				bt4.setTextSize(50F);
			}else{
				bt4.setTextSize(60F);
			}								
			boolean blnNPIOInstall = Helper.getInstalledApps(this, "com.gotaxiking.npio");
			boolean blnBattery = (BatteryStatus == 1 || BatteryStatus == 2 || BatteryStatus == 5) ? true : false;
			// Minute buttons are set up unless CallMin is non-zero and either the
			// com.gotaxiking.npio package is missing or BatteryStatus is not 1, 2 or 5.
			// listStationMins is filled only when CallMin is 0, though. Otherwise the size check
			// in the loop below skips every button.
			if(!(CallMin != 0 && (!blnNPIOInstall || !blnBattery))){			
				if((strJobTag.equals("1") || strJobTag.equals("2") || strJobTag.equals("5"))){
					// Forward-cancel button. It starts blank and is handed to PickUpTimeout. Its
					// listener acts only when the text reads exactly "路攔\n另派".
					if(isForwardCanCancel){//轉派可取消
						Button btnOther = bt1;
						if(isPort)
							btnOther = bt5;
						btnOther.setTextSize(40F);
						btnOther.setGravity(Gravity.CENTER);
						btnOther.setOnClickListener(new View.OnClickListener() {		
							@Override
							public void onClick(View view) {
								if(view instanceof Button){
									Button btnClick = (Button) view;
									String strText = btnClick.getText().toString();
									if(strText.equals("路攔" + "\n" + "另派")){
										// If the status is not "1", the order is still copied into
										// the static current-order fields and JD is still sent;
										// only a log line records the mismatch.
										if(!TaxiNow.equals("1")){
											MissionType = txtMissionType.getText().toString();
											MissionMessage = txtMissionMessage.getText().toString();
											TaxiOrder = strDataOrderID.substring(0, 1);
											Tcpservice.MissionOrderID = strDataOrderID.substring(1, 15);
											if (!strMissionLon.equals("") && !strMissionLat.equals("") && !strMissionLon.equals("0") && !strMissionLat.equals("0")) {
												CustLon = strMissionLon;
												CustLat = strMissionLat;
											}	
											if(MissionFileName.equals(""))
												MissionFileName = strMissionFileName;
											Tcpservice.Log("路攔另派狀態不符:狀態為" + TaxiNow);
										}
										if(strGetTaxiNow.equals("1") && !strGetTaxiNow.equals(Tcpservice.TaxiNow)){
											Tcpservice.Log("(另派)排班承接後狀態更變為:" + Tcpservice.TaxiNow);			
										}
										Date date = new Date();
										String strAns = IMEI;
										strAns = strAns + GPSIndex;
										strAns = strAns + GPSvalid;
										strAns += new SimpleDateFormat("ddMMyy").format(date);
										strAns += new SimpleDateFormat("HHmmss").format(date);
										strAns += Lat;
										strAns += Lon;
										strAns += Tcpservice.GPSHorn;
										strAns += Tcpservice.GPSSpeed;
										String GPScode = new SimpleDateFormat("ss").format(date).substring(1);
										strAns += GPScode;
										strAns += TaxiNow;
										strAns += GPScode;
										strAns += "JD";
										strAns += GPScode;
										strAns += strDataOrderID;	
										strAns += "\r\n";
										sendstring=strAns;
										MainView.handler.sendEmptyMessage(8);
										handler.sendEmptyMessage(0);
									}
								}
							}
						});
						btnOther.setText("");
						if(pickupTimeout!=null){
							pickupTimeout.SetStop();
							pickupTimeout = null;
						}
						pickupTimeout = new PickUpTimeout(btnOther);// 路攔轉派計時
						pickupTimeout.start();
					}
					// Slot order for the minute values. bt4 always stays "了解". With forward-cancel
					// on, only five slots are used, and the cancel button (bt5 portrait, bt1
					// landscape) is left out.
					final List<Button> listStationMins = new ArrayList<Button>();
					if(CallMin == 0){
						if(isPort){//直的
							listStationMins.add(bt8);listStationMins.add(bt3);listStationMins.add(bt7);listStationMins.add(bt2);
							if(!isForwardCanCancel){
								listStationMins.add(bt6);listStationMins.add(bt1);listStationMins.add(bt5);
							}
							else{
								listStationMins.add(bt1);
							}
						}else{//横的
							listStationMins.add(bt8);listStationMins.add(bt7);listStationMins.add(bt6);listStationMins.add(bt3);
							if(!isForwardCanCancel){
								listStationMins.add(bt2);listStationMins.add(bt1);listStationMins.add(bt5);
							}
							else{
								listStationMins.add(bt2);
							}
						}
					}
					
					// Unlike bt4Click, the history file is written before the status check. So the
					// history entry exists even when CheckOrderStatusFromFile makes the reply
					// return early.
					View.OnClickListener stationMinClick = new View.OnClickListener() {
						@SuppressLint("SimpleDateFormat")
						@Override
						public void onClick(View v) {
							boolean blnStatus = TaxiNow.equals("0") || TaxiNow.equals("1") || TaxiNow.equals("5");
							boolean blnForwardStatusError = false;
							Button btn = (Button) v;
							String strText = btn.getText().toString();
							int intMin = 0;
							try{
								intMin = Integer.parseInt(strText);
							}catch(Exception ex){}
							if(intMin <= 0)
								return;
							String strTextMin = strText;
							while(strTextMin.length() < 3){
								strTextMin = "0" + strTextMin;
							}
							strTextMin = strTextMin.substring(0, 3);		
							File SDCardpath = Environment.getExternalStorageDirectory();
							try {
								String strSDPath = SDCardpath.getAbsolutePath();
								if(!strExternalFilesDir.equals(""))
									strSDPath = strExternalFilesDir;
								if (blnStatus && !strMissionFileName.equals("")) {
									File myDataPath = new File(strSDPath + SDPath + History_Order_Dir);
									if (!myDataPath.exists()) {
										myDataPath.mkdirs();
									}
									File file = new File(strSDPath + SDPath + History_Order_Dir + strMissionFileName);
									if (!file.exists()) {
										FileOutputStream os = new FileOutputStream(file, false);
										String strMissionType = txtMissionType.getText().toString().replaceAll("娃娃", "").trim();
										String strMissionMessage = txtMissionMessage.getText().toString();
										String strFileText = strMissionType + strMissionMessage + "\t" + strDataOrderID;
										os.write(strFileText.getBytes());
										os.flush();
										os.close();
										Helper.DeleteFile(myDataPath, Tcpservice.OrderMax);
										file = new File(strSDPath + SDPath + Prepare_Order_Dir + strMissionFileName);
										if(file.exists())
											file.delete();
									}
								}
							} catch (Exception ex) {}
							if (blnStatus) {
								boolean blnReturn = CheckOrderStatusFromFile(strMissionFileName);
								if(blnReturn)
									return;
							}
							else{
								if(strGetTaxiNow.equals("1") && !strGetTaxiNow.equals(Tcpservice.TaxiNow)){
									Tcpservice.Log("(補分鐘)排班承接後狀態更變為:" + Tcpservice.TaxiNow);			
									blnForwardStatusError = true;	
								}
								else{
									if(!blnD2StatusError){
										blnD2StatusError = CheckD2Status(strDataOrderID);			
									}		
								}					
							}
							Date date = new Date();
							String strAns = IMEI;
							strAns = strAns + GPSIndex;
							strAns = strAns + GPSvalid;
							strAns += new SimpleDateFormat("ddMMyy").format(date);
							strAns += new SimpleDateFormat("HHmmss").format(date);
							strAns += Lat;
							strAns += Lon;
							strAns += Tcpservice.GPSHorn;
							strAns += Tcpservice.GPSSpeed;
							String GPScode = new SimpleDateFormat("ss").format(date).substring(1);
							strAns += GPScode;
							strAns += TaxiNow;
							strAns += GPScode;
							if(blnForwardStatusError)
								strAns += "JF";//回報狀態異常
							else
								strAns += "AB";
							strAns += GPScode;
							strAns += strData2.substring(4, 19);
							// Minutes are appended only to an AB reply.
							if(!blnForwardStatusError)
								strAns += strTextMin;//回報狀態異常不回報補分鐘
							strAns += "\r\n";		
							sendstring = strAns;
							MainView.handler.sendEmptyMessage(8);
							handler.sendEmptyMessage(0);
						}
					};

					strMinsArray = min1.split(",");					
					if(listDistanceCall.size() > 0){
						strMinsArray = listDistanceCall.get(listDistanceCall.size() - 1).strMinsArray;//取出最後一筆，預設
						for(DistanceCall item : listDistanceCall){
							if(dOrderDistance / 1000.0D < item.dDistance){
								strMinsArray = item.strMinsArray;
								break;
							}
						}
					}	
					int intMax = 5;
					if(!isForwardCanCancel){
						intMax = 7;
					}
					for(int i=0;i<intMax;i++){
						// Needs at least intMax values and intMax buttons, otherwise no button is
						// filled. parseInt normalises the text, so "005" shows as "5".
						if(strMinsArray.length >= intMax && listStationMins.size() >= intMax){
							Button btn = listStationMins.get(i);
							int intMonth = Integer.parseInt(strMinsArray[i]);
							String strMonth = String.valueOf(intMonth);
							btn.setText(strMonth);
							btn.setOnClickListener(stationMinClick);
						}
					}			
				}
			}
		}
		// Coordinates present (not empty, not "0") add the "有導航" suffix; this runs after any "娃娃"
		// prefix.
		if (!strMissionLon.equals("") && !strMissionLon.equals("0") && !strMissionLat.equals("") && !strMissionLat.equals("0")) {
			txtMissionType.setText(txtMissionType.getText().toString() + "有導航");
			txtMissionType.setVisibility(View.VISIBLE);
		}
		File file = null;
		// file stays null when storage is not mounted. PlaySound is also given R.raw.getjob.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//播放手機音樂
			File SDCardpath = Environment.getExternalStorageDirectory();
			String strSDPath = SDCardpath.getAbsolutePath();
			if(!strExternalFilesDir.equals(""))
				strSDPath = strExternalFilesDir;
			if (strStartTag.equals("D1")) {
				if (strJobTag.equals("1") || strJobTag.equals("2") || strJobTag.equals("5"))
					file = new File(strSDPath + Tcpservice.SDPath + "/Sound/sound1.wav");
				if (strJobTag.equals("3") || strJobTag.equals("4"))
					file = new File(strSDPath + Tcpservice.SDPath + "/Sound/sound2.wav");
			} else {
				if (CallMin > 0)
					file = new File(strSDPath + Tcpservice.SDPath + "/Sound/sound3.wav");
				else
					file = new File(strSDPath + Tcpservice.SDPath + "/Sound/sound4.wav");
			}
		}
		PlaySound playSound = new PlaySound(Tcpservice.this,R.raw.getjob,file);
		playSound.SetLooping(isPlaySoundLoop);
		playSound.start();
  
		String strTTSString = "";
		if(!txtMissionType.getText().toString().equals(""))
			strTTSString += txtMissionType.getText().toString() + ",";
		strTTSString += txtMissionMessage.getText().toString();
		Tcpservice.PlayTTS(Tcpservice.this, strTTSString);
		
		try{
			List<View> listControl = new ArrayList<View>();
			List<View> listEnable = new ArrayList<View>();
			listControl.add(bt1);
			listControl.add(bt2);
			listControl.add(bt3);
			listControl.add(bt4);
			listControl.add(bt5);
			listControl.add(bt6);
			listControl.add(bt7);
			listControl.add(bt8);
			for(View view : listControl){
				if(view instanceof Button){
					Button button = (Button) view;
					String strButtonText = button.getText().toString();
					// Buttons reading "" or "0" are hidden and disabled. The rest are made visible
					// and passed to ObjEnable with a sleep of intCallMinsEnableMillisSecs.
					if(strButtonText.equals("0") || strButtonText.equals("")){
						button.setVisibility(View.INVISIBLE);
						button.setEnabled(false);
					}else{
						listEnable.add(button);
						button.setVisibility(View.VISIBLE);
						button.setEnabled(true);
					}
				}
			}			
			ObjEnable objEnable = new ObjEnable(listEnable);
			objEnable.setSleep(intCallMinsEnableMillisSecs);
			objEnable.start();
		}catch(Exception ex){
			
		}
		// Set again for every mission, so D1 overlays are also tagged with the 15-character ID.
		missionView.setTag(MissionOrderID);
		// A full-screen, non-focusable overlay. From Android 8.0, apps cannot add
		// TYPE_SYSTEM_ERROR windows, so TYPE_APPLICATION_OVERLAY is used instead.
		final WindowManager.LayoutParams missionLP = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
		missionLP.flags|=WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Android 8.0
			missionLP.flags |=  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
			missionLP.flags |=  WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
			missionLP.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}				
		windowManager.addView(missionView,missionLP);

		calReport = Calendar.getInstance();
		try{
			if(DualMsg.handler != null)
				DualMsg.handler.sendEmptyMessage(0);
		}catch(Exception ex){}
		
		try{
			if(ReceiveMessage.handler != null)
				ReceiveMessage.handler.sendEmptyMessage(0);
		}catch(Exception ex){}
	}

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
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			}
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
			// When the device reports no ID or exactly this value, its ID is not used and the IMEI
			// stored in preferences is read instead.
			if (strIMEI == null || strIMEI.equals("012345678912345"))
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
		filter_obd.addAction(OBD_CLEAR);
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
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				layout.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			}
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
				// The pending order ID tagged on txtMissionMessage needs at least 15 characters: the
				// first becomes TaxiOrder and the next 14 the ID, restoring a length of 15. Shorter
				// input throws and is swallowed after MissionType and MissionMessage have already
				// changed.
				String strPendingOrderID = String.valueOf(txtMissionMessage.getTag());
				TaxiOrder = strPendingOrderID.substring(0, 1);
				MissionOrderID = strPendingOrderID.substring(1, 15);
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
		volatile boolean blnRunning = false;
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
		volatile boolean blnRunning = true;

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
		volatile boolean blnRunning = true;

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

    /**
     * Handles one fix per thread. The work runs under locationObj, so two fixes arriving close
     * together update elocation, mlocation and the pickup totals one after the other, never
     * interleaved.
     */
    class LocationChange extends Thread {
        Location location = null;
        Context context = null;

        public LocationChange(Context context, Location location) {
            this.context = context;
            this.location = location;
        }

        public void run() {
            if(!isServiceRunning){
                return;
            }
            if (location != null) {
                Calendar startDT = Calendar.getInstance();

                synchronized (locationObj) {
                    //如果為模擬定位，回報狀態為3
                    String strGPSvalid = "1";
                    boolean blnMockLocation = false;
                    boolean blnMockLocationSwitch = false;
                    try {
                        // isFromMockProvider needs API 18. Older systems can only check whether
                        // the mock-location setting is on.
                        if (Build.VERSION.SDK_INT >= 18) {
                            blnMockLocation = location.isFromMockProvider();
                        } else {
                            blnMockLocationSwitch = Helper.isMockSettingsON(context);
                        }
                        if (blnMockLocation || blnMockLocationSwitch) {
                            strGPSvalid = "3";
                            boolean blnNotify = false;
                            if (calendar == null) {
                                blnNotify = true;
                            } else if (Math.abs(Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis()) / 1000 > (60 * 60)) {
                                blnNotify = true;
                            }
                            String strNotifyMessage = "";
                            if (blnMockLocation) {
                                strNotifyMessage += "GPS點位為模擬位置...";
                            }
                            if (blnMockLocationSwitch) {
                                strNotifyMessage += "請關閉GPS模擬位置...並重開程式";
                            }
                            if (blnNotify) {
                                calendar = Calendar.getInstance();
                                final String _strNotifyMessage = strNotifyMessage;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            if (!_strNotifyMessage.equals("")) {
                                                ToastCustom(_strNotifyMessage);
                                            }
                                        }
                                    });
                                }
                            }
                            Log(strNotifyMessage);
                            LogE("blnNotify", String.valueOf(blnNotify));
                        }
                    } catch (Exception ex) {

                    }

                    // Every fix that reaches this point cancels the location status notification
                    // on the handler thread. The manager is nulled afterwards, so later posts do
                    // nothing.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (notificationManager != null) {
                                    notificationManager.cancel(NotifyValue.LOCATION_STATUS);
                                    notificationManager = null;
                                }
                            }
                        });
                    }

                    try {
                        //米
                        float fDisatnce = 0;

                        // elocation is the previous fix. The first fix adds nothing to any
                        // distance total; it only becomes the base for the next one.
                        if (elocation != null) {
                            long lngInterval = (location.getTime() - elocation.getTime());
                            float fSpeedBalance = (location.getSpeed() + elocation.getSpeed()) / 2;
                            // getTime is in milliseconds and getSpeed in m/s, so this gives metres
                            // from the average speed. Example: 2000 ms at speeds 10 and 12 gives
                            // 11 * 2000 / 1000 = 22 m.
                            float fDistanceFromSpeed = lngInterval * fSpeedBalance / 1000;
                            fPickupDistanceFromSpeed += fDistanceFromSpeed;
                            fDisatnce = elocation.distanceTo(location);
                        }
                        elocation = location;
                        // mlocation is set only once, from the first fix, and is never moved here.
                        // distance is therefore the straight line from that point, and SendGPS
                        // needs it above 30 before an interval report.
                        if (mlocation != null) {
                            distance = mlocation.distanceTo(location);
                        } else {
                            mlocation = location;
                        }

                        if (fDisatnce > 0) {
                            String strOrderID = TaxiOrder + MissionOrderID;

                            // Pickup distance only builds up while TaxiNow is "4" and TaxiOrder +
                            // MissionOrderID is 15 characters. SendGPS uses the same test before
                            // it appends the pickup figures.
                            if (TaxiNow.equals("4") && strOrderID.length() == 15) {

                                fPickupDistance += fDisatnce;

                                if (isMeterFactor) {
                                    //是否跑表
                                    if (MainView.handler != null) {
                                        MainView.handler.sendEmptyMessage(17);
                                    }
                                }
                            }
                        }

                        try {
                            strGPSAccuracy=String.valueOf(location.getAccuracy());
                            Date dateGPS = new Date(location.getTime());
                            strGPSTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dateGPS);
                        } catch (Exception ex) {
                        }

                        int lat_deg = (int) location.getLatitude();
                        int lon_deg = (int) location.getLongitude();
                        // Encodes degrees followed by minutes to four decimals. Example: 25.5
                        // gives 25 * 1000000 + 0.5 * 60 * 10000 = 25300000. Likewise 121.5 gives
                        // 121300000.
                        String strLat = String.valueOf(lat_deg * 1000000 + (int) ((location.getLatitude() - lat_deg) * 60 * 10000));
                        String strLon = String.valueOf(lon_deg * 1000000 + (int) ((location.getLongitude() - lon_deg) * 60 * 10000));
                        // Pads on the right and then cuts, so Lat is always 8 characters and Lon
                        // always 9, as the report frame expects.
                        while (strLat.length() < 8) {
                            strLat += "0";
                        }
                        while (strLon.length() < 9) {
                            strLon += "0";
                        }
                        Lat = strLat.substring(0, 8);
                        Lon = strLon.substring(0, 9);
                        // Speed in m/s and bearing in degrees are scaled by 10 and truncated.
                        // Example: 12.34 m/s gives "0123" and a bearing of 270.5 gives "2705".
                        // Left padding plus substring keeps both at exactly 4 characters.
                        String strGPSSpeed = String.valueOf((int) (location.getSpeed() * 10));
                        String strGPSHorn = String.valueOf((int) (location.getBearing() * 10));

                        while (strGPSSpeed.length() < 4) {
                            strGPSSpeed = "0" + strGPSSpeed;
                        }
                        while (strGPSHorn.length() < 4) {
                            strGPSHorn = "0" + strGPSHorn;
                        }
                        GPSSpeed = strGPSSpeed.substring(0, 4);
                        GPSHorn = strGPSHorn.substring(0, 4);
                        GPSvalid = strGPSvalid;

                        if (isDebug) {
                            if (handler != null) {
                                double dInterval = (Calendar.getInstance().getTimeInMillis() - startDT.getTimeInMillis());
                                String strInfomation = "Lat=" + location.getLatitude() + "\nLon=" + location.getLongitude() + "\nSpeed=" + location.getSpeed() + "\nBearing=" + location.getBearing() + "\nAccuracy=" + location.getAccuracy() + "\nInterval=" + dInterval;
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = strInfomation;
                                handler.sendMessage(msg);
                            }
                        }

                    } catch (Exception ex) {
                        Log("LocationChanged error.");
                    }

                    // Only map mode 2 gets a broadcast on every fix.
                    if (MapMode == 2) {
                        context.sendBroadcast(new Intent(GPSChange));
                    }
                    location = null;
                }
            }
        }
    }

    class SendGPS extends Thread {
        volatile boolean blnRunning = true;

        public void SetStop() {
            blnRunning = false;
            LogE("Send GPS", "Stop");
        }

        public void run() {
            if(!isServiceRunning){
                SetStop();
                return;
            }
            LogE("Send GPS", "Start.");
            while (blnRunning) {
                try {
                    if (ClientSocket != null && !ClientSocket.isClosed()) {
                        if (Connected) {
                            synchronized (sendlockObj) {
                                // Whole seconds since calReport; the long division happens before
                                // the float conversion.
                                float fInterval = (Calendar.getInstance().getTimeInMillis() - calReport.getTimeInMillis()) / 1000;

                                boolean blnInterval = false;
                                boolean blnBattery = false;
                                boolean blnSystem = false;
                                boolean blnOther = false;

                                // Any one trigger sends a report: moved more than 30 m after
                                // Resumetime, battery status 1, 2 or 5 after BatteryReport,
                                // SystemReportTime unless it is -1, or MaxReportTime.
                                if (fInterval >= Resumetime && distance > 30) {
                                    blnInterval = true;
                                }
                                if ((BatteryStatus == 1 || BatteryStatus == 2 || BatteryStatus == 5) && fInterval >= BatteryReport) {
                                    blnBattery = true;
                                }
                                if (SystemReportTime != -1 && fInterval >= SystemReportTime) {
                                    blnSystem = true;
                                }
                                if (fInterval >= MaxReportTime && Connected) {
                                    blnOther = true;
                                }
                                if (blnInterval || blnBattery || blnSystem || blnOther) {
                                    if (locationManager != null) {
                                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                            Log("GPS模組未開啟");
                                            // With the GPS provider off, any validity other than
                                            // "0" is reported as "4".
                                            if (!GPSvalid.equals("0")) {
                                                GPSvalid = "4";
                                            }

                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        ToastCustom("請開啟GPS或允許應用程式使用權限");
                                                    }
                                                });
                                            }
                                        }
                                    }

                                    if (!blnSending && ClientSocket != null && !ClientSocket.isClosed()) {
                                        Date dateNow = new Date();
                                        // This local string hides the static sendstring, so the
                                        // static field is not updated by reports.
                                        String sendstring = IMEI;
                                        // Frame layout: IMEI, "L", validity, ddMMyy, HHmmss, Lat
                                        // (8), Lon (9), bearing (4), speed (4), then rcode,
                                        // TaxiNow, rcode and a tail that depends on login state.
                                        sendstring += "L";
                                        sendstring += GPSvalid;
                                        sendstring += new SimpleDateFormat("ddMMyy").format(dateNow);
                                        sendstring += new SimpleDateFormat("HHmmss").format(dateNow);
                                        sendstring += Lat;
                                        sendstring += Lon;
                                        sendstring += GPSHorn;
                                        sendstring += GPSSpeed;
                                        // rcode is the second digit of the seconds; for example 37
                                        // s gives "7".
                                        String rcode = (new SimpleDateFormat("ss").format(dateNow)).substring(1);
                                        sendstring += rcode;
                                        sendstring += TaxiNow;
                                        sendstring += rcode;

                                        // While logged in and before values have been received,
                                        // the tail is "RP" + rcode + "0" instead of the order
                                        // fields.
                                        if (MainView.blnLogin && !isGetValues) {
                                            sendstring += "RP";
                                            sendstring += rcode;
                                            sendstring += "0";
                                        } else {
                                            sendstring += "00";
                                            sendstring += rcode;
                                            sendstring += TaxiOrder;
                                            sendstring += MissionOrderID;

                                            if(TaxiNow.equals("4")){
                                                //接客資訊回傳
                                                String strOrderID=TaxiOrder+MissionOrderID;
                                                // Appends ",distance,seconds since
                                                // calPickup,distance from speed", with both
                                                // distances truncated to whole metres. The same
                                                // totals are kept in "MyOrder".
                                                if(strOrderID.length()==15 && calPickup!=null){
                                                    sendstring+=",";
                                                    String strPickupDistance=String.valueOf((int)fPickupDistance);
                                                    sendstring+=strPickupDistance;
                                                    sendstring+=",";
                                                    long lngTimeInMillis=Calendar.getInstance().getTimeInMillis()-calPickup.getTimeInMillis();
                                                    String strPickTime=String.valueOf(lngTimeInMillis/1000);
                                                    sendstring+=strPickTime;
                                                    sendstring+=",";
                                                    String strPickupDistance2=String.valueOf((int)fPickupDistanceFromSpeed);
                                                    sendstring+=strPickupDistance2;

                                                    LogE("Pick up distance",sendstring);

                                                    SharedPreferences spOrder=getSharedPreferences("MyOrder",0);
                                                    SharedPreferences.Editor editor=spOrder.edit();
                                                    editor.putLong("Distance",(int)fPickupDistance);
                                                    editor.putLong("DistanceFromSpeed",(int)fPickupDistanceFromSpeed);
                                                    editor.apply();
                                                }
                                            }
                                        }

                                        // CRLF ends the frame.
                                        sendstring += "\r\n";
                                        sendToServer(sendstring);
                                    }
                                }
                            }
                        }
                    }
                    Thread.sleep(3000);
                } catch (Exception ex) {
                }
            }
            LogE("Send GPS", "End.");
        }
    }

    class ReadThread extends Thread {
        volatile boolean blnRunning = true;
        Context context = null;
        Socket socket = null;

        public ReadThread(Context context, Socket socket) {
            this.context = context;
            this.socket = socket;
        }

        /**
         * Closing the socket also releases a thread blocked in read, so the loop can see
         * blnRunning is false.
         */
        public void SetStop() {
            blnRunning = false;
            try {
                if (socket != null) socket.close();
            } catch (Exception ex) {
            }
            LogE("ReadData", "Stop");
        }

        public void run() {
            if(!isServiceRunning){
                SetStop();
                return;
            }
            Log("開啟聆聽Thread");
            Exception exThread = null;
            // Resets the check time and replaces any existing CheckThread under chkObj, so at most
            // one is running per read loop start.
            CalCheck = Calendar.getInstance();

            synchronized (chkObj) {
                if (checkThread != null) {
                    checkThread.SetStop();
                    checkThread = null;
                }
                checkThread = new CheckThread(context);
                checkThread.start();
            }

            while (blnRunning) {
                try {
                    if (socket == null || socket.isClosed()) break;
                    CalCheck = Calendar.getInstance();
                    // Buffer of raw bytes received since the last complete message.
                    ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);
                    while (blnRunning) {
                        byte[] readByte = new byte[1024];
                        int iRead = socket.getInputStream().read(readByte);
                        // A zero count or end of stream leaves the inner loop here; end of
                        // stream also closes the socket so the outer loop ends.
                        if (iRead == -1) {
                            socket.close();
                            break;
                        }
                        if (iRead == 0) {
                            Log("發生receive = 0");
                            break;
                        }
                        byteArray.append(readByte, 0, iRead);
                        // Incoming text is decoded with the platform default charset and trimmed
                        // before searching for the message end.
                        String strReadPart = new String(byteArray.toByteArray()).trim();
                        // Split the buffered data into complete messages ending with " d a"
                        while (strReadPart.indexOf(" d a") != -1) {
                            int indexEnd = 0;
                            String strEnd = "";
                            if (strReadPart.indexOf(" d a ") != -1) {
                                strEnd = " d a ";
                                indexEnd = strReadPart.indexOf(strEnd);
                            } else {
                                strEnd = " d a";
                                indexEnd = strReadPart.indexOf(strEnd);
                            }

                            String strCompletePart_Int16 = strReadPart.substring(0, indexEnd) + strEnd;
                            String strOtherPart_Int16 = strReadPart.substring(strCompletePart_Int16.length());

                            // Only a non-empty conversion result is passed to MainView, as message
                            // 1.
                            String strCompletePart = Helper.Int16toString(strCompletePart_Int16);
                            if (strCompletePart != null && !strCompletePart.equals("") && MainView.handler != null) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = strCompletePart;
                                MainView.handler.sendMessage(msg);
                            }

                            // The bytes after the complete message are carried into a new buffer,
                            // using the byte length of the complete part. With nothing left over,
                            // the search stops and reading goes on.
                            byte[] allByte = byteArray.toByteArray();
                            byteArray = new ByteArrayBufferObj(0);
                            strReadPart = "";
                            if (!strOtherPart_Int16.trim().equals("")) {
                                byte[] byte_CompletePart_Int16 = strCompletePart_Int16.getBytes();
                                int intOther = allByte.length - byte_CompletePart_Int16.length;

                                if (intOther > 0) {
                                    byteArray.append(allByte, byte_CompletePart_Int16.length, intOther);
                                    strReadPart = new String(byteArray.toByteArray());
                                    LogI("CompletePart", "Temp:" + strCompletePart_Int16);
                                    LogI("ReadPart", "OtherTemp:" + strReadPart);
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                        // An empty buffer ends the inner loop. The outer loop then checks the
                        // socket again and starts a fresh buffer.
                        if (byteArray.length() == 0) break;
                    }
                    byteArray.clear();
                    continue;
                } catch (Exception ex) {
                    exThread = ex;
                }
                break;
            }
            // Logs only when the loop ended without SetStop, meaning the socket closed or an
            // exception occurred.
            if (blnRunning) {
                String strMsg = "聆聽發生例外狀況,跳出迴圈並結束";
                if (exThread != null)
                    strMsg += "," + exThread.getMessage();
                Log(strMsg);
            }
        }
    }

    /**
     * Single pass of the connection watchdog. It polls every 3 s and, once a drop is seen, tears
     * down the old link and reconnects. It then leaves checkLoop, so each instance reconnects at
     * most once. blnOnCreate selects the first-start mode: pending strings are discarded, and the
     * thread waits for the login to be acknowledged. Otherwise it is reconnect mode: an
     * unacknowledged report is kept in resendstring, and the thread returns right after the login
     * is sent.
     */
    class CheckThread extends Thread {
        volatile boolean blnRunning = true;
        boolean blnOnCreate = false;
        Context context = null;

        public CheckThread(Context context) {
            this.context = context;
        }

        public void SetCreate() {
            blnOnCreate = true;
        }

        public void SetStop() {
            blnRunning = false;
            Log("Stop Check Thread");
        }

        public boolean getStatus() {
            return blnRunning;
        }

        @Override
        public void run() {
            // A thread started after the service stopped ends at once without touching the
            // connection.
            if (!isServiceRunning) {
                SetStop();
                return;
            }

            // Gives the service 5 s to settle before the first check and log line.
            try { Thread.sleep(5000); } catch (Exception exc) {}
            if (blnOnCreate) Log("Service Create");
            else Log("Start-CheckConnect");

            checkLoop:
            while (blnRunning) {
                try {
                    Calendar calNow = Calendar.getInstance();
                    // Whole seconds since CalCheck. The long division truncates before the float
                    // conversion, so 130999 ms gives 130.0. With ConnectCheckTime 130 that already
                    // counts as a timeout.
                    float fInterval = ((calNow.getTimeInMillis() - CalCheck.getTimeInMillis()) / 1000);
                    boolean blnTimeout = (fInterval >= ConnectCheckTime);
                    boolean blnSocketClose = (ClientSocket == null || ClientSocket.isClosed());
                    // A dead receive thread counts as a drop even if the socket still looks open,
                    // because nothing would read the replies.
                    boolean blnReadTERMINATED = (readThread != null && readThread.getState().equals(Thread.State.TERMINATED));

                    if (blnTimeout || blnSocketClose || blnReadTERMINATED) {
                        Connected = false;
                        // On first start there is nothing to carry over, so all pending strings
                        // are dropped.
                        if (blnOnCreate) {
                            blnSending = false;
                            resendstring = "";
                            sendstring = "";
                        } else {
                            String strException = "斷線重連,訊號間隔:" + String.valueOf(fInterval) + "/" + String.valueOf(ConnectCheckTime);
                            if (readThread != null)
                                strException += ",ReceiveThreadState:" + readThread.getState().toString();
                            Log(strException);

                            try {
                                if (ClientSocket != null && !ClientSocket.isClosed())
                                    ClientSocket.close();
                            } catch (Exception exc) {
                            }

                            if (isReconnectCloseGSM) Helper.GSM(Tcpservice.this, false);
                            // Only a report still waiting for its reply is carried over to
                            // resendstring. Otherwise resendstring is cleared so a stale report is
                            // not sent again after reconnecting.
                            if (blnSending) {
                                blnSending = false;
                                resendstring = sendstring;
                                sendstring = "";
                            } else
                                resendstring = "";
                        }

                        // The receive and GPS threads hold the old socket. They are stopped under
                        // their locks before a new socket is opened, so no thread is left on the
                        // closed link.
                        synchronized (readObj) {
                            if (readThread != null) {
                                readThread.SetStop();
                                readThread = null;
                            }
                        }

                        synchronized (gpsObj) {
                            if (sendGPS != null) {
                                sendGPS.SetStop();
                                sendGPS = null;
                            }
                        }

                        try {
                            if (MainView.handler != null)
                                MainView.handler.sendEmptyMessage(5);

                            // In reconnect mode with isReconnectCloseGSM, the radio is off for
                            // about 5 s before being turned back on. A further 5 s pause follows
                            // in every case.
                            if (isReconnectCloseGSM && (!blnOnCreate)) {
                                Thread.sleep(5000);
                                Helper.GSM(Tcpservice.this, true);
                            }
                            Thread.sleep(5000);
                        } catch (Exception exc) {
                        }

                        InetSocketAddress ipAddress1, ipAddress2, ipAddress3, ipAddress4;
                        // 依IMEI末碼決定預設的IP連線順序，無IMEI時隨機
                        int way = 0;
                        String strIMEITemp = Tcpservice.IMEI;
                        if (strIMEITemp != null && !strIMEITemp.equals("")) {
                            strIMEITemp = strIMEITemp.substring(strIMEITemp.length() - 1);
                            try {
                                way = Integer.parseInt(strIMEITemp) % 4;
                            } catch (Exception e) {
                                try {
                                    strIMEITemp = Helper.bytesToHex(strIMEITemp.getBytes());
                                    way = Integer.parseInt(strIMEITemp, 16) % 4;
                                } catch (Exception ex) {
                                    Random random = new Random();
                                    way = random.nextInt(4);
                                }
                            }
                        } else {
                            Random random = new Random();
                            way = random.nextInt(4);
                        }

                        Socket socket = null;
                        while (blnRunning) {
                            // Read on every round, so a changed ConnectSequence applies on the
                            // next attempt. Each character 1 to 4 adds that address, and any other
                            // character is ignored. Repeats are tried again: "21" tries IP2 then
                            // IP, and never IP3 or IP4.
                            String strConnectSequence = getSharedPreferences("TaxiKing", 0).getString("ConnectSequence", "");
                            List<InetSocketAddress> listIP = new ArrayList<>();
                            if (strConnectSequence.equals("")) {
                                ipAddress1 = Helper.getIPAddress(IP);
                                ipAddress2 = Helper.getIPAddress(IP2);
                                ipAddress3 = Helper.getIPAddress(Tcpservice.IP3);
                                ipAddress4 = Helper.getIPAddress(Tcpservice.IP4);

                                if (way == 1) {
                                    listIP.add(ipAddress1);
                                    listIP.add(ipAddress2);
                                    listIP.add(ipAddress3);
                                    listIP.add(ipAddress4);
                                } else if (way == 2) {
                                    listIP.add(ipAddress2);
                                    listIP.add(ipAddress3);
                                    listIP.add(ipAddress4);
                                    listIP.add(ipAddress1);
                                } else if (way == 3) {
                                    listIP.add(ipAddress3);
                                    listIP.add(ipAddress4);
                                    listIP.add(ipAddress1);
                                    listIP.add(ipAddress2);
                                } else {
                                    listIP.add(ipAddress4);
                                    listIP.add(ipAddress1);
                                    listIP.add(ipAddress2);
                                    listIP.add(ipAddress3);
                                }
                            } else {
                                // ConnectSequence 每一碼(1~4)指定一組IP的連線順序
                                ipAddress1 = Helper.getIPAddress(IP);
                                ipAddress2 = Helper.getIPAddress(IP2);
                                ipAddress3 = Helper.getIPAddress(Tcpservice.IP3);
                                ipAddress4 = Helper.getIPAddress(Tcpservice.IP4);
                                for (int i = 0; i < strConnectSequence.length(); i++) {
                                    String strIndex = strConnectSequence.substring(i, i + 1);
                                    if (strIndex == null || strIndex.equals(""))
                                        continue;
                                    try {
                                        switch (Integer.parseInt(strIndex)) {
                                            case 1:
                                                listIP.add(ipAddress1);
                                                break;
                                            case 2:
                                                listIP.add(ipAddress2);
                                                break;
                                            case 3:
                                                listIP.add(ipAddress3);
                                                break;
                                            case 4:
                                                listIP.add(ipAddress4);
                                                break;
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            }

                            // When WiFi is not to be used, WiFi and the hotspot are switched off
                            // before each round, so the connection goes over mobile data.
                            if (!isUseWifi) {
                                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                                if (wm.isWifiEnabled())
                                    wm.setWifiEnabled(false);
                                if (Helper.isWifiApEnabled(wm))
                                    Helper.setWifiApEnabled(wm, null, false);
                            }

                            // From API 17, apps cannot switch airplane mode, so the user is sent
                            // to wireless settings instead. The round is then retried after 15 s
                            // without trying any address.
                            boolean blnAirplaneModeOn = Helper.isAirplaneModeOn(context);
                            if (blnAirplaneModeOn) {
                                if (Build.VERSION.SDK_INT < 17) {
                                    Helper.setAirplaneMode(context, false);
                                } else {
                                    if (handler != null)
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastCustom("無法連線\n請關閉飛航模式");
                                                Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                                                gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(gpsOptionsIntent);
                                            }
                                        });

                                    try {
                                        Thread.sleep(15000);
                                    } catch (Exception exc) {
                                    }
                                    continue;
                                }
                            }

                            // Turns mobile data on when no network is available, before trying any
                            // address.
                            if (!Helper._checkNetwork(context))
                                Helper.GSM(context, true);

                            boolean blnConnectOK = false;
                            boolean blnHasIP = false;
                            int intConnect = 1;
                            // Addresses are tried in list order until one connects, with an 8 s
                            // connect timeout each. A failed socket from the previous entry is
                            // closed first. A null entry still counts as an attempt, but waits 2 s
                            // instead of 5 s.
                            for (InetSocketAddress ipAddress : listIP) {
                                if (blnConnectOK)
                                    break;

                                if (socket != null) {
                                    try {
                                        if (!socket.isClosed()) {
                                            socket.close();
                                            LogE("Socket", "Close");
                                        }
                                    } catch (Exception exc) {
                                    }
                                }

                                try {
                                    if (blnRunning) {
                                        if (ipAddress != null) {
                                            blnHasIP = true;
                                            Log("嘗試連線第" + String.valueOf(intConnect) + "次..." + ipAddress.getAddress() + ":" + ipAddress.getPort());
                                            socket = new Socket();
                                            socket.connect(ipAddress, 8000);
                                            Log("連線第" + String.valueOf(intConnect) + "次成功...");
                                            blnConnectOK = true;
                                            // ClientSocket is replaced only after a successful
                                            // connect, so it never points at a half-opened socket.
                                            ClientSocket = socket;
                                            break;
                                        } else {
                                            Log("嘗試連線第" + String.valueOf(intConnect) + "次... IPAddress is null");
                                        }
                                    } else {
                                        break;
                                    }
                                } catch (Exception exc) {
                                    LogE("Connect", exc.getMessage());
                                }
                                intConnect++;

                                if (ipAddress != null) {
                                    try {
                                        Thread.sleep(5000);
                                    } catch (Exception exc) {
                                    }
                                } else {
                                    try {
                                        Thread.sleep(2000);
                                    } catch (Exception exc) {
                                    }
                                }
                            }
                            // No usable address means the list was empty or every entry was null,
                            // for example a ConnectSequence with only invalid characters. The
                            // round still waits 5 s and repeats.
                            if (!blnHasIP)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "連線IP或連線順序設定錯誤。", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            if (blnConnectOK) {
                                if (blnRunning) {
                                    // 本次連線送出的登入字串
                                    String sendstring;

                                    if (MainView.handler != null) {
                                        MainView.handler.sendEmptyMessage(6);
                                    }

                                    // After a successful connect, the current check thread is
                                    // cleared under its lock.
                                    synchronized (chkObj) {
                                        if (checkThread != null) {
                                            checkThread.SetStop();
                                            checkThread = null;
                                        }
                                    }

                                    synchronized (readObj) {
                                        if (readThread != null) {
                                            readThread.SetStop();
                                            readThread = null;
                                        }

                                        // The reader starts on the new socket before anything is
                                        // sent, so the first reply cannot be missed.
                                        readThread = new ReadThread(context, socket);
                                        readThread.start();

                                        // A valid IMEI is 16 characters: "%" plus 15. A shorter
                                        // source is padded with its own first character, so
                                        // "12345" becomes "%123451111111111".
                                        if ((IMEI == null) || (IMEI.length() != 16)) {
                                            if (!blnGetIMEI) {
                                                try {
                                                    if (Tcpservice.IMEI == null) {
                                                        Tcpservice.IMEI = "NoneIMEI";
                                                    }

                                                    Log("IMEI Len != 16 >>>" + Tcpservice.IMEI);
                                                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                                    String s = tm.getDeviceId();
                                                    if (!s.equals("012345678912345")) {
                                                        while (s.length() < 15) {
                                                            String s1 = s.substring(0, 1);
                                                            s = s + s1;
                                                        }

                                                        Tcpservice.IMEI = "%" + s.substring(0, 15);
                                                        LogI("IMEI", s);
                                                    }
                                                    resendstring = "";
                                                } catch (Exception exc) {
                                                }
                                            }

                                            if ((IMEI == null) || (IMEI.length() != 16)) {
                                                try {
                                                    SharedPreferences sp = getSharedPreferences("TaxiKing", 0);
                                                    String s = "";
                                                    // Fallback is the stored IMEI preference. If it is
                                                    // absent, the server is asked with act=getNewIMEI,
                                                    // and IMEI stays unset for now.
                                                    if (sp.contains("IMEI")) s = sp.getString("IMEI", "");
                                                    if (s.length() > 0) {
                                                        while (s.length() < 15) {
                                                            String s1 = s.substring(0, 1);
                                                            s = s + s1;
                                                        }
                                                        IMEI = "%" + s.substring(0, 15);
                                                    } else {
                                                        String msg = "%act=getNewIMEI\r\n";
                                                        sendOutputStream(ClientSocket.getOutputStream(), msg.getBytes());
                                                    }
                                                    resendstring = "";
                                                } catch (Exception exc) {
                                                }
                                            }
                                        }
                                    }

                                    // A fresh GPS sender is started for the new socket after the
                                    // old one is stopped.
                                    synchronized (gpsObj) {
                                        if (sendGPS != null) {
                                            sendGPS.SetStop();
                                            sendGPS = null;
                                        }

                                        sendGPS = new SendGPS();
                                        sendGPS.start();

                                        sendstring = "";
                                    }

                                    int intSendTimes = 0;
                                    try {
                                        // With blnGetIMEI, this polls once a second for a
                                        // 16-character IMEI. After about 11 s it gives up, and the
                                        // login is sent with whatever IMEI holds.
                                        if (blnGetIMEI) {
                                            int intTimes = 0;
                                            while (true) {
                                                if ((Tcpservice.IMEI == null) || (Tcpservice.IMEI.length() != 16)) {
                                                    intTimes++;
                                                    Thread.sleep(1000);
                                                    if (intTimes > 10)
                                                        break;
                                                } else {
                                                    break;
                                                }
                                            }
                                        }

                                        String ver = DeviceName + "_" + String.valueOf(Build.VERSION.SDK_INT);
                                        if (Build.MODEL != null) {
                                            if (!Build.MODEL.equals(""))
                                                ver += "_" + Build.MODEL;
                                        }

                                        // Login line:
                                        // IMEI,DeviceName_SDK[_MODEL],Version,GPSvalid,Lat,Lon,FleetCode,
                                        // ending in CRLF. The model part is left out when
                                        // Build.MODEL is null or empty.
                                        sendstring = IMEI + "," + ver + "," + Version;
                                        //add GPS info(Valid,Lat,Lon)
                                        sendstring += "," + GPSvalid + "," + Lat + "," + Lon;

                                        sendstring += ",";
                                        // The comma before the fleet code is always written, so
                                        // the field count stays fixed even when it is empty. When
                                        // the fleet code is off, the stored value is deleted so it
                                        // cannot be sent later.
                                        if (blnInputFleetCode) {
                                            sendstring += Tcpservice.this.getSharedPreferences("TaxiKing", 0).getString("FleetCode", "");
                                        } else {
                                            SharedPreferences sharedPreferences = Tcpservice.this.getSharedPreferences("TaxiKing", 0);
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            editor.remove("FleetCode");
                                            editor.commit();
                                        }

                                        sendstring += "\r\n";
                                        LogE("send", sendstring);
                                        sendOutputStream(ClientSocket.getOutputStream(), sendstring.getBytes());
                                        // calReport marks the time of the last send, and each
                                        // resend below updates it again.
                                        calReport = Calendar.getInstance();
                                    } catch (Exception exc) {
                                        // A failed login send leaves the socket closed, so any
                                        // later check sees blnSocketClose.
                                        try {
                                            if (ClientSocket != null && !ClientSocket.isClosed()) {
                                                ClientSocket.close();
                                                LogE("Exception Socket", "Close");
                                            }
                                        } catch (Exception e) {
                                        }
                                        try {
                                            Log(exc.getMessage());
                                        } catch (Exception e) {
                                        }
                                    }

                                    //wait for onCreate send
                                    if (!blnOnCreate)
                                        break checkLoop;

                                    // The login is marked pending, and the wait continues until
                                    // Connected is set or blnSending is cleared. The line is
                                    // resent about every 10 s, but only while the socket is open.
                                    // After the second resend, the loop gives up 10 s later,
                                    // roughly 30 s from the first send.
                                    blnSending = true;
                                    int intTimer = 0;
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception exc) {
                                    }
                                    while (blnSending && !Connected) {
                                        if (intTimer >= 10) {
                                            try {
                                                if (ClientSocket != null && !ClientSocket.isClosed()) {
                                                    Log("resend:" + sendstring);
                                                    byte[] sendByte = sendstring.getBytes();
                                                    sendOutputStream(ClientSocket.getOutputStream(), sendByte);
                                                    calReport = Calendar.getInstance();

                                                    intTimer = 0;
                                                    intSendTimes++;
                                                }
                                                intTimer++;
                                            } catch (Exception exc) {
                                            }
                                        } else {
                                            intTimer++;
                                        }
                                        if (intSendTimes >= 2 && intTimer >= 10)
                                            break;

                                        try {
                                            Thread.sleep(1000);
                                        } catch (Exception exc) {
                                        }
                                    }
                                    LogE("onCreate", "break");
                                    break checkLoop;
                                }
                                // Connected while blnRunning was cleared: this leaves the retry
                                // loop, and the new socket is closed below.
                                break;
                            } else {
                                // Every address failed: the whole list is retried after 5 s until
                                // blnRunning is cleared.
                                if (blnRunning) {
                                    try {
                                        Thread.sleep(5000);
                                    } catch (Exception exc) {
                                    }
                                } else
                                    break;
                            }
                        }

                        // Reached only when the retry loop ends without the login path, so a
                        // leftover open socket is closed before the thread ends.
                        try {
                            if (ClientSocket != null && !ClientSocket.isClosed()) {
                                ClientSocket.close();
                                LogE("Exit Socket", "Close");
                            }
                        } catch (Exception exc) {
                        }
                        break checkLoop;
                    }
                } catch (Exception exc) {
                    try {
                        Log(exc.getMessage());
                    } catch (Exception e) {
                    }
                }
                try {
                    Thread.sleep(3000); //every 3 sec CHECK connection status
                } catch (Exception exc) {
                }
            }

            if (!blnOnCreate)
                Log("End-CheckConnect");
        }

    }
}
