/*
 * Sends the pending Tcpservice.sendstring once, then resends it on a timer until SetStop clears
 * the flag, the socket closes, or the resend limit is reached, in which case it closes the socket
 * itself. The constructor marks sending as active and may rewrite the GPS validity character of
 * the command when the GPS provider is off.
 */
package com.torvavo.thread;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 重送
 * 
 */
public class SendCommand extends Thread {
	volatile boolean blnRunning = false;
	String strCommand = "";
	Activity activity = null;
	public SendCommand(Activity activity) {
		Tcpservice.blnSending = true;
		String strCmd = Tcpservice.sendstring;
		this.activity = activity;
		LocationManager locationManager = (LocationManager)this.activity.getSystemService(Context.LOCATION_SERVICE);
		boolean blnConnected = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// With the GPS provider disabled, a GPSvalid other than "0" becomes "4", and the character
		// at index 17 is replaced by it unless it is already "0" or "4"; the rewritten command is
		// also stored back in Tcpservice.sendstring.
		if (!blnConnected) {
			if (!Tcpservice.GPSvalid.equals("0")) {
				Tcpservice.GPSvalid = "4";
			}
			// 取得GPS 有效狀態值
			if (strCmd.length() >= 18){
				String strValid = strCmd.substring(17, 18);
				if (!strValid.equals("0") && !strValid.equals("4")) {
					strCmd = strCmd.substring(0, 17) + Tcpservice.GPSvalid + strCmd.substring(18);
					Tcpservice.sendstring = strCmd;
				}
			}
		}
		strCommand = strCmd;
	}
	public void SetStop(boolean blnLog){
		blnRunning = false;
		if(blnLog){
			if(strCommand.length() > 58){
				// This logs the two characters at indexes 58 and 59 as the button key.
				Tcpservice.Log("StopThread BtKey = " + strCommand.substring(58, 60));
			}
			Tcpservice.Log("StopThread Command = " + strCommand);
		}
		else{
			if(Tcpservice.blnSending){
				if(strCommand.length() > 58){
					Tcpservice.Log("Stop Sending BtKey = " + strCommand.substring(58, 60));
				}
				Tcpservice.Log("Stop Sending Command = " + strCommand);
			}
		}
	}
	public void run(){
		blnRunning = true;
		int intSendTimes = 0, intReSendSecond = 0;
		boolean blnTimeOut = false;
		// For example, with ResumeTime9 at 5 and ReSendTimes at 3, the counter is checked before
		// it is incremented, so the first resend happens on pass 7 and later ones every 6 passes
		// (7, 13, 19); on pass 25 the limit is hit and the socket is closed.
		int intReSendSecs = Tcpservice.ResumeTime9;
		int intReSendTimes = Tcpservice.ReSendTimes;
		Tcpservice.sendToServer(strCommand);
		Helper.SaveButtonKey(strCommand);
		Calendar calendar = Calendar.getInstance(); 
		boolean blnLog = true;
		while(blnRunning){
			if(calendar != null){
				String strDate = "";
				Calendar calendarNow = Calendar.getInstance();
				long lngTimeSpanMillis = calendarNow.getTimeInMillis() - calendar.getTimeInMillis();
				if(blnLog){
					// Once the command has been pending for more than 3 minutes, its start time
					// and text are logged, and this happens only once.
					if(lngTimeSpanMillis > 180000){
						strDate = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(calendar.getTime());
						Tcpservice.Log("Date : " + strDate); 
						Tcpservice.Log("Command : " + strCommand); 
						Tcpservice.Log("Running : " + blnRunning);
						blnLog = false;
					}
				}
			}

			if(Tcpservice.ClientSocket == null || Tcpservice.ClientSocket.isClosed()){
				Tcpservice.Log("SendCommand:已斷線。");
				Tcpservice.Log(strCommand);
				break;
			}
			// The counter check and the resend run under Tcpservice.sendlockObj, so they do not
			// interleave with other code that holds that lock.
			synchronized(Tcpservice.sendlockObj){
				if(intReSendSecond > intReSendSecs){
					if(intSendTimes >= intReSendTimes){
						blnTimeOut = true;
					}
					if(blnTimeOut){
						//重送失敗，觸發斷線
						try{
							if(Tcpservice.ClientSocket != null && !Tcpservice.ClientSocket.isClosed()){
								Tcpservice.ClientSocket.close();
							}
						}
						catch(Exception e){}
						Tcpservice.Log("SendCommand:重送次數達到上限(斷線)。");
						Tcpservice.Log("SendCommand:" + strCommand);
						break;
					}
					else{
						intSendTimes++;
						String strDigital = String.valueOf(intSendTimes);
						if(Tcpservice.ClientSocket != null && !Tcpservice.ClientSocket.isClosed()){
							try{
								Tcpservice.sendOutputStream(Tcpservice.ClientSocket.getOutputStream(), strCommand.getBytes());
								Tcpservice.calReport = Calendar.getInstance();
								Tcpservice.Log("重送:第" + strDigital + "次," + strCommand);
							}
							catch(Exception e){
								try{
									Tcpservice.Log("重送失敗:" + e.getMessage() + ",第" + strDigital + "次," + strCommand);
								}
								catch(Exception ex){}
							}
						}
					}
					intReSendSecond = 0;
				}
				intReSendSecond++;
			}
			try{ Thread.sleep(1000);}catch(Exception e){}
		}
		if(strCommand.length() > 58){
			Tcpservice.LogE("SendCommand", "BtnKey = " + strCommand.substring(58, 60) + " Stop");
		}
		else{
			Tcpservice.LogE("SendCommand", "Command = " + strCommand + " Stop");
		}
		blnRunning = false;
	}
}
