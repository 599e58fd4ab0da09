/*
 * A background thread that, about once a second until SetStop clears its flag, asks the
 * ActivityManager for running services and kills the background processes of any package whose
 * service class name is in a fixed list; while a positive traffic limit is stored, it also calls
 * Helper.getAppID for one package at intervals.
 */
package com.torvavo.thread;

import android.app.ActivityManager;
import android.content.Context;

import com.torvavo.apk.NetworkTraffic;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;

import java.util.ArrayList;
import java.util.List;

public class KillService extends Thread {
	volatile boolean blnRunning = false;
	Context context = null;
	/**
	 * These are full service class names, matched exactly against each running service's class
	 * name, and a match kills that service's whole package, not just the service.
	 */
	List<String> listTTSPackage = new ArrayList<String>();
	public KillService(Context context){
		this.context = context;
		blnRunning = true;
		listTTSPackage.add("com.baidu.android.pushservice.PushService");
		listTTSPackage.add("com.iflytek.common.LaunchService");
		listTTSPackage.add("com.iflytek.business.PlusBusinessService");
		listTTSPackage.add("com.iflytek.business.BusinessService");
		listTTSPackage.add("com.iflytek.speechcloud.TtsService");
	}
	public void SetStop(){
		blnRunning = false;
	}
	public void run(){
		int intDelete1 = 0;
		Tcpservice.LogE("TTS Kill", "Start.");
		while(blnRunning){
			try{
				//殺掉訊飛語音服務
				Kill_TTS_Service(context);
			}
			catch(Exception e){
				
			}
			long lngLimit = context.getSharedPreferences(NetworkTraffic.Network_Traffic_Name, 0).getLong("TrafficLimit", 0);
			if(lngLimit > 0){
				// The counter starts at 0 and is incremented at the end of each pass, so it first
				// reaches 10 at the start of pass 11; after the reset and increment it is 1, so
				// later calls come every 9 passes.
				if(intDelete1 >=10){
					try{
						Helper.getAppID(context,"com.iflytek.speechcloud");
					}catch(Exception e){}
					intDelete1 = 0;
				}
			}
			else{
				intDelete1 = 0;
			}
			intDelete1++;
			try{
				Thread.sleep(1000);
			}
			catch(Exception e){}
		}
		Tcpservice.LogE("TTS Kill", "End.");
	}
	private void Kill_TTS_Service(Context context){
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> running = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo rsi : running) {
			String strName = rsi.service.getClassName();
			if(listTTSPackage.contains(strName)){
				am.killBackgroundProcesses(rsi.service.getPackageName());
			}
        }
	}
}
