/*
 * Lets the user edit a saved order record, kept as a tab-separated text file under external
 * storage, then sends it to the server and writes the edits back to the file. onCreate reads the
 * file named by the "file" extra, keeps field 1 as the order ID and fills the three inputs from
 * fields 2 to 4. The save button builds one protocol line from Tcpservice's shared GPS and taxi
 * state plus the inputs, stores it in Tcpservice.sendstring, signals MainView.handler and then
 * overwrites the file. DayMode and NightMode restyle the same widgets for the current theme.
 */
package com.torvavo.apk.activity;

import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ByteArrayBufferObj;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditOrder extends BaseActivity {
    LinearLayout orderInputLinearLayout = null;
	Button btnEnter = null;
	Button btnCancel = null;
	TextView txtOrderIDInputTitle = null;
	TextView txtJumpMoneyInputTitle = null;
	TextView txtFinalMoneyInputTitle = null;
	EditText editOrderNo = null;
	EditText editJumpMoney = null;
	EditText editFinalMoney = null;
	
	/**
	 * Launch extras; cleared in onDestroy.
	 */
	Bundle bundle = null;
	/**
	 * Path of the record relative to the history-order directory; it is reused when the file is
	 * rewritten on save.
	 */
	String strFilePath="";
	String strOrderID="";
	/**
	 * Full record text as read at start; the save handler splits it again to keep fields 0 and 1.
	 */
	String strMsg="";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orderlayout);
		setTitle("簽單輸入");
		orderInputLinearLayout = (LinearLayout)findViewById(R.id.orderInputLinearLayout);
		btnCancel=(Button)findViewById(R.id.btOrderExit);
		btnEnter=(Button)findViewById(R.id.btOrderSave);
		txtOrderIDInputTitle=(TextView)findViewById(R.id.txtOrderIDInputTitle);
		txtJumpMoneyInputTitle=(TextView)findViewById(R.id.txtJumpMoneyInputTitle);
		txtFinalMoneyInputTitle=(TextView)findViewById(R.id.txtFinalMoneyInputTitle);
		editOrderNo=(EditText)findViewById(R.id.editOrderNo);
        editJumpMoney=(EditText)findViewById(R.id.editJumpMoney);
        editFinalMoney=(EditText)findViewById(R.id.editFinalMoney);	
        bundle = this.getIntent().getExtras();
		// Both a "file" extra and mounted storage are required; otherwise the activity closes at
		// once.
		if (bundle != null && bundle.containsKey("file") && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			strFilePath=bundle.getString("file");
			File SDCardpath=Environment.getExternalStorageDirectory();
			File file=new File(SDCardpath.getAbsolutePath() + Tcpservice.SDPath + Tcpservice.History_Order_Dir + strFilePath);
			ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);
			if(file.exists()){
				int iRead;				
				try {
					FileInputStream input = new FileInputStream(file);
					// Reads in 1024-byte chunks until read returns -1, appending only iRead bytes
					// so a short final chunk adds no stale bytes.
					while (true) {
						byte[] readByte = new byte[1024];
						iRead = input.read(readByte);
						if (iRead == -1)
							break;
						byteArray.append(readByte, 0 , iRead);
					}
					input.close();
					// Decoded with the platform default charset.
					strMsg = new String(byteArray.toByteArray());
					
	            	// Example record "A\t123\tN9\t85\t100" gives order ID "123" and inputs "N9",
	            	// "85", "100"; missing trailing fields leave those inputs empty.
	            	String[] strArray = strMsg.split("\t");
	            	strOrderID=strArray[1];
	            	if(strArray.length>=3)
	            		editOrderNo.setText(strArray[2]);
	            	if(strArray.length>=4)
		            	editJumpMoney.setText(strArray[3]);
	            	if(strArray.length>=5)
		            	editFinalMoney.setText(strArray[4]);
				} catch (Exception ex) {
					// Any read or split failure, including a record with no tab, shows this toast,
					// but the button listeners below are still installed.
					Toast.makeText(EditOrder.this, "找不到此訂單", Toast.LENGTH_SHORT).show();
				}
			}
			
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					EditOrder.this.finish();
				}
			});
						
			btnEnter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					String strOrderNo=editOrderNo.getText().toString();
					String jumpMoney=editJumpMoney.getText().toString();
					String finalMoney=editFinalMoney.getText().toString();
					// Sends only when at least one input is non-empty; the file rewrite below runs
					// either way.
					if(!(strOrderNo.equals("") && jumpMoney.equals("") && finalMoney.equals(""))){
						Date dateNow=new Date();
						String sendstring = Tcpservice.IMEI;
						sendstring += Tcpservice.GPSIndex;
						sendstring += Tcpservice.GPSvalid;
						// Date and time both come from dateNow, so they describe the same instant.
						sendstring += new SimpleDateFormat("ddMMyy").format(dateNow); 
						sendstring += new SimpleDateFormat("HHmmss").format(dateNow);
						sendstring += Tcpservice.Lat;
						sendstring += Tcpservice.Lon;
						sendstring += Tcpservice.GPSHorn;
						sendstring += Tcpservice.GPSSpeed;
						// Last digit of the current seconds, e.g. "07" gives "7" and "42" gives
						// "2"; the same digit is written three times in the line.
						String rcode = new SimpleDateFormat("ss").format(dateNow).substring(1);
		                sendstring += rcode; 
		                sendstring += Tcpservice.TaxiNow;
		                sendstring += rcode;
		                sendstring += "BA"; 
		                sendstring += rcode; 
		                // Order ID and order number are joined with no separator; "!" separates
		                // the two amounts that follow.
		                sendstring += strOrderID; 
		                sendstring += strOrderNo;
		                sendstring += "!";		           		
		           		// An empty amount is sent as "0", e.g. jump "" and final "150" give
		           		// "...!0!150".
		           		if(!jumpMoney.equals("")){
		           			sendstring += jumpMoney;
		           		}else{
		           			sendstring += "0";
		           		}
		           		sendstring += "!";
		           		if(!finalMoney.equals("")){
		           			sendstring += finalMoney;
		           		}else{
		           			sendstring += "0";
		           		}		           			
		                // Ends the line with CR LF, then notifies the main screen's handler with
		                // what 8.
		                Tcpservice.sendstring = sendstring + "\r\n";		
						MainView.handler.sendEmptyMessage(8);
					}
					// Write-back; any failure is silently ignored and the activity still closes.
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						File SDCardpath=Environment.getExternalStorageDirectory();
						try{
							// This strMsg is the field holding the record read at start; the local
							// declared on the next line only shadows it from there on. If the
							// record has fewer than two fields, the indexing throws before the
							// file is opened, so the file is left unchanged.
							String[] strArray = strMsg.split("\t");
							// Amounts are stored as typed, so an empty field stays empty here,
							// unlike the "0" sent to the server.
							String strMsg=strArray[0]+"\t"+strArray[1]+"\t"+strOrderNo+"\t"+jumpMoney+"\t"+finalMoney;
							// Opening without append truncates the file, replacing the old record.
							FileOutputStream output = new FileOutputStream (SDCardpath.getAbsolutePath() + Tcpservice.SDPath + Tcpservice.History_Order_Dir + strFilePath);
				        	output.write(strMsg.getBytes());
				        	output.flush();
				        	output.close();
						}catch(Exception ex){				}
					}				
					finish();
				}
			});	
			// The buffer is only needed while parsing, so it is released here.
			byteArray.clear();	
		}else{
			finish();
        }
		
		// Theme errors are swallowed so they cannot abort onCreate.
		try{
			boolean blnNight = Helper.isNightMode();
			if(blnNight){
				NightMode();
			}else{
		        DayMode();
			}
		}catch(Exception ex){}
	}
	
	public void DayMode() {
		super.DayMode();
		btnEnter.setBackgroundResource(R.drawable.view_light);
		btnEnter.setTextColor(text_Black);
		btnCancel.setBackgroundResource(R.drawable.view_light);
		btnCancel.setTextColor(text_Black);
		txtOrderIDInputTitle.setTextColor(text_Black);
		txtJumpMoneyInputTitle.setTextColor(text_Black);
		txtFinalMoneyInputTitle.setTextColor(text_Black);
		orderInputLinearLayout.setBackgroundResource(R.drawable.carnumbackpic);	
	}
	
	public void NightMode() {
		super.NightMode();
       	btnEnter.setBackgroundResource(R.drawable.view_dark);
		btnEnter.setTextColor(text_Light_Gray);
		btnCancel.setBackgroundResource(R.drawable.view_dark);
		btnCancel.setTextColor(text_Light_Gray);
		txtOrderIDInputTitle.setTextColor(text_Light_Gray);
		txtJumpMoneyInputTitle.setTextColor(text_Light_Gray);
		txtFinalMoneyInputTitle.setTextColor(text_Light_Gray);
		orderInputLinearLayout.setBackgroundColor(0xFF111111);	
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back closes the screen on its first press only; returning true consumes every key,
    	// including non-back keys.
    	if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
    		finish();
    	}
    	return true;
    }

    protected void onStop() {
    	// Leaving the screen closes it, discarding unsaved edits.
    	finish();
    	super.onStop();
    }
    
	protected void onDestroy() {
		try{
			btnEnter=null;
			btnCancel=null;
			editOrderNo=null;
			editJumpMoney=null;
			editFinalMoney=null;
			if (bundle != null){
				bundle.clear();
				bundle=null;
			}
		}catch(Exception ex){}
		System.gc();
		super.onDestroy();
    }
}
