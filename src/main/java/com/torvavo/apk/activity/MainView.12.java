package com.torvavo.apk.activity;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.Tcpservice;
import com.torvavo.apk.runnable.InstallAPK;
import com.torvavo.helper.AppConfig;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ByteArrayBufferObj;
import com.torvavo.obj.NotifyValue;
import com.torvavo.thread.NPIOObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainView extends BaseActivity {


	public static Handler handler = null;
	final Object updateObj = new Object();
	ProgressDialog updateDialog = null;
	NotificationManager notificationManager = null;
	private BroadcastReceiver serialReceiver = null;
	NPIOObject npioObj = null;



	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Tcpservice.LogE("onNewInent", "Test");
	}

	private void Logout() {
		if(notificationManager != null)
		{
			notificationManager.cancel(NotifyValue.ADP_FLAG);
			notificationManager.cancel(NotifyValue.OBD_FLAG);
			notificationManager = null;
		}

		Tcpservice.OtherAbilitySwitch = "";
		Tcpservice.listStation.clear();
		Tcpservice.isGetValues = false;
		Tcpservice.TaxiNow = "6";
		Tcpservice.Resumetime = Tcpservice.ResumeTime6;
		Tcpservice.sendstring = "";
		setLoginLayout();
		Intent obdOffIntent = new Intent();
		obdOffIntent.setAction(Tcpservice.OBD_STOP);
		sendBroadcast(obdOffIntent);
		if(serialReceiver != null)
		{
			unregisterReceiver(serialReceiver);
			serialReceiver = null;
		}
		if(npioObj!=null)
		{
			npioObj.setStop();
			npioObj=null;
		}
	}

	// ****************update APK******************************
	class UpdateAPP extends Thread {

		Context context = null;

		public UpdateAPP(Context context) {
			this.context = context;
		}

		private boolean isWithin(File base, File file) throws IOException {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		}

		@Override
		public void run() {
			File newAPK = null;
			boolean blnUpdate = false;
			handler.post(new ShowDialog(context));
			File SDCardpath = Environment.getExternalStorageDirectory();
			String strSDPath = SDCardpath.getAbsolutePath();
			if (!Tcpservice.strExternalFilesDir.equals("")) {
				strSDPath = Tcpservice.strExternalFilesDir;
			}
			File readmeFile = new File(strSDPath + Tcpservice.SDPath
					+ "/Download/ReadMe.txt");
			ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);
			String strKey = "";

			try {
				byte[] buffer = null;
				int len = 0;
				FileInputStream fis = null;
				fis = new FileInputStream(readmeFile);
				while (true) {
					buffer = new byte[1024];
					len = fis.read(buffer);
					if (len == -1) {
						break;
					}
					byteArray.append(buffer, 0, len);
				}
				fis.close();

				// Each line is either "file,md5,target" or a "Key,value" / "Install,apk" pair
				String strReadMe = new String(byteArray.toByteArray()).trim();
				String[] strAry = strReadMe.split("\n");
				boolean blnCheckOK = true;
				List<String> list = new ArrayList<String>();
				for (String str : strAry) {
					String[] strArray = str.split(",");
					if (strArray.length >= 3) {
						File newFile = new File(strSDPath
								+ Tcpservice.SDPath + "/Download/" +
								strArray[0].trim());
						File targetFile = new File(strSDPath
								+ strArray[2].trim());
						if (!isWithin(new File(strSDPath + Tcpservice.SDPath
								+ "/Download"), newFile)
								|| !isWithin(new File(strSDPath), targetFile)) {
							blnCheckOK = false;
							list.clear();
							Tcpservice.LogI("CheckSum", strArray[0].trim()
									+ " path error");
						} else if (newFile.exists()) {
							String strCheckSum = Helper.getMD5Checksum(newFile
									.getAbsolutePath());
							Tcpservice.LogI("check", strCheckSum);
							Tcpservice.LogI("Readme", strArray[1]);
							if (!strCheckSum.equals(strArray[1].trim())) {
								blnCheckOK = false;
								list.clear();
								Tcpservice.LogI("CheckSum", newFile.getName()
										+ "CheckSum != " + strArray[1].trim());
							} else if (blnCheckOK) {
								list.add(newFile.getAbsolutePath() + ","
										+ strSDPath + strArray[2].trim());
							}
						}
					}else if(strArray.length==2){
						if(strArray[0].trim().equals("Key")){
							strKey=strArray[1].trim();
						}
						if(strArray[0].trim().equals("Install")){
							File installFile = new File (strSDPath + Tcpservice.SDPath +"/"+strArray[1].trim());
							if (isWithin(new File(strSDPath + Tcpservice.SDPath), installFile)) {
								newAPK = installFile;
							}
						}
						
					}
				}
				if (blnCheckOK && list.size() >0 ) {
					for (String strFiles : list) {
						String[] strArray = strFiles.split(",");
						if (strArray.length >= 2) {
							File newFile = new File(strArray[0].trim());
							if (newFile.exists()) {
								File oldFile = new File(strArray[1].trim());
								if (oldFile.exists()) {
									oldFile.delete();
								}
								FileInputStream fileInput = new FileInputStream(
										newFile);
								FileOutputStream fileOutput = new FileOutputStream(
										oldFile, false);
								Tcpservice.LogI("newFile",
										newFile.getAbsolutePath());
								Helper.copyFile(fileInput, fileOutput);
							}
						}
					}


					AppConfig.LoadValues(baseActivity);
					Thread.sleep(2000);
					AppConfig.SaveValues(baseActivity);
					if(Tcpservice.Connected){
						Date dateTime = new Date();
						String sendstring = Tcpservice.IMEI
								+ "@"
								+ Tcpservice.GPSvalid
								+ new SimpleDateFormat("ddMMyy")
								.format(dateTime)
								+ new SimpleDateFormat("HHmmss")
								.format(dateTime) + Tcpservice.Lat
								+ Tcpservice.Lon + Tcpservice.GPSHorn
								+ Tcpservice.GPSSpeed
								+ new SimpleDateFormat("ss").format(dateTime)
								.substring(1) + Tcpservice.TaxiNow
								+ new SimpleDateFormat("ss").format(dateTime)
								.substring(1) + "50"
								+ new SimpleDateFormat("ss").format(dateTime)
								.substring(1) + "C" + strKey + "\r\n";
						Tcpservice.sendToServer(sendstring);	
					}

				} else {
					throw new Exception("File CheckSum Error.CheckSum = "
							+ String.valueOf(blnCheckOK) + ". size = "
							+ String.valueOf(list.size()));
				}
			} catch (Exception e) {
				
				Tcpservice.Log("FTP Error" + e.getMessage());
				if(Tcpservice.Connected){
					Date dateTime = new Date();
					String sendstring = Tcpservice.IMEI
							+ "@"
							+ Tcpservice.GPSvalid
							+ new SimpleDateFormat("ddMMyy").format(dateTime)
							+ new SimpleDateFormat("HHmmss")
							.format(dateTime) + Tcpservice.Lat
							+ Tcpservice.Lon + Tcpservice.GPSHorn
							+ Tcpservice.GPSSpeed
							+ new SimpleDateFormat("ss").format(dateTime).substring(1) + 
							Tcpservice.TaxiNow + new SimpleDateFormat("ss").format(dateTime).substring(1) 
							+ "51" + new SimpleDateFormat("ss").format(dateTime).substring(1) 
							+ "D" + strKey + "\r\n";
					Tcpservice.sendToServer(sendstring);	
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(baseActivity, "更新失敗", Toast.LENGTH_SHORT).show();
					}
				});

			}
			finally {
				try {
					File downloadFile = new File(strSDPath
							+ Tcpservice.SDPath + "/Download");
					Helper.deleteDirectory(downloadFile);
				} catch (Exception ex) {

				}

			}

			// A failure while preparing the install also skips the wait below
			try {
				if (newAPK != null) {
					if (newAPK.exists()) {
						File updateLogFile = new File(strSDPath
								+ Tcpservice.SDPath + "/UpdateLog.txt");
						if(updateLogFile.exists()){
							updateLogFile.delete();
						}
						FileOutputStream  outputLogFile=new FileOutputStream(updateLogFile);
						String strUpdate = "UpdateFileName,"+newAPK.getName()+"\n";
						outputLogFile.write(strUpdate.getBytes());
						outputLogFile.flush();
						outputLogFile.close();
						handler.post(new InstallAPK(baseActivity, newAPK));
						blnUpdate = true;
					}
				}
				Thread.sleep(3000);
			} catch (Exception ex1) {


			}

			byteArray.clear();
			handler.post(new CloseDialog(context, blnUpdate));
		}
	}

	private class CloseDialog implements Runnable {
		Context context = null;
		boolean blnUpdate = false;

		public CloseDialog(Context context, boolean blnUpdate) {
			this.context = context;
			this.blnUpdate = blnUpdate;
		}

		public void run() {
			synchronized (updateObj) {
				try {
					if (updateDialog != null) {
						if (updateDialog.isShowing()) {
							updateDialog.dismiss();
						}
					}
					updateDialog = null;
					if (blnUpdate) {
						Toast.makeText(context, "請按\"安裝\"!更新軟體",
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {

				}
			}
		}
	}

	private class ShowDialog implements Runnable {

		Context context = null;

		public ShowDialog(Context context) {
			this.context = context;
		}

		public void run() {
			synchronized (updateObj) {
				try {
					if (updateDialog != null) {
						if (updateDialog.isShowing()) {
							updateDialog.dismiss();
							updateDialog = null;
						}
					}
					updateDialog = new ProgressDialog(context);
					updateDialog.setTitle("提醒");
					updateDialog.setMessage("更新中，請稍候...");
					updateDialog.setCanceledOnTouchOutside(false);
					updateDialog.show();
				} catch (Exception ex) {

				}
			}
		}
	}

	private class SendNavi extends Thread {
		Intent intent = null;
		Context context = null;

		SendNavi(Context context, Intent intent) {
			this.intent = intent;
			this.context = context;
		}

		public void run() {
			try {
				Thread.sleep(2000);
				context.sendBroadcast(intent);
			} catch (Exception ex) {

			}
		}

	}
}
