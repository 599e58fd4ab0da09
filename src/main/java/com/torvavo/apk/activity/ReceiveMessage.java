/*
 * Shows a pop-up message passed in the starting Intent's "message" extra, wakes the screen and,
 * for most modes, reads the text aloud through Tcpservice.PlayTTS. The "mode" extra also controls
 * how the activity reacts to messages sent to the public static handler. That handler is assigned
 * in onCreate and cleared in onDestroy only while it still refers to this instance. The Exit
 * button stops speech by broadcasting Tcpservice.STOP_TTS and then closes. drawBitmap and
 * drawMultiLineText together render wrapped, optionally underlined text into a Bitmap.
 */
package com.torvavo.apk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ObjEnable;

import java.util.ArrayList;
import java.util.List;

public class ReceiveMessage extends BaseActivity {
	LinearLayout messageLinearLayout=null;
	TextView txt_Message=null;
	Button btnMessageExit=null;
	//
	Bundle bundle=null;
	/**
	 * Mode code from the "mode" extra; it stays "" when there are no extras or no such key, and
	 * handleMessage resets "D3" to "".
	 */
	String strMode="";
	/**
	 * Shared entry point that other code posts to in order to close this message; it points at
	 * ownHandler while this instance is alive.
	 */
	public static Handler handler=null;
	private Handler ownHandler=null;
	//
	int multiple=1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//點亮螢幕
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagelayout);
		this.setTitle("訊息");
		//
		messageLinearLayout=(LinearLayout)findViewById(R.id.messageLinearLayout);
		// 訊息視窗層
		txt_Message = (TextView)findViewById(R.id.txt_Message);
		//按鍵層
		btnMessageExit=(Button)findViewById(R.id.btnMessageExit);
		//
		bundle = this.getIntent().getExtras();

		//
		handler=ownHandler=new Handler(){

			// Any message closes the activity, except that in mode "D3" the first message only
			// clears the mode, so a second message is needed to close it.
			@Override
			public void handleMessage(Message msg) {
				if (strMode.equals("D3"))
				{
					strMode="";
				}
				else
				{
					finish();
				}
			}
		};
		//
		String strMessage="";
		if (bundle!=null)
		{
			if (bundle.containsKey("message"))
			{
				strMessage=bundle.getString("message");
			}
			if (bundle.containsKey("mode"))
			{
				strMode=bundle.getString("mode");
			}
		}
		txt_Message.setText(strMessage);
		Tcpservice.LogI("Mode", strMode);
		// Speech plays for every mode except "M0" and "DN"; with no extras the mode is "" and the
		// text is still spoken.
		if(strMode!=null && !strMode.equals("M0") && !strMode.equals("DN"))
		{
			Tcpservice.PlayTTS(this, strMessage);
		}
		
		btnMessageExit.setOnClickListener(new Button.OnClickListener() {
			//按鍵回應動作
			public void onClick(View v) {
				ObjEnable enable=new ObjEnable(v);
				enable.start();
			
				// STOP_TTS is broadcast before finish() so that speech started in onCreate does
				// not keep playing after the window closes.
				Intent broadcastIntent = new Intent(Tcpservice.STOP_TTS);
                sendBroadcast(broadcastIntent);

				finish();
			}
		});			
		//
		ObjEnable enable=new ObjEnable(btnMessageExit);
		enable.start();

		// Theme is picked once at creation; any exception from the night check or the styling is
		// swallowed and the layout defaults remain.
		try {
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
		btnMessageExit.setBackgroundResource(intButtonResource);
		btnMessageExit.setTextColor(text_Black);
		txt_Message.setTextColor(text_Black);
		messageLinearLayout.setBackgroundResource(R.drawable.dialogpic);
	}
	@Override
	public void NightMode(){
		super.NightMode();
    	int intButtonResource=R.drawable.view_dark;
		btnMessageExit.setBackgroundResource(intButtonResource);
		btnMessageExit.setTextColor(text_Light_Gray);
		txt_Message.setTextColor(text_Light_Gray);
		messageLinearLayout.setBackgroundColor(0xFF111111);
	  	
	}

	protected void onStop(){
		super.onStop();
	}
	protected void onDestroy() {
		try
		{
			txt_Message=null;
			btnMessageExit=null;
			if (bundle!=null)
			{
				bundle.clear();
				bundle=null;
			}			
		}catch(Exception e){}
		// Pending messages are dropped first, and the static handler is nulled only if it still
		// equals this instance's handler, so a handler installed by a newer instance is left
		// intact.
		if (ownHandler!=null)
		{
			ownHandler.removeCallbacksAndMessages(null);
			if (handler==ownHandler)
			{
				handler=null;
			}
			ownHandler=null;
		}
		System.gc();
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes every key; Back closes the activity only on its first press, not
		// on auto-repeat.
		if (event.getRepeatCount() == 0 && keyCode==KeyEvent.KEYCODE_BACK)
		{
				finish();
		}
		return true;
	}
	//
	//將文字轉換為圖片
	public Bitmap drawBitmap(String strText,int intW,int intH,float fTextSize,boolean blnBackgroundColor)
	{
		// The text is first drawn into an intW by intH scratch bitmap, and its measured height
		// then decides the size of the returned bitmap.
		Bitmap txtBitmap=Bitmap.createBitmap(intW,intH, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(txtBitmap);
		canvas.getDensity();
		int density = getResources().getDisplayMetrics().densityDpi;
		//
		Paint textPaint = new Paint();
		Rect bounds = new Rect(0, 0, intW,intH);
		textPaint.setTextSize(fTextSize);
		textPaint.setColor(Color.BLACK);
		Typeface typeface = Typeface.DEFAULT_BOLD;
		textPaint.setTypeface(typeface);
		//
		int intNewHeight=(int)drawMultiLineText(strText,intW,20,fTextSize,textPaint,canvas);
		Tcpservice.LogE("NewHeight", String.valueOf(intNewHeight));
		if (intNewHeight>intH)
		{
			// If the text needs more height than the scratch bitmap has, the whole render is
			// redone with 1.5 times the height (integer math: 200 → 300 → 450) until it fits.
			return drawBitmap(strText,intW,intH+(intH/2),fTextSize,blnBackgroundColor);
			
		}
		//
		Bitmap bitmap=Bitmap.createBitmap(intW,intNewHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas1= new Canvas(bitmap);
		
		//
		if (blnBackgroundColor)
		{
			// The optional white fill covers only the final height, and the scratch bitmap is
			// copied over it from the top-left corner, which crops any unused space.
			Rect rectangle = new Rect(0, 0, intW, intNewHeight);
			textPaint.setColor(Color.WHITE);
			canvas1.drawRect(rectangle, textPaint);			
		}

		//
        canvas1.drawBitmap(txtBitmap, 0, 0, textPaint);
		//
		return bitmap;
	}
	/**
	 * The text is split on newlines and each piece is wrapped by dropping one trailing character
	 * at a time until its width fits between two x margins. The lines are drawn from baseline y,
	 * and the method returns the height the text needs.
	 */
	float drawMultiLineText(String Text, int intW, float x, float y, Paint paint, Canvas canvas) {
	    // Split the text into lines that fit the width
		List<String> listText=new ArrayList<String>();
		List<Integer> listAddLine= new ArrayList<Integer>();
		String[] linesOfText=Text.split("\n");
		for(String st : linesOfText) {
			boolean blnAddLine=false;
			if (!st.equals(""))
			{
				blnAddLine=true;				
			}
			String strText=st;
			while (true)
			{
				int intIndex=strText.length();
				Rect txtbounds = new Rect();
		    	paint.getTextBounds(strText, 0, intIndex, txtbounds);
		    	int text_width = txtbounds.width();
		    	//
		    	if ((x+text_width)>(intW-x))
		    	{
		    		// With x=20 and intW=400 a line must measure at most 360 px wide; an over-wide
		    		// piece loses its last character and is measured again.
		    		strText=strText.substring(0,intIndex-1);
		    	}
		    	else
		    	{
		    		listText.add(strText);
		    		Tcpservice.LogE("AddText", strText);
		    		//
		    		if (intIndex==st.length())
		    		{
		    			if (blnAddLine && listText.size()>0)
		    			{
		    				// Stores the count of wrapped lines so far, which is the index of the
		    				// line that follows this non-empty source line; empty source lines
		    				// never add an entry.
		    				listAddLine.add(listText.size());
		    			}
		    			break;
		    		}
		    		else
		    		{
		    			strText=st.substring(intIndex);
						// st is replaced by the remainder, so the length check above later detects
						// the last piece of this source line.
						st=strText;
				    	Tcpservice.LogE("OrderText", st);
		    		}
		    	}
			}
	    }
		float lineHeight = 0;
		float fFactor=0.2f;
		// Line height is ascent plus descent, plus the stroke width only when the paint strokes;
		// drawBitmap's paint uses the default fill style.
		lineHeight = -paint.ascent() + paint.descent();
		if (paint.getStyle() == Paint.Style.FILL_AND_STROKE|| paint.getStyle() == Paint.Style.STROKE)
		{
			lineHeight += paint.getStrokeWidth();
		}
		int intX=10*multiple;
		int intY=10*multiple;
		
		// Extra spacing is 20% of a line: with a 30 px line and multiple=1 each row advances 36
		// px.
		float fAddLineH=lineHeight*fFactor*((float)multiple);
		//
		paint.setStrokeWidth(4*((float)multiple/2f));
				
 	    // Draw the text
	    for (int i = 0; i < listText.size(); i++) {
	    	//
	        String strText=listText.get(i);
	    	//
            canvas.drawText(strText, x, y + (lineHeight+fAddLineH)*i, paint);	        
	        //判定是否加底線
	        if (listAddLine.contains(i))
	        {
	        	float fEndX=intW-intX;
	        	// The underline runs from intX to intW-intX at the row's offset measured from
	        	// intY, one pixel up, using the stroke width of 2 set before the loop.
	        	float fY=intY+(lineHeight+fAddLineH)*i-1;
	        	canvas.drawLine(intX,fY, fEndX,fY, paint);
	        }
	    }
	    intX=intW-intX;
		paint.setStrokeWidth(10*((float)multiple/2f));
	    //位置加位移
	    float fReturnY=intY+intY+(lineHeight+fAddLineH)*listText.size();
	    // Height is two intY margins plus one row per wrapped line, so 3 lines of 36 px with
	    // multiple=1 give 20+108=128.
	    return fReturnY;
	}
}
