/*
 * Shows order details passed in the Intent "message" extra as a bordered image and, when the order
 * exists, sends that image to a printer service. onCreate calls setLayout first, which finds the
 * views, creates the Printer only if a printer app is installed and applies the day or night
 * theme. It then parses the message into strPrint, renders it with drawBitmap and
 * drawMultiLineText, and shows a copy scaled to the screen width. The print handler sends the
 * full-size bitmap, and onDestroy unbinds the printer service.
 */
package com.torvavo.apk.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ObjEnable;
import com.torvavo.obj.Printer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class OrderDetail extends BaseActivity {
	Printer printerObj = null;
	Bundle bundle = null;
	LinearLayout orderDetailLinearLayout = null; //BackGround
	
	ImageView imgOrderDetail = null;
	TextView txtOrderDetail = null;
	Button btnOrderDetailPrint = null;
	Button btnOrderDetailBack = null;
	
	String strPrint = "";
	/**
	 * True only when the message's last field is "0"; it decides whether the print button is shown
	 * and whether a click prints.
	 */
	boolean blnPrint = false;
	/**
	 * Full-size render; printing compresses this one, not the scaled copy shown on screen.
	 */
	Bitmap bitmap = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout();
		
		//Button Disable
		ObjEnable objEnable = new ObjEnable(btnOrderDetailPrint);
		objEnable.start();
		
		btnOrderDetailPrint.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Nothing happens until a bitmap has been rendered, so a launch without a
				// "message" extra never prints.
				if(bitmap != null && !bitmap.isRecycled()){
					
					//Button Disable
					ObjEnable objEnable = new ObjEnable(v);
					objEnable.start();
					
					if(blnPrint && printerObj != null){
						// Prints only when the port is open and the status type is 0; otherwise
						// the printer's status text is shown if it has one. With blnPrint false
						// and a printer present the click does nothing.
						if(printerObj._IsComportOpen && printerObj._StatusType == 0){
							/* Bitmap Print */
							ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.PNG, 100 , byteArrayOutputStream);
							byte[] bitmapdata = byteArrayOutputStream.toByteArray();
							printerObj.CallService_DoPrinterCMD_PrintImage(bitmapdata, 3);
						}
						else{
							if(!printerObj._StatusResult.equals("")) ToastCustom(printerObj._StatusResult);
						}
					}
					else if(printerObj == null){
						ToastCustom("無法列印,未安裝列印APP");
					}
				}
			}
		});
		
		
		btnOrderDetailBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnOrderDetailPrint.setVisibility(View.GONE);
		
		bundle = getIntent().getExtras();
		if(bundle != null && bundle.containsKey("message")){
			String strRead = bundle.getString("message");
			// A fixed 15-character prefix is dropped; shorter messages are used whole.
			if(strRead.length() >= 15){
				strRead = strRead.substring(15);
			}
			
			// Fields are separated by ";" and the last is a result code: "A;B;0" after the prefix
			// becomes "A", "B" and the found-order text on three lines and enables printing, "1"
			// becomes the not-found text, and any other last value is kept as is. Empty fields add
			// no line.
			String[] strDNArray = strRead.split(";");
			
			for(int i = 0; i<strDNArray.length; i++){
				String str = strDNArray[i];
				if(i == strDNArray.length-1){ //Last
					if(str.equals("0")){
						blnPrint = true;
						str = "有此訂單";
					}
					else if(str.equals("1")){
						str = "無此訂單";
					}
				}
				if(!str.equals("")) strPrint += str + "\n";
			}
			
			if(blnPrint){
				btnOrderDetailPrint.setVisibility(View.VISIBLE);
			}
			else{
				btnOrderDetailPrint.setVisibility(View.GONE);
			}

			strPrint = strPrint.trim();
			
			//OrderDetail
			txtOrderDetail.setVisibility(View.GONE);
			
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int intW = 720, intH = 1080;
			
			if(Tcpservice.isPort)
			{
				bitmap = drawBitmap(strPrint, intW, intH);
			}
			else
			{
				bitmap = drawBitmap(strPrint, intW, intH);
			}
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			// Outside portrait the display's heightPixels is used as the target width.
			if(Tcpservice.isPort)
				width = dm.widthPixels;
			else
				width = dm.heightPixels;
			
			// Keeps the aspect ratio: a 720x540 render scaled to width 1080 gets height
			// 540/720*1080 = 810.
			Bitmap newbm = getResizedBitmap(bitmap, width, (int)((bitmap.getHeight() / (double)bitmap.getWidth()) * width));

			imgOrderDetail.setImageBitmap(newbm);
		}
	}
	
	/**
	 * Draws the text on a transparent intW x intH bitmap, then copies it onto a white bitmap cut
	 * to the height the text used. If the text needs more than intH, it starts over 1.5 times
	 * taller (1080, 1620, 2430, ...) until it fits.
	 */
	public Bitmap drawBitmap(String strText, int intW, int intH){
		Bitmap textBitmap = Bitmap.createBitmap(intW,intH,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(textBitmap); //Draw BackGround
		Paint paint = new Paint();
		Rect mRect  = new Rect(0,0, intW, intH);
		float fSize = 40;
		paint.setTextSize(fSize); //Print Size
		paint.setColor(Color.BLACK);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		
		// The first row's baseline is 20 px from the left and fSize + 10 = 50 px from the top.
		int NewHeight = (int) drawMultiLineText(strText, intW, 20, fSize + 10, paint, canvas);
		
		Tcpservice.LogE("NewHeight", String.valueOf(NewHeight));
		
		if(NewHeight > intH){
			return drawBitmap(strText, intW, intH / 2 + intH);
		}
		else{
			Bitmap result = Bitmap.createBitmap(intW,NewHeight,Bitmap.Config.ARGB_8888);
			Canvas newCanvas = new Canvas(result); //Draw BackGround
			
			Rect mNewRect  = new Rect(0,0, intW, NewHeight);
			
			paint.setColor(Color.WHITE);
			
			// White fill goes first so the transparent parts of textBitmap show white behind the
			// black text.
			newCanvas.drawRect(mNewRect, paint); //Draw BackGround
			newCanvas.drawBitmap(textBitmap, 0f, 0f, paint); //Draw Content
			
			return result;
		}
	}
	
	/**
	 * Wraps each "\n" line to fit between margins of x on both sides, draws rows at 1.2 line
	 * spacing with a thin separator after every non-empty source line and a thick border, and
	 * returns the height used.
	 */
	float drawMultiLineText(String str, int intW, float x, float y, Paint paint, Canvas canvas){
		List<String> listText = new ArrayList<String>(); //Line
		List<Integer> listAddLine = new ArrayList<Integer>(); //AddLine
		
		String[] lines = str.split("\n");
		for(String s: lines){
			boolean blnAddline = false;
			// Empty source lines still become a blank row, since their width is 0, but get no
			// separator.
			if(!s.equals("")) blnAddline = true;
			
			String strText = s;
			
			while(true){ //Until break
				int intIndex = strText.length();
				
				Rect txtbounds = new Rect();
				paint.getTextBounds(strText, 0, intIndex, txtbounds);
				int text_width = txtbounds.width();
				
				// Drops one character from the end until the piece fits; with intW 720 and x 20
				// its bounds width must be at most 680. The fitting piece is stored and the rest
				// of the line becomes s for the next row.
				if(text_width + x > intW - x){
					strText = strText.substring(0, intIndex - 1);
				}
				else{ //Add To List
					listText.add(strText);
					
					Tcpservice.LogE("AddText", strText);
					if(intIndex == s.length()){ //End
						if(blnAddline){
							// Records the index of the row after this source line's last piece;
							// the drawing loop puts the separator just above that row.
							if(listText.size() > 0) listAddLine.add(listText.size());
						}
						break;
					}
					else{ //Get Again for Next Line
						strText = s.substring(intIndex);
						s = strText;
						Tcpservice.LogE("OrderText", s);
					}
				}
			}
		}
		
		float textHeight = 0;
		int ratio = 1;
		
		float fontTotalHeight = -paint.ascent() + paint.descent();
		
		if(paint.getStyle() == Paint.Style.FILL_AND_STROKE || paint.getStyle() == Paint.Style.STROKE){
			fontTotalHeight += paint.getStrokeWidth();
		}
		
		float bottomY = 0;
		float leftX = 0;
		float topY = 0;
		
		int paddingW = 10 * ratio;
		int paddingH = 10 * ratio;
		
		textHeight = fontTotalHeight + 0.2f * fontTotalHeight * ratio; //1.2
		
		paint.setStrokeWidth(2 * ratio); //Draw Width
		//Print Content
		for(int i = 0; i< listText.size(); i++){
			String strDraw = listText.get(i);
			
			canvas.drawText(strDraw, x, y + textHeight * i, paint);
			
			//AddLine
			if(listAddLine.contains(i)){
				canvas.drawLine(paddingW, paddingH + textHeight * i - 1, intW - paddingW, paddingH + textHeight * i - 1, paint);
			}
		}
		//Border
		int rightXorigin = intW - paddingW;
		
		paint.setStrokeWidth(5 * ratio); //Draw Width
		
		leftX = paddingW;
		topY = paddingH - 2;
		// The bottom edge sits one textHeight per row below the top padding: with a textHeight of
		// 56 and 10 rows it is at 10 + 560 = 570, and the method returns 580.
		bottomY = paddingH + textHeight * listText.size();

		canvas.drawLine(leftX - 2, topY, rightXorigin + 2, topY, paint);
		canvas.drawLine(leftX - 2, bottomY, rightXorigin + 2, bottomY, paint);
		canvas.drawLine(leftX, topY, leftX, bottomY, paint);
		canvas.drawLine(rightXorigin - 1, topY, rightXorigin - 1, bottomY, paint);
		
		return bottomY + paddingH;
	}
	
	private Toast toast = null;
	/**
	 * Cancels this screen's previous toast so messages replace each other instead of queueing,
	 * then shows a large yellow-on-black centered toast; exceptions are swallowed.
	 */
	private void ToastCustom(String strText)
	{
		try
		{
			if(toast != null)
			{
				toast.cancel();
				toast = null;
			}
			
			TextView text=new TextView(this,null, R.style.font3);
			
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			text.setLayoutParams(layoutParams);
			
			text.setText(strText);
			text.setTextSize(30);
			text.setTextColor(Color.YELLOW);
			text.setBackgroundColor(Color.BLACK);
			
			toast=new Toast(this);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		    toast.setDuration(Toast.LENGTH_LONG);
		    toast.setView(text);
		    
		    toast.show();
		}
		catch(Exception ex) { }
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Tcpservice.LogE("onDestroy", "Unbind");
		if(printerObj != null)
		{
			printerObj.doUnbindPrinterService(false);
			printerObj = null;
		}
	}

	private void setLayout(){
		
		setContentView(R.layout.orderdetail_layout);
		setTitle("派車單");
		
		Tcpservice.LogE("onCreate", "bind");

		//Instantiate the Printer Object by a service
		if(printerObj == null && Helper.getInstalledApps(baseActivity, "com.gotaxiking.gtkprinter"))
		{
			printerObj = new Printer(this);
		}

		orderDetailLinearLayout = (LinearLayout)findViewById(R.id.orderDetailLinearLayout);

		
		txtOrderDetail = (TextView)findViewById(R.id.txtOrderDetail);
		btnOrderDetailPrint = (Button)findViewById(R.id.btnOrderDetailPrint);
		btnOrderDetailBack = (Button)findViewById(R.id.btnOrderDetailBack);
		
		imgOrderDetail = (ImageView)findViewById(R.id.imgOrderDetail);
		
		// Runs after the views are found because DayMode and NightMode restyle them; an exception
		// leaves the layout's own look.
		try {
			boolean blnNight = Helper.isNightMode();
			if(blnNight) NightMode();
			else DayMode();
		} catch(Exception e) { }
	}
	
	@Override
	public void DayMode()
	{
		super.DayMode();
		
		//背景
		int ResourceID = R.drawable.view_light;
		btnOrderDetailPrint.setBackgroundResource(ResourceID);
		btnOrderDetailPrint.setTextColor(text_Black);
		
		btnOrderDetailBack.setBackgroundResource(ResourceID);
		btnOrderDetailBack.setTextColor(text_Black);
		
		orderDetailLinearLayout.setBackgroundResource(R.drawable.carnumbackpic);
	}
	@Override
	public void NightMode()
	{
		super.NightMode();
		
		//背景
		int ResourceID = R.drawable.view_dark;
		
		btnOrderDetailBack.setBackgroundResource(ResourceID);
		btnOrderDetailBack.setTextColor(text_Light_Gray);
		
		btnOrderDetailPrint.setBackgroundResource(ResourceID);
		btnOrderDetailPrint.setTextColor(text_Light_Gray);
		
		orderDetailLinearLayout.setBackgroundColor(0xFF111111);
	}
	
	/**
	 * Image view that draws its text in light grey at size 40, wrapping at the view's own width
	 * with 1.1 line spacing and no border or separators.
	 */
	public class DrawView extends ImageView{
		
        Context context = null;
        String strText = "";
        public DrawView(Context context, String strText) {
        	super(context);
            this.strText = strText;
            this.context = context;
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            
            Paint mypaint = new Paint();
            mypaint.setTextSize(40); //Print Size
            mypaint.setColor(Color.LTGRAY);
            drawMultiLineText(strText, 20, 50,  mypaint, canvas);
            //Print, X, Y, Paint
        }
        
        void drawMultiLineText(String str, float x, float y, Paint paint, Canvas canvas){
        	List<String> listText = new ArrayList<String>();
        	
        	String[] lines = str.split("\n");
        	for(String s: lines){
        		String strText = s;
        		
        		while(true){ //Until break
        			int intIndex = strText.length();
        			
        			Rect txtbounds = new Rect();
        			paint.getTextBounds(strText, 0, intIndex, txtbounds);
        			int text_width = txtbounds.width();
        			
        			// Unlike the outer method there is no right margin: a piece fits once its
        			// width plus x is at most getWidth().
        			if(text_width + x > getWidth()){
        				strText = strText.substring(0, intIndex - 1);
        			}
        			else{ //Add To List
        				listText.add(strText);
        				
        				Tcpservice.LogE("AddText", strText);
        				if(intIndex == s.length()){ //End
        					break;
        				}
        				else{ //Get Again for Next Line
        					strText = s.substring(intIndex);
        					s = strText;
        					Tcpservice.LogE("OrderText", s);
        				}
        			}
        		}
        	}
        	
        	float textHeight = 0;
        	
			float fontTotalHeight = -paint.ascent() + paint.descent();
			if(paint.getStyle() == Paint.Style.FILL_AND_STROKE || paint.getStyle() == Paint.Style.STROKE){
				fontTotalHeight += paint.getStrokeWidth();
			}
			
			textHeight = fontTotalHeight + 0.1f * fontTotalHeight; //1.1
        	
	        //Print Content
	        for(int i = 0; i< listText.size(); i++){
	        	String strDraw = listText.get(i);
	        	
	        	canvas.drawText(strDraw, x, y + textHeight * i, paint);
	        }
        }
        
    }

}
