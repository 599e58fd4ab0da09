package com.torvavo.apk;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvavo.apk.activity.DualMsg;
import com.torvavo.apk.activity.MainView;
import com.torvavo.apk.activity.ReceiveMessage;
import com.torvavo.helper.Helper;
import com.torvavo.obj.DistanceCall;
import com.torvavo.obj.ObjEnable;
import com.torvavo.thread.PlaySound;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint("Wakelock")
public class Tcpservice extends Service{

	public static String History_Order_Dir="/History_Order/";
	public static String History_Message_Dir="/History_Message/";
	public static String Reservation_Case_Dir="/Reservation_Case/";
	public static String Prepare_Order_Dir="/Prepare_Order/";
	public static boolean isPort = true;
	public static String TaxiNow = "6";
	public static String TaxiOrder = "0";
	public static String MissionOrderID = "";
	public static String MissionType = "";
	public static String MissionMessage = "";
	public static String MissionFileName = "";
	public static String CustLon = "";
	public static String CustLat = "";
	public static String IMEI="";
	public static String sendstring	= "";
	public static String Lat="25031077";
	public static String Lon="121335819";
	public static int BatteryStatus = 0;
	public static int MessageMax = 200;
	public static int OrderMax = 200;
	public static String GPSvalid="0";
	public static String GPSSpeed="0000";
	public static String GPSHorn="0000";
	public static int GPSIndex=0;
	public static int CallMin = 0;
	public static Calendar calReport = Calendar.getInstance();
	public static int Day_and_NightMode = 0;
	/**
	 * Comma-separated three-digit minute values, eight entries. A 000 entry leaves its button
	 * hidden.
	 */
	public static String min1="003,005,007,000,010,015,000,000";
	public static String min2="005,010,015,000,020,030,000,000";
	public static String SDPath = "/派車王2";
	public static Location mlocation=null;
	public static Handler handler;
	public static boolean isPlaySoundLoop = true;
	public static boolean isForwardCanCancel = false;
	public static boolean isShowCallDistance = true;
	public static List<DistanceCall> listDistanceCall = new ArrayList<DistanceCall>();
	public static int intCallMinsEnableMillisSecs = 1000;
	public static String strExternalFilesDir = "";
	public static int DOUBLE_CLICK_MILLISEC = 500;
	public static boolean blnD2Order = false, blnD2Prepare = false;
	
	
	private WindowManager windowManager=null;
	
	Button bt1=null;
	Button bt2=null;
	Button bt3=null;
	Button bt4=null;
	Button bt5=null;
	Button bt6=null;
	Button bt7=null;
	Button bt8=null;
	TextView txtD1Distance = null;
	TextView txtDoubleClick = null;
	TextView txtMissionMessage = null;
	TextView txtMissionType = null;
	TextView txtReportTimeout = null;
	LinearLayout missionLinearlayout = null;
	View missionView=null;

	Timeout timeOut=null;
	String strMissionTimeoutKey = "";
	String[] strMinsArray=null;
	String strMissionLon="", strMissionLat="";
	boolean blnDoubleClick = false;
	int intDoubleClick = -1;
	String strDataTemp = "";//D2回報收到重複工單，會提示訊息，所以用此變數紀錄
	boolean blnD2StatusError = false;
	PickUpTimeout pickupTimeout=null;
	
	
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
	
}
