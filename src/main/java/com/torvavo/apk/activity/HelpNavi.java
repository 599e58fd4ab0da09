/*
 * Asks the driver whether to navigate to an address passed in the launching intent, playing a
 * notification sound when opened. When the "Addr" extra is present, the message shows the address
 * and Yes copies the "Lat" and "Lon" extras into Tcpservice.CustLat and CustLon before sending
 * message 0 to MainView.handler; No just closes. Colours follow Helper.isNightMode().
 */
package com.torvavo.apk.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;
import com.torvavo.thread.PlaySound;

public class HelpNavi extends BaseActivity {
     LinearLayout shortMessageLinearLayout = null;	
	 TextView txtShortMessage = null;
	 Button btYes = null;
	 Button btNo = null;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setTitle("協助導航");	
		setContentView(R.layout.shortmessagelayout2);		
        PlaySound playSound = new PlaySound(this, R.raw.notify,null);
        playSound.start();        
        txtShortMessage = (TextView) findViewById(R.id.txtShortMessage);
        btYes = (Button) findViewById(R.id.btlistbt1);
        btNo = (Button) findViewById(R.id.btlistbt2);        
        txtShortMessage.setVisibility(View.VISIBLE);
        txtShortMessage.setTextColor(text_Black);
        btYes.setText("是");
        btNo.setText("否");    
        
        Bundle bundle = this.getIntent().getExtras();
		String strAddr="是否同意導航至\n";
		// Without "Addr" no listeners are set, so neither button does anything and only Back
		// closes the screen.
		if (bundle != null && bundle.containsKey("Addr")) {
			strAddr+=bundle.getString("Addr");
			txtShortMessage.setText(strAddr);
			// Lat and Lon are read without a containsKey check and passed on as the bundle returns
			// them.
			final String strLat=bundle.getString("Lat");
			final String strLon=bundle.getString("Lon");
			btYes.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View view) {
					 // If the main handler is null, Yes does nothing and the prompt stays open.
					 if (MainView.handler != null) {
						 	Tcpservice.CustLat=strLat;
	                		Tcpservice.CustLon=strLon;	                
	                		// Coordinates are stored before the message is sent so the handler can
	                		// read them.
	                		MainView.handler.sendEmptyMessage(0);
	                		HelpNavi.this.finish();
		                }
	             }
		     });
			btNo.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View view) {
					 HelpNavi.this.finish();
	             }
		     });
		}
		
		shortMessageLinearLayout = (LinearLayout) findViewById(R.id.shortMessageLinearLayout);
		
		try{			
			// Night uses dark buttons, light-grey text and a near-black background; day uses light
			// buttons, black text and a background image.
			boolean blnNight = Helper.isNightMode();
			if(blnNight){				
				int intButtonResource=R.drawable.view_dark;
				btYes.setBackgroundResource(intButtonResource);
				btYes.setTextColor(text_Light_Gray);
				btNo.setBackgroundResource(intButtonResource);
				btNo.setTextColor(text_Light_Gray);						
				txtShortMessage.setTextColor(text_Light_Gray);			
				shortMessageLinearLayout.setBackgroundColor(0xff111111);				
			}else{				
				int intButtonResource=R.drawable.view_light;
				btYes.setBackgroundResource(intButtonResource);
				btYes.setTextColor(text_Black);
				btNo.setBackgroundResource(intButtonResource);
				btNo.setTextColor(text_Black);						
				txtShortMessage.setTextColor(text_Black);			
				shortMessageLinearLayout.setBackgroundResource(R.drawable.carnumbackpic);
			}
		}catch(Exception ex){}
	}
	
	@Override
	protected void onDestroy() {
		txtShortMessage = null;
		btYes = null;
		btNo = null;
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back closes on its first press only; returning true consumes every key.
    	if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
    		finish();
    	}
    	return true;
    }
}
