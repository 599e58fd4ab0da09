package com.torvavo.apk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ByteArrayBufferObj;
import com.torvavo.obj.CalMoney;
import com.torvavo.obj.MeterObj;
import com.torvavo.thread.PlaySound;
import com.torvavo.thread.SendCommand;

import java.io.File;
import java.io.FileInputStream;

/**
 * The main screen holds the app-wide handler that reacts to service messages by msg.what.
 */
public class MainView extends BaseActivity {

	/**
	 * This handler is static so other classes can post to it. Each init replaces it.
	 */
	public static Handler handler = null;
	public static boolean blnLogin = false;
	public static boolean blnScreenLock = false;
	DisplayMetrics dm = null;
	Button btLogin = null;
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
	SendCommand sendCommand = null;
	AlertDialog obdDialog = null;
	/**
	 * This is the lock that serializes all handler message processing.
	 */
	Object handlerObj = new Object();
	LocationManager locationManager = null;
	TextView txtDialogMoney = null;
	TextView txtDialogTime = null;
	TextView txtDialogDistance = null;
	boolean blnCanOpen = false;

	/**
	 * Setup order matters. Storage checks and directories come first, then the handler, and only
	 * then the service start that posts to it.
	 */
	private void init() {
		Intent chkIntent = getIntent();
		// Check Activity Open Task Bar
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			// A relaunch that only brings the task to the front closes this copy and leaves the
			// running instance in place.
			finish();
			return;
		}

		// App Start
		if (!chkIntent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
			// Any entry without the launcher category closes this copy and restarts the app
			// through the same intent, rewritten as a launcher start in a new task.
			finish();
			// Restart App
			chkIntent.setAction(Intent.ACTION_MAIN);
			chkIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			chkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			chkIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(chkIntent);
		} else {
			// Without mounted storage the app shows a dialog and exits. The return skips the
			// handler, the service and the screen-lock reset below.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				AlertDialog.Builder SDErrorBuilder = new AlertDialog.Builder(
						baseActivity);
				SDErrorBuilder.setTitle("提示");
				SDErrorBuilder
						.setMessage("未偵測到記憶卡,請檢查記憶卡是否備妥或稍後再試.");
				SDErrorBuilder.setPositiveButton("確定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								AppExit();
							}
						});
				SDErrorBuilder.show();
				return;
			} else {
				File SDCardpath = Environment.getExternalStorageDirectory();
				String strSDPath = SDCardpath.getAbsolutePath();

				// A non-empty external files dir replaces the storage root for every path below.
				if (!Tcpservice.strExternalFilesDir.equals("")) {
					strSDPath = Tcpservice.strExternalFilesDir;
				}

				// Create Main Directory
				try {
					File myDataDir = new File(strSDPath + Tcpservice.SDPath
							+ "/");
					if (!myDataDir.exists()) {
						myDataDir.mkdirs();
					}

					File myDataPath = new File(strSDPath + Tcpservice.SDPath
							+ Tcpservice.History_Order_Dir);
					if (!myDataPath.exists()) {
						myDataPath.mkdirs();
					}

					myDataPath = new File(strSDPath + Tcpservice.SDPath
							+ Tcpservice.Reservation_Case_Dir);
					if (!myDataPath.exists()) {
						myDataPath.mkdirs();
					}

					myDataPath = new File(strSDPath + Tcpservice.SDPath
							+ Tcpservice.History_Message_Dir);
					if (!myDataPath.exists()) {
						myDataPath.mkdirs();
					}

					for (String strDir : Tcpservice.FeeDirArray) {
						File myDataPath1 = new File(strSDPath
								+ Tcpservice.SDPath + strDir);
						if (!myDataPath1.exists()) {
							myDataPath1.mkdirs();
						}
					}
				} catch (Exception e) {
					// An exception here stops creating the remaining directories. It is logged
					// only when it carries a message.
					if (e != null && e.getMessage() != null) {
						Tcpservice.Log("Create dir exception:" + e.getMessage());
					}
				}

				// Delete Update File
				File updateLogFile = new File(strSDPath + Tcpservice.SDPath
						+ "/UpdateLog.txt");
				// Each line of UpdateLog.txt is "tag,value", and extra fields are ignored. For
				// "UpdateFileName,a.apk" the file SDPath + "/a.apk" is deleted. Any exception
				// skips deleting the log, so the cleanup runs again next start.
				if (updateLogFile.exists()) {
					try {
						// Read Data
						FileInputStream input = new FileInputStream(
								updateLogFile);
						ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);
						while (true) {
							byte[] readByte = new byte[1024];
							int iRead = input.read(readByte);
							if (iRead == -1)
								break;
							byteArray.append(readByte, 0, iRead);
						}
						input.close();
						// Process Line Data
						String[] ss = (new String(byteArray.toByteArray()))
								.split("\n");
						for (String s1 : ss) {
							String[] strArray = s1.split(",");
							if (strArray.length >= 2) {
								String strTag = strArray[0];
								String strValue = strArray[1];
								if (strTag.equals("UpdateFileName")) {
									File updateFile = new File(strSDPath
											+ Tcpservice.SDPath + "/"
											+ strValue);
									if (updateFile.exists()) {
										updateFile.delete();
									}
								}
							}
						}
						// Delete Log File
						updateLogFile.delete();
					} catch (Exception ex) {
					}
				}

				// Screen Metrics
				dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay()
						.getMetrics(dm);
				// The screen size is stored globally for use by other classes.
				Tcpservice.ScreenWidth = dm.widthPixels;
				Tcpservice.ScreenHeight = dm.heightPixels;

				// Handler Deal
				handler = new Handler() {
					public void handleMessage(Message msg) {
						synchronized (handlerObj) {
							try {
								switch (msg.what) {
								case -1:
									// Toast
									{
										String strToast = String.valueOf(msg.obj);
										ToastCustom(strToast);
									}
									break;
								case 0:
									// In map modes 0 and 1 the map button looks active only when
									// both customer coordinates are set.
									if (Tcpservice.MapMode == 0
											|| Tcpservice.MapMode == 1) {
										if (!Tcpservice.CustLon.equals("")
												&& !Tcpservice.CustLat.equals("")) {
											try {
												boolean blnNight = Helper
														.isNightMode();
												if (blnNight) {
													btMapview.setTextColor(text_Light_Gray);
												} else {
													btMapview.setTextColor(text_Black);
												}
											} catch (Exception ex) {

											}
										} else {
											try {
												boolean blnNight = Helper
														.isNightMode();
												if (blnNight) {
													btMapview
															.setTextColor(text_Dark_Gray);
												} else {
													btMapview
															.setTextColor(text_Drak_Light_Gray);
												}
											} catch (Exception ex) {

											}
										}
									}

									if (Tcpservice.MapMode == 1) {
										PaPaGoCommand();
									}

									break;
								case 1:
									// Read Message
									String strTemp = String.valueOf(msg.obj);
									// Only a message containing CRLF is passed to Action.
									if (strTemp.indexOf("\r\n") != -1) {
										Action(strTemp);
									}

									break;
								case 2:
									// Message Flash
									if (btRest.getText().toString().equals("址錯")) {
										if (msg.arg1 == 0
												&& !txtStatus.getText().toString()
														.equals("傳送")) {
											if (!btRest.isEnabled()) {
												btRest.setEnabled(true);
											}
										}
									} else if (btRest.getText().toString()
											.equals("未見")) {
										if (msg.arg1 == 1
												&& !txtStatus.getText().toString()
														.equals("傳送")) {
											if (!btRest.isEnabled()) {
												btRest.setEnabled(true);
											}
										}
									}
									break;
								case 3:
									// Reservation Flash
									if ((btList.getText().toString().startsWith("取消"))
											&& !txtStatus.getText().toString()
													.equals("傳送")) {
										btList.setEnabled(true);
									}
									break;
								case 4:
									// Flush
									if (blnLogin) {
										StatusChange();
									}
									break;
								case 5:
									// Connection lost, reconnecting
									if (!blnLogin) {
										btLogin.setEnabled(false);
									} else {
										txtStatus.setText("重連");
										txtStatus.setTextColor(text_Red);
										btMission.setEnabled(false);
										btList.setEnabled(false);
										btRest.setEnabled(false);
										btSearch.setEnabled(false);
										btLogout.setEnabled(false);
										btSOS.setEnabled(false);
									}
									break;
								case 6:
									// Connection restored
									Tcpservice.blnSending = false;
									if (!blnLogin) {
										btLogin.setEnabled(Tcpservice.Connected);
									} else {
										StatusChange();
										Toast.makeText(baseActivity, "重新連線成功",
												Toast.LENGTH_SHORT).show();
									}
									break;
								case 7:
									// Exit App
									AppExit();
									break;
								case 8:
									// New sendstring
									try {
										if (Tcpservice.mPlayer != null) {
											if (Tcpservice.mPlayer.isPlaying())
												Tcpservice.mPlayer.stop();
											Tcpservice.mPlayer.release();
											Tcpservice.mPlayer = null;
										}
									} catch (Exception ex) {
									}

									if (Tcpservice.Connected) {
										if (Tcpservice.blnSending
												&& Tcpservice.sendstring.length() >= 60) {
											String strSend = Tcpservice.sendstring;

											try {
												int index = Integer.parseInt(strSend
														.substring(16, 17));
												index++;
												if (index >= 10) {
													index = 0;
												}

												Tcpservice.GPSIndex = index;

												String strReport = "";
												if (Tcpservice.blnSending) {
													strReport += "傳送中.";
												}

												Tcpservice.Log(strReport + "修改流水編為:"
														+ String.valueOf(index));

												Tcpservice.sendstring = strSend
														.substring(0, 16)
														+ String.valueOf(index)
														+ strSend.substring(17);
												Tcpservice.Log("Oldsend:" + strSend);
												Tcpservice.Log("Newsend:"
														+ strSend.substring(0, 16)
														+ String.valueOf(index)
														+ strSend.substring(17));
											} catch (Exception ex) {

											}
										}

										// Stop the previous sender before starting a new one, so
										// only one SendCommand thread runs at a time.
										if (sendCommand != null) {
											sendCommand.SetStop(true);
											sendCommand = null;
										}

										sendCommand = new SendCommand(baseActivity);
										sendCommand.start();

										// While a command is sending, every action button is
										// disabled until a later status change re-enables it.
										if (!blnLogin) {
											btLogin.setEnabled(false);
										} else {
											txtStatus.setText("傳送");
											txtStatus.setTextColor(text_White);
											btMission.setEnabled(false);
											btList.setEnabled(false);
											btRest.setEnabled(false);
											btSearch.setEnabled(false);
											btLogout.setEnabled(false);
											btSOS.setEnabled(false);
										}
									} else {
										// When offline, only the button keys at characters 58 and
										// 59 that are listed here are moved to resendstring and
										// cleared. Any other key stays in sendstring.
										if (!Tcpservice.sendstring.equals("")
												&& (Tcpservice.sendstring.length() >= 60)) {
											String strBtnKey = Tcpservice.sendstring
													.substring(58, 60);
											if (strBtnKey.equals("AB")
													|| strBtnKey
															.equals("DA")
													|| strBtnKey
															.equals("DB")
													|| strBtnKey
															.equals("DC")
													|| strBtnKey
															.equals("DD")
													|| strBtnKey
															.equals("DE")
													|| strBtnKey
															.equals("JD")
													|| strBtnKey
															.equals("JF")) {
												Tcpservice
														.Log("disconnect sendstring : "
																+ Tcpservice.sendstring);
												Tcpservice.blnSending = false;
												Tcpservice.resendstring = Tcpservice.sendstring;
												Tcpservice.sendstring = "";
											}
										}
									}
									break;
								case 9:
									// OBD status notification
									String strOBDStatus = String.valueOf(msg.obj)
											.trim();
									AddOBDNotify(strOBDStatus);
									break;
								case 10:
									// ADP status notification
									String strADPStatus = String.valueOf(msg.obj)
											.trim();
									AddADPNotify(strADPStatus);
									break;
								case 11:
									// Update Map Btn
									if (blnLogin) {
										// A coordinate of "0" counts as unset, in addition to the
										// empty string.
										if (Tcpservice.CustLon.equals("")
												|| Tcpservice.CustLat.equals("")
												|| Tcpservice.CustLon.equals("0")
												|| Tcpservice.CustLat.equals("0")) {
											try {
												boolean blnNight = Helper
														.isNightMode();
												if (blnNight) {
													btMapview
															.setTextColor(text_Dark_Gray);
												} else {
													btMapview
															.setTextColor(text_Drak_Light_Gray);
												}
											} catch (Exception ex) {

											}
										} else {
											try {
												boolean blnNight = Helper
														.isNightMode();
												if (blnNight) {
													btMapview
															.setTextColor(text_Light_Gray);
												} else {
													btMapview.setTextColor(text_Black);
												}

											} catch (Exception ex) {

											}
										}

										if (Tcpservice.MapMode == 1) {
											btMapview.setText("GO");
										} else {
											btMapview.setText("地圖");
										}
									}
									break;
								case 13:
									// Alert
									PlaySound playSound = new PlaySound(
											baseActivity, R.raw.notify, null);
									playSound.start();
									String strText = String.valueOf(msg.obj);
									Intent intent = new Intent();
									intent.setClass(baseActivity,
											ReceiveMessage.class);
									// CLEAR_TOP reuses an open ReceiveMessage and closes the
									// activities above it.
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									Bundle bundleMsg = new Bundle();
									bundleMsg.putString("mode", "M0");
									bundleMsg.putString("message", strText);
									intent.putExtras(bundleMsg);
									startActivityForResult(intent, 0);
									break;
								case 14:
									MeterObj meterObj = (MeterObj) msg.obj;
									String strDistance = meterObj.getDistance();
									String strMoney = meterObj.getMoney();
									String strTime = meterObj.getTime();
									String strSpeed = meterObj.getSpeed();
									// A speed of "0" is shown as "0.0/h". Other values only get
									// "/h" appended.
									if (strSpeed.equals("0")) {
										strSpeed = "0.0";
									}
									strSpeed += "/h";

									// The main meter panel updates only in taxi state "4". The
									// dialog fields update whenever all three exist.
									if (Tcpservice.TaxiNow.equals("4")) {
										txtMeterMoneyTime.setText(strMoney + "\n"
												+ strTime);
										txtMeterDistanceSpeed.setText(strDistance
												+ "\n" + strSpeed);
									}

									if (txtDialogMoney != null
											&& txtDialogTime != null
											&& txtDialogDistance != null) {
										txtDialogMoney.setText(strMoney);
										txtDialogMoney.setVisibility(View.VISIBLE);
										txtDialogTime.setText(strTime);
										txtDialogTime.setVisibility(View.VISIBLE);
										txtDialogDistance.setText(strDistance);
										txtDialogDistance
												.setVisibility(View.VISIBLE);
									}
									break;
								case 15:
									AlertDialog.Builder obdBuilder = new AlertDialog.Builder(
											baseActivity);
									obdBuilder.setTitle("通知");
									obdBuilder.setMessage("車況統計已中斷,請重新啟動裝置。");
									obdBuilder.setPositiveButton("關閉", null);
									obdBuilder
											.setOnKeyListener(new DialogInterface.OnKeyListener() {
												// Returning true consumes every key, including Back,
												// so only the close button dismisses this dialog.
												public boolean onKey(
														DialogInterface dialog,
														int keyCode, KeyEvent event) {
													return true;
												}
											});

									// Dismiss any earlier warning first so repeated messages never
									// stack dialogs.
									if (obdDialog != null) {
										obdDialog.dismiss();
										obdDialog = null;
									}
									obdDialog = obdBuilder.show();
									obdDialog.setCanceledOnTouchOutside(false);
									break;
								case 16:
									// 有使用GPS模擬位置的程式
									Intent intentDev = new Intent(
											"android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
									startActivity(intentDev);
									ToastCustom("請關閉GPS模擬位置...");
									break;
								case 17:
									// Meter factor fare
									if (blnLogin) {
										if (Tcpservice.isMeterFactor) {
											String strTaxiNow = Tcpservice.TaxiNow;
											// The cast drops the fraction, so 12.9 becomes 12. A
											// negative distance leaves the text as it was.
											int intDistance = (int) Tcpservice.fPickupDistance;

											if (strTaxiNow.equals("4")) {
												if (intDistance >= 0) {
													CalMoney calMoney = new CalMoney(
															intDistance);
													if (calMoney.dMoney > 0) {
														// The fare is truncated, so a dMoney of 125.7 shows
														// "$125".
														String strMeterFactorMoney = "$"
																+ String.valueOf((int) calMoney.dMoney);

														if (!Tcpservice.strMTPCarGrade
																.equals("")) {
															strMeterFactorMoney += "\n"
																	+ Tcpservice.strMTPCarGrade;
														}

														txtMeterMoneyTime
																.setText(strMeterFactorMoney);
														txtMeterMoneyTime
																.setVisibility(View.VISIBLE);
													} else {
														txtMeterMoneyTime
																.setText("");
														txtMeterMoneyTime
																.setVisibility(View.GONE);
													}
												}
											} else {
												txtMeterMoneyTime.setText("");
												txtMeterMoneyTime
														.setVisibility(View.GONE);
											}
										} else {
											txtMeterMoneyTime.setText("");
											txtMeterMoneyTime
													.setVisibility(View.GONE);
										}
									}
									break;
								}
							} catch (Exception ex) {
								if (ex != null) {
									try {
										Tcpservice.LogI("Switch error",
												String.valueOf(msg.what));
										Tcpservice.Log("Handler error " + msg.what
												+ " " + ex.getMessage());
									} catch (Exception logEx) {
									}
								}
							}
						}// End Sync
					}
				};

				// View Deal
				ImageView imgView = new ImageView(baseActivity);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				imgView.setLayoutParams(lp);
				imgView.setBackgroundColor(Color.BLACK);
				// A black placeholder stays up until the init thread swaps in the login layout.
				setContentView(imgView);

				// blnLogin is static and can survive a previous instance, so it is reset before
				// the handler can see messages.
				blnLogin = false;

				// 启动初始化Thread

				Thread initThread = new Thread() {
					public void run() {
						try {
							Thread.sleep(3500);
						} catch (Exception e) {
						}

						// The handler was created on the UI thread, so setLoginLayout runs there
						// after the 3.5 s delay.
						handler.post(new Runnable() {
							public void run() {
								setLoginLayout();
							}
						});
					}
				};

				initThread.start();

				// Bundle传值
				Bundle bundle = getIntent().getExtras();

				// Start Main Service
				StartService(bundle);

				// 打开GPS硬体
				if (locationManager == null) {
					locationManager = (LocationManager) getSystemService(
							Context.LOCATION_SERVICE);
				}

				// GPS is switched on only when it is off and the helper reports that toggling is
				// possible.
				if (!locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					blnCanOpen = Helper
							.canToggleGPS(baseActivity);
					if (blnCanOpen) {
						Helper.turnGPSOn(baseActivity);
					}
				}
			}

		}

		// 設置解鎖
		blnScreenLock = false;
		// This is reached after a normal start and after the restart branch. The logged value is
		// density times 160, so 2.0 logs 320.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Tcpservice.LogE("DPI", String.valueOf((int) (metrics.density * 160)));
	}
}
