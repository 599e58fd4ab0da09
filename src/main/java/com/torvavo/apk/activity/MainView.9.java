package com.torvavo.apk.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.apk.payment.OnlinePayHistory;
import com.torvavo.apk.payment.PayQRCodeActivity;
import com.torvavo.helper.AppConfig;
import com.torvavo.obj.DistanceCall;
import com.torvavo.obj.ObjEnable;
import com.torvavo.thread.BluetoothADP;
import com.torvavo.thread.PlaySound;
import java.util.ArrayList;
import java.util.List;

public class MainView extends BaseActivity
{
    public static boolean blnLogin=false;
	public static BluetoothADP BthADP=null;
	TextView txtStatus=null;
	boolean blnPaPaGo=false;
	boolean blnNavi=false;
	LocationManager locationManager=null;
	boolean blnAddMiniAddress=false;
	Toast toast=null;

	private class SendNavi extends Thread
	{
		Intent intent=null;
		Context context=null;
		SendNavi(Context context,Intent intent)
		{
			this.intent=intent;
			this.context=context;
		}
		@Override
	    public void run()
		{
			try
			{
				// Waits 2 s so the app started just before can come up before the broadcast. Any
				// failure is ignored.
				sleep(2000);
				context.sendBroadcast(intent);
			}
			catch(Exception ex)
			{
				
			}
		}
	}

	private void SetTP(String strRead)
	{
		String strPayJobID="",strPayAmount="",strPayConfirmNo="",strPayReason="",strPayReadme="",strPayFleet="",strPayCallNo="",strPayCarNo="";
		String[] strTPArray=strRead.split(";");
		try
		{
			// Fields are copied in order until the first missing index throws. Earlier fields keep
			// their values and the rest stay "".
			strPayJobID=strTPArray[0];
			strPayAmount=strTPArray[1];
			strPayConfirmNo=strTPArray[2];
			strPayReason=strTPArray[3];
			strPayReadme=strTPArray[4];
			strPayFleet=strTPArray[5];
			strPayCallNo=strTPArray[6];
			strPayCarNo=strTPArray[7];
		}catch(Exception ex){}

		Bundle bundle=new Bundle();		
		bundle.putString("PayJobID", strPayJobID);
		bundle.putString("PayAmount", strPayAmount);
		bundle.putString("PayConfirmNo", strPayConfirmNo);
		bundle.putString("PayReason", strPayReason);
		bundle.putString("PayReadme", strPayReadme);
		bundle.putString("PayFleet", strPayFleet);
		bundle.putString("PayCallNo", strPayCallNo);
		bundle.putString("PayCarNo", strPayCarNo);

		// The QR screen gets the amount as received, before the "元" suffix is appended below.
		if(PayQRCodeActivity.handler!=null)
		{
			Message msg=new Message();
			msg.what=0;
			msg.obj=bundle;
			PayQRCodeActivity.handler.sendMessage(msg);
		}

		if(!strPayAmount.endsWith("元"))strPayAmount=strPayAmount+"元";
		
		PlaySound playSound = new PlaySound(baseActivity, R.raw.notify, null);
		playSound.start();
		
		String strText=strPayReadme;
		strText=strText+"\n付款確認碼:"+strPayConfirmNo;
		strText=strText+"\n金額:"+strPayAmount;
		strText=strText+"\n車隊:"+strPayFleet;
		strText=strText+"\n隊編:"+strPayCallNo;
		
		Intent intent=new Intent();
		intent.setClass(baseActivity, ReceiveMessage.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundleMsg = new Bundle();
		bundleMsg.putString("mode", "TP");
		bundleMsg.putString("message", strText);
		intent.putExtras(bundleMsg);
		startActivityForResult(intent, 0);
		// Newlines become two spaces, so the history entry stays on one line.
		SaveHistoryMessage(strText.replace("\n", "  "));
	}

	private void SetBP(String strRead)
	{
		PlaySound playSound = new PlaySound(baseActivity, R.raw.notify, null);
			playSound.start();
		// An empty payload shows the "無交易記錄" message instead of the history list.
		if(strRead.length()>0)
		{
			Intent intent=new Intent();
			intent.setClass(baseActivity, OnlinePayHistory.class);
			Bundle bundle = new Bundle();
			bundle.putString("History", strRead);
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
		}else{
			Intent intent=new Intent();
		    intent.setClass(baseActivity, ReceiveMessage.class);
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    Bundle bundleMsg = new Bundle();
		    bundleMsg.putString("mode", "BP");
		    bundleMsg.putString("message", "無交易記錄");
		    intent.putExtras(bundleMsg);
		    startActivityForResult(intent, 0);
		}
	}

	private void SetBR(String strRead)
	{
		String strText="",s="",strRefundAmount="",strRefundConfirmNo="";
		try
		{
			// If a field is missing, the message keeps only the lines built before that index.
			// Index 4 is never shown.
			String[] strBRArray=strRead.split(";");
			s=strBRArray[0];
			strRefundAmount=strBRArray[1];
			strRefundConfirmNo=strBRArray[2];
			if(!strRefundAmount.endsWith("元"))strRefundAmount=strRefundAmount+"元";
			strText=strText+"退款金額:"+strRefundAmount;
			strText=strText+"\n退款代碼:"+strRefundConfirmNo;
			strText=strText+"\n電話末兩碼:"+strBRArray[3];
			strText=strText+"\n"+strBRArray[5];
		}catch(Exception ex){}
		
		PlaySound playSound = new PlaySound(baseActivity, R.raw.notify, null);
		playSound.start();
	    Intent intent=new Intent();
	    intent.setClass(baseActivity, ReceiveMessage.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    Bundle bundleMsg = new Bundle();
	    bundleMsg.putString("mode", "BR");
	    bundleMsg.putString("message", strText);
	    intent.putExtras(bundleMsg);
	    startActivityForResult(intent, 0);
	}
	
	private void SetFP(String strRead)
	{
		String[] strOilArray=strRead.split(";");
		Tcpservice.strOilArray=strOilArray;
		return;
	}
	
	private void SetDN(String strRead)
	{
		PlaySound playSound = new PlaySound(baseActivity, R.raw.notify, null);
		playSound.start();
		
		Intent intent=new Intent();
		intent.setClass(baseActivity, OrderDetail.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();
		bundle.putString("mode", "DN");
		bundle.putString("message", strRead);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}

	private void SetRP(String strRead)
	{
		String strValue="";
		String[] strArray=strRead.split(";");
		for(int i=0;i<strArray.length;i++)
		{
			strValue=strArray[i];
			if(i==0)
            {
            	while(strValue.split(",").length<8)strValue+=",000";
            	// Pads the list to at least 8 comma fields, then left-pads each field with zeros
            	// to 3 characters, e.g. "5,10" becomes "005,010,000,000,000,000,000,000". An empty
            	// middle field becomes "000", and longer fields are kept as they are.
            	String[] strMInstring=strValue.split(",");
            	strValue="";
            	for(String str:strMInstring)
            	{
            		try
            		{
            			while(str.length()<3)str="0"+str;
            			strValue+=str+",";
            		}
            		catch(Exception ex)
            		{
            			strValue+="000,";
            		}
            	}
            	if(strValue.endsWith(","))strValue=strValue.substring(0, strValue.length()-1);
            	Tcpservice.min1=strValue;
            }
			else if(i==1)
			{
				while(strValue.split(",").length<8)strValue+=",000";
				String[] strMInstring=strValue.split(",");
            	strValue="";
            	for(String str:strMInstring)
            	{
            		try
            		{
            			while(str.length()<3)str="0"+str;
            			strValue+=str+",";
            		}
            		catch(Exception ex)
            		{
            			strValue+="000,";
            		}
            	}
            	if(strValue.endsWith(","))strValue=strValue.substring(0, strValue.length()-1);
            	Tcpservice.min2=strValue;
			}
			else if(i==2) Tcpservice.CancelMission=Integer.parseInt(strValue);
			else if(i==3) Tcpservice.NoSeeCust=Integer.parseInt(strValue);
			else if(i==4) Tcpservice.StationOrderDefault=Integer.parseInt(strValue);
			else if(i==5)
			{
				// Commas become ';' before the value is stored.
				strValue=strValue.replaceAll(",", ";");
				Tcpservice.MissionNotifyTime=strValue;
			}
			else if(i==6) Tcpservice.NoSeeCustPlus=Integer.parseInt(strValue);
			else if(i==7) Tcpservice.ConnectCheckTime=Integer.parseInt(strValue);
			else if(i==8) Tcpservice.MaxReportTime=Integer.parseInt(strValue);
			else if(i==9) Tcpservice.AltMsgTimeout=Integer.parseInt(strValue);
			else if(i==10) Tcpservice.Reportstring=strValue;
			else if(i==11) Tcpservice.isForwardCanCancel=Boolean.parseBoolean(strValue);
			else if(i==12) Tcpservice.isInputOrder=Boolean.parseBoolean(strValue);
			else if(i==13) Tcpservice.isInputActualTaxiFee=Boolean.parseBoolean(strValue);
			else if(i==14) Tcpservice.ActualTaxiFee=strValue;
			else if(i==15) Tcpservice.BillTaxiFee=strValue;
			else if(i==16)
			{
				Tcpservice.isShortDispatch=Boolean.parseBoolean(strValue);
				// The red colour is applied only while the status text is not "傳送".
				if(Tcpservice.isShortDispatch&&!txtStatus.getText().toString().equals("傳送"))
				{
					txtStatus.setTextColor(text_Red);
				}
			}
			else if(i==17) Tcpservice.OtherAbilitySwitch=strValue;
			else if(i==18) Tcpservice.ReservationMins=Integer.parseInt(strValue);
			else if(i==19)
			{
				// The old list is emptied first. Entries that DistanceCall cannot parse are
				// dropped, and the new list then replaces the shared one.
				Tcpservice.listDistanceCall.clear();
				List<DistanceCall> listDistanceCall=new ArrayList<DistanceCall>();
				String[] arrayDistanceCall=strValue.split("~");
				for (String str : arrayDistanceCall)
				{
					try
					{
						DistanceCall distanceCall=new DistanceCall(str);
						listDistanceCall.add(distanceCall);
					}catch(Exception ex){}
				}//for (String str : arrayDistanceCall)
				
				if(listDistanceCall.size()>0)
				{
					Object[] objArray=listDistanceCall.toArray();
					// bubble sort by distance, ascending
					for(int pass=0;pass<objArray.length-1;pass++)
					{
						for(int x=0;x<objArray.length-1;x++)
						{
							if(objArray[x] instanceof DistanceCall && objArray[x+1] instanceof DistanceCall)
							{
								DistanceCall dc1=(DistanceCall)objArray[x];
								DistanceCall dc2=(DistanceCall)objArray[x+1];
								if(dc2.dDistance<dc1.dDistance)
								{
									DistanceCall dcTemp=dc1;
									objArray[x]=dc2;
									objArray[x+1]=dcTemp;						}
							}
						}
					}
					listDistanceCall.clear();
					for(Object obj:objArray){if(obj instanceof DistanceCall)listDistanceCall.add((DistanceCall)obj);}
				}
				
				Tcpservice.listDistanceCall=listDistanceCall;
			}
			else if(i==20) Tcpservice.blnPrintOrder=Boolean.parseBoolean(strValue);
			else if(i==21) Tcpservice.intDriverCancelBackToStationMins=Integer.parseInt(strValue);
			else if(i==22) Tcpservice.intBackToStationMins=Integer.parseInt(strValue);
			else if(i==23) Tcpservice.isMeterFactor=Boolean.parseBoolean(strValue);
			else if(i==24) Tcpservice.strOnlinePayMethod=strValue;
			else if(i==25) Tcpservice.strOnlinePayMethodChinese=strValue;
			else if(i==26)
			{
				try
				{
					double dTireSize=Double.parseDouble(strValue);
					// Only a positive tire size replaces the stored one. Zero, negative or
					// unparsable values keep the previous size.
					if(dTireSize>0)Tcpservice.TireSize=dTireSize;	
				}catch(Exception ex){}
			}
			else if(i==27)
			{
				try
				{
					Tcpservice.NoSeeCustMode=Integer.parseInt(strValue);
				}catch(Exception ex){}
			}
			else if(i==28)
			{
				List<String> list=new ArrayList<String>();
				for(String str:strValue.split(","))
				{
					// Keeps the first occurrence of each non-empty station in received order and
					// drops duplicates.
					if(str!=null&&str.length()>0&&!list.contains(str))list.add(str);
				}
				Tcpservice.listStation=list;
			}
		}//for(int i=0;i<strArray.length;i++)
		
		AppConfig.SaveValues(this);
		Tcpservice.isGetValues=true;
	}

	private void SetRejectService(String strRead)
	{
		if(strRead.equals(""))
		{
			Toast.makeText(baseActivity, "無法設定拒載。", Toast.LENGTH_SHORT).show();
			return;
		}
		try
		{
			String[] strArray=strRead.split(";");
			String strService="",strReject="";
			Bundle bunlde=new Bundle();
			if(strArray.length>=1) strService=strArray[0];
			if(strArray.length>=2) strReject=strArray[1];
			// "a;" splits to one element and ";b" to ["", "b"]. Only when both parts are empty is
			// the request refused.
			if(strService.equals("")&&strReject.equals(""))
			{
				Toast.makeText(baseActivity, "無法設定拒載。", Toast.LENGTH_SHORT).show();
				return;
			}
			bunlde.putString("Service", strService);
			bunlde.putString("Reject", strReject);
			Intent intentReject=new Intent();
			intentReject.setClass(baseActivity, RejectService.class);
			intentReject.putExtras(bunlde);
			startActivity(intentReject);
		}catch(Exception ex){}
		
	}

	private void GoogleNavi(View v)
	{
		if(locationManager!=null)
		{
			// With GPS off this only opens the location settings and does not navigate.
			if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				Intent intent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, 0);	
			}else{
				ObjEnable enable=new ObjEnable(v);
				enable.start();
				
				Location location=null;
				// Prefers the last GPS fix and falls back to the network provider. With neither,
				// only a toast is shown.
				if(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)!=null)
				{
					location=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				else if(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)!=null)
					location=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				
				if(location!=null)
				{
					double dLat=location.getLatitude() ;             
	                double  dLon=location.getLongitude();
	                String strStartLat=String.valueOf(dLat);
	                String strStartLon=String.valueOf(dLon);
					
					String StrURI="";
					// Without customer coordinates the map opens on the current position alone.
					if(Tcpservice.CustLat.equals("")&&Tcpservice.CustLon.equals(""))
					{
						StrURI = "geo:"+strStartLat+","+strStartLon;
					}
					else
					{
						String strEndLat=Tcpservice.CustLat;
						String strEndLon=Tcpservice.CustLon;
		                StrURI = "http://maps.google.com/maps?" + "saddr=" + strStartLat+","+ strStartLon+"&daddr="+ strEndLat+","+strEndLon;
					}
					// In state "4" the destination address takes precedence, then DestLatLng. Both
					// override the customer point.
					if(Tcpservice.TaxiNow.equals("4"))
					{
						if(!Tcpservice.DestAddr.equals(""))
							StrURI = "http://maps.google.com/maps?" + "saddr=" + strStartLat+","+ strStartLon+"&daddr="+ Tcpservice.DestAddr;
						else if(!Tcpservice.DestLatLng.equals(""))
							StrURI = "http://maps.google.com/maps?" + "saddr=" + strStartLat+","+ strStartLon+"&daddr="+ Tcpservice.DestLatLng;
					}
					
					Tcpservice.LogE("Map", StrURI);
					
					Uri uri=Uri.parse(StrURI);
					Intent intent=new Intent(Intent.ACTION_VIEW,uri);
					startActivity(intent);
					RemoveMiniaddress();
					return;
				}
				else
				{
					Toast.makeText(baseActivity, "請先進行定位。", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private void PaPaGoCommand()
	{
		try
		{
			String strCommand="NaviTO";
			
			Intent intentPapago=new Intent();
			intentPapago.setClassName("com.mactiontech.M8.Taxi", "com.mactiontech.M8.Taxi.Papago");
			startActivity(intentPapago);
			
			intentPapago = new Intent();
			intentPapago.setAction("com.maction.PPGMessage");
			Bundle mBundle = new Bundle();
			// POILocationX receives CustLon and POILocationY receives CustLat. A parse failure of
			// an empty coordinate lands in the catch and shows the not-installed toast.
			double dLat=Double.parseDouble(Tcpservice.CustLon);
			double dLon=Double.parseDouble(Tcpservice.CustLat);
			
			mBundle.putString("Command", strCommand);
			mBundle.putDouble("POILocationX", dLat);
			mBundle.putDouble("POILocationY", dLon);
			mBundle.putString("POIName", "乘客位置");
			intentPapago.putExtra("GoTaxiBundle", mBundle);
			SendNavi sendNavi=new SendNavi(this,intentPapago);
			sendNavi.start();
			
			blnPaPaGo=true;
			
			if(strCommand.equals("NaviTO")) blnNavi=true;
			else blnNavi=false;
			
			Tcpservice.LogE("PaPaGo Point", String.valueOf(dLat)+","+String.valueOf(dLon));
		}catch(Exception ex){Toast.makeText(baseActivity, "您未安裝PaPaGo。", Toast.LENGTH_SHORT).show();}
	}

	private void PaPaGoNowPos()
	{
		try
		{
			
			Intent intentPapago=new Intent();
			intentPapago.setClassName("com.mactiontech.M8.Taxi", "com.mactiontech.M8.Taxi.Papago");
			startActivity(intentPapago);

			blnPaPaGo=true;
		}catch(Exception ex){Toast.makeText(baseActivity, "您未安裝PaPaGo。", Toast.LENGTH_SHORT).show();}
	}

	private void PaPaGoClose()
	{
		try
		{
			if(blnPaPaGo)
			{
			
			}
		}catch(Exception ex){Toast.makeText(baseActivity, "您未安裝PaPaGo。", Toast.LENGTH_SHORT).show();}
	}
	
	/**
	 * Does nothing when no adapter address is configured.
	 */
	public void StartADP()
	{
		if(!Tcpservice.ADPAddress.equals(""))
		{
			// Any running adapter thread is stopped first, so only one static instance exists.
			StopADP();
			BthADP=new BluetoothADP(baseActivity);
			BthADP.start();
		}
	}
	
	public void StopADP()
	{
		if(BthADP!=null)
		{
			BthADP.SetStop();
	        BthADP=null;
		}
	}

	/**
	 * Sends message 3 only in state "2" while logged in. The flag records it so that
	 * RemoveMiniaddress sends 4 only after a matching 3.
	 */
	private synchronized void AddMiniaddress()
	{
		if(Tcpservice.TaxiNow.equals("2")&&
				blnLogin&&
				Tcpservice.handler!=null&&
				Tcpservice.isMiniAddress)
		{
			Tcpservice.handler.sendEmptyMessage(3);
			blnAddMiniAddress=true;
		}
	}

	private synchronized void RemoveMiniaddress()
	{
		if(Tcpservice.handler!=null&&
				blnAddMiniAddress)
		{
			Tcpservice.handler.sendEmptyMessage(4);
			blnAddMiniAddress=false;
		}
	}

	private void ToastCustom(String strText)
	{
		try
		{
			// Cancels the previous toast so only one custom toast shows at a time.
			if(toast!=null)
			{
				toast.cancel();
				toast=null;
			}

			TextView text=new TextView(this, null,R.style.font3);
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.width=LinearLayout.LayoutParams.MATCH_PARENT;
			layoutParams.height=LinearLayout.LayoutParams.WRAP_CONTENT;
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
		}catch(Exception ex){}
	}
}
