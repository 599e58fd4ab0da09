package com.torvavo.apk.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;
import com.torvavo.obj.NotifyValue;

import java.io.File;

/**
 * Main screen activity. Its styling and notifications read shared static state from Tcpservice,
 * and several parts act only while blnLogin is true.
 */
public class MainView extends BaseActivity {
	/**
	 * Static, so every instance sees the same value. The reservation colouring and both status
	 * notifications do nothing while it is false.
	 */
	public static boolean blnLogin = false;
	LinearLayout mainLinearLayout = null;
	Button btMapview = null;
	Button btMission = null;
	Button btList = null;
	Button btRest = null;
	Button btSearch = null;
	Button btLogout = null;
	Button btNextpage = null;
	Button btSOS = null;
	Button btReservation = null;
	TextView txtMeterMoneyTime = null;
	TextView txtMeterDistanceSpeed = null;
	TextView txtMissionTimeout = null;
	NotificationManager notificationManager = null;
	/**
	 * Holds the night flag from the last styling pass. It is only updated when the whole pass
	 * finishes without an exception.
	 */
	boolean blnDayNightTemp = false;
 
	/**
	 * Restyles every button and text for night or day. A null Tcpservice string throws here, and
	 * the outer catch swallows it, so the rest of the styling and blnDayNightTemp are left
	 * unchanged.
	 */
	private void setMainLayoutDay_Night_Mode()
	{
		try {
			boolean blnNight= Helper.isNightMode();
			if(blnNight){
        		int intButtonResource= R.drawable.view_dark;    	
        		btMapview.setBackgroundResource(intButtonResource);    
        		btMapview.setTextColor(text_Light_Gray);
        		
        		// Customer coordinates count as present only when both are non-empty and neither
        		// is "0"; otherwise the map button is greyed.
        		if(!Tcpservice.CustLon.equals("") && !Tcpservice.CustLat.equals("") && !Tcpservice.CustLon.equals("0") && !Tcpservice.CustLat.equals("0"))
        		{
        			btMapview.setTextColor(text_Light_Gray);	
        		}
        		else
        		{
        			btMapview.setTextColor(text_Dark_Gray);
        		}
        		// This check runs after the coordinate check and overrides it. With isMeterFactor
        		// set and TaxiNow "4", only the destination decides the map button colour, so keep
        		// this order.
        		if(Tcpservice.isMeterFactor && Tcpservice.TaxiNow.equals("4"))
        		{
        			if(Tcpservice.DestAddr.equals("") && Tcpservice.DestLatLng.equals(""))
        			{
        				btMapview.setTextColor(text_Dark_Gray);
        			}
        			else
        			{
        				btMapview.setTextColor(text_Light_Gray);
        			}
        		}        		
        		    		
        		btMission.setBackgroundResource(intButtonResource);        		
        		btMission.setTextColor(text_Light_Gray);
        		btList.setBackgroundResource(intButtonResource);
        		btList.setTextColor(text_Light_Gray);
        		btRest.setBackgroundResource(intButtonResource); 	
        		btRest.setTextColor(text_Light_Gray);
        		btSearch.setBackgroundResource(intButtonResource); 
        		btSearch.setTextColor(text_Light_Gray);
        		btLogout.setBackgroundResource(intButtonResource);    
        		btLogout.setTextColor(text_Light_Gray);
        		btNextpage.setBackgroundResource(intButtonResource);      
        		btNextpage.setTextColor(text_Light_Gray);
        		btSOS.setBackgroundResource(intButtonResource);      
        		btSOS.setTextColor(text_Light_Gray);
        		btReservation.setBackgroundResource(intButtonResource);      
        		btReservation.setTextColor(text_Light_Gray);
        		
        		txtMissionTimeout.setTextColor(text_Light_Gray);
        		
        		txtMeterMoneyTime.setTextColor(text_Light_Gray);
        		txtMeterDistanceSpeed.setTextColor(text_Light_Gray);
        		
        		mainLinearLayout.setBackgroundColor(-15658735);
        		
        		
			}
			else{            		
	    		int intButtonResource= R.drawable.view_light;    	
	    		btMapview.setBackgroundResource(intButtonResource);    	
	    		
	    		btMapview.setTextColor(text_Black);
	    		// Same rule as in night mode, with day colours.
	    		if(!Tcpservice.CustLon.equals("") && !Tcpservice.CustLat.equals("") && !Tcpservice.CustLon.equals("0") && !Tcpservice.CustLat.equals("0"))
        		{
        			btMapview.setTextColor(text_Black);
        		}
        		else
        		{
        			btMapview.setTextColor(text_Drak_Light_Gray);
        		}
	    		// Overrides the coordinate result above, as in night mode.
	    		if(Tcpservice.isMeterFactor && Tcpservice.TaxiNow.equals("4"))
        		{
        			if(Tcpservice.DestAddr.equals("") && Tcpservice.DestLatLng.equals(""))
        			{
        				btMapview.setTextColor(text_Drak_Light_Gray);
        			}
        			else
        			{
        				btMapview.setTextColor(text_Black);
        			}
        		}
	    		
	    		btMission.setBackgroundResource(intButtonResource);        		
	    		btMission.setTextColor(text_Black);
	    		btList.setBackgroundResource(intButtonResource);
	    		btList.setTextColor(text_Black);
	    		btRest.setBackgroundResource(intButtonResource); 
	    		btRest.setTextColor(text_Black);
	    		btSearch.setBackgroundResource(intButtonResource);         		
	    		btSearch.setTextColor(text_Black);
	    		btLogout.setBackgroundResource(intButtonResource); 
	    		btLogout.setTextColor(text_Black);
	    		btNextpage.setBackgroundResource(intButtonResource);   
	    		btNextpage.setTextColor(text_Black);
	    		btSOS.setBackgroundResource(intButtonResource);     
	    		btSOS.setTextColor(text_Black);
	    		btReservation.setBackgroundResource(intButtonResource);    
	    		btReservation.setTextColor(text_Black);
	    		
	    		txtMissionTimeout.setTextColor(text_Black);
	    		
	    		txtMeterMoneyTime.setTextColor(text_Black);
	    		txtMeterDistanceSpeed.setTextColor(text_Black);
	    		
	    		mainLinearLayout.setBackgroundResource(R.drawable.carnumbackpic);
	    		
	    		
	    		
            } 
			// "mounted" is the value of Environment.MEDIA_MOUNTED. Without mounted storage, the
			// reservation button keeps the colour set above.
			if(Environment.getExternalStorageState().equals("mounted"))
			{
				try
				{
					// This has its own catch, so a failure here leaves the reservation colour as
					// set above and still lets blnDayNightTemp be updated.
					if(MainView.blnLogin == true)
					{
						File SDCardpath = Environment.getExternalStorageDirectory();
						String strSDPath = SDCardpath.getAbsolutePath();
						
						// A non-empty strExternalFilesDir replaces the storage root as the base
						// path.
						if(!Tcpservice.strExternalFilesDir.equals(""))
						{
							strSDPath = Tcpservice.strExternalFilesDir;
						}
						
						File ReservationFile = new File(strSDPath + Tcpservice.SDPath + Tcpservice.Reservation_Case_Dir);			
						// Red text marks pending reservations on disk
						if(ReservationFile.exists() && ReservationFile.listFiles().length > 0)
						{
							btReservation.setTextColor(text_Red);
						}
						else
						{
							btReservation.setTextColor(blnNight?text_Light_Gray:text_Black);
						}
					}
				}
				catch(Exception ex)
				{
					
				}
			}
			blnDayNightTemp = blnNight;
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Posts the meter connection status as an ongoing notification. The icon and alert style are
	 * picked by substring match on the status text.
	 */
	private void AddADPNotify(String strADPStatus)
	{
		 try
		{
			if(MainView.blnLogin ==true)
			{
				 String strID="default";
				 NotificationCompat.Builder mBuilder=null;
			     // Both notify methods register the channel id "default", so they share one
			     // channel. Re-creating an existing channel does not change its importance.
			     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			     {
			    	 mBuilder = new NotificationCompat.Builder(baseActivity,strID);
			    	 NotificationChannel notificationChannel = new NotificationChannel(strID, "Meter", NotificationManager.IMPORTANCE_HIGH);
			         notificationChannel.setDescription("");
			         notificationChannel.enableLights(false);
			         notificationChannel.enableVibration(false);
			         notificationChannel.setShowBadge(false);
			         
			         NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);	
			         
			         manager.createNotificationChannel(notificationChannel);
			    	
			     }
			     else
			     {	 
			    	 mBuilder = new NotificationCompat.Builder(baseActivity);
			     }
			     // Cached after the first call and reused later.
			     if(notificationManager == null)
			     {
			    	 notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
			     }
			     
			     Intent meterIntent = new Intent();
			     PendingIntent appIntent = PendingIntent.getActivity(baseActivity,0,meterIntent,0);
			     mBuilder.setContentIntent(appIntent);
			     mBuilder.setContentTitle("跳錶機");
			     mBuilder.setContentText(strADPStatus);
			     // Checks run in order, so text containing "已連結" wins over the other two. If none
			     // match, no small icon is set.
			     if(strADPStatus.indexOf("已連結")!=-1)
			     {
			    	 mBuilder.setSmallIcon(R.drawable.onebit_34);			    		 
			     }
			     else if(strADPStatus.indexOf("已斷線")!=-1)
			     {
			    	 mBuilder.setSmallIcon(R.drawable.onebit_33);
			     }
			     else if(strADPStatus.indexOf("連結中")!=-1)
			     {
			    	 mBuilder.setSmallIcon(R.drawable.onebit_37);
			     }
			     Notification notification = mBuilder.build();
			     // On Android O and later, the channel's settings govern sound and lights. That
			     // channel has lights disabled, so these legacy fields only apply on older
			     // releases.
			     if(strADPStatus.indexOf("已連結")!=-1)
			     {
			    	 notification.defaults |= Notification.DEFAULT_SOUND;	
			     }
			     else if(strADPStatus.indexOf("已斷線")!=-1)
			     {
			    	 notification.ledARGB = Color.RED;
			    	 notification.ledOnMS =300; //閃爍的時間長度  
			    	 notification.ledOffMS =1000; //閃爍的時間間隔  
			    	 notification.flags |=Notification.FLAG_SHOW_LIGHTS;  	
			    	 notification.defaults |= Notification.DEFAULT_SOUND;	
			     }
			     else if(strADPStatus.indexOf("連結中")!=-1)
			     {
			    	 notification.ledARGB = Color.RED;
			    	 notification.ledOnMS =300; //閃爍的時間長度  
			    	 notification.ledOffMS =1000; //閃爍的時間間隔  
			    	 notification.flags |=Notification.FLAG_SHOW_LIGHTS;  	
			     }
			     // Keeps the notification from being removed by "clear all".
			     notification.flags|=Notification.FLAG_NO_CLEAR;
			     // The fixed id replaces the previous meter notification instead of stacking a new
			     // one.
			     notificationManager.notify(NotifyValue.ADP_FLAG, notification);
			}
		}
		catch(Exception ex)
		{
			
		}
	}
	/**
	 * Maps OBD status codes "0" to "5" to text and an icon; any other code shows the generic
	 * error. A null status throws and nothing is posted.
	 */
	private void AddOBDNotify(String strStatus)
	{
		 try
		{
			if(MainView.blnLogin ==true)
			{
				 String strID="default";
				 NotificationCompat.Builder mBuilder=null;
			     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			     {
			    	 mBuilder = new NotificationCompat.Builder(baseActivity,strID);
			    	 NotificationChannel notificationChannel = new NotificationChannel(strID, "OBD", NotificationManager.IMPORTANCE_HIGH);
			         notificationChannel.setDescription("");
			         notificationChannel.enableLights(false);
			         notificationChannel.enableVibration(false);
			         notificationChannel.setShowBadge(false);
			         
			         NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);			         
			         manager.createNotificationChannel(notificationChannel);
			    	
			     }
			     else
			     {	 
			    	 mBuilder = new NotificationCompat.Builder(baseActivity);
			     }
			     if(notificationManager == null)
			     {
			    	 notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
			     }
			     
			     Intent intentOBD = new Intent();
			     
			     PendingIntent appIntent = PendingIntent.getActivity(baseActivity,0,intentOBD,0);
			     mBuilder.setContentIntent(appIntent);
			     mBuilder.setContentTitle("OBD");
			     int intIcon =-1;
			     String strOBDStatus = "";
			     // Codes "0" and "4" use onebit_34; every other code uses onebit_33.
			     if(strStatus.equals("0")){
			    	 strOBDStatus="正常執行狀態";
			    	 intIcon = R.drawable.onebit_34;
			     }else if(strStatus.equals("1")){
			    	 strOBDStatus ="沒有藍芽訊號";
			    	 intIcon = R.drawable.onebit_33;
			     }
			     else if(strStatus.equals("2")){
			    	 strOBDStatus ="藍芽連線失敗";
			    	 intIcon = R.drawable.onebit_33;
			     }
			     else if(strStatus.equals("3")){
			    	 strOBDStatus ="藍芽協議錯誤";
			    	 intIcon = R.drawable.onebit_33;
			     }
			     else if(strStatus.equals("4")){
			    	 strOBDStatus ="沒有藍芽資料";
			    	 intIcon = R.drawable.onebit_34;
			     }
			     else if(strStatus.equals("5")){
			         strOBDStatus ="藍芽重新連線";
			    	 intIcon = R.drawable.onebit_33;
			     }
			     else{
			         strOBDStatus ="其他錯誤";
			    	 intIcon = R.drawable.onebit_33;
			     }
			     if(intIcon!=-1){		    	
			    	 mBuilder.setSmallIcon(intIcon);
			    	 mBuilder.setContentText(strOBDStatus);
			    	 
			    	 Notification notification = mBuilder.build();
			    	 notification.flags|=Notification.FLAG_NO_CLEAR;
			    	 // The fixed id replaces the previous OBD notification.
			    	 notificationManager.notify(NotifyValue.OBD_FLAG, notification);
		    	 }
			}
		}
		catch(Exception ex)
		{
			
		}
	}
}
