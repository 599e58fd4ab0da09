/*
 * Lets the user choose which services to reject. Each entry of the comma-separated "Service" extra
 * becomes a checkbox, and boxes named in the "Reject" extra start out checked. Check toggles keep
 * listReject up to date. Enter joins that list into a report line built from Tcpservice's static
 * GPS and vehicle fields, stores it in Tcpservice.sendstring and posts message 8 to
 * MainView.handler. Cancel and Back just close the activity.
 */
package com.torvavo.apk.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RejectService extends BaseActivity {
	LinearLayout rejectLinearLayout=null;
	LinearLayout oddRejectLinearlayout=null;
	LinearLayout eventRejectLinearlayout=null;
	Button btRejectEnter=null;
	Button btRejectCancel=null;
	//
	Bundle bundle=null;
	/**
	 * Current rejected names: the "Reject" extra's entries in their given order, then names as
	 * they are checked. Entries that match no checkbox stay in the list and are still sent.
	 */
	List<String> listReject=new ArrayList<String>();
	/**
	 * Running index of the checkboxes created so far; it sets each box's view id and its column.
	 */
	int intChkID=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rejectservicelayout);
		this.setTitle("設定拒載");
		//
		rejectLinearLayout=(LinearLayout)findViewById(R.id.rejectLinearLayout);
		oddRejectLinearlayout=(LinearLayout)findViewById(R.id.oddRejectLinearlayout);
		eventRejectLinearlayout=(LinearLayout)findViewById(R.id.eventRejectLinearlayout);
		btRejectEnter=(Button)findViewById(R.id.btRejectEnter);
		btRejectCancel=(Button)findViewById(R.id.btRejectCancel);
		//
		btRejectEnter.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				String strReject="";
				// Joins the names with commas and removes the trailing one, so ["A","B"] becomes
				// "A,B" and an empty list becomes "".
				for (String str:listReject)
				{
					strReject=strReject+str+",";
				}
				if (strReject.endsWith(","))
				{
					strReject=strReject.substring(0, strReject.length()-1);
				}
				//
				Date dateNow = new Date();
				// Fields are appended back to back with no separators: IMEI, GPS index and
				// validity, date ddMMyy, time HHmmss, position, heading and speed. Then come
				// rcode-separated TaxiNow, "SR", "0" and the reject list, and CRLF ends the line.
				String sendstring=Tcpservice.IMEI;
				sendstring=sendstring+Tcpservice.GPSIndex;
				sendstring=sendstring+Tcpservice.GPSvalid;
				sendstring=sendstring+new SimpleDateFormat("ddMMyy").format(dateNow);
				sendstring=sendstring+new SimpleDateFormat("HHmmss").format(dateNow);
				sendstring=sendstring+Tcpservice.Lat;
				sendstring=sendstring+Tcpservice.Lon;
				sendstring=sendstring+Tcpservice.GPSHorn;
				sendstring=sendstring+Tcpservice.GPSSpeed;
				// rcode is the second digit of the current seconds, so at 47 seconds it is "7".
				String rcode=new SimpleDateFormat("ss").format(dateNow).substring(1);
				sendstring=sendstring+rcode;
				sendstring=sendstring+Tcpservice.TaxiNow;
				sendstring=sendstring+rcode;
				sendstring=sendstring+"SR";
				sendstring=sendstring+rcode;
				sendstring=sendstring+"0";
				sendstring=sendstring+strReject;
				sendstring=sendstring+"\r\n";
				//
				Tcpservice.sendstring=sendstring;
				//送出資料
				if (MainView.handler!=null){
					// The line is stored in the static field before message 8 is posted; if
					// MainView.handler is null nothing is posted and the line only stays in the
					// field.
					MainView.handler.sendEmptyMessage(8);
				}
				finish();				
			}
		});
		btRejectCancel.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				finish();				
			}
		});
		
		bundle = this.getIntent().getExtras();
		//
		if (bundle!=null)
		{
			String strService="";
			String strReject="";
			if (bundle.containsKey("Service"))
			{
				strService=bundle.getString("Service");
			}
			if (bundle.containsKey("Reject"))
			{
				strReject=bundle.getString("Reject");
			}
			// Splitting "" yields one empty string, which the non-empty check skips, so a missing
			// "Reject" key leaves the list empty.
			String[] stringReject=strReject.split(",");
			for(String st : stringReject) {
				if (!st.equals(""))
				{
					listReject.add(st);
				}
			}
			//
			final float scale=this.getResources().getDisplayMetrics().density;
			// Each row is at least 60 dp tall, rounded to pixels: at density 2.0 that is 120 px.
			int intHeight=(int)(60*scale+0.5f);
			boolean blnNight=Helper.isNightMode();
			LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
			LinearLayout.LayoutParams CheckParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

			String[] stringService=strService.split(",");
			for(String st : stringService) {
				if (!st.equals(""))
				{
					final LinearLayout e = new LinearLayout(baseActivity);
					e.setLayoutParams(mParam);
					e.setMinimumHeight(intHeight);
					e.setGravity(Gravity.CENTER);
					//
					CheckBox chkButton=new CheckBox(baseActivity);
					// The two-argument setTextAppearance is used below API 23, and the style-only
					// overload from 23 on.
					if (Build.VERSION.SDK_INT < 23)
						chkButton.setTextAppearance(baseActivity, R.style.font3);
					else
						chkButton.setTextAppearance(R.style.font3);//設定按鈕文字樣式
					chkButton.setLayoutParams(CheckParam);
					chkButton.setText(st);
					//
					chkButton.setId(intChkID);	
					chkButton.setText(st);
					try {
						if (blnNight){
							int intButtonDrawable=R.drawable.checkpic_dark;
							chkButton.setButtonDrawable(intButtonDrawable);
							chkButton.setTextColor(text_Light_Gray);
						}else{
							int intButtonDrawable=R.drawable.checkpic_light;
							chkButton.setButtonDrawable(intButtonDrawable);;
							chkButton.setTextColor(text_Black);
						}
					}catch(Exception err){}					
					//設定按鈕大小
					if (st.length()<=2)
					{
						// Font size shrinks with label length: up to 2 characters get 40, 3
						// characters get 30 and longer labels get 24.
						chkButton.setTextSize(40);
					}
					else if (st.length()==3)
					{
						chkButton.setTextSize(30);						
					}
					else
					{
						chkButton.setTextSize(24);
					}
					//設定按鈕狀態
					if (listReject.contains(st))
					{
						chkButton.setChecked(true);
					}
					// 加入layout到主layout
					e.addView(chkButton);   //函式所建立之CheckBox
					// 加入主layout到layout
					if (intChkID%2==0)
					{
						// Boxes alternate between two columns by index: for "A,B,C", A and C go to
						// oddRejectLinearlayout and B goes to eventRejectLinearlayout.
						oddRejectLinearlayout.addView(e);
					}
					if (intChkID%2==1)
					{
						eventRejectLinearlayout.addView(e);
					}
					chkButton.setOnClickListener(new CheckBox.OnClickListener() {

						public void onClick(View v) {
							if (v instanceof CheckBox)
							{
								CheckBox chk=(CheckBox)v;
								String str=chk.getText().toString();
								if (chk.isChecked())
								{
									// The contains checks keep each name in the list at most once,
									// and remove drops only the first matching entry.
									if (!listReject.contains(str))
									{
										listReject.add(str);
									}
								}
								else
								{
									if (listReject.contains(str))
									{
										listReject.remove(str);
									}
								}
							}
						}
					});					
					//
					intChkID+=1;
				}
			}
		}
		// The night check runs after the checkboxes were styled; if it throws, the activity keeps
		// its layout defaults.
		try{
			boolean blnNight=Helper.isNightMode();
			if (blnNight){
				NightMode();
			}else{
				DayMode();
			}
		}catch(Exception e){}
	}
	@Override
	public void DayMode(){
		super.DayMode();
    	int intButtonResource=R.drawable.view_light;
		btRejectEnter.setBackgroundResource(intButtonResource);
		btRejectEnter.setTextColor(text_Black);
		btRejectCancel.setBackgroundResource(intButtonResource);
		btRejectCancel.setTextColor(text_Black);
		rejectLinearLayout.setBackgroundResource(R.drawable.carnumbackpic);
	}
	@Override
	public void NightMode(){
		super.NightMode();
    	int intButtonResource=R.drawable.view_dark;
		btRejectEnter.setBackgroundResource(intButtonResource);
		btRejectEnter.setTextColor(text_Light_Gray);
		btRejectCancel.setBackgroundResource(intButtonResource);
		btRejectCancel.setTextColor(text_Light_Gray);
		rejectLinearLayout.setBackgroundColor(0xFF111111);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is consumed; Back closes without sending, and only on its first press.
		if (event.getRepeatCount() == 0 && keyCode==KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		return true;
	}	
}
