/*
 * Runs a keypad screen that builds card-payment commands and hands them to an external app through
 * a custom-scheme VIEW intent. User name, password and store ID are kept in the "TaiShi" shared
 * preferences, loaded at start and edited in a setup dialog. The payment, return, cancel and
 * history buttons build a query string and pass it to mPOS_Command, which first calls checkLogin.
 * If the static KSN, device ID or login time is unset, or the login is more than a day old, a
 * prompt leads to mPOSLogin and the command is dropped. Otherwise the command is Triple-DES
 * encrypted with a key built from strLocalKey, the KSN and the device ID, and the KSN counter is
 * advanced; the static handler lets other code close the screen by sending message 0.
 */
package com.torvavo.apk.payment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;
import com.torvavo.helper.TripleDES;

import java.util.Calendar;

public class TaiShiActivity extends BaseActivity {
	/**
	 * Static so code outside this activity can post to the live screen; what = 0 calls finish().
	 * onDestroy clears it only while it still points at this instance's handler.
	 */
	public static Handler handler = null;
	/**
	 * Keeps this instance's own handler, so onDestroy can tell whether the static field was taken
	 * over by a newer instance.
	 */
	private Handler ownHandler = null;
	public static String strTaiShi = "com.systex.taishinmpos";

    /**
     * Key serial number used to build the working key and sent as KSN. A value of -1 means unset,
     * which makes checkLogin demand a login. It is incremented after each command that reaches
     * startActivity.
     */
    public static int intKSN = -1;
	/**
	 * Empty means unset, which checkLogin treats as needing a login. mPOS_Command uses its last
	 * five characters in the working key.
	 */
	public static String strDeviceID = "";
	/**
	 * Time of the last login; null forces a login, and one more than 86400 seconds old forces
	 * another.
	 */
	public static Calendar calLogin = null;
	/**
	 * First part of the working key, followed by the eight-digit KSN and five device-ID
	 * characters.
	 */
	public static String strLocalKey = "YOUR_LOCAL_KEY";
	
	
	/**
	 * Sent as ReturnPerfix in every command and in the login request.
	 */
	String strReturnPerfix = "TaxiTaiShi://"; 
	
	LinearLayout taishiLinearLayout = null;
	TextView txtTSUserName = null;
	TextView txtTSStoreID = null;
	TextView txtTSDeviceID = null;
	TextView txtTSMoney = null;
	Button btTSSetup = null;
	Button btPush0 = null;
	Button btPush1 = null;
	Button btPush2 = null;
	Button btPush3 = null;
	Button btPush4 = null;
	Button btPush5 = null;
	Button btPush6 = null;
	Button btPush7 = null;
	Button btPush8 = null;
	Button btPush9 = null;
	Button btPushBackspace = null;
	Button btPushClear = null;
	Button btTSLogon = null;
	Button btTSReturnTrade = null;
	Button btTSPayment = null;
	Button btTSHistory = null;
	Button btTSCancel = null;
	CheckBox chkUnionPay = null;
	
	AlertDialog alertSetup = null;
	DisplayMetrics dm=null;
	/**
	 * Screen size read in onCreate; width sets the setup dialog's minimum width to 90% of the
	 * screen.
	 */
	int width = 0;
	int height = 0;
	String strUserName = "";
	String strPassword = "";
	String strStoreID = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tcpservice.isPort selects between two layouts; the setup dialog uses the same flag to
		// pick its own layout.
		if(!Tcpservice.isPort)
    		setContentView(R.layout.taishilayout2);
	    else
	    	setContentView(R.layout.taishilayout);
		setTitle("\u53f0\u65b0\u9280\u884c");
		
		dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
		
		taishiLinearLayout = (LinearLayout)findViewById(R.id.taishiLinearLayout);
		txtTSUserName = (TextView)findViewById(R.id.txtTSUserName);
		txtTSStoreID = (TextView)findViewById(R.id.txtTSStoreID);
		txtTSMoney = (TextView)findViewById(R.id.txtTSMoney);
		btTSSetup = (Button)findViewById(R.id.btTSSetup);
		btPush0 = (Button)findViewById(R.id.btPush0);
		btPush1 = (Button)findViewById(R.id.btPush1);
		btPush2 = (Button)findViewById(R.id.btPush2);
		btPush3 = (Button)findViewById(R.id.btPush3);
		btPush4 = (Button)findViewById(R.id.btPush4);
		btPush5 = (Button)findViewById(R.id.btPush5);
		btPush6 = (Button)findViewById(R.id.btPush6);
		btPush7 = (Button)findViewById(R.id.btPush7);
		btPush8 = (Button)findViewById(R.id.btPush8);
		btPush9 = (Button)findViewById(R.id.btPush9);
		btPushBackspace = (Button)findViewById(R.id.btPushBackspace);
		btPushClear = (Button)findViewById(R.id.btPushClear);
		btTSLogon = (Button)findViewById(R.id.btTSLogOn);
		btTSReturnTrade = (Button)findViewById(R.id.btTSReturnTrade);
		btTSPayment = (Button)findViewById(R.id.btTSPayment);
		btTSHistory = (Button)findViewById(R.id.btTSHistory);
		btTSCancel = (Button)findViewById(R.id.btTSCancel);
		chkUnionPay = (CheckBox)findViewById(R.id.chkUnionPay);

		btPush0.setOnClickListener(numClick);
		btPush1.setOnClickListener(numClick);
		btPush2.setOnClickListener(numClick);
		btPush3.setOnClickListener(numClick);
		btPush4.setOnClickListener(numClick);
		btPush5.setOnClickListener(numClick);
		btPush6.setOnClickListener(numClick);
		btPush7.setOnClickListener(numClick);
		btPush8.setOnClickListener(numClick);
		btPush9.setOnClickListener(numClick);
		btPushBackspace.setOnClickListener(backspaceClick);
		btPushClear.setOnClickListener(clearClick);
		
		btTSSetup.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				setTaiShiConfig();
			}
		});
		btTSLogon.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mPOSLogin();
			}
		});
		btTSPayment.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Appending "00" turns the keypad amount into the sent TransAmount: "150" becomes
				// "15000". A display of "0" becomes "000", which parses to 0, so the else branch
				// shows a toast and nothing is sent.
				String strAmount = txtTSMoney.getText().toString()+"00";
				if(Double.parseDouble(strAmount)>0){
					
					// CUP is "Y" when the checkbox is ticked and "N" otherwise.
					String strCUP = "N";
					if(chkUnionPay.isChecked()){
						strCUP = "Y";
					}
					
					String strCommand = "TransType=01"+"&"+
						"UserName="+strUserName+"&PassWord="+strPassword+"&"+
						"StoreID="+strStoreID+"&DeviceID="+strDeviceID+"&"+
						"CUP="+strCUP+"&TransAmount="+strAmount+"&ReturnPerfix="+strReturnPerfix;
					
					mPOS_Command(strCommand);
				}else{
					Toast.makeText(baseActivity, "\u8acb\u8f38\u5165\u91d1\u984d", Toast.LENGTH_SHORT).show();
				}
			}
		});
		btTSHistory.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// History (TransType=80) sends no amount or CUP field, so it needs no positive
				// amount.
				String strCommand = "TransType=80"+"&"+
						"UserName="+strUserName+"&PassWord="+strPassword+"&"+
						"StoreID="+strStoreID+"&DeviceID="+strDeviceID+"&"+
						"ReturnPerfix="+strReturnPerfix;
				
				mPOS_Command(strCommand);
			}
		});
		btTSCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String strAmount = txtTSMoney.getText().toString()+"00";
				if(Double.parseDouble(strAmount)>0){
					
					String strCUP = "N";
					if(chkUnionPay.isChecked()){
						strCUP = "Y";
					}
					
					// Same fields as the payment command, sent with TransType=30.
					String strCommand = "TransType=30"+"&"+
						"UserName="+strUserName+"&PassWord="+strPassword+"&"+
						"StoreID="+strStoreID+"&DeviceID="+strDeviceID+"&"+
						"CUP="+strCUP+"&TransAmount="+strAmount+"&ReturnPerfix="+strReturnPerfix;
					
					mPOS_Command(strCommand);
				}else{
					Toast.makeText(baseActivity, "\u8acb\u8f38\u5165\u91d1\u984d", Toast.LENGTH_SHORT).show();
				}
			}
		});
		btTSReturnTrade.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String strAmount = txtTSMoney.getText().toString()+"00";
				if(Double.parseDouble(strAmount)>0){
					
					String strCUP = "N";
					if(chkUnionPay.isChecked()){
						strCUP = "Y";
					}
					
					// Same fields as the payment command, sent with TransType=02.
					String strCommand = "TransType=02"+"&"+
						"UserName="+strUserName+"&PassWord="+strPassword+"&"+
						"StoreID="+strStoreID+"&DeviceID="+strDeviceID+"&"+
						"CUP="+strCUP+"&TransAmount="+strAmount+"&ReturnPerfix="+strReturnPerfix;
					
					mPOS_Command(strCommand);
				}else{
					Toast.makeText(baseActivity, "\u8acb\u8f38\u5165\u91d1\u984d", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Sets both fields to the same instance, so onDestroy can detect whether the static
		// handler still belongs to this activity.
		handler = ownHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				
				switch(msg.what){
				case 0:
					finish();
					break;
				}
			}
		};
		
		
		// Must run after the views are found, because it writes the loaded name and store ID into
		// txtTSUserName and txtTSStoreID.
		LoadTaiShiConfig();

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Turns Bluetooth on only when the device has an adapter and it is off; a device with no
		// adapter is skipped.
		if(mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()){
			mBluetoothAdapter.enable();
		}
		// With any credential empty the setup dialog opens and the login check is skipped; with
		// all three present, checkLogin may open the login prompt at once.
		if(strUserName.equals("")||strStoreID.equals("")||strPassword.equals("")){
			setTaiShiConfig();
			ShowToast showToast = new ShowToast(baseActivity,"\u8acb\u5148\u8a2d\u5b9a");
			handler.post(showToast);
		}else{
			checkLogin();
		}
		// Any exception while picking the theme is ignored, leaving the layout's default look.
		try{
			boolean blnNight = Helper.isNightMode();
			if(blnNight){
				NightMode();
			}else{
				DayMode();
			}
		}catch(Exception e){
			
		}
	}
	
	@Override
	protected void onDestroy(){
		// Clears the static handler only if it is still this instance's. Pending messages are
		// removed first, so a queued finish request cannot reach a destroyed activity.
		if(handler != null && handler == ownHandler){
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		ownHandler = null;
		super.onDestroy();
	}
	
	@Override
	public void DayMode(){
		super.DayMode();
		int intButtonResource = R.drawable.view_light;
		int intButtonDrawable = R.drawable.checkpic_light;
		btPush0.setBackgroundResource(intButtonResource);
		btPush0.setTextColor(text_Black);
		btPush1.setBackgroundResource(intButtonResource);
		btPush1.setTextColor(text_Black);
		btPush2.setBackgroundResource(intButtonResource);
		btPush2.setTextColor(text_Black);
		btPush3.setBackgroundResource(intButtonResource);
		btPush3.setTextColor(text_Black);
		btPush4.setBackgroundResource(intButtonResource);
		btPush4.setTextColor(text_Black);
		btPush5.setBackgroundResource(intButtonResource);
		btPush5.setTextColor(text_Black);
		btPush6.setBackgroundResource(intButtonResource);
		btPush6.setTextColor(text_Black);
		btPush7.setBackgroundResource(intButtonResource);
		btPush7.setTextColor(text_Black);
		btPush8.setBackgroundResource(intButtonResource);
		btPush8.setTextColor(text_Black);
		btPush9.setBackgroundResource(intButtonResource);
		btPush9.setTextColor(text_Black);
		btPushBackspace.setBackgroundResource(intButtonResource);
		btPushBackspace.setTextColor(text_Black);
		btPushClear.setBackgroundResource(intButtonResource);
		btPushClear.setTextColor(text_Black);
		btTSSetup.setBackgroundResource(intButtonResource);
		btTSSetup.setTextColor(text_Black);
		btTSLogon.setBackgroundResource(intButtonResource);
		btTSLogon.setTextColor(text_Black);
		btTSReturnTrade.setBackgroundResource(intButtonResource);
		btTSReturnTrade.setTextColor(text_Black);
		btTSPayment.setBackgroundResource(intButtonResource);
		btTSPayment.setTextColor(text_Black);
		btTSHistory.setBackgroundResource(intButtonResource);
		btTSHistory.setTextColor(text_Black);
		btTSCancel.setBackgroundResource(intButtonResource);
		btTSCancel.setTextColor(text_Black);
		chkUnionPay.setButtonDrawable(intButtonDrawable);
		chkUnionPay.setTextColor(text_Black);
		txtTSUserName.setTextColor(text_Black);
		txtTSStoreID.setTextColor(text_Black);
		taishiLinearLayout.setBackgroundResource(R.drawable.carnumbackpic);
	}
    
	@Override
	public void NightMode(){
		super.NightMode();
		int intButtonResource = R.drawable.view_dark;
		int intButtonDrawable = R.drawable.checkpic_dark;
		btPush0.setBackgroundResource(intButtonResource);
		btPush0.setTextColor(text_Light_Gray);
		btPush1.setBackgroundResource(intButtonResource);
		btPush1.setTextColor(text_Light_Gray);
		btPush2.setBackgroundResource(intButtonResource);
		btPush2.setTextColor(text_Light_Gray);
		btPush3.setBackgroundResource(intButtonResource);
		btPush3.setTextColor(text_Light_Gray);
		btPush4.setBackgroundResource(intButtonResource);
		btPush4.setTextColor(text_Light_Gray);
		btPush5.setBackgroundResource(intButtonResource);
		btPush5.setTextColor(text_Light_Gray);
		btPush6.setBackgroundResource(intButtonResource);
		btPush6.setTextColor(text_Light_Gray);
		btPush7.setBackgroundResource(intButtonResource);
		btPush7.setTextColor(text_Light_Gray);
		btPush8.setBackgroundResource(intButtonResource);
		btPush8.setTextColor(text_Light_Gray);
		btPush9.setBackgroundResource(intButtonResource);
		btPush9.setTextColor(text_Light_Gray);
		btPushBackspace.setBackgroundResource(intButtonResource);
		btPushBackspace.setTextColor(text_Light_Gray);
		btPushClear.setBackgroundResource(intButtonResource);
		btPushClear.setTextColor(text_Light_Gray);
		btTSSetup.setBackgroundResource(intButtonResource);
		btTSSetup.setTextColor(text_Light_Gray);
		btTSLogon.setBackgroundResource(intButtonResource);
		btTSLogon.setTextColor(text_Light_Gray);
		btTSReturnTrade.setBackgroundResource(intButtonResource);
		btTSReturnTrade.setTextColor(text_Light_Gray);
		btTSPayment.setBackgroundResource(intButtonResource);
		btTSPayment.setTextColor(text_Light_Gray);
		btTSHistory.setBackgroundResource(intButtonResource);
		btTSHistory.setTextColor(text_Light_Gray);
		btTSCancel.setBackgroundResource(intButtonResource);
		btTSCancel.setTextColor(text_Light_Gray);
		chkUnionPay.setButtonDrawable(intButtonDrawable);
		chkUnionPay.setTextColor(text_Light_Gray);
		txtTSUserName.setTextColor(text_Light_Gray);
		txtTSStoreID.setTextColor(text_Light_Gray);
		taishiLinearLayout.setBackgroundColor(0xff111111);
	}

	private void setTaiShiConfig(){
		
		// Dismisses any open setup dialog first, so only one is ever shown and alertSetup refers
		// to it.
		if(alertSetup != null){
			alertSetup.dismiss();
			alertSetup = null;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
		builder.setTitle("\u8a2d\u5b9a");
		LayoutInflater factory = LayoutInflater.from(baseActivity);
		View custView = null;
		if(!Tcpservice.isPort)
			custView = factory.inflate(R.layout.taishisetuplayout2,null);
		else
	    	custView = factory.inflate(R.layout.taishisetuplayout,null);
		// Uses the width read in onCreate, so this must not run before onCreate has stored it.
		custView.setMinimumWidth((int)(width*0.9));
		builder.setView(custView);
		
		LinearLayout taishiSetupLinearLayout = (LinearLayout)custView.findViewById(R.id.taishiSetupLinearLayout);
		final EditText editTSUserName = (EditText)custView.findViewById(R.id.editTSUserName);
		final EditText editTSPassword = (EditText)custView.findViewById(R.id.editTSPassword);
		final EditText editTSStoreID = (EditText)custView.findViewById(R.id.editTSStoreID);
		Button btTSSetupEnter = (Button)custView.findViewById(R.id.btTSSetupEnter);
		Button btTSSetupCancel = (Button)custView.findViewById(R.id.btTSSetupCancel);
		TextView txtTSUserNameTitle = (TextView)custView.findViewById(R.id.txtTSUserNameTitle);
		TextView txtTSPasswordTitle = (TextView)custView.findViewById(R.id.txtTSPasswordTitle);
		TextView txtTSStoreIDTitle = (TextView)custView.findViewById(R.id.txtTSStoreIDTitle);
		// The dialog is themed apart from the activity; any exception leaves its default look.
		try{
			boolean blnNight = Helper.isNightMode();
			if(blnNight){
		    	int intButtonResource = R.drawable.view_dark;
		    	btTSSetupEnter.setBackgroundResource(intButtonResource);
		    	btTSSetupEnter.setTextColor(text_Light_Gray);
		    	btTSSetupCancel.setBackgroundResource(intButtonResource);
		    	btTSSetupCancel.setTextColor(text_Light_Gray);
		    	txtTSUserNameTitle.setTextColor(text_Light_Gray);
		    	txtTSPasswordTitle.setTextColor(text_Light_Gray);
		    	txtTSStoreIDTitle.setTextColor(text_Light_Gray);
		    	taishiSetupLinearLayout.setBackgroundColor(0xff111111);
			}else{
		    	int intButtonResource = R.drawable.view_light;
		    	btTSSetupEnter.setBackgroundResource(intButtonResource);
		    	btTSSetupEnter.setTextColor(text_Black);
		    	btTSSetupCancel.setBackgroundResource(intButtonResource);
		    	btTSSetupCancel.setTextColor(text_Black);
		    	txtTSUserNameTitle.setTextColor(text_Black);
		    	txtTSPasswordTitle.setTextColor(text_Black);
		    	txtTSStoreIDTitle.setTextColor(text_Black);
		    	taishiSetupLinearLayout.setBackgroundResource(R.drawable.carnumbackpic);
			}
		}catch(Exception e){
			
		}
		
		editTSUserName.setText(strUserName);
		editTSPassword.setText(strPassword);
		editTSStoreID.setText(strStoreID);
		// Places each cursor after the prefilled text so typing appends to it.
		editTSUserName.setSelection(strUserName.length());
		editTSPassword.setSelection(strPassword.length());
		editTSStoreID.setSelection(strStoreID.length());
		btTSSetupEnter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
	    		// The dialog is closed before validation, so bad input shows a toast and the user
	    		// must reopen setup.
	    		if(alertSetup != null){
	    			alertSetup.dismiss();
	    			alertSetup = null;
	    		}
	    		
				String strUser = editTSUserName.getText().toString();
				String strPWS = editTSPassword.getText().toString();
				String strStore = editTSStoreID.getText().toString();
				// All three fields must be non-empty. On failure the stored credentials are left
				// unchanged; on success they are copied to the fields and saved.
				if(strUser.equals("")||strStore.equals("")||strPWS.equals("")){
					ShowToast showToast = new ShowToast(baseActivity,"\u8f38\u5165\u5167\u5bb9\u6709\u8aa4\uff0c\u8acb\u91cd\u65b0\u8a2d\u5b9a\u3002");
					handler.post(showToast);
				}else{
					strUserName = strUser;
					strPassword = strPWS;
					strStoreID = strStore;
					SaveTaiShi();
				}
			}
		});
		btTSSetupCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(alertSetup != null){
					alertSetup.dismiss();
					alertSetup = null;
				}
			}
		});
		
		alertSetup = builder.show();
	}
	private void LoadTaiShiConfig(){
		// Reads the "TaiShi" preferences. A missing key keeps the current value, which is the
		// empty string on a fresh start, and the keys must match those written by SaveTaiShi.
		SharedPreferences sp =  getSharedPreferences("TaiShi",MODE_PRIVATE);
		if(sp.contains("UserName")){
			strUserName = sp.getString("UserName", strUserName);
		}
		if(sp.contains("PassWord")){
			strPassword = sp.getString("PassWord", strPassword);
		}
		if(sp.contains("StoreID")){
			strStoreID = sp.getString("StoreID", strStoreID);
		}
		txtTSUserName.setText("\u540d\u7a31:"+strUserName);
		txtTSStoreID.setText("\u6ac3\u865f:"+strStoreID);
	}
	private void SaveTaiShi(){
		// Writes the same three keys LoadTaiShiConfig reads. apply() updates the in-memory
		// preferences at once and writes to disk in the background.
		SharedPreferences sp =  getSharedPreferences("TaiShi",MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("UserName", strUserName );
		editor.putString("PassWord", strPassword );
		editor.putString("StoreID", strStoreID );
		editor.apply();//提交修改
		txtTSUserName.setText("\u540d\u7a31:"+strUserName);
		txtTSStoreID.setText("\u6ac3\u865f:"+strStoreID);
	}
	private boolean checkLogin(){
		boolean blnLogin = false;
		// Any one unset value among KSN, device ID and login time means a login is needed, and the
		// time check is skipped.
		if(intKSN==-1||strDeviceID.equals("")||calLogin == null){
			blnLogin = true;
		}else{
			Float flmSecond = null;
			if (calLogin != null){
				Calendar calNow = Calendar.getInstance();
		    	// The millisecond difference is divided as a long before boxing, so seconds are
		    	// whole. For example 90,000,000 ms gives 90000 s, which exceeds 86400 (24*60*60)
		    	// and forces a login; abs() also counts a login time in the future.
		    	flmSecond = Float.valueOf(Math.abs(calNow.getTimeInMillis()-calLogin.getTimeInMillis())/1000);
		    	if(flmSecond>24*60*60){
		    		blnLogin = true;
		    	}
			}
		}
		// Shows a prompt that cannot be dismissed by touching outside; its button starts
		// mPOSLogin.
		if(blnLogin){
			AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
			builder.setTitle("\u901a\u77e5");
			builder.setMessage("\u8acb\u5148\u6aa2\u67e5\u66f4\u65b0");
			builder.setPositiveButton("\u6aa2\u67e5\u66f4\u65b0", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mPOSLogin();
				}
			});
			builder.show().setCanceledOnTouchOutside(false);
		}
		// Returns true when a login is required, which mPOS_Command takes as the signal to drop
		// the command.
		return blnLogin;
	}
	private void mPOSLogin(){
		// The login request (TransType=81) is sent unencrypted as the query of the URL and carries
		// no password.
		String strCommand = "TransType=81"+"&"+"UserName="+strUserName+"&StoreID="+strStoreID+"&ReturnPerfix="+strReturnPerfix;
		String strURL = "systexecr:///?"+strCommand;
		Uri uri = Uri.parse(strURL);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);   
		startActivity(intent);
	}
	private void mPOS_Command(String strCommand){
		// When a login is needed the prompt from checkLogin is already showing, and this command
		// is discarded rather than queued.
		boolean blnLogin = checkLogin();
		if(blnLogin)
			return;
		// the password is masked before the command is logged
		Tcpservice.LogCheckout("\u53f0\u65b0\u9280\u884c(\u64cd\u4f5c)-" + strCommand.replace("&PassWord="+strPassword+"&", "&PassWord=***&"));

		try{
			// Left-pads the KSN with zeros to eight digits and keeps the last eight, so 42 becomes
			// "00000042" and longer values are cut to their last eight digits.
			String strKSN = String.valueOf(intKSN);
	    	while(strKSN.length()<8)
	    		strKSN = "0"+strKSN;
	    	strKSN = strKSN.substring(strKSN.length()-8);
	    	// A device ID shorter than five characters throws here. The catch below logs it, no
	    	// intent is sent and the KSN is not advanced.
	    	String strSubDeviceID = strDeviceID.substring(strDeviceID.length()-5);
	    	String strWorkingKey = strLocalKey+strKSN+strSubDeviceID;
	    	// The full command, including the password, is encrypted with the working key and sent
	    	// as hex next to the plain KSN.
	    	byte[] chipherByte = TripleDES.encrypt(strWorkingKey, strCommand);
	    	String strChipherText = TripleDES.bytesToHex(chipherByte);
		    Tcpservice.LogE("ChipherText",strChipherText);
    
			String strURL = "systexecr:///?KSN="+strKSN+"&CipherText="+strChipherText;
		    Tcpservice.LogE("URL",strURL);
			Uri uri = Uri.parse(strURL);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);   
			startActivity(intent);
			
			// Advanced only after startActivity returns, so a failed attempt does not use up a KSN
			// value.
			intKSN++;
		}catch(Exception e){
			Tcpservice.LogE("mPOS",e.getMessage());
		}
	}
    

	/**
	 * Shared by the ten digit buttons, which append their label to the amount. The handler also
	 * treats a "." label: a second point is rejected, as are values above 99999999 and a third
	 * decimal digit.
	 */
	private OnClickListener numClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if (v instanceof Button){

				Button bt = (Button)v;
				String strText = bt.getText().toString();
				String strMoney = txtTSMoney.getText().toString();
				int intPoint = strMoney.indexOf(".");
				if(strText.length()>0){
					if(strText.equals(".")&&intPoint!=-1)
						return;
					// Checks the value the key would produce before accepting it: with "9999999"
					// shown, another 9 would make 99999999 and is accepted, but a further digit
					// would exceed the limit and is ignored.
					if(Double.parseDouble(strMoney+strText)>99999999)
						return;
					// split drops trailing empty parts, so "12." gives one part and still accepts
					// digits, while "12.34" gives "34" and rejects further digits.
					String[] strArray = strMoney.split("\\.");
					if(strArray.length>=2){
						if(strArray[1].length()==2)
							return;
					}
					
					// Replaces the initial "0" with a digit, so "0" then 5 gives "5", but a point
					// is appended to give "0.".
					if(strMoney.equals("0")&&!strText.equals(".")){
						txtTSMoney.setText(strText);
					}else{
						txtTSMoney.setText(strMoney+strText);
					}
				}
			}
		}
	};
	
	private OnClickListener backspaceClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			String strText = txtTSMoney.getText().toString();
			// "0" is the floor: one character left becomes "0", otherwise the last character is
			// dropped, so "5." becomes "5".
			if(!strText.equals("0")){
				if(strText.length()==1)
					txtTSMoney.setText("0");
				else
					txtTSMoney.setText(strText.substring(0, strText.length()-1));
			}
		}
	};
	private OnClickListener clearClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			txtTSMoney.setText("0");
		}
	};
	
}
