/*
 * Drives an OBD reader object and an external OBD service. The constructor reports two status
 * lines to the server and creates the reader and a Handler. run opens Bluetooth through that
 * Handler, starts the service after 30 s, and then every 10 s, while the user is logged in,
 * forwards the reader's status to MainView's handler; it stops the service when the flag clears.
 * Reader access is serialized on objOBD and the data list on obj.
 */
package com.torvavo.thread;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.torvavo.apk.Tcpservice;
import com.torvavo.apk.activity.MainView;

import elvorio.obd.OBDv03;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OBDThread extends Thread{
	Context context = null;
	volatile boolean blnRnning = false;
	boolean blnReady = false;
	boolean blnNotice = false;
	List<String> listData = new ArrayList<String>();
	OBDv03 obd = null;
	final Object objOBD = new Object();
	Handler handler = null;
	String strOBDService = "com.yzu.obd";
	/**
	 * This is set whenever the reader reports status "0" and also at construction, so the first
	 * no-connection alert comes lngLower ms after whichever happened last.
	 */
	long lngLastConnectTime = Calendar.getInstance().getTimeInMillis();
	/**
	 * The alert threshold is in ms: 3 minutes until the first alert, then raised to 12 hours.
	 */
	long lngLower = 180000;
	final Object obj = new Object();
	int intTop = 10;
	String strLastData = "";
	/**
	 * 建構式
	 * @param context
	 */
	public OBDThread(Context context){
		Date dateNow = new Date();
		String sendstring = Tcpservice.IMEI;
		sendstring += "L";
		sendstring += Tcpservice.GPSvalid;
		sendstring += new SimpleDateFormat("ddMMyy").format(dateNow);
		sendstring += new SimpleDateFormat("HHmmss").format(dateNow);
		sendstring += Tcpservice.Lat;
		sendstring += Tcpservice.Lon;
		sendstring += Tcpservice.GPSHorn;
		sendstring += Tcpservice.GPSSpeed;
		// This is the last digit of the seconds, so second 47 gives "7", and the same digit is
		// inserted three times.
		String rcode = new SimpleDateFormat("ss").format(dateNow).substring(1);
		sendstring += rcode;
		sendstring += Tcpservice.TaxiNow;
		sendstring += rcode;
		sendstring += "FP";
		sendstring += rcode;
		sendstring += "0";
		Tcpservice.sendToServer(sendstring + "\r\n");
		// A second line, with "RP" in place of "FP", is sent only while logged in and while
		// Tcpservice.isGetValues is false.
		if(MainView.blnLogin && !Tcpservice.isGetValues){
			sendstring = Tcpservice.IMEI;
			sendstring += "L";
			sendstring += Tcpservice.GPSvalid;
			sendstring += new SimpleDateFormat("ddMMyy").format(dateNow);
			sendstring += new SimpleDateFormat("HHmmss").format(dateNow);
			sendstring += Tcpservice.Lat;
			sendstring += Tcpservice.Lon;
			sendstring += Tcpservice.GPSHorn;
			sendstring += Tcpservice.GPSSpeed;
			rcode = new SimpleDateFormat("ss").format(dateNow).substring(1);
			sendstring += rcode;
			sendstring += Tcpservice.TaxiNow;
			sendstring += rcode;
			sendstring += "RP";
			sendstring += rcode;
			sendstring += "0";
			Tcpservice.sendToServer(sendstring + "\r\n");
		}
		this.context = context;
		blnRnning = true;
		obd = new OBDv03();
		// The no-argument Handler binds to the looper of the thread calling the constructor, so
		// every posted reader and service call runs there, not on this thread.
		handler = new Handler();
		Tcpservice.LogE("OBD", "START");
	}
	/**
	 * 停止執行緒
	 */
	public void SetStop(){
		blnRnning = false;
		// Ending the reader is posted rather than done here; once obd becomes null under objOBD,
		// getData and getobdiidata2 return empty results.
		handler.post(new Runnable(){
			public void run(){
				try{
					synchronized (objOBD) {
						if(obd != null){
							obd.end();
							obd = null;
						}
					}
				}
				catch(Exception e){}
			}
		});
		Tcpservice.LogE("OBD", "STOP");
	}
	/**
	 * 取得執行緒執行狀態
	 * @return boolean
	 */
	public boolean getRunning(){
		return blnRnning;
	}
	/**
	 * 取得原始分析碼
	 * @return String[]
	 */
	public String[] getobdiidata2(){
		synchronized (objOBD) {
			if(obd!= null){
				return obd.getobdiidata2();
			}
		}
		return null;
	}
	/**
	 * 實作執行緒
	 */
	public void run(){
		Tcpservice.LogI("OBD", "Start.");
		handler.post(new Runnable(){
			public void run(){
				try{
					synchronized (objOBD) {
						if(obd != null){
							obd.bluetoothopen();
						}
					}
				}
				catch(Exception e){}
			}
		});
		try{
			Thread.sleep(30000);
		}catch(Exception e){}
		handler.post(new Runnable(){
			public void run(){
				try{
					Intent intentYzuedu = new Intent(strOBDService);
		    		context.startService(intentYzuedu);
		    		Tcpservice.LogE(strOBDService,"Start.");
				}
				catch(Exception e){}
			}
		});
		while(blnRnning){
			if(!blnReady){
				blnReady = true;
			}
			if(MainView.handler != null){
				if(MainView.blnLogin){
					String strStatus = "";
					synchronized (objOBD) {
						if(obd!= null){
							strStatus = obd.getStatus();
							boolean blnTimeout = false;
							// Any status other than "0" counts as no connection. Message 15 fires
							// at most once per threshold window, for example 3 minutes after the
							// last "0", then not again for 12 hours; message 9 with the status is
							// sent on every pass.
							if(strStatus.equals("0")){
								lngLastConnectTime = Calendar.getInstance().getTimeInMillis();
							}
							else{
								long lngFinish = Calendar.getInstance().getTimeInMillis();
								long lngSpan = lngFinish - lngLastConnectTime;
								if(lngSpan > lngLower){
									blnTimeout = true;
								}
								if(blnTimeout){
									lngLower = 43200000;
									lngLastConnectTime = Calendar.getInstance().getTimeInMillis();
									MainView.handler.sendEmptyMessage(15);
								}
							}
							Message msg = new Message();
							msg.what = 9;
							msg.obj = strStatus;
							MainView.handler.sendMessage(msg);
						}
					}
				}
			}
			try{
				Thread.sleep(10000);
			}catch(Exception e){}
		}
		blnReady = false;
		handler.post(new Runnable(){
			public void run(){
				try{
					Intent intentYzuedu = new Intent(strOBDService);
		    		context.stopService(intentYzuedu);
		    		Tcpservice.LogE(strOBDService,"End.");
				}
				catch(Exception e){}
			}
		});
	}
	/**
	 * 取得多個OBD資料
	 */
	public List<String> getTopDataList(){
		List<String> listGet = new ArrayList<String>();
		synchronized (obj) {
			try{
				// This copies at most intTop (10) entries in list order, giving the caller a
				// snapshot it can use outside the lock.
				for(String str:listData){
					listGet.add(str);
					if(listGet.size() >= intTop){
						break;
					}
				}
			}
			catch(Exception e){}
		}
		return listGet;
	}
	/**
	 * 取得分析資料
	 * @return string
	 */
	public String getData(){
		// Returns "" until run's loop has started and after it ends. With status "0" and non-empty
		// data, the data is cached for getLastData and returned; otherwise the status string is
		// returned, so status "0" with empty data yields "0".
		if(!blnReady){
			return "";
		}
		synchronized (objOBD) {
			if(obd!= null){
				String strStatus = obd.getStatus();
				if(strStatus.equals("0")){
					String data = obd.getData();
					if(data != null && data.length() > 0){
						strLastData = data;
						return data;
					}
				}
				return strStatus;
			}
		}
		return "";
	}
	/**
	 * 取得最後一次OBD資料，不論是否新鮮
	 * @return string
	 */
	public String getLastData(){
		return strLastData;
	}
	/**
	 * 清除OBD資料
	 */
	public void clearData(String strFind){
		synchronized (obj) {
			try{
			    if(listData.indexOf(strFind) != -1){
			    	listData.remove(strFind);
			    }
			}
			catch(Exception e){}
		}
	}
	/**
	 * 清單長度
	 * @return int
	 */
	public int getListSize(){
		return listData.size();
	}
}
