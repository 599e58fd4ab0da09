package com.torvavo.apk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;
import com.torvavo.thread.SendCommand;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MainView extends BaseActivity
{
	public static Handler handler = null;
	public static boolean blnLogin = false;
	Button btMapview = null;
	Button btMission = null;
	Button btList = null;
	Button btRest = null;
	Button btSearch = null;
	Button btLogout = null;
	Button btSOS = null;
	TextView txtMeterMoneyTime = null;
	TextView txtMeterDistanceSpeed = null;
	TextView txtStatus = null;
	TextView txtMissionTimeout = null;
	SendCommand sendCommand = null;
	boolean blnNavi = false;
	Object handlerObj = new Object();
	ForwardTimer forwardTimer = null;
	ArriveTimer arriveTimer = null;
	Calendar calForward = null;
	ForwardThread forwardThread = null;
	ArriveButtonEnable arriveButtonEnable = null;
	Calendar calCancel = null;
	Calendar calD2Time = null;

////////////////////////////////////////////////////////////////
//執行續與計時器區                                              //
////////////////////////////////////////////////////////////////
//前往任務
	class ForwardThread extends Thread
	{

       	boolean blnRunning = false;

       	public ForwardThread()
       	{
       		blnRunning = true;
       	}

       	public void SetStop()
       	{
       		blnRunning = false;
       	}

       	@Override
		public void run()
		{

       		// Set to the thread's start time, so after the first 2-second sleep the check already
       		// passes. Message 2 is then sent on every poll while connected and not sending.
       		// StatusChange also reads calForward to gate the 址錯 button.
       		calForward = Calendar.getInstance();

       		// SetStop only clears the flag, so the loop exits after its current sleep, up to 2
       		// seconds later.
       		while(blnRunning)
       		{
       			try {
					sleep(2000);
				} catch (Exception e) {}

				if(Tcpservice.TaxiNow.equals("2"))
				{
       				try
					{
           				if(Tcpservice.Connected && !Tcpservice.blnSending)
           				{
           					Calendar calNow = Calendar.getInstance();

           					if(calNow.getTimeInMillis() >= calForward.getTimeInMillis())
           					{
          						// A null handler throws here; the catch swallows it and polling
          						// continues.
          						Message m = new Message();
       	            			m.what = 2;
       	            			m.arg1 = 0;
       	            			handler.sendMessage(m);
           					}
           				}
					}
					catch(Exception e)
					{
					}
				}
				else
				{
					// The thread stops itself once the state leaves "2"; no caller has to stop it.
					SetStop();
				}

       		}

       		// Clearing the field lets StatusChange start a fresh thread the next time the state
       		// becomes "2". Clearing calForward keeps 址錯 from being enabled until a new thread sets
       		// it again.
       		calForward = null;
       		forwardThread = null;
       	}
	}

////////////////////////////////////////////////////////////////
//時間更新，UI刷新
////////////////////////////////////////////////////////////////
    private synchronized void StatusChange()
    {
    	try
    	{
	    	String strOrder = "";
	    	strOrder = Tcpservice.TaxiOrder;

			// Any pending sendCommand is stopped under handlerObj before the screen is rebuilt.
			synchronized(handlerObj)
	       	{
	            try
	            {
	           		if(sendCommand != null)
	           		{
	           			sendCommand.SetStop(false);
	           			sendCommand = null;
	           		}
	            }
	            catch(Exception e)
	            {

	            }
	       	}

	    	if(blnLogin)
	    	{
	    		try
	    		{
	        		boolean blnOrderID = false;
	        		if(strOrder.equals("1") || strOrder.equals("2") || strOrder.equals("3") || strOrder.equals("4") || strOrder.equals("5"))
	        		{
	        			blnOrderID = true;
	        		}

	        		if(Tcpservice.TaxiNow.equals("2") && blnOrderID)
	        		{
	    				if(strOrder.equals("3") || strOrder.equals("4"))
	    				{
	    					// For orders "3" and "4", the reference time is reset to now and
	    					// CallMin to 0 on every call. The timer is created only while null, so
	    					// it uses the values from the first such call.
	    					calD2Time = Calendar.getInstance();
	    					Tcpservice.CallMin = 0;
	    				}

	    				if(forwardTimer == null)
	    				{
	    					if(calD2Time != null)
	    					{
	    						int intCallMin = Tcpservice.CallMin;
	    						forwardTimer = new ForwardTimer(calD2Time.getTimeInMillis(),intCallMin);
	     						forwardTimer.start();
	    					}
	    				}
	        		}
	        		else if(!Tcpservice.TaxiNow.equals("2"))
	        		{
	        			if(forwardTimer != null)
	        			{
	        				forwardTimer.SetStop();
	        				forwardTimer = null;
	        				Tcpservice.CallMin = 0;
	        			}

	                    txtMissionTimeout.setVisibility(View.GONE);
	           			// The stop-navigation broadcast goes out only if the flag is set, and only
	           			// once, since the flag is cleared right after.
	           			if(blnNavi)
	        			{
	           				Intent intentPapago = new Intent();
	           				intentPapago.setAction("com.maction.PPGMessage");
	           				String strCommand = "StopNavi";
	           				Bundle mBundle = new Bundle();
	           				mBundle.putString("Command", strCommand);
	           				mBundle.putString("POIName", "取消導航");
	           				intentPapago.putExtra("GoTaxiBundle", mBundle);
	           				sendBroadcast(intentPapago);

	           				blnNavi = false;
	        			}

	        		}

	        		// Outside state "4", the meter readouts are hidden and emptied when
	        		// isShowReang is set.
	        		if(!Tcpservice.TaxiNow.equals("4"))
	        		{
	        			if(Tcpservice.isShowReang)
	        			{
	        				txtMeterDistanceSpeed.setVisibility(View.GONE);
	        				txtMeterMoneyTime.setVisibility(View.GONE);
	        				txtMeterDistanceSpeed.setText("");
	         				txtMeterMoneyTime.setText("");
	        			}
	        		}

	    			if(!Tcpservice.TaxiNow.equals("2"))
	    			{
	    				RemoveMiniaddress();
	    			}

	    			if(Tcpservice.TaxiNow.equals("3"))
	        		{
	            		if(arriveTimer == null)
	            		{
	            			arriveTimer = new ArriveTimer();
	            			arriveTimer.start();
	            		}
	        		}
	        		else if(arriveTimer != null)
	        		{
	        			arriveTimer.SetStop();
	        			arriveTimer = null;
	         			txtMissionTimeout.setVisibility(View.GONE);
	        		}
	    		}
	    		catch(Exception e)
	    		{
	    			try
	    			{
	    				String strErrMsg  = e.getMessage();
	    				Tcpservice.Log("Status Error:" + strErrMsg);
	    			}
	    			catch(Exception err)
	    			{

	    			}
	    		}

	    		//重新設定車位
	    		if(!Tcpservice.TaxiNow.equals("1"))
				{
			        // The station name is kept only in state "1" and cleared in every other state.
			        Tcpservice.StationName = "";
				}

	    		try
	     	    {
	     			btRest.setTextSize(TypedValue.COMPLEX_UNIT_SP,20 * 3);
	     			btList.setTextSize(TypedValue.COMPLEX_UNIT_SP,20 * 3);

	     			if(Tcpservice.TaxiNow.equals("0"))//空車
	        		{
		        		SharedPreferences mPrefMyOrder = getSharedPreferences("MyOrder", Context.MODE_PRIVATE);

		        		String strStationName = mPrefMyOrder.getString("StationName", "");
		        		long lngDriverCancel_BackStation = mPrefMyOrder.getLong("DriverCancel_BackStation", 0);

						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(lngDriverCancel_BackStation);

						if(lngDriverCancel_BackStation > 0)
			        	{
							Tcpservice.LogE("DriverCancel_BackStation", new SimpleDateFormat("MM-dd HH:mm:ss").format(cal.getTime()));
			        	}

						SharedPreferences.Editor editor = mPrefMyOrder.edit();
						// Wipes every MyOrder key. The lines below write back only StationName and
						// its deadline, and only while that deadline is still ahead, so an expired
						// entry is dropped here.
						editor.clear();
						editor.apply();

				        txtStatus.setText("空車");
				    	txtStatus.setTextColor(0xFF00FF00);
				    	btMission.setText("上車");

				    	//插班時間已過，不再保留
				    	if(!strStationName.equals("") && Calendar.getInstance().getTimeInMillis() > lngDriverCancel_BackStation)
						{
				    		strStationName = "";
				    	}

			        	if(!strStationName.equals(""))
			        	{
			        		btList.setText("插班");
			        		btList.setTextSize(TypedValue.COMPLEX_UNIT_SP,10 * 3);

			        		// This label shows the deadline's clock time until the countdown below
			        		// replaces it. It stays this way when handler is null.
			        		String strDateTime = "插班" + "\n" + new SimpleDateFormat("HH:mm:ss").format(cal.getTime());
							btList.setText(strDateTime.trim());

				        	editor.putString("StationName", strStationName);
				    		editor.putLong("DriverCancel_BackStation", lngDriverCancel_BackStation);
				    		editor.apply();

				            // Countdown in whole minutes and seconds. For example, 125000 ms left
				            // gives 125 s, shown as "02:05"; anything above 99 minutes shows as
				            // "99:59".
				            long lngInterval = lngDriverCancel_BackStation - Calendar.getInstance().getTimeInMillis();

				    		if(handler != null)
				    		{
					    		// Removing before reposting keeps at most one InsertStation
					    		// pending; reposting every 1000 ms refreshes the label each
					    		// second.
					    		handler.removeCallbacks(InsertStation);
					    		if(lngInterval > 0)
					    		{
							        //計算差距秒數
						            lngInterval = lngInterval/1000;
                                    //計算目前秒數
	        					    long lngMins = lngInterval / 60;
						            long lngSecs = lngInterval % 60;

						            int intMin = (int)lngMins;
						            int intSec = (int)lngSecs;

						            if(Math.abs(lngMins) > 99)
						            {
						            	//大於2位數，顯示99:59
						            	 intMin = 99;
						            	 intSec = 59;
							         }

						            String strMin = String.valueOf(Math.abs(intMin));
								    String strSec = String.valueOf(Math.abs(intSec));

								    while(strMin.length() < 2)
								    {
							             strMin = "0" + strMin;
							        }

								    while(strSec.length() < 2)
								    {
							             strSec = "0" + strSec;
							        }

								    String strTextTime = strMin + ":" + strSec;
								    strDateTime = "插班" + "\n" + strTextTime;

								    btList.setText(strDateTime.trim());

								    handler.postDelayed(InsertStation, 1000);
					    		}
					    		else
					    		{
					    			btList.setText("排班");

					    			if(handler != null)
							    	{
							    		handler.removeCallbacks(InsertStation);
							    	}
					    		}
				    		}
				    	}
			        	else
			        	{
			        		btList.setText("排班");
			        		if(handler != null)
					    	{
					    		handler.removeCallbacks(InsertStation);
					    	}
			        	}

				    	Tcpservice.LogE("StationName", strStationName);

		        		btRest.setText("休息");
			    		btSearch.setText("查班");

			    		btMission.setVisibility(View.VISIBLE);
					    btList.setVisibility(View.VISIBLE);
					    btRest.setVisibility(View.VISIBLE);
					    btLogout.setVisibility(View.VISIBLE);
	        		}
					else if(Tcpservice.TaxiNow.equals("1"))//排班
		        	{
		        		if(Tcpservice.StationName.length() > 0)
					    {
		        			String strStationName = Tcpservice.StationName;
		        	        // Only the first three characters are shown in the status text.
		        	        if(strStationName.length() >= 3)
		        	        {
		        	        	strStationName = strStationName.substring(0, 3);
		        	        }
					    	txtStatus.setText(strStationName);
					    }
		        		else
		        		{
		        			txtStatus.setText("排班");
		        		}
		        		txtStatus.setTextColor(0xFF0080FF);
		        		btMission.setText("上車");
		        		btList.setText("消班");
		        		btSearch.setText("查班");

		        		btMission.setVisibility(View.VISIBLE);
		        		btList.setVisibility(View.VISIBLE);
		        		btRest.setVisibility(View.INVISIBLE);
		        		btLogout.setVisibility(View.INVISIBLE);
		        	}
					else if(Tcpservice.TaxiNow.equals("2"))//前往
					{
					    txtStatus.setText("前往");
				    	txtStatus.setTextColor(0xFFFF0000);
					    btList.setText("到達");
	 			    	btRest.setText("址錯");
						btSearch.setText("地址");

						btMission.setVisibility(View.INVISIBLE);
					    btLogout.setVisibility(View.INVISIBLE);
					    btList.setVisibility(View.VISIBLE);
					    btRest.setVisibility(View.VISIBLE);

					    //計算取消出車的時間
					    if(calCancel == null)
					    {
					    	if(calD2Time != null && !strOrder.equals("3") && !strOrder.equals("4"))
					    	{
					    		// This shares the calD2Time object rather than copying it, so the
					    		// minute add below also moves calD2Time forward.
					    		calCancel = calD2Time;
					    	}
					    	else
					    	{
					    		calCancel = Calendar.getInstance();
					    		Tcpservice.Log("D2Time : null");
					    	}

					    	int intCancelMission = Tcpservice.CancelMission;
					    	if(strOrder.equals("1") || strOrder.equals("2") || strOrder.equals("5"))
					    	{
					    		Tcpservice.LogI("Min", String.valueOf(Tcpservice.CallMin));
					    		if(Tcpservice.CallMin != 0)
					    		{
					    			Tcpservice.Log("CallMin:" + String.valueOf(Tcpservice.CallMin));
					    			// Deadline = base + CallMin + CancelMission minutes. For
					    			// example, CallMin 8 and CancelMission 5 put it 13 minutes
					    			// after the base time.
					    			calCancel.add(Calendar.MINUTE, Tcpservice.CallMin + intCancelMission);
					    		}
					    		else
					    		{
					    			// When CallMin is 0, StationOrderDefault takes its place in
					    			// the same sum.
					    			Tcpservice.Log("StationMin:" + String.valueOf(Tcpservice.StationOrderDefault));
					    			calCancel.add(Calendar.MINUTE, Tcpservice.StationOrderDefault + intCancelMission);
					    		}
					    	}
					    	else if(strOrder.equals("3") || strOrder.equals("4"))
					    	{
					    		//由任務訊息中的日期時間推算
					    		try
					    		{
					    			// Fields are split on the ideographic space U+3000. Field 1 is
					    			// read as MM/dd and field 2 as HH:mm, with the current year
					    			// prepended. For example, a 14:20 pickup with CancelMission 10
					    			// gives a 14:30 deadline. If there are too few fields or
					    			// parsing fails, the catch below retries with the next pair.
					    			String[] strMessageArray = Tcpservice.MissionMessage.split("\u3000");
					    			String Month_Day = strMessageArray[1];
					    			String Hour_Min = strMessageArray[2];
					    			String Year = new SimpleDateFormat("yyyy").format(new Date());
					    			SimpleDateFormat simple = new SimpleDateFormat();
					    			simple.applyPattern("yyyy/MM/dd HH:mm");
					    			String strTime = Year + "/" + Month_Day + " " + Hour_Min;
					    			Date date = simple.parse(strTime);
					    			calCancel.setTime(date);
					    			calCancel.add(Calendar.MINUTE, Tcpservice.CancelMission);
					    			if(Calendar.getInstance().getTimeInMillis() > calCancel.getTimeInMillis())
					    			{
					    				// A month/day already behind us this year is taken as next
					    				// year's; otherwise a pickup early in the next year would
					    				// get a deadline in the past.
					    				calCancel.add(Calendar.YEAR, 1);
					    			}
					    		}
					    		catch(Exception ex)
					    		{
					    			Tcpservice.LogE("CancelButton Error", ex.getMessage());
					    			// The retry reads fields 2 and 3 instead. Unlike the first
					    			// attempt, it starts from a fresh Calendar and does not roll a
					    			// past deadline into next year.
					    			try
					    			{
					    				String[] strMessageArray = Tcpservice.MissionMessage.split("\u3000");
					    				String Month_Day = strMessageArray[2];
					    				String Hour_Min = strMessageArray[3];
					    				String Year = new SimpleDateFormat("yyyy").format(new Date());
					    				SimpleDateFormat simple = new SimpleDateFormat();
					    				simple.applyPattern("yyyy/MM/dd HH:mm");
					    				String strTime = Year + "/" + Month_Day + " " + Hour_Min;
					    				Date date = simple.parse(strTime);
					    				calCancel = Calendar.getInstance();
					    				calCancel.setTime(date);
					    				calCancel.add(Calendar.MINUTE, intCancelMission);
					    			}
					    			catch(Exception e)
					    			{
					    				calCancel = Calendar.getInstance();
					    				// For orders "3" and "4", CallMin was zeroed earlier in
					    				// this same call, so this last fallback is in effect now
					    				// plus CancelMission minutes.
					    				calCancel.add(Calendar.MINUTE, Tcpservice.CallMin + intCancelMission);
					    			}
					    		}
					    	}
					    }

					    if(forwardThread == null)
					    {
					    	forwardThread = new ForwardThread();
					    	forwardThread.start();
					    }
					}
					else if(Tcpservice.TaxiNow.equals("3"))//到達
		        	{
						txtStatus.setText("到達");
				    	txtStatus.setTextColor(0xFFFF8040);
						btMission.setText("上車");
						btList.setText("取消");

						if(calCancel != null)
						{
						    long lngD2Date = calCancel.getTimeInMillis();
						    long lngNowDate = Calendar.getInstance().getTimeInMillis();
						    // Same format as the station countdown. For example, 61000 ms left
						    // shows "取消" and "01:01" at the smaller text size; at or past the
						    // deadline, the plain label and larger size return.
						    long lngInterval = lngD2Date - lngNowDate;

						    String strTextTime = "";

						    //大於0，顯示取消出車倒數計時器
						    if(lngInterval > 0)
						    {

							    //計算差距秒數
							    lngInterval = lngInterval/1000;

							    //計算目前秒數
							    long lngMins = lngInterval / 60;
							    long lngSecs = lngInterval % 60;

							    int intMin = (int)lngMins;
							    int intSec = (int)lngSecs;

							    if(Math.abs(lngMins) > 99)
							    {
							    	//大於2位數，顯示99:59
								    intMin = 99;
								    intSec = 59;
							    }

								String strMin = String.valueOf(Math.abs(intMin));
								String strSec = String.valueOf(Math.abs(intSec));

								while(strMin.length() < 2)
								{
							    	strMin = "0" + strMin;
							    }

								while(strSec.length() < 2)
								{
							    	strSec = "0" + strSec;
							    }

								strTextTime = strMin + ":" + strSec;

								btList.setText("取消" + "\n" + strTextTime);
							    btList.setTextSize(TypedValue.COMPLEX_UNIT_SP,10 * 3);

						    }
						    else
						    {
						    	btList.setText("取消");
						    	btList.setTextSize(TypedValue.COMPLEX_UNIT_SP,20 * 3);
						    }
						}

	 			    	btRest.setText("未見");
						btSearch.setText("地址");

						btMission.setVisibility(View.VISIBLE);
					    btList.setVisibility(View.VISIBLE);
					    btRest.setVisibility(View.VISIBLE);
					    btLogout.setVisibility(View.INVISIBLE);

					    if(arriveButtonEnable == null)
					    {
					    	arriveButtonEnable = new ArriveButtonEnable(baseActivity);
					    	arriveButtonEnable.start();
					    }
					}
					else if(Tcpservice.TaxiNow.equals("4"))//載客
		        	{
						txtStatus.setText("載客");
						txtStatus.setTextColor(0xFF80FFFF);
				    	btSearch.setText("查班");
				    	btMission.setText("下車");
				    	btMission.setVisibility(View.VISIBLE);

				    	if(Tcpservice.isShowReang)
				    	{
					    	txtMeterDistanceSpeed.setVisibility(View.VISIBLE);
		   	       			txtMeterMoneyTime.setVisibility(View.VISIBLE);
		   	       			btList.setVisibility(View.GONE);
		   	       		    btLogout.setVisibility(View.GONE);
				    	}
				    	else
				    	{
				    		btList.setVisibility(View.INVISIBLE);
						    btLogout.setVisibility(View.INVISIBLE);
				    	}
				    	btRest.setVisibility(View.INVISIBLE);

						if(Tcpservice.isMeterFactor)
						{
					    	Object btObj = btRest.getTag();
				        	String strOrderID = Tcpservice.TaxiOrder + Tcpservice.MissionOrderID;
							// The fee button appears only when the combined ID is exactly 15
							// characters and differs from the tag stored on btRest.
							if(strOrderID.length() == 15)
					    	{
					    		//載客只記錄一個趟次
					    		String strViewOrderID = "";
					    		if(btObj != null)
					    		{
					    			strViewOrderID = String.valueOf(btObj);
					    		}

					    		if(!strOrderID.equals(strViewOrderID))
						    	{
					    			//顯示設定費率
					    			btRest.setText("費率");
					    			btRest.setVisibility(View.VISIBLE);
						    	}
					    	}
						}

					}
					else if(Tcpservice.TaxiNow.equals("5"))//休息
		        	{

						//清空插班車位
						SharedPreferences mPrefMyOrder = getSharedPreferences("MyOrder", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = mPrefMyOrder.edit();

						// clear() below wipes all MyOrder keys anyway; what this branch adds is
						// dropping the pending InsertStation callback.
						if(mPrefMyOrder.contains("StationName") && mPrefMyOrder.contains("DriverCancel_BackStation"))
						{
							editor.remove("StationName");
							editor.remove("DriverCancel_BackStation");
							//清空已存在HANDLER通知
							if(handler != null)
							{
								handler.removeCallbacks(InsertStation);
							}
						}

						editor.clear();
						editor.apply();

						txtStatus.setText("休息");
					    txtStatus.setTextColor(0xFFFFFF80);
					    btMission.setText("上車");
					    btList.setText("排班");
					    btRest.setText("工作");

						btMission.setVisibility(View.VISIBLE);
					    btList.setVisibility(View.VISIBLE);
					    btRest.setVisibility(View.VISIBLE);
					    btLogout.setVisibility(View.VISIBLE);

						ScreenLock();
					}

					// Applied after the per-state colour, so it overrides it.
					if(Tcpservice.isShortDispatch)
					{
						txtStatus.setTextColor(0xFFFF0000);
					}
	     	    }
	     	    catch(Exception err)
	     	    {
	     	    	try
	     	    	{
	     	    		String strErrMsg = err.getMessage();
	     			    Tcpservice.Log("Status change error:" + strErrMsg);
	     	    	}
	     	    	catch(Exception e)
	     	    	{

	     	    	}
	     	    }
	    		finally
	    		{
					setOnlyStation();
					setRejectBack();

					//判斷任務
				   	if(btMission.getVisibility() != View.INVISIBLE)
	       			{
	       				btMission.setEnabled(true);
	       			}

				   	String strList = btList.getText().toString();
	       			// A list button whose text starts with 取消 is never enabled by this method.
	       			if(btList.getVisibility() != View.INVISIBLE && !strList.startsWith("取消"))
	       			{
	       				btList.setEnabled(true);
	       			}

	       			String strRest = btRest.getText().toString();
	       			// 未見 and 址錯 are excluded here; 未見 is never enabled by this method.
	       			if(btRest.getVisibility() != View.INVISIBLE && !strRest.equals("未見") && !strRest.equals("址錯"))
	       			{
	       				btRest.setEnabled(true);
	       			}

	     			if(btRest.getVisibility() != View.INVISIBLE && strRest.equals("址錯"))
	     			{
	     				//前往時，需過了前往時間才可按址錯
	     				if(calForward != null)
	     				{
	     					// 址錯 becomes usable only once the time in calForward has passed;
	     					// ForwardThread sets that time when it starts and clears it when it
	     					// ends.
	     					if(Calendar.getInstance().getTimeInMillis() > calForward.getTimeInMillis())
	     					{
	     						btRest.setEnabled(true);
	     					}
	     				}
	     			}

	       			if(btSearch.getVisibility() != View.INVISIBLE)
	       			{
	       				btSearch.setEnabled(true);
	       			}

	       			if(btLogout.getVisibility() != View.INVISIBLE)
	       			{
	       				btLogout.setEnabled(true);
	       			}

	       			if(btSOS.getVisibility() != View.INVISIBLE)
	       			{
	       				btSOS.setEnabled(true);
	       			}

					//地圖示意圖，刷新變色
	   				if(Tcpservice.MapMode == 0 || Tcpservice.MapMode == 1)
					{
				    	// Empty or "0" coordinates count as no customer location and grey out the
				    	// map button.
				    	if (Tcpservice.CustLon.equals("") || Tcpservice.CustLat.equals("") || Tcpservice.CustLon.equals("0") || Tcpservice.CustLat.equals("0") )
				    	{
				    		try
				    		{
				    			boolean blnNight = Helper.isNightMode();
								if(blnNight)
								{
									this.btMapview.setTextColor(text_Dark_Gray);
								}
								else
								{
									this.btMapview.setTextColor(text_Drak_Light_Gray);
								}
				    		}
				    		catch (Exception e) {}
				    	}
				    	else
				    	{
				    		try
				    		{
				    			boolean blnNight = Helper.isNightMode();
								if (blnNight)
								{
									this.btMapview.setTextColor(text_Light_Gray);
								}
								else
								{
									this.btMapview.setTextColor(text_Black);
								}
				    		}
				    		catch (Exception e) {}
				    	}
					}

	       			//計費模式
	       			if(Tcpservice.isMeterFactor)
	       	        {
	       				if(Tcpservice.TaxiNow.equals("4"))//載客
	       				{
				    		if(Tcpservice.DestAddr.equals("") && Tcpservice.DestLatLng.equals(""))
				    		{
				    			try
				    			{
				    				//計費模式，未填入目的地
				    				boolean blnNight = Helper.isNightMode();
									if(blnNight)
									{
										this.btMapview.setTextColor(text_Dark_Gray);
									}
									else
									{
										this.btMapview.setTextColor(text_Drak_Light_Gray);
									}
				    			}
				    			catch (Exception e)
				    			{

				    			}

				            }
				    		else
				    		{
				    			try
				    			{
				    				//計費模式，已填入目的地
				    				boolean blnNight = Helper.isNightMode();
									if (blnNight)
									{
										this.btMapview.setTextColor(text_Light_Gray);
									}
									else
									{
										this.btMapview.setTextColor(text_Black);
									}
				    			}
				    			catch (Exception e)
				    			{

				    			}
				    		}
	       				}
	       			}
	    		}
	    	}
    	}
    	catch(Throwable ex)
    	{
    		throw rethrow$(ex);
    	}

    }

}
