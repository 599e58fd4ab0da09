package com.torvavo.apk.activity;
import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.apk.runnable.InstallAPK;
import com.torvavo.helper.Helper;
import com.torvavo.obj.NotifyValue;
import com.torvavo.thread.NPIOObject;
import com.torvavo.thread.UpdateCheck;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainView extends BaseActivity {
	public static Handler handler = null;

	public static boolean blnLogin = false;

	ProgressDialog updateDialog = null;

	Button btList = null;

	NotificationManager notificationManager = null;

	boolean blnPaPaGo = false;

	AlertDialog alertLoginError = null;

	AlertDialog alertInputFleetCode = null;

	View.OnClickListener codeClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v instanceof Button) {
				showInputCode((Button) v);
			}
		}
	};

	LocationManager locationManager = null;

	public int PERMISSION_CAMERA = 8015;

	AlertDialog dialogUpdate = null;

	UpdateCheck updateCheck = null;

	boolean blnCanOpen = false;

	private BroadcastReceiver serialReceiver = null;

	NPIOObject npioObj = null;

	private void StartService(Bundle bundle) {
		if (alertLoginError != null) {
			alertLoginError.dismiss();
			alertLoginError = null;
		}
		if (Tcpservice.blnInputFleetCode && getSharedPreferences("TaxiKing", 0).getString("FleetCode", "").equals("")) {
			showInputFleetCode("");
			return;
		} else {
			android.app.ActivityManager manager = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (Tcpservice.class.getName().equals(service.service.getClassName())) {
					return;
				}
			}
			Intent TCP_SERVICE = new Intent(baseActivity, Tcpservice.class);

			if (bundle != null) {
				TCP_SERVICE.putExtras(bundle);
			}
			startService(TCP_SERVICE);// 開啟service
		}
	}

	private void showInputFleetCode(String strMessage) {

		if (alertInputFleetCode != null) {
			alertInputFleetCode.dismiss();
			alertInputFleetCode = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);

		LayoutInflater inflater = LayoutInflater.from(baseActivity);
		View custView = inflater.inflate(R.layout.intputfleetcodelayout, null);

		builder.setView(custView);

		TextView txtFleetCodeMessage = (TextView) custView.findViewById(R.id.txtFleetCodeMessage);
		TextView txtFleetCodeTitle = (TextView) custView.findViewById(R.id.txtFleetCodeTitle);
		Button btnFleetCode1 = (Button) custView.findViewById(R.id.btnFleetCode1);
		Button btnFleetCode2 = (Button) custView.findViewById(R.id.btnFleetCode2);
		Button btnFleetCode3 = (Button) custView.findViewById(R.id.btnFleetCode3);
		Button btnFleetCode4 = (Button) custView.findViewById(R.id.btnFleetCode4);
		Button btnFleetCode5 = (Button) custView.findViewById(R.id.btnFleetCode5);
		Button btnFleetCode6 = (Button) custView.findViewById(R.id.btnFleetCode6);
		Button btnFleetCode7 = (Button) custView.findViewById(R.id.btnFleetCode7);
		Button btnFleetCode8 = (Button) custView.findViewById(R.id.btnFleetCode8);
		Button btnFleetCode9 = (Button) custView.findViewById(R.id.btnFleetCode9);
		Button btnFleetCode10 = (Button) custView.findViewById(R.id.btnFleetCode10);

		btnFleetCode1.setOnClickListener(codeClick);
		btnFleetCode2.setOnClickListener(codeClick);
		btnFleetCode3.setOnClickListener(codeClick);
		btnFleetCode4.setOnClickListener(codeClick);
		btnFleetCode5.setOnClickListener(codeClick);
		btnFleetCode6.setOnClickListener(codeClick);
		btnFleetCode7.setOnClickListener(codeClick);
		btnFleetCode8.setOnClickListener(codeClick);
		btnFleetCode9.setOnClickListener(codeClick);
		btnFleetCode10.setOnClickListener(codeClick);

		if (!strMessage.equals("")) {
			txtFleetCodeMessage.setText(strMessage);
			txtFleetCodeMessage.setVisibility(View.VISIBLE);
		} else {
			txtFleetCodeMessage.setVisibility(View.GONE);
		}
		int intButtonResource = R.drawable.view_light;
		try {
			txtFleetCodeMessage.setTextColor(text_Black);
			txtFleetCodeTitle.setTextColor(text_Black);
			btnFleetCode1.setBackgroundResource(intButtonResource);
			btnFleetCode1.setTextColor(text_Black);
			btnFleetCode2.setBackgroundResource(intButtonResource);
			btnFleetCode2.setTextColor(text_Black);
			btnFleetCode3.setBackgroundResource(intButtonResource);
			btnFleetCode3.setTextColor(text_Black);
			btnFleetCode4.setBackgroundResource(intButtonResource);
			btnFleetCode4.setTextColor(text_Black);
			btnFleetCode5.setBackgroundResource(intButtonResource);
			btnFleetCode5.setTextColor(text_Black);
			btnFleetCode6.setBackgroundResource(intButtonResource);
			btnFleetCode6.setTextColor(text_Black);
			btnFleetCode7.setBackgroundResource(intButtonResource);
			btnFleetCode7.setTextColor(text_Black);
			btnFleetCode8.setBackgroundResource(intButtonResource);
			btnFleetCode8.setTextColor(text_Black);
			btnFleetCode9.setBackgroundResource(intButtonResource);
			btnFleetCode9.setTextColor(text_Black);
			btnFleetCode10.setBackgroundResource(intButtonResource);
			btnFleetCode10.setTextColor(text_Black);
			custView.setBackgroundResource(R.drawable.carnumbackpic);
		} catch (Exception e) {
		}

		builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String strFleetCode = btnFleetCode1.getText().toString() + btnFleetCode2.getText().toString() + btnFleetCode3.getText().toString() + btnFleetCode4.getText().toString() + btnFleetCode5.getText().toString() + btnFleetCode6.getText().toString() + btnFleetCode7.getText().toString() + btnFleetCode8.getText().toString() + btnFleetCode9.getText().toString() + btnFleetCode10.getText().toString();
				SharedPreferences sharedPreferences = MainView.this.getSharedPreferences("TaxiKing", 0); // 存取共享參數
				sharedPreferences.edit().putString("FleetCode", strFleetCode).commit();
				dialog.dismiss();
				StartService(null);

			}
		});
		builder.setNegativeButton("關閉程式", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AppExit();
			}
		});
		alertInputFleetCode = builder.show();
		alertInputFleetCode.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true; // Dialog can't dismiss when user press back or search button
			}
		});
		alertInputFleetCode.setCanceledOnTouchOutside(false);
	}

	private void showInputCode(final Button button) {
		String strCode = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		final List<String> _listCode = new ArrayList<String>();
		_listCode.add("");
		for (Character s : strCode.toCharArray()) {
			String str = String.valueOf(s);
			_listCode.add(str);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(baseActivity, android.R.layout.select_dialog_item, _listCode);
		// 注意：这里使用的builder.setAdapter(...)而不是builder.setItems(...)
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String str = _listCode.get(which);
				button.setText(str);
			}
		});
		builder.setTitle("請選擇");
		builder.show();
	}

	private void AppExit() {
		Tcpservice.Log("App exit");

		try {
			if (notificationManager != null) {
				notificationManager.cancel(NotifyValue.ADP_FLAG);
				notificationManager.cancel(NotifyValue.OBD_FLAG);
				notificationManager = null;
			}
		} catch (Exception e) {
		}

		StopADP();

		try {
			if (updateDialog != null && updateDialog.isShowing()) {
				updateDialog.dismiss();
			}
			updateDialog = null;
		} catch (Exception e) {
		}

		Intent TCP_SERVICE = new Intent(baseActivity, Tcpservice.class);
		stopService(TCP_SERVICE); // 停止service

		if (Tcpservice.isCloseGSM) {
			Helper.GSM(baseActivity, false);
		}

		Intent intentFinish = new Intent();
		intentFinish.setAction(strFinish);
		sendBroadcast(intentFinish); // 執行中Activity傳送關閉執行broadcast

		try {
			if (Tcpservice.ClientSocket != null) {
				Tcpservice.ClientSocket.shutdownInput();
				Tcpservice.ClientSocket.shutdownOutput();
				Tcpservice.ClientSocket.close();

				Tcpservice.LogE("Socket", "Close");
			}
		} catch (Exception e) {
		}

	}

	private void setOnlyStation() {
		try {
			if (blnLogin) {
				boolean blnNight = Helper.isNightMode();
				ColorStateList colorStateList = blnNight ? text_Light_Gray : text_Black;
				String strText = btList.getText().toString();
				if ((strText.equals("排班") || strText.equals("消班")) && Tcpservice.isOnlyStation) {
					colorStateList = text_Red;
				}
				btList.setTextColor(colorStateList);
			}
		} catch (Exception e) {
		}
	}

	private void setRejectBack() {
		if (blnLogin) {
			try {
				boolean blnNight = Helper.isNightMode();
				ColorStateList colorStateList = blnNight ? text_Light_Gray : text_Black;
				if (btList.getText().toString().startsWith("取消")) {
					if (Tcpservice.isRejectBack) {
						colorStateList = text_Red;
					}
					btList.setTextColor(colorStateList);
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onResume() {
		blnPaPaGo = false;
		try {
			if (blnLogin == false) {
				if (notificationManager != null) {
					notificationManager.cancel(NotifyValue.ADP_FLAG);
					notificationManager.cancel(NotifyValue.OBD_FLAG);
					notificationManager = null;
				}
			} else {
				setMainLayoutDay_Night_Mode();
			}
		} catch (Exception e) {
		}

		setOnlyStation();// 設定僅排班按鈕

		setRejectBack();

		if (Tcpservice.TaxiNow.equals("2")) {
			RemoveMiniaddress();
			AddMiniaddress();
		}

		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); // 取得系統定位服務
		}

		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && blnCanOpen) {
			Helper.turnGPSOn(baseActivity);
		}

		try {
			System.gc();
		} catch (Exception e) {
		}

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// 撤銷通知
		if (notificationManager != null) {
			notificationManager.cancel(NotifyValue.ADP_FLAG);
			notificationManager.cancel(NotifyValue.OBD_FLAG);
			notificationManager = null;
		}
		if (serialReceiver != null) {
			unregisterReceiver(serialReceiver);
			serialReceiver = null;
		}

		if (npioObj != null) {
			npioObj.setStop();
			npioObj = null;
		}

		System.gc();
		System.exit(0);

		super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Tcpservice.LogE(item.getTitle().toString(), String.valueOf(item.getItemId()));
		Intent intentMenu = new Intent();
		switch (item.getItemId()) {
		case 0:

			intentMenu.setClass(baseActivity, BluetoothSearch.class);
			intentMenu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 先判斷有沒有已開始的Activity,有則清除上層目錄的Activity
			startActivityForResult(intentMenu, 0);
			break;
		case 1:
			CheckUpdate(this);

			break;
		case 2:
			intentMenu.setClass(baseActivity, MeterSetup.class);
			intentMenu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 先判斷有沒有已開始的Activity,有則清除上層目錄的Activity
			startActivityForResult(intentMenu, 0);
			break;
		case 3:
			if (Build.VERSION.SDK_INT < 23) {
				IntentIntegrator scanIntegrator = new IntentIntegrator(baseActivity);
				scanIntegrator.initiateScan();
			} else {
				int checkPermission = ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.CAMERA);
				if (checkPermission != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, PERMISSION_CAMERA);
				} else {
					IntentIntegrator scanIntegrator = new IntentIntegrator(baseActivity);
					scanIntegrator.initiateScan();
				}
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void CheckUpdate(Context context) {
		String strText = "";
		if (!Tcpservice.Connected) {
			strText = "無法使用，尚未連線。";
		} else {
			SharedPreferences sharedPreferences = getSharedPreferences("Update", 0); // 存取共享參數
			long lngUpdateTime = sharedPreferences.getLong("LastTime", 0);
			if (lngUpdateTime > 0) {
				Calendar cal = Calendar.getInstance(); // 目前日曆時間
				long lngInterval = (lngUpdateTime - cal.getTimeInMillis()) / 1000;
				if (lngInterval >= 1) {
					int intMins = (int) (lngInterval / 60);
					int intSecs = (int) (lngInterval % 60);
					strText = "已檢查過，請等";
					if (intMins > 0) {
						strText += String.valueOf(intMins) + "分鐘";
					}
					if (intSecs > 0) {
						strText += String.valueOf(intSecs) + "秒";
					}
					strText += "後再試";
				}
			}
		}

		if (!strText.equals("")) {
			AlertDialog.Builder alertNotifyBuilder = new AlertDialog.Builder(context);
			alertNotifyBuilder.setTitle("通知");
			alertNotifyBuilder.setMessage(strText);
			alertNotifyBuilder.setPositiveButton("確定", null);
			alertNotifyBuilder.show();
		} else {
			if (dialogUpdate != null) {
				dialogUpdate.dismiss();
				dialogUpdate = null;
			}
			AlertDialog.Builder dataLimitBuilder = new AlertDialog.Builder(context);
			dataLimitBuilder.setTitle("警告");
			dataLimitBuilder.setMessage("檢查更新將會增加額外流量，是否繼續執行?");
			dataLimitBuilder.setPositiveButton("是", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						File SDCardpath;
						try {
							SDCardpath = Environment.getExternalStorageDirectory();
							String strSDPath = SDCardpath.getAbsolutePath();
							if (!Tcpservice.strExternalFilesDir.equals("")) {
								strSDPath = Tcpservice.strExternalFilesDir;
							}
							File dirUPDATE = new File(strSDPath + Tcpservice.SDPath + "/APP_UPDATE/");

							if (!dirUPDATE.isDirectory()) { // 檢查物件是否為目錄,true:是;false:否
								dirUPDATE.delete(); // 刪除物件
							} else {

								if (dirUPDATE.exists()) {
									String strReadmeFileName = dirUPDATE.getAbsoluteFile() + "/Readme.txt";
									File fileReadme = new File(strReadmeFileName);
									if (fileReadme.exists()) {
										String strVersion = "";
										try {
											strVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
										} catch (Exception e) {
										}
										String strRead = UpdateCheck.LoadReadme(fileReadme.getAbsolutePath());
										if (!strRead.equals("")) {
											String[] strArray = strRead.split(",");
											if (strArray.length >= 3) {
												String strNewVersion = strArray[0];
												String strCheckSum = strArray[1];
												String strNewAPKName = strArray[2];

												int intCheck = strVersion.compareTo(strNewVersion);
												if (intCheck < 0) {
													File fileNewAPK = new File(dirUPDATE.getAbsoluteFile() + "/" + strNewAPKName);
													if (fileNewAPK.exists()) {
														String strFileCheckSum = Helper.getMD5Checksum(fileNewAPK.getAbsolutePath());
														if (strFileCheckSum.equals(strCheckSum)) {
															Toast.makeText(baseActivity, "請安裝更新檔。", Toast.LENGTH_SHORT).show();
															InstallAPK installAPK = new InstallAPK(baseActivity, fileNewAPK);
															MainView.handler.post(installAPK);
															return;
														}
													}
												}
											}
										}
									}
								}
							}
						} catch (Exception e) {
						}
					}

					dialog.dismiss();
					if (updateCheck != null) {
						updateCheck.SetStop();
						updateCheck = null;
					}
					updateCheck = new UpdateCheck(context);
					updateCheck.start();
				}
			});
			dataLimitBuilder.setNegativeButton("否", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialogUpdate = dataLimitBuilder.show();
			dialogUpdate.setCanceledOnTouchOutside(false);
		}
	}


}
