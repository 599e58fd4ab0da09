/*
 * Shows a payment QR code built from the intent's "message" extra, with the payment method's logo
 * or name drawn in its centre, plus the creation time and a confirmation number that starts
 * hidden. onCreate picks a layout, publishes its own Handler in the static handler field, binds
 * the views and reads PayMethod and PayConfirmNo. It then starts a background thread that extracts
 * or encrypts the QR payload, renders it with ZXing, overlays a logo through mergeBitmaps and
 * posts the image back to the UI thread. A message with what 0 carrying the same PayConfirmNo
 * closes the screen through showPayReason, and the back key asks for confirmation before leaving.
 * onDestroy releases the static handler only if it still belongs to this instance.
 */
package com.torvavo.apk.payment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;
import com.torvavo.obj.AESHelper;
import com.torvavo.obj.ObjEnable;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class PayQRCodeActivity extends BaseActivity
{
	/**
	 * Static entry point through which other code can message this screen; it points at the
	 * handler of the most recently created instance.
	 */
	public static Handler handler = null;
	/**
	 * Kept so onDestroy can tell whether the static handler still belongs to this instance.
	 */
	private Handler ownHandler = null;
	
	LinearLayout payQRCodeLinearLayout = null;
	TextView txtPayDateTime = null;
	TextView txtPayConfirmNo = null;
	Button btnShowPayConfirmNo = null;
	Button btnPayQRCodeBack = null;
	ImageView imgPayQRCodeType = null;
	ImageView imgPayQRCode = null;
	
	Bundle bundle = null;
	String strPayConfirmNo = "";
	/**
	 * STX and EOT frame the encrypted payload for the wallet payment methods handled below.
	 */
	String STX = Character.toString( (char)2 );  // char(2)   -> (start text)
	String EOT = Character.toString( (char)4 );
	String strPayMethod = "";
	
	@Override
    protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// Tcpservice.isPort chooses between the two layouts, so both must declare every view ID
		// looked up below.
		if( !Tcpservice.isPort )
		{
	        setContentView( R.layout.payqrcode_layout2 );
		}
		else
		{
			setContentView( R.layout.payqrcode_layout );
		}
		
		// Messages other than what 0 with a Bundle payload are ignored, and any exception while
		// handling one is swallowed.
		handler = ownHandler = new Handler()
		{
			@Override
			public void handleMessage( Message msg )
			{
				try
				{
					if( msg.what == 0 )
					{
	    				if( msg.obj instanceof Bundle )
	    				{
	    					Bundle bundle = (Bundle)msg.obj;

	    					showPayReason( bundle );
	    				}
					}
				}
				catch( Exception ex )
				{
					
				}
			}
		};
		
		payQRCodeLinearLayout = (LinearLayout)findViewById( R.id.payQRCodeLinearLayout );
		txtPayDateTime = (TextView)findViewById( R.id.txtPayDateTime );
		txtPayConfirmNo = (TextView)findViewById( R.id.txtPayConfirmNo );
		btnShowPayConfirmNo = (Button)findViewById( R.id.btnShowPayConfirmNo );
		btnPayQRCodeBack = (Button)findViewById( R.id.btnPayQRCodeBack );
		imgPayQRCodeType = (ImageView)findViewById( R.id.imgPayQRCodeType );
		imgPayQRCode = (ImageView)findViewById( R.id.imgPayQRCode );
		
		btnPayQRCodeBack.setOnClickListener( new View.OnClickListener()
		{
            @Override
            public void onClick( View v )
            {
            	ObjEnable objEnable = new ObjEnable( v );
				objEnable.start();
				
				PayQRCodeActivity.this.finish();
            }
        } );
		
		// A plain tap does nothing; a long press toggles the confirmation number and the button
		// label, and returning true consumes the event.
		btnShowPayConfirmNo.setOnLongClickListener( new View.OnLongClickListener()
		{
			@Override
            public boolean onLongClick( View v )
            {
 				if( txtPayConfirmNo.getVisibility() == View.VISIBLE )
 				{
 					txtPayConfirmNo.setVisibility( View.INVISIBLE );
 					btnShowPayConfirmNo.setText( "顯示付款確認碼" );
 				}
 				else
 				{
 					txtPayConfirmNo.setVisibility( View.VISIBLE );
 					btnShowPayConfirmNo.setText( "隱藏付款確認碼" );
 				}
 				
                return true;
            }
        } );
		
		// INVISIBLE rather than GONE keeps the text's space in the layout, so toggling does not
		// shift the other views.
		txtPayConfirmNo.setVisibility( View.INVISIBLE );
		
		bundle = getIntent().getExtras();
		if( bundle != null )
		{
			if( bundle.containsKey( "PayMethod" ) )
			{
				strPayMethod = bundle.getString( "PayMethod" );
			}
			if( bundle.containsKey( "PayConfirmNo" ) )
			{
				strPayConfirmNo = bundle.getString( "PayConfirmNo" );
				
				// The shown time is when this screen was created, formatted with the device's
				// default locale and time zone.
				String strDateTime = new SimpleDateFormat( "MM/dd  HH:mm:ss" ).format( new Date() );
		    	txtPayDateTime.setText( "建立時間:" + strDateTime );
		    	txtPayConfirmNo.setText( "付款確認碼:" + strPayConfirmNo );
			}
			
			// Without a confirmation number the reveal button is removed entirely.
			if( strPayConfirmNo.equals( "" ) )
			{
				btnShowPayConfirmNo.setVisibility( View.GONE );
			}
		}
		
		// QR generation runs off the UI thread because it walks every pixel of a bitmap hundreds
		// of pixels wide; only setImageBitmap is posted back.
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				if( bundle != null )
				{
					Resources resources = getResources();
					if( bundle.containsKey( "message" ) )
					{
						String strText = bundle.getString( "message" );
						Bitmap bitmapLogo = null;
						// Split branches take the tenth ';'-separated field as the QR content when
						// the message has more than nine fields; otherwise the whole message is
						// encoded and no drawable logo is chosen, so a text logo is drawn later.
						if( strPayMethod.equals( "LINEPay" ) )
						{
							String[] strOnlinePayArray = strText.split(";");
							if( strOnlinePayArray.length > 9 )
							{
								strText = strOnlinePayArray[ 9 ];
								bitmapLogo = BitmapFactory.decodeResource( resources, R.drawable.linepay );
							}
						}
						else if( strPayMethod.equals( "PiPay" ) )
						{
							String[] strOnlinePayArray = strText.split(";");
							if( strOnlinePayArray.length > 9 )
							{
								strText = strOnlinePayArray[ 9 ];
								bitmapLogo = BitmapFactory.decodeResource( resources, R.drawable.pipay );
							}
						}
						else if( strPayMethod.equals( "AndroidPay" ) ||
								 strPayMethod.equals( "GooglePay" ) ||
								 strPayMethod.equals( "ApplePay" ) )
						{
							// For these three methods the whole message is passed to
							// AESHelper.Encrypt and framed between STX and EOT instead of being
							// split.
							strText = STX + AESHelper.Encrypt( strText, null ) + EOT;
							
							bitmapLogo = BitmapFactory.decodeResource( resources, R.drawable.android_apple_pay );
						}
						else if( strPayMethod.equals( "JKOPAY" ) )
						{
							String[] strOnlinePayArray = strText.split(";");
							if( strOnlinePayArray.length > 9 )
							{
								strText = strOnlinePayArray[ 9 ];
								bitmapLogo = BitmapFactory.decodeResource( resources, R.drawable.jkopay );
							}
						}
						else if( strPayMethod.equals( "CompanyPay" ) )
						{
							String[] strOnlinePayArray = strText.split(";");
							if( strOnlinePayArray.length > 9 )
							{
								strText = strOnlinePayArray[ 9 ];
							}
						}
						else
						{
							String[] strOnlinePayArray = strText.split(";");
							if( strOnlinePayArray.length > 9 )
							{
								strText = strOnlinePayArray[ 9 ];
							}
						}

						// The two comma lists are parallel: the method at index i has its display
						// name at index i, so the second list needs at least as many entries up to
						// the match; an unmatched method keeps its own name.
						String[] strPaymentArray = Tcpservice.strOnlinePayMethod.split( "," );
						String[] strPaymentChineseArray = Tcpservice.strOnlinePayMethodChinese.split( "," );
						
						for( int i = 0 ; i < strPaymentArray.length ; i++ )
						{
							if( strPaymentArray[ i ].equals( strPayMethod ) )
							{
								strPayMethod = strPaymentChineseArray[ i ];
								break;
							}
						}
						
						// Reached by methods without a bundled drawable, or whose message had too
						// few fields; the display name is rendered as a boxed text image instead.
						if( bitmapLogo == null )
						{
							bitmapLogo = drawBitmap( strPayMethod, 270, 360 );
						}
				
						// Display device dependent size
						float px = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 320, resources.getDisplayMetrics() );
						// 320 dp in pixels, e.g. 640 at density 2; the code is square.
						int QRCodeWidth = (int) px ;
						int QRCodeHeight = (int) px ;
						
						Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType,Object>( EncodeHintType.class );
						hints.put( EncodeHintType.CHARACTER_SET, "UTF-8" );
				
						MultiFormatWriter writer = new MultiFormatWriter();
						BitMatrix result;
						try
						{
							// Construct the BitMatrix sample
							hints.put( EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H );
							// Level H is ZXing's highest error correction, leaving the most
							// redundancy for the logo drawn over the middle, and UTF-8 lets
							// non-ASCII payloads encode; the writer scales the matrix to the
							// requested size, so result has one cell per output pixel.
							result = writer.encode( strText,
			 				                    	   BarcodeFormat.QR_CODE,
			 				                    	   QRCodeWidth,
			 				                    	   QRCodeHeight,
			 				                    	   hints );
							
							// Copies the matrix pixel by pixel into an ARGB bitmap; at 640×640
							// that is 409,600 setPixel calls.
							Bitmap bitmap = Bitmap.createBitmap( QRCodeWidth, QRCodeHeight, Bitmap.Config.ARGB_8888 );
							for( int y = 0 ; y < QRCodeHeight ; y++ )
							{
								for( int x = 0 ; x < QRCodeWidth ; x++ )
								{
									bitmap.setPixel( x, y, result.get( x, y ) ? Color.BLACK : Color.WHITE );
								}
							}
							
							if( bitmapLogo != null )
							{
								// Scale the logo to a fixed height, keeping its aspect ratio
								px = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 32, resources.getDisplayMetrics() );
								// For a 200×100 logo and a 64 px target height the new width is
								// 200/100×64 = 128; the float division keeps the ratio before the
								// cast truncates.
								bitmapLogo = getResizedBitmap( bitmapLogo, (int)( bitmapLogo.getWidth() / (float)bitmapLogo.getHeight() * px ), (int)px );
							}
							
							// mergeBitmaps accepts a null logo and then returns a plain copy of
							// the QR code.
							final Bitmap _bitmap = mergeBitmaps( bitmap, bitmapLogo );
							
							runOnUiThread( new Runnable()
							{
								@Override
								public void run()
								{
									imgPayQRCode.setImageBitmap( _bitmap );
								}
							} );
						}
						catch( WriterException e )
						{
							// An encoding failure, such as content too long for a QR code at level
							// H, only prints a stack trace and leaves the image view empty.
							e.printStackTrace();
						}
					}
				}
			}
		} ).start();
		
	    // The theme is applied after the views are bound, since both methods use them.
	    try
	    {
	    	boolean blnNight = Helper.isNightMode();
	    	
	    	if( blnNight )
	    	{
	    		NightMode();
	    	}
	    	else
	    	{
	    		DayMode();
	    	}
	    }
	    catch( Exception ex )
	    {
	    }
    }
	
	@Override
    public void DayMode()
    {
		super.DayMode();
		
		int intButtonResource = R.drawable.view_light;
		
		btnShowPayConfirmNo.setBackgroundResource( intButtonResource );
		btnShowPayConfirmNo.setTextColor( text_Black );
		
		btnPayQRCodeBack.setBackgroundResource( intButtonResource );
		btnPayQRCodeBack.setTextColor( text_Black );
		
		txtPayDateTime.setTextColor( text_Black );
		txtPayConfirmNo.setTextColor( text_Black );
		
		payQRCodeLinearLayout.setBackgroundColor( 0xffffffff );
    }
	
	@Override
    public void NightMode()
    {
		super.NightMode();
    	
		int intButtonResource = R.drawable.view_dark;
		
		btnShowPayConfirmNo.setBackgroundResource( intButtonResource );
		btnShowPayConfirmNo.setTextColor( text_Light_Gray );
		
		btnPayQRCodeBack.setBackgroundResource( intButtonResource );
		btnPayQRCodeBack.setTextColor( text_Light_Gray );
		
		txtPayDateTime.setTextColor( text_Light_Gray );
		txtPayConfirmNo.setTextColor( text_Light_Gray );
    	
		payQRCodeLinearLayout.setBackgroundColor( 0xff111111 );
    }
	
	/**
	 * Draws the QR code at the origin of a new bitmap of the same size and config, then centres
	 * the logo with integer division, e.g. a 128×64 logo on 640×640 lands at (256, 288); neither
	 * input is drawn on.
	 */
	public static Bitmap mergeBitmaps( Bitmap qrCode, Bitmap myLogo )
	{
		Bitmap bmOverlay = Bitmap.createBitmap( qrCode.getWidth(), qrCode.getHeight(), qrCode.getConfig() );
		Canvas canvas = new Canvas( bmOverlay );
		canvas.drawBitmap( qrCode, new Matrix(), null );
		
		if( myLogo != null )
		{
			canvas.drawBitmap( myLogo, ( qrCode.getWidth() - myLogo.getWidth() ) / 2, (qrCode.getHeight() - myLogo.getHeight() ) /2, null );
		}
		
		return bmOverlay;
	}

	@Override
    protected void onDestroy()
    {
		// Pending messages are dropped and the static field cleared only while it still holds this
		// instance's handler, so a newer instance that already replaced it keeps receiving
		// messages.
		if( handler != null && handler == ownHandler )
		{
			handler.removeCallbacksAndMessages( null );
			handler = null;
		}
		ownHandler = null;
        super.onDestroy();
    }
	
	@Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
		// 按下鍵盤上返回鍵
		if( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 )
		{
            // 退出確認
    		AlertDialog.Builder exitBuilder = new AlertDialog.Builder( PayQRCodeActivity.this );
    		// The first back press (repeat count 0) opens a dialog instead of finishing; returning
    		// true below consumes the key, so the screen stays until a button is chosen.
    		exitBuilder.setTitle( "通知" );
    		exitBuilder.setMessage( "乘客已結帳完成或終止交易?" );

    		exitBuilder.setPositiveButton( "離開", new DialogInterface.OnClickListener()
    		{
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
					// Finishes through baseActivity and replaces the exit transition with no
					// animation.
					baseActivity.finish();
					
					overridePendingTransition( 0, 0 );
                }
            } );

			exitBuilder.setNegativeButton( "繼續等待", new DialogInterface.OnClickListener()
    		{
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                	dialog.dismiss();
                }
            } );

    		AlertDialog alertDialog = exitBuilder.create();
    		alertDialog.setCanceledOnTouchOutside( false ); // 按視窗外不能關閉
    		alertDialog.show();
    		return true;
		}
		
		return super.onKeyDown( keyCode, event );
    }
	
	/**
	 * Closes the screen only when the incoming PayConfirmNo equals the one this screen was opened
	 * with; other messages leave it open.
	 */
	private void showPayReason( Bundle bundle )
	{
		if( bundle.containsKey( "PayConfirmNo" ) )
		{
			String PayConfirmNo = bundle.getString( "PayConfirmNo" );
			if( PayConfirmNo.equals( strPayConfirmNo ) )
			{
				finish();
			}
		}
	}
	
	/**
	 * Renders the text on an intW×intH scratch canvas (270×360 as called) in 40 px bold black,
	 * starting at baseline y 50, then copies it onto a white bitmap only as tall as the height
	 * drawMultiLineText reports.
	 */
	public Bitmap drawBitmap( String strText, int intW, int intH )
	{
		Bitmap txtBitmap = Bitmap.createBitmap( intW, intH, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( txtBitmap );
		Paint paint = new Paint();//用來定義文字大小、形狀和顏色 
		
		paint.setTextSize( 40 );
		paint.setColor( Color.BLACK );
		paint.setTypeface( Typeface.DEFAULT_BOLD );
	
		// 5 px less than the bitmap width, e.g. 265 for 270, used both for centring and for the
		// box's right edge.
		final int NO_OF_TITLE_CHARS = intW - 5;	// available width in pixels
		int intH1 = (int)drawMultiLineText( strText, NO_OF_TITLE_CHARS, 20, 40 + 10, paint, canvas );
		
		// drawMultiLineText adds two 10 px offsets, so intH1 is above 20 and createBitmap gets a
		// positive height.
		Bitmap bitmap = Bitmap.createBitmap( intW, intH1, Bitmap.Config.ARGB_8888 );
		Canvas canvas1 = new Canvas( bitmap );
		Rect textRect = new Rect( 0, 0, intW, intH1 );
		
	    paint.setColor( Color.WHITE );
	    canvas1.drawRect( textRect, paint );
	    
	    // Drawing the taller scratch bitmap into the shorter one keeps only its top intH1 rows.
	    canvas1.drawBitmap( txtBitmap, 0, 0, paint );
	    
		return bitmap;
	}
	
	   /**
	     * Draws the string line by line (split at line breaks), centered
	     * horizontally when it fits in the given width, and draws a box
	     * around the text.
	     * @param str
	     *           - the string to draw
	     * @param intW
	     *            - available width in pixels
	     * @param x
	     *            - x coordinate to start drawing at on the canvas
	     * @param y
	     *            - y coordinate to start drawing at on the canvas
	     * @param paint
	     *            - Paint object
	     * @param canvas
	     *            - Canvas object
	     * @return the height used by the box and its margin
	     */
	float drawMultiLineText( String str, int intW, float x, float y, Paint paint, Canvas canvas )
	{
	    Rect txtbounds = new Rect();
	    paint.getTextBounds( str, 0, str.length(), txtbounds );
	    // The width is measured over the whole string, so multi-line text is centred by its
	    // combined width rather than per line.
	    int text_width = txtbounds.width();
	    if( intW > text_width )
	    {
	    	// Integer division, then widening: with intW 265 and a text width of 120, x becomes
	    	// 72; text wider than intW keeps the caller's x.
	    	x = ( intW - text_width ) / 2;
	    }

	    List<String> listText = new ArrayList<String>();
	    int multiple = 1;
	    String[] lines = str.split( "\n");

		for( String strText : lines )
		{
			String strOrderText = strText;
			listText.add( strOrderText );
		}
	    
		// Height of one line of text
		float txtSize = -paint.ascent() + paint.descent();
		  
		// Only stroked styles add the stroke width; the default FILL paint from drawBitmap does
		// not.
		if( paint.getStyle() == Paint.Style.FILL_AND_STROKE || paint.getStyle() == Paint.Style.STROKE )
		{
		    txtSize = txtSize + paint.getStrokeWidth();  //add stroke width to the text size
		}
	    
		int rectX = multiple * 10;
		int rectY = multiple * 10;
	    // Each line advances txtSize plus 20%, e.g. a 50 px line height gives 60 px per line.
	    float lineSpace = 0.2f * txtSize * multiple;  //default line spacing
	    
	    // The stroke width is set on the caller's Paint and stays changed after return.
	    paint.setStrokeWidth( multiple * 2 );
	    // Draw each line of text, one after another
	    for( int i = 0; i < listText.size(); i++ )
	    {
	    	String strText = listText.get( i );
			canvas.drawText( strText, x, y + ( txtSize + lineSpace ) * i, paint );
		}
	    
	    paint.setStrokeWidth( multiple * 5 );

	    float fLeft = rectX;
	    float fRight = intW;
	    float fTop = rectY - 2;
	    // For one 50 px line, fBottom = 10 + 60 = 70 and the method returns 80; two lines give 130
	    // and 140.
	    float fBottom = rectY + ( txtSize + lineSpace ) * listText.size();

	    float finalY = fBottom;
	    
	    // Draw top border
	    canvas.drawLine( fLeft - 2, fTop, fRight + 2, fTop, paint );
	    // Draw bottom border
	    canvas.drawLine( fLeft - 2, fBottom, fRight + 2, fBottom, paint );
	    // Draw left border
	    canvas.drawLine( fLeft, fTop, fLeft, fBottom, paint );
	    // Draw right border
	    canvas.drawLine( fRight - 2, fTop, fRight - 2, fBottom, paint );
	    
	    // Adding rectY again gives a bottom margin; the result is used as a height, not a y
	    // coordinate.
	    return rectY + finalY;
	}
}
