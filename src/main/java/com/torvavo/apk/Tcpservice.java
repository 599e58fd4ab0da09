package com.torvavo.apk;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.widget.TextView;
import com.torvavo.helper.Helper;
import com.torvavo.obj.DistanceCall;
import com.torvavo.thread.BluetoothADP;
import com.torvavo.thread.KillService;
import com.torvavo.thread.OBDThread;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/*
 * Shared configuration fields, status flags and broadcast receivers of the
 * service, plus a small thread that watches the GPS provider.
 */
public class Tcpservice extends Service {
	public static String Version = "v8.5.5";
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
	public static Socket ClientSocket = null;
	public static boolean Connected = false;
	public static String TaxiNow = "6";
	public static boolean Taxiemergent = false;

	public static String TaxiOrder = "0";
	public static String MissionOrderID = "";
	public static String MissionType = "";
	public static String MissionMessage = "";
	public static Calendar CalCheck = Calendar.getInstance();
	public static String MissionFileName = "";
	public static String CustLon = "";
	public static String CustLat = "";

	public static String IMEI = "";

	public static int StationOrderDefault = 3;
	public static int CancelMission = 3;
	public static int NoSeeCustMode = 0;
	public static int NoSeeCust = 1;
	public static int NoSeeCustPlus = 2;

	public static String sendstring = "";
	public static String Lat = "25031077";
	public static String Lon = "121335819";

	public static boolean blnSending = false;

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
	public static String resendstring = "";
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
	public static String ADPAddress = "";
	public static int MapMode = 0;
	public static boolean isVibrator = false;
	public static boolean isMiniAddress = true;
	public static boolean isAutoNavi = false;
	public static int Day_and_NightMode = 0;

	public static String Reportstring = "空班,要求插班,議錯價,再繞一圈,往前停車,往後停車,要求改派,請求協助,拒絕長途,願接長途,拋錨,道路中斷,載不下,車禍無傷,車禍人傷,是,否";
    public static String min1        = "003,005,007,000,010,015,000,000";
    public static String min2        = "005,010,015,000,020,030,000,000";
	public static int ConnectCheckTime = 130;
	public static int MaxReportTime = 300;
	public static int SystemReportTime = -1;
    public static String MissionNotifyTime = "12;12;12;12;12";
	public static int AltMsgTimeout = 12;
	public static final Object sendlockObj = new Object();
	public static String SDPath = "/派車王2";
	public static String DeviceName = "Android";
	public static boolean isUseWifi = true;
	public static BluetoothADP BthADP = null;
	public static int SendFaliedTimes = 0;
	public static double TireSize = 0.2;
	public static boolean isShowReang = false;
	public static boolean isCloseGSM = false;
	public static boolean isInputActualTaxiFee = false;
	public static boolean isReverse = false;

	public static Location mlocation = null;
	public static Location elocation = null;
	public static Handler handler = null;
	public static boolean isGetValues = false;
	public static List<Bundle> listHighway = new ArrayList<Bundle>();
	public static boolean isReconnectCloseGSM = false;
	public static String StationName = "";
	public static String ActualTaxiFee = "車金";
	public static String BillTaxiFee = "請款";

	public static boolean isPlaySound = true;
	public static boolean isPlaySoundLoop = true;

	public static boolean isWakeup = true;
	public static boolean isForwardCanCancel = false;
	public static boolean isServiceRunning = false;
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
	
	public static boolean blnGetIMEI = false;

	public static List<DistanceCall > listDistanceCall = new ArrayList<DistanceCall >();
	
	public static int intCallMinsEnableMillisSecs = 1000;
	
	public static float fPickupDistance = 0F;

    public static float fPickupDistanceFromSpeed = 0F;

	public static Calendar calPickup = null;


    public static boolean blnPrintOrder = false;

    public static boolean blnInputFleetCode = false;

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

	class ScanfStatus extends Thread {
		boolean blnRunning = true;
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
			if( isServiceRunning == false ) {
				SetStop();
				return;
			}
			LogE("Scanf Status","Start.");
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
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
	                    
	                    long availableSize = (long)availableBlocks *(long)blockSize;
	                    long totalSize = (long)blockCount * (long)blockSize;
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

	CheckThread checkThread = null;
	final Object readObj = new Object();
	final Object gpsObj = new Object();
	ScanfStatus scanfStatus = null;
	String STX = Character.toString('\u0002');
	String EOT = Character.toString('\u0004');
	final Object locationObj = new Object();
	Calendar calendar = null;
}
