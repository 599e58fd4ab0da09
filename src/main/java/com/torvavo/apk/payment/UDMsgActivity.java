/*
 * Shows a result message passed in the launching intent's "Msg" extra on a dialog-style screen,
 * with an exit button that closes the activity. onCreate binds the views and fills in the text,
 * sized by the Tcpservice.isPort flag. It then disables the exit button for a while through
 * ObjEnable, plays a notification sound through PlaySound, and applies the day or night colours.
 * DayMode and NightMode override BaseActivity and restyle the same three views, so they depend on
 * onCreate having bound those views first.
 */
package com.torvavo.apk.payment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ObjEnable;
import com.torvavo.thread.PlaySound;

public class UDMsgActivity extends BaseActivity {
	LinearLayout messageLinearLayout = null;
	TextView txt_Message = null;	
	Button btnMessageExit = null;	

	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		this.setTitle("元大支付寶-回傳結果");
		
		setContentView(R.layout.messagelayout);
		setContentView(R.layout.messagelayout);
		
		messageLinearLayout = (LinearLayout)findViewById(R.id.messageLinearLayout);;
		
		txt_Message = (TextView) findViewById(R.id.txt_Message);
		btnMessageExit = (Button) findViewById(R.id.btnMessageExit);
				
		Bundle bundle = getIntent().getExtras();
		// Without extras, the message, listener, button delay and sound are all skipped, and only
		// the colour theme is applied.
		if(bundle != null)
		{
			String strMsg = "";
			
			if(bundle.containsKey("Msg"))
				strMsg = bundle.getString("Msg");
			
			// isPort selects 24 sp text; otherwise the text is 32 sp.
			if(Tcpservice.isPort){
				txt_Message.setTextSize(24f);
			}else{
				txt_Message.setTextSize(32f);
			}
			txt_Message.setText(strMsg);
			
			btnMessageExit.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
			});						
			
			// ObjEnable disables the button now and re-enables it on the UI thread after its
			// default one-second sleep, so a tap on arrival cannot close the screen at once.
			ObjEnable enable = new ObjEnable(btnMessageExit);
			enable.start();			
			
			PlaySound playSound = new PlaySound(baseActivity, R.raw.notify, null);
			playSound.start();
			
		}
		
		try
		{
			// Any exception from the mode check or the styling is swallowed, which leaves the
			// layout's default look.
			boolean blnNight = Helper.isNightMode();
			if(  blnNight   )
				NightMode();		
			else
				DayMode();
		}
		catch (Exception e) {}
	}	
		
	public void DayMode()
	{
		super.DayMode();		
		
		int intButtonResource = R.drawable.view_light;		
		
		btnMessageExit.setBackgroundResource(intButtonResource);
		btnMessageExit.setTextColor(text_Black);
		
		txt_Message.setTextColor(text_Black);
		
		messageLinearLayout.setBackgroundResource(R.drawable.dialogpic);				
	}
	
	public void NightMode()
	{
		super.NightMode();
		
		int intButtonResource = R.drawable.view_dark;
		
		btnMessageExit.setBackgroundResource(intButtonResource);
		btnMessageExit.setTextColor(text_Light_Gray);
		
		txt_Message.setTextColor(text_Light_Gray);
		
		// Night mode uses a solid near-black colour instead of the dialog drawable that DayMode
		// applies.
		messageLinearLayout.setBackgroundColor(0xff111111);		
	}

}
