/*
 * Shows a list of past online payments that arrives as one delimited string in the launching
 * intent's "History" extra. onCreate binds the views, makes the back button close the screen,
 * turns the extra into one Bundle per record through SetPayHistory and hands that list to
 * OnlinePayHistoryAdapter. It then applies the day or night palette chosen by Helper.isNightMode.
 * DayMode and NightMode restyle the list divider, the back button and the root layout, so they
 * need the view fields that onCreate fills first.
 */
package com.torvavo.apk.payment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ObjEnable;
import com.torvavo.obj.OnlinePayHistoryAdapter;

import java.util.ArrayList;
import java.util.List;

public class OnlinePayHistory extends BaseActivity
{
	Bundle bundle = null;
	
	LinearLayout onlinePayHistoryLinearLayout = null;
	ListView lstPayHistory = null;
	Button btnPayHistoryBack = null;
	
	@Override
    protected void onCreate( Bundle savedInstanceState )
	{
        super.onCreate( savedInstanceState );
        setContentView( R.layout.onlinepayhistorylayout );
		setTitle( "交易記錄" );

		onlinePayHistoryLinearLayout = (LinearLayout)findViewById( R.id.onlinePayHistoryLinearLayout );
		lstPayHistory = (ListView)findViewById( R.id.lstPayHistory );
		btnPayHistoryBack = (Button)findViewById( R.id.btnPayHistoryBack );
		// The pressed view goes to a new ObjEnable, which is started before the activity finishes.
		btnPayHistoryBack.setOnClickListener( new View.OnClickListener()
		{
            @Override
            public void onClick( View v )
            {
            	ObjEnable enable = new ObjEnable( v );
				enable.start();
				
				OnlinePayHistory.this.finish();
            }
        } );
		
		// Without extras, or without a "History" key, the list gets no adapter and stays empty.
		bundle = getIntent().getExtras();
		if( bundle != null )
		{
			if( bundle.containsKey( "History" ) )
			{
				String strHistory = bundle.getString( "History" );
				
				SetPayHistory( strHistory );
			}
		}
		
	    // Runs after findViewById because both theme methods use the view fields; any exception
	    // here is swallowed and leaves the layout's own styling.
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
	    catch( Exception e )
	    {
	    }
    }
	
	@Override
    public void DayMode()
    {
		super.DayMode();
		
		// Colored divider between rows
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// 2 sp is scaled by screen density and the user's font scale, for example 6 px at density
		// 3 with font scale 1; the cast drops any fraction.
		int px = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, 2, dm );
		
		ColorDrawable Divider = new ColorDrawable( text_Black.getDefaultColor() );
		lstPayHistory.setDivider( Divider );
		lstPayHistory.setDividerHeight( px );
		
		btnPayHistoryBack.setBackgroundResource( R.drawable.view_light );
		btnPayHistoryBack.setTextColor( text_Black );
		
		onlinePayHistoryLinearLayout.setBackgroundResource( R.drawable.dialogpic );
    }
	
	@Override
    public void NightMode()
    {
		super.NightMode();
    	
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int px = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, 2, dm );
		
		ColorDrawable Divider = new ColorDrawable( text_Light_Gray.getDefaultColor() );
		lstPayHistory.setDivider( Divider );
		lstPayHistory.setDividerHeight( px );
		
		btnPayHistoryBack.setBackgroundResource( R.drawable.view_dark );
		btnPayHistoryBack.setTextColor( text_Light_Gray );
		
		onlinePayHistoryLinearLayout.setBackgroundColor( 0xff111111 );
    }

	@Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
	
	/**
	 * Records are separated by ';' and fields by '|'; the first five fields (job ID, trade time,
	 * address, status, amount) must be present and up to five optional ones follow. Any exception
	 * is swallowed, so one record with fewer than five fields, or an empty input (which split
	 * turns into one empty record), leaves the whole list without an adapter.
	 */
	private void SetPayHistory( String strHistory )
	{
    	try
    	{
    		List<Bundle> list = new ArrayList<Bundle>();
    		String[] ss = strHistory.split("\\;");
    	
    		for( String s : ss )
    		{
    			String[] strArray = s.split("\\|");
    			Bundle itemBundle = new Bundle();
    			String strJobID = strArray[0];
    			String strTradTime = strArray[1];
    			String strAddress = strArray[2];
    			String strStatus = strArray[3];
    			String strAmount = strArray[4];
    			String strLastFour = "";
    			String strRefundCode = "";
    			String strRefundTime = "";
    			String strRefundAmount = "";
    			String strPayMethod = "";
    			
    			// String.split drops trailing empty fields, so a record like "J1|10:00|A|OK|150||"
    			// yields length 5 and every optional field keeps its empty default.
    			if( strArray.length > 5 )
    			{
    				strLastFour = strArray[5];
    			}
    			if( strArray.length > 6 )
    			{
    				strRefundCode = strArray[6];
    			}
    			if( strArray.length > 7 )
    			{
    				strRefundTime = strArray[7];
    			}
    			if( strArray.length > 8 )
    			{
    				strRefundAmount = strArray[8];
    			}
    			if( strArray.length > 9 )
    			{
    				strPayMethod = strArray[9];
    			}

    			itemBundle.putString( "JobID", strJobID );
    			itemBundle.putString( "TradDateTime", strTradTime );
    			itemBundle.putString( "Address", strAddress );
    			itemBundle.putString( "Status", strStatus );
    			itemBundle.putString( "Amount", strAmount );
    			
    			// Optional keys are stored only when non-empty, so an absent key means the field
    			// was empty or missing; PayMethod below is always stored, possibly as an empty
    			// string.
    			if( !strLastFour.equals( "" ) )
    			{
    				itemBundle.putString( "LastFour", strLastFour );
    			}
    			
    			if( !strRefundCode.equals( "" ) )
    			{
    				itemBundle.putString( "RefundCode", strRefundCode );
    			}
    			
    			if( !strRefundTime.equals( "" ) )
    			{
    				itemBundle.putString( "RefundTime", strRefundTime );
    			}
    			
    			if( !strRefundAmount.equals( "" ) )
    			{
    				itemBundle.putString( "RefundAmount", strRefundAmount );
    			}
    			
    			itemBundle.putString( "PayMethod", strPayMethod );
    			
    			list.add( itemBundle );
    		}
    		
    		Tcpservice.LogE( "Size", String.valueOf( list.size() ) );
    		
    		OnlinePayHistoryAdapter adapter = new OnlinePayHistoryAdapter( this, list );
    		lstPayHistory.setAdapter( adapter );
    	}
    	catch( Exception ex )
    	{
    		
    	}
	}
}
