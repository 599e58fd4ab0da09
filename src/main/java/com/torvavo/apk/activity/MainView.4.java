package com.torvavo.apk.activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.AppConfig;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ByteArrayBufferObj;
import com.torvavo.obj.ObjEnable;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainView extends BaseActivity{
	public  static Handler     handler          = null;
	public  static boolean     blnLogin         = false;
	public  static boolean     blnScreenLock    = false;
	String  strCallNo                           = "";
	EditText editTaxiNo                         = null;
	Button   btLogin                            = null;
	Button   btSystemSetup                      = null;
	Button   btReverse                          = null;
	Button   btAndroidSetup                     = null;
	RadioButton rbtnPort                        = null;
	RadioButton rbtnLand                        = null;
	Button   btExit                             = null;
	AlertDialog dialogScreenLock                 = null;
	final Object objScreenLock                   = new Object();
	private void ScreenLock() {
		synchronized (objScreenLock) {
			if(dialogScreenLock!=null) {dialogScreenLock.dismiss();dialogScreenLock=null;}
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        
	        View custView       = LayoutInflater.from(this).inflate(R.layout.screenlock, null);;
	        builder.setView(custView);
	        builder.setTitle("螢幕鎖定");
	        builder.setIcon(R.drawable.onebit_23);
	        
	        LinearLayout screenLockLinearLayout = (LinearLayout)custView.findViewById(R.id.screenLockLinearLayout);
	        TextView txtScreenMsg = (TextView)custView.findViewById(R.id.txtScreenMsg);
	        @SuppressWarnings("deprecation")
			final Button btnCancelLock  = (Button)custView.findViewById(R.id.btnCancelLock);
        	
        	try {
	        	boolean blnNight       = Helper.isNightMode();
	        	if(blnNight) {
       	        	int intButtonResource = R.drawable.view_dark;
	        		btnCancelLock.setBackgroundResource(intButtonResource);
		        	btnCancelLock.setTextColor(text_Light_Gray);
		        	txtScreenMsg.setTextColor(text_Light_Gray);
		        	screenLockLinearLayout.setBackgroundColor(0xFF111111);
      	        }else {
       	        	int intButtonResource = R.drawable.view_light;
       	        	btnCancelLock.setBackgroundResource(intButtonResource);
		        	btnCancelLock.setTextColor(text_Black);
		        	txtScreenMsg.setTextColor(text_Black);
	        		screenLockLinearLayout.setBackgroundResource(R.drawable.carnumbackpic);
	        	}
        	}catch(Exception e) {}
	        	
 
	        btnCancelLock.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					synchronized (objScreenLock) {
					try {
						if(dialogScreenLock!=null) {dialogScreenLock.dismiss();dialogScreenLock=null;}
				        Object obj = arg0.getTag();
				        if(obj instanceof AlertDialog) {
				        	AlertDialog alert = (AlertDialog)obj;
				        	if(alert!=null) alert.dismiss();
				        }
					}catch(Exception ee) {
					}finally {
						blnScreenLock = false;
					}

					return false;
					}	
				}  	
			});
	        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
	    		@Override
	    		public boolean onKey(android.content.DialogInterface dialog,int keyCode, KeyEvent event) { 
	    			if(keyCode==KeyEvent.KEYCODE_BACK) return true;
	    			return true; 
	    		}
	        });
	        
	        AlertDialog alert = builder.show();
	        alert.setCanceledOnTouchOutside(false);
	        btnCancelLock.setTag(alert);
	        dialogScreenLock=alert;
	       
	        blnScreenLock = true;
		} // end synchronized 
	}	
	private AudioManager audio = null;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)   { 
		if(audio==null) audio=(AudioManager)getSystemService(Context.AUDIO_SERVICE); 
		if(keyCode==KeyEvent.KEYCODE_VOLUME_UP || keyCode==KeyEvent.KEYCODE_VOLUME_DOWN) { // 加大音量或減小音量都有顯示調整介面
			if(keyCode==KeyEvent.KEYCODE_VOLUME_UP) {
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI); // 加大音量顯示使用者調整介面
			}else {
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI); // 減小音量顯示使用者調整介面
			}
			return true;
		}else if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
			if(blnLogin) {
				// 已登入時按返回鍵不結束程式而是進入螢幕鎖定狀態
				ScreenLock(); // 螢幕鎖定
			}else {
				AppExit();
			}
		}else {
			if(blnLogin) return true; // 如果已執行登入作業則本程式其它按鍵動作(如軟體鍵盤數字鍵)都由本程式接管不往上層轉發
		}	
		return super.onKeyDown(keyCode, event);  
	}
	private void setLoginLayout() {
		blnLogin = false;
		
		String strPkgName = getApplicationInfo().loadLabel(getPackageManager()).toString();
		try {strPkgName += getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;}catch(Exception e) {}
		if(!strPkgName.equals("")) strPkgName+="_";
		strPkgName += Tcpservice.Version;
		setTitle(strPkgName);
		if(Tcpservice.isPort) { // Port是直式畫面
           setContentView(R.layout.loginlayout);
		}else { // Land是橫式畫面
		   setContentView(R.layout.loginlayout2);
		}
		LinearLayout loginLinearLayout=(LinearLayout)findViewById(R.id.loginLinearLayout); // 用以設置登入畫面背景顏色，白天黑夜用
		registerForContextMenu(loginLinearLayout); // 註冊上下文選單  
		TextView TaxiNo                 = (TextView)findViewById(R.id.TaxiNo);
        editTaxiNo	        = (EditText)findViewById(R.id.editTaxiNo);
        btLogin				= (Button)findViewById(R.id.btLogin);
        btSystemSetup       = (Button)findViewById(R.id.btSystemSetup);
        btReverse			= (Button)findViewById(R.id.btReverse);
        btAndroidSetup      = (Button)findViewById(R.id.btAndroidSetup);
        btExit				= (Button)findViewById(R.id.btExit);
        rbtnPort			= (RadioButton)findViewById(R.id.rbtnPort);
        rbtnLand			= (RadioButton)findViewById(R.id.rbtnLand);
               
        btLogin.setEnabled(Tcpservice.Connected); // 由[Connected]控制「登入」按鈕是否Enable
        
        rbtnPort.setChecked(Tcpservice.isPort);
        rbtnLand.setChecked(!Tcpservice.isPort);
        rbtnPort.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			   Tcpservice.isPort = isChecked;
			   AppConfig.SaveValues(baseActivity); // 將isPort的值存入設定檔
			   setLoginLayout(); // 呼叫方法   
			}				
		});
        
        // *******************翻轉畫面****************************//
        btReverse.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				Tcpservice.isReverse ^= true; // 將isReverse狀態反向
				AppConfig.SaveValues(baseActivity); // 將isReverse的值存入設定檔
				screenReverse(); // 翻轉螢幕
			}  	
		});	
        // *******************翻轉畫面****************************//
        
        // ************************檢查更新*************************//
        if(Tcpservice.blnInputFleetCode) {
        	btAndroidSetup.setVisibility(View.GONE);
        }
        
        btAndroidSetup.setText("檢查\n更新");
        btAndroidSetup.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				CheckUpdate(baseActivity); // 檢查已安裝的和最新的
			}   	
		});
        // ************************檢查更新*************************//

        if(strCallNo.length()!=4 && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	try {
			    File SDCardpath = Environment.getExternalStorageDirectory();
			    String strSDPath = SDCardpath.getAbsolutePath(); 
			    if(!Tcpservice.strExternalFilesDir.equals("")) strSDPath=Tcpservice.strExternalFilesDir; 
			    File myData     = new File(strSDPath+Tcpservice.SDPath+"/CarNo.txt");

			    if(myData.exists()) { // 檔案存在
			    	FileInputStream  input  = new FileInputStream(myData);
				    ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0); 
				    for(;;) { // 讀取車號檔
					    byte[] readByte      = new byte[1024];
					    int    iRead         = input.read(readByte);
					    if(iRead==-1) break;
					    byteArray.append(readByte, 0, iRead);
				    }
				    input.close();

				    strCallNo = new String(byteArray.toByteArray());
				    byteArray.clear();
			    }
		    }catch(Exception e) {}
        }

        if(strCallNo.length()>=4 && strCallNo.length()<=10) {
		   editTaxiNo.setText(strCallNo);
		   editTaxiNo.setSelection(strCallNo.length());
		}
          
        btLogin.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				ObjEnable objEnable = new ObjEnable(v);
				objEnable.start();
    
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  
		   		    File SDCardpath = Environment.getExternalStorageDirectory();
		   		    String strSDPath = SDCardpath.getAbsolutePath(); 
		   		    if(!Tcpservice.strExternalFilesDir.equals("")) strSDPath=Tcpservice.strExternalFilesDir;
		   		    File readmeFile=new File(strSDPath+Tcpservice.SDPath+"/Download/ReadMe.txt");
		   		    if(readmeFile.exists()) { // 發現有ReadMe檔則啟動更新程式
		   		    	UpdateAPP updateApp = new UpdateAPP(baseActivity); // 請求啟動更新APP程式
		   		    	updateApp.start();
		   		    	return;
		   		    }
				}else {
					return; // 無儲存卡
				}
				
				//------------------登入-----------------//
				String strText = editTaxiNo.getText().toString();
				int intLen     = strText.length();
				if(intLen <4 || intLen>10) return;
				
				Date   dateNow  = new Date();
				String sendstring = Tcpservice.IMEI; // 設備號碼
				sendstring += Tcpservice.GPSIndex;
				sendstring += Tcpservice.GPSvalid; // GPS是否有效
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
				sendstring += "LI"; // 簽到
				sendstring += rcode;
				sendstring += strText; // 呼號
				sendstring += "0";
				sendstring += "\r\n";
				Tcpservice.sendstring = sendstring;
				//-----------------------------//
				MainView.handler.sendEmptyMessage(8);
				strCallNo = strText; // 記錄呼號
				CloseSoftKeybord(editTaxiNo); // 關閉軟體鍵盤
			}  	
		});
        
        btSystemSetup.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(final View v) {
				ObjEnable objEnable = new ObjEnable(v);
				objEnable.start();
				//********************認證碼**************************//
				AlertDialog.Builder systemSetupBuilder = new AlertDialog.Builder(baseActivity);					  
				systemSetupBuilder.setTitle("系統設定");
					  
				final String DeviceID = Tcpservice.IMEI.replaceAll("\\%", "");
				
				//**********************建立對話框內容********************//
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(BaseActivity.MATCH_PARENT,BaseActivity.MATCH_PARENT,1);
				
				LinearLayout linearlayout	= new LinearLayout(baseActivity);
				linearlayout.setLayoutParams(lp);
				linearlayout.setOrientation(LinearLayout.VERTICAL);
				
				TextView txtIMEI             = new TextView(baseActivity);
				txtIMEI.setLayoutParams(lp);
				txtIMEI.setText("設備號碼:"+DeviceID);
				txtIMEI.setTextSize(18);
				//*******************建立輸入認證碼介面*************************//
				final EditText editPassword	= new EditText(baseActivity);
				editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				editPassword.setHint("請輸入認證碼");
				editPassword.setLines(1);
				editPassword.setLayoutParams(lp);
				//-----------------------------------------------------------//
				linearlayout.addView(txtIMEI); // 顯示IMEI
			    linearlayout.addView(editPassword); // 建立輸入密碼介面
				systemSetupBuilder.setView(linearlayout);
				// *******************************************************************//
					
				//*******************當使用者點選[確定]則檢查認證碼*******************//
				systemSetupBuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {					  
					@Override
					public void onClick(DialogInterface dialog, int which) {
					//-----------------------------------//
						// 取出密碼輸入欄目內容
						String strPassword = editPassword.getText().toString().toUpperCase();
						if(strPassword.equals("")) return;
								
						// 取出設備號碼後4碼
						String strIMEI = Tcpservice.IMEI;
						String strKey = "";
						if(strIMEI==null || strIMEI.equals("")) {
							strKey = "taxi";
						}else {
							strKey = strIMEI.substring(strIMEI.length()-4);
						}
						if(!strPassword.equals(strKey) && !strPassword.equals("0000")) {
							 AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
							 builder.setTitle("通知");
							 builder.setMessage("驗證碼輸入錯誤");
							 builder.setPositiveButton("確定", null);
							 builder.show();
					    }else {
					    	// 呼叫[系統設定]功能
							Intent intent = new Intent(); // 建立Intent物件
							intent.setClass(baseActivity, SystemSetup.class); // 指定要調用的Activity
							Bundle bundle = new Bundle();
							boolean blnOK = false;
						    if(!strPassword.equals("0000")) blnOK = true;
						    CloseSoftKeybord(editPassword); // 關閉軟體鍵盤
						    bundle.putBoolean("isOK", blnOK); // 傳遞認證結果
							intent.putExtras(bundle);
							startActivityForResult(intent, com.torvavo.apk.activity.SystemSetup.requestCode); //回傳結果的Activity
					    }
					    //--------------------------------------//
				    }});
			   //*****************當使用者點選[取消]關閉對話框*********************//
				systemSetupBuilder.setNegativeButton("取消", null);
				systemSetupBuilder.show(); // 顯示對話框
				//*********************認證碼*****************************//
			}});			
				
		//*******************結束App*********************//
		btExit.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				ObjEnable objEnable = new ObjEnable(v);
				objEnable.start();
				AppExit();
			}   	
		});	
		//******************結束App**********************//	
		StopADP();
		//*******************依白天或黑夜設定畫面顏色******************//
		try {
			boolean blnNight = Helper.isNightMode();
			if(blnNight) {
				int intButtonResource = R.drawable.view_dark;
				int intButtonDrawable = R.drawable.checkpic_dark;
				btLogin.setBackgroundResource(intButtonResource);
				btSystemSetup.setBackgroundResource(intButtonResource);
				btReverse.setBackgroundResource(intButtonResource);
				btAndroidSetup.setBackgroundResource(intButtonResource);
				btExit.setBackgroundResource(intButtonResource); 
				btLogin.setTextColor(text_Light_Gray);
				btSystemSetup.setTextColor(text_Light_Gray);
				btReverse.setTextColor(text_Light_Gray);
				btAndroidSetup.setTextColor(text_Light_Gray);
				btExit.setTextColor(text_Light_Gray);
				TaxiNo.setTextColor(text_Light_Gray);
				rbtnPort.setButtonDrawable(intButtonDrawable);
				rbtnLand.setButtonDrawable(intButtonDrawable);
				rbtnPort.setTextColor(text_Light_Gray);
				rbtnLand.setTextColor(text_Light_Gray);
				loginLinearLayout.setBackgroundColor(0xFF111111);
			}else {
				int intButtonResource = R.drawable.view_light;
				int intButtonDrawable = R.drawable.checkpic_light;
				btLogin.setBackgroundResource(intButtonResource);
				btSystemSetup.setBackgroundResource(intButtonResource);
				btReverse.setBackgroundResource(intButtonResource);
				btAndroidSetup.setBackgroundResource(intButtonResource);
				btExit.setBackgroundResource(intButtonResource);  
				btLogin.setTextColor(text_Black);
				btSystemSetup.setTextColor(text_Black);
				btReverse.setTextColor(text_Black);
				btAndroidSetup.setTextColor(text_Black);
				btExit.setTextColor(text_Black);
				TaxiNo.setTextColor(text_Black);
				rbtnPort.setButtonDrawable(intButtonDrawable);
				rbtnLand.setButtonDrawable(intButtonDrawable);
				rbtnPort.setTextColor(text_Black);
				rbtnLand.setTextColor(text_Black); 
				loginLinearLayout.setBackgroundResource(R.drawable.carnumbackpic);
			}
		}catch(Exception e) {};

		//****************************************************//
	}	
}
