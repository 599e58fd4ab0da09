/*
 * Shows and edits the service settings that live in static Tcpservice fields and in three
 * SharedPreferences files (NPIO, the main file, and the network-traffic file). onCreate builds a
 * two-tab screen, loads every widget from those sources, and hides groups according to the "isOK"
 * extra, the platform level and whether the NPIO package is installed. The save button parses and
 * checks the input, writes it back to Tcpservice and AppConfig, then to the preferences, and sends
 * traffic broadcasts. After a successful save it finishes with RESULT_OK and closes the client
 * socket. Cancel and Back finish without applying anything.
 */
package com.torvavo.apk.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.NetworkTraffic;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.AppConfig;
import com.torvavo.helper.Helper;

public class SystemSetup extends BaseActivity 
{	
	/**
	 * Not read anywhere inside this class.
	 */
	public static int requestCode=8001;	
	
	/**
	 * Holds the four IP/PORT pairs; hidden when the screen is opened without "isOK" while
	 * Tcpservice.blnInputFleetCode is true.
	 */
	LinearLayout systemSetIPlinearlayout=null;
	EditText editJobSize=null, editMsgSize=null, editResendSec=null;
	EditText editResendTimes=null, editCancelMin=null, editNoSeeMin=null;
	EditText editNoSeeMinPlus=null, editStationMin=null, editConnectSequence=null;
	EditText editIP1=null, editIP2=null, editIP3=null, editIP4=null;
	EditText editPORT1=null, editPORT2=null, editPORT3=null, editPORT4=null;
	
	EditText  editChangeActivityEnableMillisSecs=null,editCallMinsEnableMillisSecs=null, editStationCancelSecs=null;
	EditText editTrafficLimit=null, editAvailMemoryPercent=null, editForwardMissionMins=null, editWaitDispatchSecs=null;
	EditText editConnectCheckSec=null, editMissionSec=null,editAltSec=null;
	CheckBox chkShowTraffic=null,chkChangeActivityAnim=null,chkOtherFunction=null,chkInputActualTaxiFee=null, chkInputOrder=null, chkPlaySound=null, chkPlaySoundLoop=null, chkQRScan=null, chkOBDReport=null, chkForwardCanCancel=null, chkOriginalGoogleMap=null, chkChangeFontSize=null, chkWifiSwitch=null, chkCloseGsm=null;
	CheckBox chkBluetoohMeter=null;
	Button btBluetoohMeter=null;
  CheckBox chkisReconnectCloseGSM=null; // 重新連線重啟GSM
	CheckBox chkLogView=null,chkNetworkOverRangeClose=null;
	Button btNetworkTrafficClear=null, btnSystemEnter=null, btnSystemCancel=null;
	
	/**
	 * systemlinearlayout holds the protocol timing fields and is hidden unless "isOK" was passed
	 * as true. setNPIOLinearlayout is only made visible when the NPIO package is installed.
	 */
	LinearLayout systemlinearlayout=null, setNPIOLinearlayout=null;
	EditText editNPIOReportSecs=null, editNPIOHeartbeatSecs=null, editNPIOTimeoutSecs=null, editNPIORestartSecs=null, editNPIONotFindUSBToastSecs=null;
	Bundle bundle=null;
	
	/**
	 * Taken from the "isOK" extra. When false, the protocol values are neither range-checked nor
	 * written back to Tcpservice on save, even though their fields are still parsed.
	 */
	boolean blnCodeOK=false;
	TabHost host=null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.systemsetuplayout);
		
		host=(TabHost)this.findViewById(R.id.maintab);		
        // setup() is required before addTab when the TabHost is obtained with findViewById rather
        // than through a TabActivity.
        host.setup();
        host.addTab(host.newTabSpec("tab_1")
        		.setContent(R.id.tab1)
        		.setIndicator(CustTabView("頁面1",false)));
        host.addTab(host.newTabSpec("tab_2")
        		.setContent(R.id.tab2)
        		.setIndicator(CustTabView("頁面2",true)));
        TabWidget tabwidget=host.getTabWidget();
        // Recolours the two tab labels so the selected one is black and the other white. Any id
        // other than "tab_1" counts as the second tab. A missing txtlabel view makes findViewById
        // return null, and the resulting exception is swallowed.
        host.setOnTabChangedListener(new TabHost.OnTabChangeListener()
 	   	{
 	   		@Override
 	   		public void onTabChanged(String tabId)
 	   		{
 	   			try
 	   			{
 	   				View v1,v2;
 	   				if(tabId.equals("tab_1"))
 	   				{
 	   					v1=host.getTabWidget().getChildTabViewAt(0);
     	   				v2=host.getTabWidget().getChildTabViewAt(1);
 	   				}
 	   				else
 	   				{
 	   					v1=host.getTabWidget().getChildTabViewAt(1);
     	   				v2=host.getTabWidget().getChildTabViewAt(0);
 	   				}
 	   				
 	   				TextView txtView1=(TextView)v1.findViewById(R.id.txtlabel);
 	   				TextView txtView2=(TextView)v2.findViewById(R.id.txtlabel);
 	   				txtView1.setTextColor(Color.BLACK);
 	   				txtView2.setTextColor(Color.WHITE);
 	   			}
 	   			catch(Exception ex1)
 	   			{
 	   				
 	   			}
 	   		}
            });
        
        // Only applied above API level 10. Older levels keep the default divider.
        if (android.os.Build.VERSION.SDK_INT>10)  
		{
			tabwidget.setDividerDrawable(android.R.color.transparent);			
		}
        
		// With no extras, or no "isOK" key, blnCodeOK stays false and the restricted layout
		// applies.
		bundle=getIntent().getExtras();
		if (bundle!=null)
			if (bundle.containsKey("isOK"))
			{
				blnCodeOK=bundle.getBoolean("isOK");
			}
		
		systemSetIPlinearlayout=(LinearLayout)findViewById(R.id.systemSetIPlinearlayout);
		
		systemlinearlayout=(LinearLayout)findViewById(R.id.systemlinearlayout);
		// Without the flag the system group is always hidden. The IP group is hidden too, but only
		// when a fleet code is already required by Tcpservice.
		if (blnCodeOK==false)
		{
			systemlinearlayout.setVisibility(View.GONE);
			if (Tcpservice.blnInputFleetCode==true)
				systemSetIPlinearlayout.setVisibility(View.GONE);
		}
		
		
		editJobSize=(EditText)findViewById(R.id.editJobSize);
		editMsgSize=(EditText)findViewById(R.id.editMsgSize);
		editResendSec=(EditText)findViewById(R.id.editResendSec);
		editResendTimes=(EditText)findViewById(R.id.editResendTimes);
		editCancelMin=(EditText)findViewById(R.id.editCancelMin);
		editNoSeeMin=(EditText)findViewById(R.id.editNoSeeMin);
		
		editNoSeeMinPlus=(EditText)findViewById(R.id.editNoSeeMinPlus);
		editStationMin=(EditText)findViewById(R.id.editStationMin);
		editConnectSequence=(EditText)findViewById(R.id.editConnectSequence);
		
		editIP1=(EditText)findViewById(R.id.editIP1);
		editIP2=(EditText)findViewById(R.id.editIP2);
		editIP3=(EditText)findViewById(R.id.editIP3);
		editIP4=(EditText)findViewById(R.id.editIP4);
		
		editPORT1=(EditText)findViewById(R.id.editPORT1);
		editPORT2=(EditText)findViewById(R.id.editPORT2);
		editPORT3=(EditText)findViewById(R.id.editPORT3);
		editPORT4=(EditText)findViewById(R.id.editPORT4);
		
		editChangeActivityEnableMillisSecs=(EditText)findViewById(R.id.editChangeActivityEnableMillisSecs);
		editCallMinsEnableMillisSecs=(EditText)findViewById(R.id.editCallMinsEnableMillisSecs); // 計程自動跳轉介面啟動毫秒
		editStationCancelSecs=(EditText)findViewById(R.id.editStationCancelSecs);
		editTrafficLimit=(EditText)findViewById(R.id.editTrafficLimit);
		editAvailMemoryPercent=(EditText)findViewById(R.id.editAvailMemoryPercent);
		editForwardMissionMins=(EditText)findViewById(R.id.editForwardMissionMins);
		editWaitDispatchSecs=(EditText)findViewById(R.id.editWaitDispatchSecs);   // 等待派單秒數
		editConnectCheckSec=(EditText)findViewById(R.id.editConnectCheckSec);
		editMissionSec=(EditText)findViewById(R.id.editMissionSec);
		editAltSec=(EditText)findViewById(R.id.editAltSec);
		
		chkShowTraffic=(CheckBox)findViewById(R.id.chkShowTraffic);
		chkChangeActivityAnim=(CheckBox)findViewById(R.id.chkChangeActivityAnim);
		chkOtherFunction=(CheckBox)findViewById(R.id.chkOtherFunction);
		chkInputActualTaxiFee=(CheckBox)findViewById(R.id.chkInputActualTaxiFee);
		chkInputOrder=(CheckBox)findViewById(R.id.chkInputOrder);
		chkPlaySound=(CheckBox)findViewById(R.id.chkPlaySound);
		chkPlaySoundLoop=(CheckBox)findViewById(R.id.chkPlaySoundLoop);
		chkQRScan=(CheckBox)findViewById(R.id.chkQRScan);
		chkOBDReport=(CheckBox)findViewById(R.id.chkOBDReport);  // 汽車系統是否有OBD資料
		chkForwardCanCancel=(CheckBox)findViewById(R.id.chkForwardCanCancel);
		chkChangeFontSize=(CheckBox)findViewById(R.id.chkChangeFontSize);
		chkWifiSwitch=(CheckBox)findViewById(R.id.chkWifiSwitch);
		chkCloseGsm=(CheckBox)findViewById(R.id.chkCloseGsm);
		chkisReconnectCloseGSM=(CheckBox)findViewById(R.id.chkisReconnectCloseGSM);
		chkBluetoohMeter=(CheckBox)findViewById(R.id.chkBluetoohMeter);
		btBluetoohMeter=(Button)findViewById(R.id.btBluetoohMeter);

		chkLogView=(CheckBox)findViewById(R.id.chkLogView);
		chkNetworkOverRangeClose=(CheckBox)findViewById(R.id.chkNetworkOverRangeClose);
		btNetworkTrafficClear=(Button)findViewById(R.id.btNetworkTrafficClear);
		btnSystemEnter=(Button)findViewById(R.id.btnSystemEnter);
		btnSystemCancel=(Button)findViewById(R.id.btnSystemCancel);
		
		setNPIOLinearlayout=(LinearLayout)findViewById(R.id.setNPIOLinearlayout);
		editNPIOReportSecs=(EditText)findViewById(R.id.editNPIOReportSecs);
		editNPIOHeartbeatSecs=(EditText)findViewById(R.id.editNPIOHeartbeatSecs);
		editNPIOTimeoutSecs=(EditText)findViewById(R.id.editNPIOTimeoutSecs);
		editNPIORestartSecs=(EditText)findViewById(R.id.editNPIORestartSecs);
		editNPIONotFindUSBToastSecs=(EditText)findViewById(R.id.editNPIONotFindUSBToastSecs);
		
		// These four options are never shown. They are still loaded from Tcpservice and written
		// back on save, so their stored values pass through unchanged.
		chkQRScan.setVisibility(View.GONE);
		chkInputActualTaxiFee.setVisibility(View.GONE);
		chkInputOrder.setVisibility(View.GONE);
		chkForwardCanCancel.setVisibility(View.GONE);
		
		if (Build.VERSION.SDK_INT >= 21) // android 5.0 以後不提供關閉GSM
    {
			chkCloseGsm.setChecked(false);
			chkisReconnectCloseGSM.setChecked(false);
			chkCloseGsm.setVisibility(View.GONE);
			chkisReconnectCloseGSM.setVisibility(View.GONE);
    }
		// Each numeric field shows the current in-memory Tcpservice value, not a value read from
		// preferences.
		editJobSize.setText(String.valueOf(Tcpservice.OrderMax));
		editMsgSize.setText(String.valueOf(Tcpservice.MessageMax));
		editResendSec.setText(String.valueOf(Tcpservice.ResumeTime9));
		editResendTimes.setText(String.valueOf(Tcpservice.ReSendTimes));
		editCancelMin.setText(String.valueOf(Tcpservice.CancelMission));
		editNoSeeMin.setText(String.valueOf(Tcpservice.NoSeeCust));
		editNoSeeMinPlus.setText(String.valueOf(Tcpservice.NoSeeCustPlus));
		editStationMin.setText(String.valueOf(Tcpservice.StationOrderDefault));
		
		
		// A slot whose stored string is not exactly 17 characters shows empty IP and PORT fields.
		// Saving it unchanged then writes "" into that Tcpservice slot. For example, a
		// 17-character value splits into its first 12 and last 5 characters.
		String IP1="",PORT1="",IP2="",PORT2="",IP3="",PORT3="",IP4="",PORT4="";
		
		
		// 儲存格式為 12 碼 IP 加 5 碼 PORT
		if (Tcpservice.IP.length()== 17)
		{
			IP1=Tcpservice.IP.substring(0, 12);
			PORT1=Tcpservice.IP.substring(12);
		}
		if (Tcpservice.IP2.length()== 17)
		{
			IP2=Tcpservice.IP2.substring(0, 12);
			PORT2=Tcpservice.IP2.substring(12);
		}
		if (Tcpservice.IP3.length()== 17)
		{
			IP3=Tcpservice.IP3.substring(0, 12);
			PORT3=Tcpservice.IP3.substring(12);
		}
		if (Tcpservice.IP4.length()== 17)
		{
			IP4=Tcpservice.IP4.substring(0, 12);
			PORT4=Tcpservice.IP4.substring(12);
		}
		editIP1.setText(IP1);
		editIP2.setText(IP2);
		editIP3.setText(IP3);
		editIP4.setText(IP4);
		
		editPORT1.setText(PORT1);
		editPORT2.setText(PORT2);
		editPORT3.setText(PORT3);
		editPORT4.setText(PORT4);
		
		editConnectCheckSec.setText(String.valueOf(Tcpservice.ConnectCheckTime));
		editMissionSec.setText(String.valueOf(Tcpservice.MissionNotifyTime));
		editAltSec.setText(String.valueOf(Tcpservice.AltMsgTimeout));
		
		// Putting the cursor at the end of each loaded text lets the user append or backspace
		// without first tapping to the end.
		editJobSize.setSelection(editJobSize.getText().length());
		editMsgSize.setSelection(editMsgSize.getText().length());
		editResendSec.setSelection(editResendSec.getText().length());
		editResendTimes.setSelection(editResendTimes.getText().length());
		
		editCancelMin.setSelection(editCancelMin.getText().length());
		editNoSeeMin.setSelection(editNoSeeMin.getText().length());
		editNoSeeMinPlus.setSelection(editNoSeeMinPlus.getText().length());
		editStationMin.setSelection(editStationMin.getText().length());
		
		editIP1.setSelection(editIP1.getText().length());
		editIP2.setSelection(editIP2.getText().length());
		editIP3.setSelection(editIP3.getText().length());
		editIP4.setSelection(editIP4.getText().length());
		
		editPORT1.setSelection(editPORT1.getText().length());
		editPORT2.setSelection(editPORT2.getText().length());
		
		editPORT3.setSelection(editPORT3.getText().length());
		editPORT4.setSelection(editPORT4.getText().length());
		editConnectCheckSec.setSelection(editConnectCheckSec.getText().length());
		editMissionSec.setSelection(editMissionSec.getText().length());
		editAltSec.setSelection(editAltSec.getText().length());
		
		// Defaults 13, 25, 30, 5 and 30 apply when a key is absent. The key names ("Secs",
		// "RestartWaitSecs") differ from the field names, and the save handler must use the same
		// keys. An exception here, for example a key stored with another type, leaves the
		// remaining NPIO fields empty.
		try
		{
			SharedPreferences preferences = getSharedPreferences("NPIO", MODE_PRIVATE);
			int NPIOReportSecs=preferences.getInt("Secs", 13);
			int NPIOHeartbeatSecs=preferences.getInt("HeartbeatSecs", 25);
			int NPIOTimeoutSecs=preferences.getInt("TimeoutSecs", 30);
			int NPIORestartSecs=preferences.getInt("RestartWaitSecs", 5);
			int NPIONotFindUSBToastSecs=preferences.getInt("NotFindUSBToastSecs", 30);
			
			String ReportSecs=String.valueOf(NPIOReportSecs);
			editNPIOReportSecs.setText(ReportSecs);
			editNPIOReportSecs.setSelection(ReportSecs.length());
		
			String HeartbeatSecs=String.valueOf(NPIOHeartbeatSecs);
			editNPIOHeartbeatSecs.setText(HeartbeatSecs);
			editNPIOHeartbeatSecs.setSelection(HeartbeatSecs.length());
			
			String TimeoutSecs=String.valueOf(NPIOTimeoutSecs);
			editNPIOTimeoutSecs.setText(TimeoutSecs);
			editNPIOTimeoutSecs.setSelection(TimeoutSecs.length());
			
			String RestartSecs=String.valueOf(NPIORestartSecs);
			editNPIORestartSecs.setText(RestartSecs);
			editNPIORestartSecs.setSelection(RestartSecs.length());
			
			String NotFindUSBToastSecs=String.valueOf(NPIONotFindUSBToastSecs);
			editNPIONotFindUSBToastSecs.setText(NotFindUSBToastSecs);
			editNPIONotFindUSBToastSecs.setSelection(NotFindUSBToastSecs.length());
		}
		catch(Exception ex1)
		{
			
		}
		
		boolean blnNPIOInstall=Helper.getInstalledApps(baseActivity,"com.gotaxiking.npio");  // 必須安裝有 NPIO，setNPIOLinearlayout才會顯示
		if (blnNPIOInstall)
			setNPIOLinearlayout.setVisibility(View.VISIBLE);
		
		// ConnectSequence defaults to an empty string and ChangeFontSize defaults to true when
		// never saved.
		SharedPreferences preferences = getSharedPreferences("TaxiKing", MODE_PRIVATE);
		String sequence = preferences.getString("ConnectSequence", "");
		
		boolean blnChangeFontSize=preferences.getBoolean("ChangeFontSize", true);
		chkChangeFontSize.setChecked(blnChangeFontSize);
		
		// lngTrafficLimit and lngAvailMemoryPercent are captured here, when the screen opens. The
		// save handler compares the new input against these snapshots, not against values re-read
		// at save time.
		SharedPreferences Sharedtraffic = getSharedPreferences(NetworkTraffic.Network_Traffic_Name, MODE_PRIVATE);
		boolean blnShowTraffic = Sharedtraffic.getBoolean( "ShowTraffic", false);
		boolean blnShowLog = Sharedtraffic.getBoolean( "ShowLog", false);
		int intForwardMissionMins= Sharedtraffic.getInt( "ForwardMissionMins", 60);
		long lngTrafficLimit= Sharedtraffic.getLong( "TrafficLimit", 0);
		long lngAvailMemoryPercent= Sharedtraffic.getLong( "AvailMemoryPercent", 0);
			
		editConnectSequence.setText(sequence);
		editConnectSequence.setSelection(sequence.length());
		
		// Stored in milliseconds; 0 when never saved.
		int SleepTime=preferences.getInt("ChangeActivitySleep", 0);
		editChangeActivityEnableMillisSecs.setText(String.valueOf(SleepTime));
		
		editCallMinsEnableMillisSecs.setText(String.valueOf(Tcpservice.intCallMinsEnableMillisSecs));
		editStationCancelSecs.setText(String.valueOf(Tcpservice.intStationCancelSecs));	
		
		editTrafficLimit.setText(String.valueOf(lngTrafficLimit));
		editAvailMemoryPercent.setText(String.valueOf(lngAvailMemoryPercent));
		editForwardMissionMins.setText(String.valueOf(intForwardMissionMins));
		
		editWaitDispatchSecs.setText(String.valueOf(Tcpservice.intWaitDispatchSecs));
		
		
		chkShowTraffic.setChecked(blnShowTraffic);
		boolean blnChangeActivityAnim=preferences.getBoolean("ChangeActivityAnim", true);
		chkChangeActivityAnim.setChecked(blnChangeActivityAnim);
		chkOtherFunction.setChecked(Tcpservice.isOtherFunction);
		chkInputActualTaxiFee.setChecked(Tcpservice.isInputActualTaxiFee);  // 是否需輸入實際車資
		chkInputOrder.setChecked(Tcpservice.isInputOrder);
		chkPlaySound.setChecked(Tcpservice.isPlaySound);
		chkPlaySoundLoop.setChecked(Tcpservice.isPlaySoundLoop);  // 是否需重覆播放聲音
		chkQRScan.setChecked(Tcpservice.isQRScan);
		chkOBDReport.setChecked(Tcpservice.isOBDReport);  // 汽車系統是否有OBD資料
		
		chkForwardCanCancel.setChecked(Tcpservice.isForwardCanCancel);
		chkWifiSwitch.setChecked(Tcpservice.isUseWifi);
		// Checked only if the flag is set and the platform is below API 21, matching the earlier
		// hide-and-clear step.
		chkCloseGsm.setChecked(Tcpservice.isCloseGSM && Build.VERSION.SDK_INT < 21);
		chkBluetoohMeter.setChecked(Tcpservice.isShowReang);  // 是否有藍芽碼表
		chkisReconnectCloseGSM.setChecked(Tcpservice.isReconnectCloseGSM && Build.VERSION.SDK_INT < 21);
		chkLogView.setChecked(blnShowLog);
		// The network-over-range option and the traffic-clear button are always hidden, although
		// the button's listener is still registered below.
		chkNetworkOverRangeClose.setVisibility(View.GONE);
		btNetworkTrafficClear.setVisibility(View.GONE);
		
		// Asks whatever receiver handles NetworkTraffic.TRAFFIC_CLEAR to reset its counters. No
		// preference is changed here.
		btNetworkTrafficClear.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				Intent trafficIntent=new Intent();
				trafficIntent.setAction(NetworkTraffic.TRAFFIC_CLEAR);
				sendBroadcast(trafficIntent);
			}});
		
		btnSystemEnter.setText("儲存");
		// All parsing, checking and writing runs inside one try. Every value that feeds Tcpservice
		// is parsed before the first assignment at 428, so a blank or non-numeric entry among them
		// makes Integer.parseInt throw, shows the input-error toast, and leaves every setting
		// untouched.
		btnSystemEnter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try
				{
				  SharedPreferences Sharedtraffic = getSharedPreferences(NetworkTraffic.Network_Traffic_Name, MODE_PRIVATE);
					
				  String IP1=editIP1.getText() .toString();
		   	 	String IP2=editIP2.getText() .toString();
		   	 	String IP3=editIP3.getText() .toString();
		   	 	String IP4=editIP4.getText() .toString();
		   	 	String PORT1=editPORT1.getText() .toString();
		   	 	String PORT2=editPORT2.getText() .toString();
		   	 	String PORT3=editPORT3.getText() .toString();
		   	 	String PORT4=editPORT4.getText() .toString();
		   	 	// The hidden protocol fields still hold the values loaded in onCreate, so parsing
		   	 	// them normally succeeds even when blnCodeOK is false.
		   	 	int OrderMax=Integer.parseInt(editJobSize.getText().toString());
					int MessageMax=Integer.parseInt(editMsgSize.getText().toString());
					int ResumeTime9=Integer.parseInt(editResendSec.getText().toString());
					int ReSendTimes=Integer.parseInt(editResendTimes.getText().toString());
					int CancelMission=Integer.parseInt(editCancelMin.getText().toString());
					int NoSeeCust=Integer.parseInt(editNoSeeMin.getText().toString());
					int NoSeeCustPlus=Integer.parseInt(editNoSeeMinPlus.getText().toString());
					int StationOrderDefault=Integer.parseInt(editStationMin.getText().toString());
					int ConnectCheckTime=Integer.parseInt(editConnectCheckSec.getText().toString());
					
					int ChangeActivitySleep=Integer.parseInt(editChangeActivityEnableMillisSecs.getText().toString());
					int CallMinsEnableMillisSecs=Integer.parseInt(editCallMinsEnableMillisSecs.getText().toString());
					int StationCancelSecs=Integer.parseInt(editStationCancelSecs.getText().toString());
					
					int intWaitDispatchSecs=Integer.parseInt(editWaitDispatchSecs.getText().toString());					
					
					String MissionNotifyTime=editMissionSec.getText().toString();
					// String.split drops trailing empty parts. "10;20;30;40;50" gives 5 parts and
					// passes the check at 421, but "10;20;30;40;" gives 4 and is rejected.
					String[] tMissionNotifyTime=MissionNotifyTime.split(";");
	        boolean blnIP1=false,blnIP2=false,blnIP3=false,blnIP4=false;
		   	 
	   	 	 // IP 與 PORT 須同時空白，或為 12 碼 IP 加 5 碼 PORT
	   	 	 if (IP1.equals("") && PORT1.equals("") || IP1.length()==12 && PORT1.length()==5) { blnIP1=true; }
	   	 	 // Only lengths are compared. For example, a 12-character IP with a 4-character PORT
	   	 	 // fails the slot, while an empty IP with an empty PORT passes.
	   	 	 if (IP2.equals("") && PORT2.equals("") || IP2.length()==12 && PORT2.length()==5) { blnIP2=true; } 
	   	 	 if (IP3.equals("") && PORT3.equals("") || IP3.length()==12 && PORT3.length()==5) { blnIP3=true; }
	   	 	 if (IP4.equals("") && PORT4.equals("") || IP4.length()==12 && PORT4.length()==5) { blnIP4=true; }
		 	
					int AltMsgTimeout=Integer.parseInt(editAltSec.getText().toString());
					Long.parseLong(editAvailMemoryPercent.getText().toString());
					Integer.parseInt(editForwardMissionMins.getText().toString());
					
					// One bad slot rejects the whole save, before any field is written.
					if (blnIP1==false || blnIP2==false || blnIP3==false || blnIP4==false) 
					{
						Toast.makeText(baseActivity, "IP PORT輸入有誤，請檢查", Toast.LENGTH_SHORT).show();
						return;
					}	
					
					// ResumeTime9, ConnectCheckTime and AltMsgTimeout must be greater than 0, the
					// other counts must be 0 or more, and the mission notify string must split
					// into exactly 5 parts. The millisecond and seconds fields saved further down
					// get no range check.
					if (blnCodeOK)
					{
						 if (OrderMax < 0 || MessageMax < 0 || ResumeTime9 <= 0 || ReSendTimes <0 || CancelMission < 0 || NoSeeCust < 0 || NoSeeCust < 0 || NoSeeCustPlus < 0 || StationOrderDefault <0 || ConnectCheckTime <=0  || tMissionNotifyTime.length !=5 || AltMsgTimeout <=0 )
						 {
							 Toast.makeText(baseActivity, "參數輸入有誤，請檢查", Toast.LENGTH_SHORT).show();
							 return;
						 }
					}
					
				  // Concatenation gives either "" or the 17-character form that onCreate splits
				  // again, so the values round-trip.
				  Tcpservice.IP=IP1+PORT1;
				  Tcpservice.IP2=IP2+PORT2;
				  Tcpservice.IP3=IP3+PORT3;
				  Tcpservice.IP4=IP4+PORT4;
		   	 	
		   	 	if (blnCodeOK)
		   	 	{
						Tcpservice.OrderMax=OrderMax;
						Tcpservice.MessageMax=MessageMax;
						Tcpservice.ResumeTime9=ResumeTime9;
						Tcpservice.ReSendTimes=ReSendTimes;
						Tcpservice.CancelMission=CancelMission;
						Tcpservice.NoSeeCust=NoSeeCust;
						Tcpservice.NoSeeCustPlus=NoSeeCustPlus;
						Tcpservice.StationOrderDefault=StationOrderDefault;
						Tcpservice.ConnectCheckTime=ConnectCheckTime;
						Tcpservice.MissionNotifyTime=MissionNotifyTime;
						Tcpservice.AltMsgTimeout=AltMsgTimeout;
		   	 	}
				  // The checkbox flags are written whether or not blnCodeOK is set.
				  Tcpservice.isOtherFunction=chkOtherFunction.isChecked();
				  Tcpservice.isInputOrder=chkInputOrder.isChecked();
				 	Tcpservice.isInputActualTaxiFee=chkInputActualTaxiFee.isChecked();
				 	Tcpservice.isPlaySound=chkPlaySound.isChecked();
				 	Tcpservice.isPlaySoundLoop=chkPlaySoundLoop.isChecked();  // 是否需重覆播放聲音
				 	Tcpservice.isQRScan=chkQRScan.isChecked();
				 	Tcpservice.isOBDReport=chkOBDReport.isChecked();  // 汽車系統是否有OBD資料
				 	Tcpservice.isForwardCanCancel=chkForwardCanCancel.isChecked();
					Tcpservice.isUseWifi=chkWifiSwitch.isChecked();
					
					Tcpservice.isCloseGSM=chkCloseGsm.isChecked();
					Tcpservice.isShowReang = chkBluetoohMeter.isChecked(); // 是否有藍芽碼表
					
					Tcpservice.isReconnectCloseGSM=chkisReconnectCloseGSM.isChecked();
					
					Tcpservice.intCallMinsEnableMillisSecs=CallMinsEnableMillisSecs;  // 計程自動跳轉介面啟動毫秒
					Tcpservice.intStationCancelSecs=StationCancelSecs;                // 現在站取消逾時設定秒
					Tcpservice.intWaitDispatchSecs=intWaitDispatchSecs;                // 等待派單秒數
					
				    // The Tcpservice fields above are already changed when this runs. Any
				    // exception thrown after this point still reaches the outer catch, but these
				    // values stay applied.
				    AppConfig.SaveValues(baseActivity);
				  
			   	// Everything from here on runs after AppConfig.SaveValues.
			   	boolean blnShowTraffic=chkShowTraffic.isChecked();
			   	boolean blnChangeActivityAnim=chkChangeActivityAnim.isChecked();
			   	boolean blnShowLog=chkLogView.isChecked();
			   	String strTrafficLimit=editTrafficLimit.getText().toString();
			   	if (strTrafficLimit.equals(""))
			   		strTrafficLimit="0";
			   	
			   	String strAvailMemoryPercent=editAvailMemoryPercent.getText().toString();
			   			   	
			   	long lngNewTrafficLimit=Long.parseLong(strTrafficLimit);
			   	long lngNewAvailMemoryPercent=Long.parseLong(strAvailMemoryPercent);
			   	// A value outside 0..100 falls back to the stored value. For example, entering 150
			   	// restores the saved percent, so the comparison at 500 normally finds no change
			   	// and nothing is written.
			   	if (lngNewAvailMemoryPercent > 100 || lngNewAvailMemoryPercent < 0)
			   		lngNewAvailMemoryPercent=Sharedtraffic.getLong( "AvailMemoryPercent", 0);
			   			   	
			   	int intForwardMissionMins=Integer.parseInt(editForwardMissionMins.getText().toString());
			   			   	
					SharedPreferences.Editor Sharededitor = Sharedtraffic.edit();
					Sharededitor.putBoolean("ShowTraffic", blnShowTraffic);
					Sharededitor.putBoolean("ShowLog", blnShowLog);
					Sharededitor.putInt("ForwardMissionMins", intForwardMissionMins);
					// Compared with the snapshot from onCreate. A new limit also resets DayLimit
					// to the string "0" and sends TRAFFIC_CHANGE. An unchanged limit leaves both
					// keys and the broadcast alone.
					if (lngTrafficLimit != lngNewTrafficLimit)
					{
					  Sharededitor.putLong("TrafficLimit", lngNewTrafficLimit);
					  Sharededitor.putString("DayLimit", "0");
					  
					  Intent intent=new Intent();
					  intent.setAction(NetworkTraffic.TRAFFIC_CHANGE);
					  sendBroadcast(intent);
					}
					if (lngAvailMemoryPercent != lngNewAvailMemoryPercent)
					{
						Sharededitor.putLong("AvailMemoryPercent", lngNewAvailMemoryPercent);
					}
					Sharededitor.apply();
			   	  	   	
				// OBDReport is saved from the Tcpservice flag assigned at 453, so the preference
				// and the in-memory flag match.
				SharedPreferences preferences = getSharedPreferences("TaxiKing", MODE_PRIVATE);
				SharedPreferences.Editor editor_Taxiking = preferences.edit();
				editor_Taxiking.putString("ConnectSequence", editConnectSequence.getText().toString());
				editor_Taxiking.putBoolean("ChangeFontSize", chkChangeFontSize.isChecked());
				editor_Taxiking.putBoolean("OBDReport", Tcpservice.isOBDReport);
				editor_Taxiking.putInt("ChangeActivitySleep", ChangeActivitySleep);
				editor_Taxiking.putBoolean("ChangeActivityAnim", blnChangeActivityAnim);
				editor_Taxiking.apply();
				
				// Empty NPIO fields keep their stored value. Heartbeat, timeout, restart and toast
				// seconds must be positive, while the report seconds accept any integer. A
				// non-numeric entry throws into the inner catch before apply(), which drops every
				// NPIO edit but lets the rest of the save continue.
				try
				{
					SharedPreferences NPIOpreferences = getSharedPreferences("NPIO", MODE_PRIVATE);
			   	SharedPreferences.Editor editorNPIO = NPIOpreferences.edit();
			   	
			   	String ReportStr=editNPIOReportSecs.getText().toString();
					if (ReportStr.length() > 0)
					{
						int NPIOReportSecs=Integer.parseInt(ReportStr);
						editorNPIO.putInt("Secs", NPIOReportSecs);
					}
					String HeartbeatStr=editNPIOHeartbeatSecs.getText().toString();
					if (HeartbeatStr.length() > 0)
					{
						int NPIOHeartbeatSecs=Integer.parseInt(HeartbeatStr);
						if (NPIOHeartbeatSecs > 0)
							editorNPIO.putInt("HeartbeatSecs", NPIOHeartbeatSecs);
					}
					String TimeoutStr=editNPIOTimeoutSecs.getText().toString();
					if (TimeoutStr.length() > 0)
					{
						int NPIOTimeoutSecs=Integer.parseInt(TimeoutStr);
						if (NPIOTimeoutSecs > 0)
							editorNPIO.putInt("TimeoutSecs", NPIOTimeoutSecs);
					}
					String RestartStr=editNPIORestartSecs.getText().toString();
					if (RestartStr.length() > 0)
					{
						int NPIORestartSecs=Integer.parseInt(RestartStr);
						if (NPIORestartSecs > 0)
							editorNPIO.putInt("RestartWaitSecs", NPIORestartSecs);
					}
					String NotFindUSBToastStr=editNPIONotFindUSBToastSecs.getText().toString();
					if (NotFindUSBToastStr.length() > 0)
					{
						int NPIONotFindUSBToastSecs=Integer.parseInt(NotFindUSBToastStr);
						if (NPIONotFindUSBToastSecs > 0)
							editorNPIO.putInt("NotFindUSBToastSecs", NPIONotFindUSBToastSecs);
					}
				
					editorNPIO.apply();
				}
				catch(Exception ex3)
				{
					
				}
				
			   	// A positive limit switches MapMode to 1. A limit of 0 leaves MapMode as it was.
			   	if (lngNewTrafficLimit > 0)
			   		Tcpservice.MapMode=1;
			   	
			   	// Sent on every successful save, adding or removing the traffic notification to
			   	// match the checkbox.
			   	Intent iTraffic=new Intent();
			   	if (blnShowTraffic==true)
			   		iTraffic.setAction(NetworkTraffic.TRAFFIC_NOTIFY_ADD);
			   	else
			   		iTraffic.setAction(NetworkTraffic.TRAFFIC_NOTIFY_REMOVE);
			   	sendBroadcast(iTraffic);
				
				CloseWindowKeybord();
				// RESULT_OK reaches the caller only through this path. Cancel and Back finish
				// without setting a result.
				setResult(RESULT_OK);
				finish();
				}
				catch(Exception exx3)
		   	 {
		   	 	// The return skips the socket close below, so the connection is kept whenever the
		   	 	// save fails.
		   	 	Toast.makeText(baseActivity, "輸入有誤，請檢查", Toast.LENGTH_SHORT).show();
		   	  return;
		   	 }
				
				// Reached only after a successful save, because both validation failures return
				// from inside the try. Errors from close are ignored.
				try
				{
					if(Tcpservice.ClientSocket!=null)
					  Tcpservice.ClientSocket.close();
				}
				catch(Exception ex1)
				{
				  
		  	}
			}});
		// Finishes with no result and no changes; values edited on screen are discarded.
		btnSystemCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});
		
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing BluetoothSearch in the task and removes the
		// activities above it. The request code 0 is not handled anywhere in this class.
		btBluetoohMeter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				final Intent intentMenu = new Intent();
				intentMenu.setClass(baseActivity, BluetoothSearch.class);
				intentMenu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intentMenu,0);
			}});
	}
	@Override
	protected void onDestroy() {

		// System.gc() is only a request to the runtime to collect; it does not force one.
		System.gc();
		super.onDestroy();
	}	
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    // Only the first press of Back finishes. Auto-repeats are ignored. The volume keys go to the
    // default handling; every other key is consumed.
    if(event.getRepeatCount() == 0)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
        	// Finishing here sets no result, so the caller sees the same outcome as pressing
        	// Cancel.
        	finish();
        }
    }
    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        return super.onKeyDown(keyCode, event);
    return true;
	}
	
	
	
}
