package com.torvavo.apk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.NetworkTraffic;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.apk.payment.PayQRCodeActivity;
import com.torvavo.apk.payment.TaiShiActivity;
import com.torvavo.apk.payment.TaxiPayActivity;
import com.torvavo.apk.payment.UDActivity;
import com.torvavo.helper.AppConfig;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ByteArrayBufferObj;
import com.torvavo.obj.MissionObj;
import com.torvavo.obj.NotifyValue;
import com.torvavo.thread.BluetoothADP;
import com.torvavo.thread.FTPDownload;
import com.torvavo.thread.FTPUpload;
import com.torvavo.thread.PlaySound;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@SuppressWarnings({ "deprecation"})
public class MainView extends BaseActivity
{
	public static Handler handler = null;

	public static boolean blnLogin = false;
	public static BluetoothADP BthADP = null;
	EditText editTaxiNo = null;
	Button btLogin = null;
	Button btMapview = null;
	Button btRest = null;
	Button btReservation = null;
	TextView txtMeterMoneyTime = null;
	TextView txtStatus = null;
	NotificationManager notificationManager = null;
	AlertDialog alertLoginError = null;
	boolean blnDayNightTemp = false;
	Calendar calCancel = null;
	Calendar calD2Time = null;

	private void Action(String strReadData)
	{
		try
		{
			String[] strBytes = strReadData.split("\r\n");
			int j = strBytes.length;
			for (int i = 0; i < j; i++)
			{
				String strRead = strBytes[i].trim();
				if (Tcpservice.blnGetIMEI && strRead.startsWith("act=getNewIMEI"))
				{
					Tcpservice.LogE("GetNewIMEI", strRead);

					String[] edit = strRead.split("\\^");
					String strAct = "";
					String strNewID = "";
					for (String s : edit)
					{
						String[] newedit = s.split("\\=");
						if (newedit.length >= 2)
						{
							String parameter = newedit[0];
							String value = newedit[1];

							if (parameter.equals("act"))
							{
								strAct = value;
							}
							else if (parameter.equals("newID"))
							{
								strNewID = value;
							}
						}
						if (strAct.equals("getNewIMEI"))
						{
							if (!strNewID.equals(""))
							{
								SharedPreferences spTaxiKing = getSharedPreferences("TaxiKing", MODE_PRIVATE);
								SharedPreferences.Editor editor = spTaxiKing.edit();
								editor.putString("IMEI", strNewID);
								editor.apply();
							}
						}
					}
					// 收到新IMEI後不再處理其餘資料
					break;
				}
				if (strRead == null || strRead.equals("") || strRead.length() <= 0)
				{
					continue;
				}

				Tcpservice.Log("接收:" + strRead + "(" + new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + ")");
				if (strRead.equals("$1"))
				{
					String strAck = "%A" + "\r\n";
					Tcpservice.sendOutputStream(Tcpservice.ClientSocket.getOutputStream(), strAck.getBytes());
					continue;
				}
				if (strRead.substring(0, 1).equals("$"))
				{ // 執行動作
					String strRecvChk = "%" + strRead.substring(1, 2) + "\r\n";
					Tcpservice.sendOutputStream(Tcpservice.ClientSocket.getOutputStream(), strRecvChk.getBytes());

					if (strRead.substring(2, 4).equals("RE"))
					{ // 重新載入設定
						AppConfig.LoadValues(baseActivity);
					}
					else if (strRead.substring(2, 4).equals("RB"))
					{ // 關閉程式
						Tcpservice.sendstring = "";
						AppExit();
					}
					else if (strRead.substring(2, 4).equals("TO"))
					{ // 更新暫停時間0
						Tcpservice.ResumeTime0 = Integer.valueOf(strRead.substring(4, 7));
						AppConfig.SaveValues(baseActivity);
					}
					else if (strRead.substring(2, 4).equals("TA"))
					{ // 更新暫停時間1
						Tcpservice.ResumeTime1 = Integer.valueOf(strRead.substring(4, 7));
						AppConfig.SaveValues(baseActivity);
					}
					else if (strRead.substring(2, 4).equals("TB"))
					{ // 更新暫停時間2
						Tcpservice.ResumeTime2 = Integer.valueOf(strRead.substring(4, 7));
						AppConfig.SaveValues(baseActivity);
					}
					else if (strRead.substring(2, 4).equals("TC"))
					{ // 更新暫停時間3
						Tcpservice.ResumeTime3 = Integer.valueOf(strRead.substring(4, 7));
						AppConfig.SaveValues(baseActivity);
					}
					else if (strRead.substring(2, 4).equals("TD"))
					{ // 更新暫停時間4
						Tcpservice.ResumeTime4 = Integer.valueOf(strRead.substring(4, 7));
						AppConfig.SaveValues(baseActivity);
					}
					else if (strRead.substring(2, 4).equals("TE"))
					{ // 更新暫停時間5
						Tcpservice.ResumeTime5 = Integer.valueOf(strRead.substring(4, 7));
						AppConfig.SaveValues(baseActivity);
					}
					else if (strRead.substring(2, 4).equals("TF"))
					{ // 更新暫停時間6
						Tcpservice.ResumeTime6 = Integer.valueOf(strRead.substring(4, 7));
						AppConfig.SaveValues(baseActivity);
					}
					else if (strRead.substring(2, 4).equals("TG"))
					{ // 更新暫停時間7
						Tcpservice.ResumeTime7 = Integer.valueOf(strRead.substring(4, 7));
						AppConfig.SaveValues(baseActivity);
					}
					else if (strRead.substring(2, 4).equals("TH"))
					{ // 更新暫停時間8
						Tcpservice.ResumeTime8 = Integer.valueOf(strRead.substring(4, 7));
						AppConfig.SaveValues(baseActivity);
					}
					else if (strRead.substring(2, 4).equals("TI"))
					{ // 更新暫停時間9
						Tcpservice.ResumeTime9 = Integer.valueOf(strRead.substring(4, 7));
						AppConfig.SaveValues(baseActivity);
					}
					else if (strRead.substring(2, 4).equals("TJ"))
					{ // 更新回報時間
						Tcpservice.SystemReportTime = Integer.valueOf(strRead.substring(4, 7));
					}
					else if (strRead.substring(2, 4).equals("TK"))
					{ // 更新連線檢查時間
						Tcpservice.ConnectCheckTime = Integer.valueOf(strRead.substring(4, 7));
						AppConfig.SaveValues(baseActivity);
					}
					else if (strRead.substring(2, 4).equals("IO"))
					{ // 更新IP
						Tcpservice.IP = strRead.substring(4, 21);
						AppConfig.SaveValues(baseActivity);
					}
					else if (strRead.substring(2, 4).equals("IA"))
					{ // 更新IP2
						Tcpservice.IP2 = strRead.substring(4, 21);
						AppConfig.SaveValues(baseActivity);
					}
					else if (strRead.substring(2, 4).equals("IB"))
					{ // 更新IP3
						Tcpservice.IP3 = strRead.substring(4, 21);
						AppConfig.SaveValues(baseActivity);
					}
					else if (strRead.substring(2, 4).equals("IC"))
					{ // 更新IP4
						Tcpservice.IP4 = strRead.substring(4, 21);
						AppConfig.SaveValues(baseActivity);
					}
					else if (strRead.substring(2, 4).equals("RT"))
					{ // 更新重送次數
						Tcpservice.ReSendTimes = Integer.valueOf(strRead.substring(4, 6));
						AppConfig.SaveValues(baseActivity);
					}
					else if (strRead.substring(2, 4).equals("FU"))
					{ // 上傳檔案到伺服器
						String strFileMode = strRead.substring(4, 5);
						String strServerIP = strRead.substring(5, 17);
						String strPassWord = strRead.substring(17, 25);

						String strFileMD5 = strRead.substring(25, 39);
						String strFileName = "";

						int ip1 = Integer.parseInt(strServerIP.substring(0, 3));
						int ip2 = Integer.parseInt(strServerIP.substring(3, 6));
						int ip3 = Integer.parseInt(strServerIP.substring(6, 9));
						int ip4 = Integer.parseInt(strServerIP.substring(9, 12));
						strServerIP = String.valueOf(ip1) + "." + String.valueOf(ip2) + "." + String.valueOf(ip3) + "." + String.valueOf(ip4);
						if (!strFileMode.equals("C"))
						{
							strFileName = strRead.substring(39).trim();
						}
						Activity activity = baseActivity;
						new FTPUpload(activity,strServerIP,"taxiFTP",strPassWord,strFileMode,strFileName,strFileMD5).start();
					}
					else if (strRead.substring(2, 4).equals("FD"))
					{ // 下載檔案到裝置
						String strServerIP = strRead.substring(4, 16);
						String strPassWord = strRead.substring(16, 24);

						String strFileMD5 = strRead.substring(24, 38);
						String strFileName = strRead.substring(38).trim();
						int ip1 = Integer.parseInt(strServerIP.substring(0, 3));
						int ip2 = Integer.parseInt(strServerIP.substring(3, 6));
						int ip3 = Integer.parseInt(strServerIP.substring(6, 9));
						int ip4 = Integer.parseInt(strServerIP.substring(9, 12));
						strServerIP = String.valueOf(ip1) + "." + String.valueOf(ip2) + "." + String.valueOf(ip3) + "." + String.valueOf(ip4);
						Activity activity = baseActivity;
						new FTPDownload(activity,strServerIP,"taxiFTP",strPassWord,strFileMD5,strFileName).start();
					}
					else if(strRead.substring(2, 5).equals("APN"))
					{ // 更新APN
						Tcpservice.APN = strRead.substring(5).trim();
						AppConfig.SaveValues(baseActivity);
					}
					else if(strRead.substring(2, 5).equals("OBD"))
					{ // 啟動/停止OBD Monitor
						String strOBDSwitch = strRead.substring(5,6);
						Intent intentOBD = new Intent();
						if(strOBDSwitch.equals("0"))
						{
							intentOBD.setAction(Tcpservice.OBD_STOP);
							if(notificationManager!=null)
							{
								notificationManager.cancel(NotifyValue.OBD_FLAG);
							}
						}
						else
						{
							intentOBD.setAction(Tcpservice.OBD_START);
						}
						MainView.this.sendBroadcast(intentOBD);
					}
					continue;
				}
				if (!Tcpservice.Connected)
				{ // 尚未連線
					if (strRead.equals("0"))
					{ // 連線成功.
						if (!blnLogin)
						{
							if (alertLoginError != null)
							{
								alertLoginError.dismiss();
								alertLoginError = null;
							}
							btLogin.setEnabled(true);
							Toast.makeText(baseActivity, "連線成功", Toast.LENGTH_SHORT).show();
						}

						Tcpservice.Connected = true;

						Tcpservice.blnSending = false;

						if (Tcpservice.resendstring != null && !Tcpservice.resendstring.equals("") && Tcpservice.SendFaliedTimes < 2)
						{
							String strResendstring = Tcpservice.resendstring;

							if (strResendstring.length() >= 60)
							{
								String strBtnkey = strResendstring.substring(58, 60);
								Tcpservice.Log("Key:" + strBtnkey + ",Resendstring:" + strResendstring);
								if (!strBtnkey.equals("00"))
								{ // 前次傳送有按鍵
									try
									{
										Tcpservice.sendstring = strResendstring;
										int index = Integer.parseInt(Tcpservice.resendstring.substring(16, 17));
										Tcpservice.GPSIndex = index;
										Tcpservice.Log("重送訊息,修改流水編為:" + String.valueOf(index));
										Tcpservice.SendFaliedTimes += 1;
										handler.sendEmptyMessage(8);
									}
									catch (Exception ex)
									{
									}
								}
							}
						}
						else
						{
							if (Tcpservice.SendFaliedTimes >= 2)
							{
								Tcpservice.Log("ResendTimes > 2");
							}
							Tcpservice.SendFaliedTimes = 0;

							Tcpservice.calReport = Calendar.getInstance();
							Tcpservice.calReport.add(Calendar.SECOND, Tcpservice.MaxReportTime * -1);
						}
						Tcpservice.resendstring = "";
					}
					else if (strRead.equals("1"))
					{ // 不允許連線
						if (blnLogin)
						{
							Logout();
						}
						Intent TCP_SERVICE = new Intent(baseActivity, Tcpservice.class);
						stopService(TCP_SERVICE);
						if (alertLoginError != null)
						{
							alertLoginError.dismiss();
							alertLoginError = null;
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);

						String strMessage = "無法使用\r\n【" + Tcpservice.IMEI.substring(1) + "】不允許連線，請先建檔";
						if (Tcpservice.blnInputFleetCode)
						{
							SharedPreferences spTaxiKing = getSharedPreferences("TaxiKing", MODE_PRIVATE);
							spTaxiKing.edit().remove("FleetCode").commit();

							builder.setPositiveButton("關閉程式", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int arg1)
								{
									dialog.dismiss();
									AppExit();
								}
							});
						}
						else
						{
							strMessage = "【" + Tcpservice.IMEI.substring(1) + "】不允許連線，請先建檔後重試或按確定後進行系統設定.";
							builder.setPositiveButton("重試", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int arg1)
								{
									dialog.dismiss();
									StartService(null);
								}
							});
						}

						builder.setTitle("錯誤");
						builder.setMessage(strMessage);
						builder.setNegativeButton("確定", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
						alertLoginError = builder.show();
						alertLoginError.setCanceledOnTouchOutside(false);
						alertLoginError.setOnKeyListener(new DialogInterface.OnKeyListener()
						{
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
							{
								return true; // 攔截所有按鍵
							}
						});
					}
					continue;
				}
				if (strRead.equals("C") || strRead.equals("E"))
				{
					Tcpservice.Log("傳送格式錯誤." + Tcpservice.sendstring);
					Tcpservice.sendstring = "";
					Tcpservice.blnSending = false;
					continue;
				}
				if (strRead.equals("L"))
				{
					try
					{
						if (Tcpservice.strGPSAccuracy.equals("") && Tcpservice.strGPSTime.equals(""))
						{
							Tcpservice.Log("傳送經緯度成功");
						}
						else
						{
							Tcpservice.Log("GPS時間:" + Tcpservice.strGPSTime + "  誤差:" + Tcpservice.strGPSAccuracy);
							Tcpservice.strGPSAccuracy = "";
							Tcpservice.strGPSTime = "";
						}
					}
					catch (Exception ex)
					{
					}
					Intent intentOBD_Clear = new Intent();
					intentOBD_Clear.setAction(Tcpservice.OBD_CLEAR);
					MainView.this.sendBroadcast(intentOBD_Clear);
					continue;
				}
				if (strRead.equals(String.valueOf(Tcpservice.GPSIndex)) && !Tcpservice.sendstring.equals(""))
				{ // 檢查接收之流水編與傳送之流水編一致
					String strBtnKey = Tcpservice.sendstring.substring(58, 60);
					if (blnLogin)
					{
						try
						{
							int intBtnKey = Integer.parseInt(strBtnKey);
							if (intBtnKey < 30 && intBtnKey > 0)
							{
								String[] strReportArray = Tcpservice.Reportstring.split(",");
								String strMessage = "伺服器已收到>" + strReportArray[intBtnKey - 1] + "<";
								Toast.makeText(baseActivity, strMessage, Toast.LENGTH_SHORT).show();
							}
						}
						catch (Exception ex)
						{
						}

						if (!strBtnKey.equals("00"))
						{
							Tcpservice.SendFaliedTimes = 0;
						}
						if (strBtnKey.equals("AO"))
						{
							setActualTaxiFee();
							Tcpservice.fPickupDistance = 0f;
							Tcpservice.fPickupDistanceFromSpeed = 0f;
							Tcpservice.calPickup = null;
							Tcpservice.TaxiNow = "0";
							Tcpservice.TaxiOrder = "0";
							Tcpservice.MissionOrderID = "";
							Tcpservice.MissionType = "";
							Tcpservice.MissionMessage = "";
							Tcpservice.CustLat = "";
							Tcpservice.CustLon = "";
							Tcpservice.Resumetime = Tcpservice.ResumeTime0;
							Tcpservice.MissionFileName = "";
							SharedPreferences settings = getSharedPreferences("MyOrder", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.clear();
							editor.apply();

							if (handler != null)
							{
								handler.removeCallbacks(InsertStation);
							}
							txtMeterMoneyTime.setVisibility(View.GONE);

							Tcpservice.strMTPCarGrade = "";
							Tcpservice.dTaxiBasicFee = 0d;
							Tcpservice.dTaxiBasicDistance = 0d;
							Tcpservice.dTaxiUnitFee = 0d;
							Tcpservice.dTaxiUnitDistance = 0d;
							Tcpservice.dTaxiFeeTopFactor = 0d;
							Tcpservice.dTaxiFeeBottomFactor = 0d;
							Tcpservice.dCallTaxiFee = 0d;
							Tcpservice.intExtraDispatchTimes = 0;
							Tcpservice.intDispatchInterval = 0;
							Tcpservice.DestAddr = "";
							Tcpservice.DestLatLng = "";
						}
						else if (strBtnKey.equals("AA") || strBtnKey.equals("AG"))
						{
							Tcpservice.Resumetime = Tcpservice.ResumeTime1;
							Tcpservice.CustLat = "";
							Tcpservice.CustLon = "";
						}
						else if (strBtnKey.equals("AB"))
						{
							if (!Tcpservice.TaxiNow.equals("0") && !Tcpservice.TaxiNow.equals("1") && !Tcpservice.TaxiNow.equals("5"))
							{ // 提醒尚有背娃娃任務
								if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
								{ // SD卡已掛入
									File SDCardpath = Environment.getExternalStorageDirectory();
									String strSDPath = SDCardpath.getAbsolutePath();
									if(!Tcpservice.strExternalFilesDir.equals(""))
									{
										strSDPath = Tcpservice.strExternalFilesDir;
									}
									File Prepare_OrderFile = new File(strSDPath + Tcpservice.SDPath + Tcpservice.Prepare_Order_Dir);
									if (Prepare_OrderFile.exists() && Prepare_OrderFile.listFiles().length > 0)
									{
										String strLen = String.valueOf(Prepare_OrderFile.listFiles().length);
										ToastCustom("注意!尚有" + strLen + "筆背娃娃任務未執行");
									}
								}
							}
							else
							{ // 進入狀態2
								try
								{
									Tcpservice.LogE("Length", String.valueOf(Tcpservice.sendstring.length()));
									if(Tcpservice.sendstring.length()>=79)
									{
										String strBtnText = Tcpservice.sendstring.substring(77,79);
										int iOrderNowMin = Integer.parseInt(strBtnText);
										if(Tcpservice.StationOrderDefault < iOrderNowMin)
										{
											Tcpservice.CallMin = iOrderNowMin;
										}
									}
								}
								catch (Exception ex)
								{
								}
								Tcpservice.TaxiNow = "2";

								calCancel = null;
								Tcpservice.Resumetime = Tcpservice.ResumeTime2;
								if (!Tcpservice.ServationMissionMessage.equals("") && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
								{
									File SDCardpath = Environment.getExternalStorageDirectory();
									String strSDPath = SDCardpath.getAbsolutePath();

									if(!Tcpservice.strExternalFilesDir.equals(""))
									{
										strSDPath = Tcpservice.strExternalFilesDir;
									}

									File ServationFile = new File(strSDPath + Tcpservice.SDPath + Tcpservice.Reservation_Case_Dir + Tcpservice.ServatioOrderFileName);
									if (ServationFile.exists())
									{
										ServationFile.delete();
										Tcpservice.MissionMessage = Tcpservice.ServationMissionMessage;
										Tcpservice.TaxiOrder = Tcpservice.ServationTaxiOrder;
										Tcpservice.MissionOrderID = Tcpservice.ServationMissionOrderID;
										Tcpservice.CustLat = Tcpservice.ServationCustLat;
										Tcpservice.CustLon = Tcpservice.ServationCustLon;
										Tcpservice.ServationMissionMessage = "";
										Tcpservice.ServationTaxiOrder = "";
										Tcpservice.ServationMissionOrderID = "";
										Tcpservice.ServationCustLat = "";
										Tcpservice.ServationCustLon = "";
										Tcpservice.ServatioOrderFileName = "";
										File History_DirFile = new File(strSDPath + Tcpservice.SDPath + Tcpservice.History_Order_Dir);
										if (!History_DirFile.exists())
										{
											History_DirFile.mkdirs();
										}
										String MissionFileName = new SimpleDateFormat("yyyy").format(new Date()).substring(0, 2) + (Tcpservice.TaxiOrder + Tcpservice.MissionOrderID).substring(1, 13);
										Tcpservice.MissionFileName = MissionFileName;
										try
										{
											FileOutputStream fos_HistoryMessage = new FileOutputStream(strSDPath + Tcpservice.SDPath + Tcpservice.History_Order_Dir + Tcpservice.MissionFileName, false);

											String Filemessage = Tcpservice.MissionMessage + "\t" + Tcpservice.TaxiOrder + Tcpservice.MissionOrderID;
											fos_HistoryMessage.write(Filemessage.getBytes());
											fos_HistoryMessage.flush();
											fos_HistoryMessage.close();
										}
										catch (Exception ex)
										{
										}
										Helper.DeleteFile(History_DirFile, Tcpservice.OrderMax);
									}
								}

								if (Tcpservice.isAutoNavi && !Tcpservice.CustLon.equals("") && !Tcpservice.CustLat.equals("") && !Tcpservice.CustLon.equals("0") && !Tcpservice.CustLat.equals("0"))
								{
									if (Tcpservice.MapMode == 1)
									{ // Papago
										PaPaGoCommand();
									}
									else
									{ // Google Map
										GoogleNavi(btMapview);
									}
								}
								SharedPreferences sharedPreferences = getSharedPreferences(NetworkTraffic.Network_Traffic_Name, MODE_PRIVATE);
								int iForwardMins = sharedPreferences.getInt("ForwardMissionMins", 60);
								if (iForwardMins > 0)
								{ // 記錄任務資訊
									long lD2Time = 0;
									if (calD2Time != null)
									{
										lD2Time = calD2Time.getTimeInMillis();
									}
									else
									{
										lD2Time = Calendar.getInstance().getTimeInMillis();
									}
									long lForwardTime = Calendar.getInstance().getTimeInMillis();
									String strMisssionMessage = Tcpservice.MissionMessage;
									String strMissionOrderID = Tcpservice.TaxiOrder + Tcpservice.MissionOrderID;
									String strLat = Tcpservice.CustLat;
									String strLon = Tcpservice.CustLon;

									SharedPreferences settings = getSharedPreferences("MyOrder", MODE_PRIVATE);
									SharedPreferences.Editor editor = settings.edit();
									editor.clear();
									editor.apply();

									editor.putLong("D2Time", lD2Time);
									editor.putLong("ForwardTime", lForwardTime);
									editor.putString("MissionFileName", Tcpservice.MissionFileName);
									editor.putString("MisssionMessage", strMisssionMessage);
									editor.putString("MissionOrderID", strMissionOrderID);
									editor.putString("CustLat", strLat);
									editor.putString("CustLon", strLon);

									if (!strMissionOrderID.startsWith("3") && !strMissionOrderID.startsWith("4"))
									{
										SharedPreferences spTaxiKing = getSharedPreferences("TaxiKing", MODE_PRIVATE);
										String strStationName = spTaxiKing.getString("StationName", "");

										if(!strStationName.equals(""))
										{
											editor.putString("StationName", strStationName);
										}
									}

									editor.apply();

									if (handler != null)
									{
										handler.removeCallbacks(InsertStation);
									}
								}

								AddMiniaddress();
							}
						}
						else if (strBtnKey.equals("AC"))
						{
							Tcpservice.TaxiNow = "3";
							Tcpservice.CustLat = "";
							Tcpservice.CustLon = "";
							Tcpservice.Resumetime = Tcpservice.ResumeTime3;
						}
						else if (strBtnKey.equals("AD"))
						{
							Tcpservice.fPickupDistance = 0f;
							Tcpservice.fPickupDistanceFromSpeed = 0f;
							Tcpservice.calPickup = Calendar.getInstance();
							Tcpservice.TaxiNow = "4";
							Tcpservice.Resumetime = Tcpservice.ResumeTime4;
							Tcpservice.CustLat = "";
							Tcpservice.CustLon = "";
							btRest.setTag(null);
							SharedPreferences settings = getSharedPreferences("MyOrder", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putLong("Distance", (int) Tcpservice.fPickupDistance);
							editor.putLong("DistanceFromSpeed", (int) Tcpservice.fPickupDistanceFromSpeed);
							editor.putLong("PickUpTime", Tcpservice.calPickup.getTimeInMillis());

							editor.apply();

							Tcpservice.strMTPCarGrade = "";
							Tcpservice.dTaxiBasicFee = 0d;
							Tcpservice.dTaxiBasicDistance = 0d;
							Tcpservice.dTaxiUnitFee = 0d;
							Tcpservice.dTaxiUnitDistance = 0d;
							Tcpservice.dTaxiFeeTopFactor = 0d;
							Tcpservice.dTaxiFeeBottomFactor = 0d;
							Tcpservice.dCallTaxiFee = 0d;
							Tcpservice.intExtraDispatchTimes = 0;
							Tcpservice.intDispatchInterval = 0;
							Tcpservice.DestAddr = "";
							Tcpservice.DestLatLng = "";
						}
						else if (strBtnKey.equals("AI"))
						{ // 執行最早之背娃娃任務
							setActualTaxiFee();

							if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
							{ // SD卡已掛入
								File SDCardpath = Environment.getExternalStorageDirectory();
								String strSDPath = SDCardpath.getAbsolutePath();
								if(!Tcpservice.strExternalFilesDir.equals(""))
								{
									strSDPath = Tcpservice.strExternalFilesDir;
								}
								File Prepare_OrderFile = new File(strSDPath + Tcpservice.SDPath + Tcpservice.Prepare_Order_Dir);
								if (!Prepare_OrderFile.exists())
								{
									Prepare_OrderFile.mkdirs();
								}
								if (Prepare_OrderFile.listFiles().length > 0)
								{ // 目錄中至少有1個檔案
									List<File> listFile = new ArrayList<File>();
									for (File file : Prepare_OrderFile.listFiles())
									{
										listFile.add(file);
									}
									Collections.sort(listFile);
									Collections.reverse(listFile);

									if (listFile.size() > 0)
									{
										int intLast = listFile.size() - 1;
										File file = listFile.get(intLast);

										if (file.exists())
										{
											FileInputStream fis_PreMessage = new FileInputStream(file);
											ByteArrayBufferObj baops = new ByteArrayBufferObj(0);
											while (true)
											{
												byte[] Pmessage = new byte[1024];
												int Plen = fis_PreMessage.read(Pmessage);
												if (Plen == -1)
												{
													break;
												}
												baops.append(Pmessage, 0, Plen);
											}
											fis_PreMessage.close();
											File lastFile = listFile.get(intLast);
											if (lastFile.exists())
											{
												lastFile.delete();
											}
											String PreMessage = new String(baops.toByteArray());

											int MissionType = Integer.parseInt(PreMessage.substring(19, 20));
											String strMissionLon = "";
											String strMissionLat = "";
											String strMissionType = PreMessage.substring(20, MissionType + 20);
											String strAddress;
											int intIndex = PreMessage.indexOf("\t");
											if (intIndex == -1)
											{
												strAddress = PreMessage.substring(MissionType + 20).trim();
											}
											else
											{
												strAddress = PreMessage.substring(MissionType + 20, intIndex);
												String strCustPoint = PreMessage.substring(intIndex + 1);
												if (strCustPoint.indexOf(",") != -1)
												{
													String[] strArray = strCustPoint.split(",");
													if (strArray.length >= 2)
													{
														strMissionLon = strArray[0];
														strMissionLat = strArray[1];
													}
												}
											}
											Tcpservice.LogE("Type", strMissionType);
											SharedPreferences settings = getSharedPreferences("MyOrder", MODE_PRIVATE);
											SharedPreferences.Editor editor = settings.edit();
											editor.clear();
											editor.apply();
											if (handler != null)
											{
												handler.removeCallbacks(InsertStation);
											}
											ToastCustom("注意!已執行背娃娃任務\n請立即前往載客");
											Tcpservice.TaxiNow = "2";
											calCancel = null;
											Tcpservice.Resumetime = Tcpservice.ResumeTime2;
											String strMissionOrderID = PreMessage.substring(4, 19);
											Tcpservice.MissionType = strMissionType;
											Tcpservice.MissionMessage = strAddress;
											Tcpservice.TaxiOrder = strMissionOrderID.substring(0, 1);
											Tcpservice.MissionOrderID = strMissionOrderID.substring(1, 15);
											if (!strMissionLon.equals("") && !strMissionLat.equals("") && !strMissionLon.equals("0") && !strMissionLat.equals("0"))
											{
												Tcpservice.CustLon = strMissionLon;
												Tcpservice.CustLat = strMissionLat;
											}
											if (BthADP == null || !(BthADP.getSocket() != null && BthADP.blnConnected && !Tcpservice.ADPAddress.equals("") && Tcpservice.isShowReang))
											{
												PlaySound m_Sound = new PlaySound(baseActivity, R.raw.notify, null);
												m_Sound.start();
												AddMiniaddress();
											}
											String Year = new SimpleDateFormat("yyyy").format(new Date()).substring(0, 2);
											Tcpservice.MissionFileName = Year + strMissionOrderID.substring(1, 13);
											Calendar calNow = Calendar.getInstance();
											if (calD2Time != null)
											{
												editor.putLong("D2Time", calD2Time.getTimeInMillis());
											}
											else
											{
												editor.putLong("D2Time", calNow.getTimeInMillis());
											}
											editor.putLong("ForwardTime", calNow.getTimeInMillis());
											editor.putString("MissionFileName", Tcpservice.MissionFileName);
											editor.putString("MisssionMessage", strAddress);
											editor.putString("MissionOrderID", strMissionOrderID);
											editor.putString("CustLat", strMissionLat);
											editor.putString("CustLon", strMissionLon);
											editor.apply();
											File History_DirFile = new File(strSDPath + Tcpservice.SDPath + Tcpservice.History_Order_Dir);
											if (!History_DirFile.exists())
											{
												History_DirFile.mkdirs();
											}
											FileOutputStream fos_HistoryMessage = new FileOutputStream(strSDPath + Tcpservice.SDPath + Tcpservice.History_Order_Dir + Tcpservice.MissionFileName, false);
											String strTitle = "";
											if (MissionType != 0)
											{
												strTitle = PreMessage.substring(20, MissionType + 20);
											}
											String Filemessage = strTitle.trim() + strAddress + "\t" + strMissionOrderID;
											fos_HistoryMessage.write(Filemessage.getBytes());
											fos_HistoryMessage.flush();
											fos_HistoryMessage.close();
											Helper.DeleteFile(History_DirFile, Tcpservice.OrderMax);
										}
									}
								}
							}
						}
						else if (strBtnKey.equals("AE"))
						{
							Tcpservice.TaxiNow = "5";
							Tcpservice.TaxiOrder = "0";
							Tcpservice.MissionOrderID = "";
							Tcpservice.MissionType = "";
							Tcpservice.MissionMessage = "";
							Tcpservice.CustLat = "";
							Tcpservice.CustLon = "";
							Tcpservice.Resumetime = Tcpservice.ResumeTime5;
						}
						else if (strBtnKey.equals("LO"))
						{ // 司機登出
							Logout();
						}
						else if (strBtnKey.equals("DA"))
						{
							Tcpservice.CallMin = 0;
							if (Tcpservice.sendstring.length() >= 79)
							{
								try
								{
									Tcpservice.CallMin = Integer.valueOf(Tcpservice.sendstring.substring(61, 64));
									Tcpservice.D1OrderID = Tcpservice.sendstring.substring(64, 79);
									Tcpservice.D1Status = Tcpservice.TaxiNow;
								}
								catch (Exception ex)
								{
								}
							}
							Tcpservice.calCallDispatch = Calendar.getInstance();
						}
						else if (strBtnKey.equals("DB"))
						{
							Tcpservice.CallMin = 0;
							if (Tcpservice.sendstring.length() >= 79)
							{
								try
								{
									Tcpservice.D1OrderID = Tcpservice.sendstring.substring(61, 76);
									Tcpservice.CallMin = Integer.parseInt(Tcpservice.sendstring.substring(76, 79));
									Tcpservice.D1Status = Tcpservice.TaxiNow;
								}
								catch (Exception ex)
								{
								}
							}
							Tcpservice.calCallDispatch = Calendar.getInstance();
						}
						else if(strBtnKey.equals("GM"))
						{
							btRest.setVisibility(View.INVISIBLE);
							String strOrderID = Tcpservice.TaxiOrder + Tcpservice.MissionOrderID;
							btRest.setTag(strOrderID);
						}
						else if (strBtnKey.equals("JB") || strBtnKey.equals("JZ"))
						{ // 駕駛取消
							if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
							{ // SD卡已掛入
								File SDCardpath = Environment.getExternalStorageDirectory();
								String strSDPath = SDCardpath.getAbsolutePath();
								if(!Tcpservice.strExternalFilesDir.equals(""))
								{
									strSDPath = Tcpservice.strExternalFilesDir;
								}
								File FindFile = new File(strSDPath + Tcpservice.SDPath + Tcpservice.History_Order_Dir + Tcpservice.MissionFileName);
								try
								{
									if (FindFile.exists())
									{
										FileInputStream fis_HistoryMessage = new FileInputStream(FindFile);
										ByteArrayBufferObj baops = new ByteArrayBufferObj(0);
										while (true)
										{
											byte[] Pmessage = new byte[1024];
											int Plen = fis_HistoryMessage.read(Pmessage);
											if (Plen == -1)
											{
												break;
											}
											baops.append(Pmessage, 0, Plen);
										}
										fis_HistoryMessage.close();
										String strHistoryMessage = new String(baops.toByteArray());
										baops.clear();
										FileOutputStream fos_HistoryMessage = new FileOutputStream(FindFile, false);
										if (strBtnKey.equals("JZ"))
										{
											strHistoryMessage = "(駕駛取消)(不回頭)" + strHistoryMessage;
										}
										else
										{
											strHistoryMessage = "(駕駛取消)" + strHistoryMessage;
										}
										fos_HistoryMessage.write(strHistoryMessage.getBytes());
										fos_HistoryMessage.flush();
										fos_HistoryMessage.close();
									}
								}
								catch (Exception ex)
								{
									Tcpservice.Log("駕駛取消 error:" + ex.getMessage());
								}
							}

							int intDriverCancelBackToStationMins = Tcpservice.intDriverCancelBackToStationMins;
							Tcpservice.LogE("BackToStation", String.valueOf(intDriverCancelBackToStationMins));
							if( intDriverCancelBackToStationMins>0 && intDriverCancelBackToStationMins>0)
							{
								SharedPreferences settings = getSharedPreferences("MyOrder", MODE_PRIVATE);
								String strStationName = settings.getString("StationName", "");
								long lngDriverCancelTime = settings.getLong("DriverCancel", 0);
								SharedPreferences.Editor editor = settings.edit();
								editor.clear();

								long lngInterval = Math.abs(Calendar.getInstance().getTimeInMillis() - lngDriverCancelTime);
								if (!strStationName.equals("") && lngInterval < intDriverCancelBackToStationMins * 60 * 1000 )
								{
									int intMin = Tcpservice.intBackToStationMins;
									Calendar calendar = Calendar.getInstance();
									calendar.add(Calendar.MINUTE, intMin);
									Tcpservice.LogE("", new SimpleDateFormat("MM dd  HH:mm:ss").format(calendar.getTime()));
									lngDriverCancelTime = calendar.getTimeInMillis();
									editor.putString("StationName", strStationName);
									editor.putLong("DriverCancel_BackStation",lngDriverCancelTime);
								}

								editor.apply();
							}

							Tcpservice.TaxiNow = "0";
							Tcpservice.TaxiOrder = "0";
							Tcpservice.MissionOrderID = "";
							Tcpservice.MissionType = "";
							Tcpservice.MissionMessage = "";
							Tcpservice.CustLat = "";
							Tcpservice.CustLon = "";
							Tcpservice.Resumetime = Tcpservice.ResumeTime0;
							Tcpservice.MissionFileName = "";
							Tcpservice.calReport = Calendar.getInstance();
							Tcpservice.calReport.add(Calendar.SECOND, Tcpservice.MaxReportTime * -1);
						}
						else if(strBtnKey.equals("JC"))
						{ // 空車時自動送出最早之背娃娃任務
							Runnable o = new Runnable()
							{
								public void run()
								{
									if(Tcpservice.TaxiNow.equals("0") && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
									{
										File SDCardpath = Environment.getExternalStorageDirectory();
										String strSDPath = SDCardpath.getAbsolutePath();

										if(!Tcpservice.strExternalFilesDir.equals(""))
										{
											strSDPath = Tcpservice.strExternalFilesDir;
										}

										File Prepare_OrderFile = new File(strSDPath + Tcpservice.SDPath + Tcpservice.Prepare_Order_Dir);
										if (!Prepare_OrderFile.exists())
										{
											Prepare_OrderFile.mkdirs();
										}

										List<File> listFile = new ArrayList<File>();
										for (File file : Prepare_OrderFile.listFiles())
										{
											listFile.add(file);
										}
										Collections.sort(listFile);
										Collections.reverse(listFile);

										if (listFile.size() > 0)
										{
											int i2 = listFile.size() - 1;
											File file = listFile.get(i2);
											String PrepareOrderID = "000000000000000";

											try
											{
												FileInputStream fis_PreMessage = new FileInputStream(file);
												ByteArrayBufferObj baops = new ByteArrayBufferObj(0);
												while (true)
												{
													byte[] Pmessage = new byte[1024];
													int Plen = fis_PreMessage.read(Pmessage);
													if (Plen == -1)
													{
														break;
													}
													baops.append(Pmessage, 0, Plen);
												}
												fis_PreMessage.close();
												PrepareOrderID = new String(baops.toByteArray()).substring(4, 19);
											}
											catch (Exception ex)
											{
											}
											try
											{
												if (ReceiveMessage.handler != null)
												{
													ReceiveMessage.handler.sendEmptyMessage(0);
												}
											}
											catch (Exception ex)
											{
											}

											Date Now = new Date();
											String sendstring = Tcpservice.IMEI;
											sendstring += Tcpservice.GPSIndex;
											sendstring += Tcpservice.GPSvalid;
											sendstring += new SimpleDateFormat("ddMMyy").format(Now);
											sendstring += new SimpleDateFormat("HHmmss").format(Now);

											sendstring += Tcpservice.Lat;
											sendstring += Tcpservice.Lon;

											sendstring += Tcpservice.GPSHorn;
											sendstring += Tcpservice.GPSSpeed;

											String ssecond = new SimpleDateFormat("ss").format(Now).substring(1);
											sendstring += ssecond;
											sendstring += Tcpservice.TaxiNow;
											sendstring += ssecond;
											sendstring += "AI";
											sendstring += ssecond;
											if ((Tcpservice.TaxiOrder + Tcpservice.MissionOrderID).length() == 15)
											{
												sendstring += Tcpservice.TaxiOrder + Tcpservice.MissionOrderID;
											}
											else
											{
												sendstring += "000000000000000";
											}
											sendstring += PrepareOrderID;

											sendstring += "\r\n";

											while (!Tcpservice.sendstring.equals(""))
											{
												try
												{
													Thread.sleep(10);
												}
												catch (Exception e1)
												{
												}
											}
											Tcpservice.sendstring = sendstring;
											MainView.handler.sendEmptyMessage(8);
										}
									}
								}
							};

							Thread searchThread = new Thread(o);
							searchThread.start();
						}
						else if(strBtnKey.equals("JD"))
						{
							PlaySound m_Sound = null;
							if (Tcpservice.isPlaySound)
							{
								File SDCardpath = Environment.getExternalStorageDirectory();

								String strSDPath = SDCardpath.getAbsolutePath();
								if(!Tcpservice.strExternalFilesDir.equals(""))
								{
									strSDPath = Tcpservice.strExternalFilesDir;
								}
								File fSound = new File(strSDPath + Tcpservice.SDPath + "/Sound/pickup.wav");

								m_Sound = new PlaySound(baseActivity, R.raw.pickup, fSound);
							}
							else
							{
								m_Sound = new PlaySound(baseActivity, R.raw.notify, null);
							}
							m_Sound.start();

							StartMeter();

							if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
							{ // SD卡已掛入
								File SDCardpath = Environment.getExternalStorageDirectory();

								String strSDPath = SDCardpath.getAbsolutePath();
								if(!Tcpservice.strExternalFilesDir.equals(""))
								{
									strSDPath = Tcpservice.strExternalFilesDir;
								}

								File FindFile = new File(strSDPath + Tcpservice.SDPath + Tcpservice.History_Order_Dir + Tcpservice.MissionFileName);
								try
								{
									if (FindFile.exists())
									{
										FileInputStream fis_HistoryMessage = new FileInputStream(FindFile);
										ByteArrayBufferObj baops = new ByteArrayBufferObj(0);
										while (true)
										{
											byte[] Pmessage = new byte[1024];
											int Plen = fis_HistoryMessage.read(Pmessage);
											if (Plen == -1)
											{
												break;
											}
											baops.append(Pmessage, 0, Plen);
										}
										fis_HistoryMessage.close();
										String strHistoryMessage = new String(baops.toByteArray());
										baops.clear();
										FileOutputStream fos_HistoryMessage = new FileOutputStream(FindFile, false);
										strHistoryMessage = "(已改派)" + strHistoryMessage;
										fos_HistoryMessage.write(strHistoryMessage.getBytes());
										fos_HistoryMessage.flush();
										fos_HistoryMessage.close();
									}
								}
								catch (Exception ex)
								{
									Tcpservice.Log("任務改派 error:" + ex.getMessage());
								}
							}
							Tcpservice.TaxiNow = "4";
							Tcpservice.TaxiOrder = "0";
							Tcpservice.MissionOrderID = "";
							Tcpservice.MissionType = "";
							Tcpservice.MissionMessage = "";
							Tcpservice.CustLat = "";
							Tcpservice.CustLon = "";
							Tcpservice.Resumetime = Tcpservice.ResumeTime4;
						}
						else if (strBtnKey.equals("JF"))
						{ // 無法承接
							String strMessage = "您在排班派車時按下載客,導致無法承接。";

							if (handler != null)
							{
								Message msg = handler.obtainMessage(13, strMessage);
								handler.sendMessage(msg);
							}

							if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
							{ // SD卡已掛入
								File SDCardpath = Environment.getExternalStorageDirectory();

								String strSDPath = SDCardpath.getAbsolutePath();
								if(!Tcpservice.strExternalFilesDir.equals(""))
								{
									strSDPath = Tcpservice.strExternalFilesDir;
								}

								File FindFile = new File(strSDPath + Tcpservice.SDPath + Tcpservice.History_Order_Dir + Tcpservice.MissionFileName);
								try
								{
									if (FindFile.exists())
									{
										FileInputStream fis_HistoryMessage = new FileInputStream(FindFile);
										ByteArrayBufferObj baops = new ByteArrayBufferObj(0);
										while (true)
										{
											byte[] Pmessage = new byte[1024];
											int Plen = fis_HistoryMessage.read(Pmessage);
											if (Plen == -1)
											{
												break;
											}
											baops.append(Pmessage, 0, Plen);
										}
										fis_HistoryMessage.close();
										String strHistoryMessage = new String(baops.toByteArray());
										baops.clear();
										FileOutputStream fos_HistoryMessage = new FileOutputStream(FindFile, false);
										strHistoryMessage = "(無法承接)" + strHistoryMessage;
										fos_HistoryMessage.write(strHistoryMessage.getBytes());
										fos_HistoryMessage.flush();
										fos_HistoryMessage.close();
									}
								}
								catch (Exception ex)
								{
									Tcpservice.Log("無法承接 error:" + ex.getMessage());
								}
							}
							Tcpservice.TaxiOrder = "0";
							Tcpservice.MissionOrderID = "";
							Tcpservice.MissionFileName = "";
						}
						else if (strBtnKey.equals("BA"))
						{
							Toast.makeText(baseActivity, "傳送簽單成功", Toast.LENGTH_SHORT).show();
						}
						else if (strBtnKey.equals("BT"))
						{
							Toast.makeText(baseActivity, "傳送" + Tcpservice.ActualTaxiFee + "成功", Toast.LENGTH_SHORT).show();
						}
						else if (strBtnKey.equals("BF"))
						{
							Toast.makeText(baseActivity, "傳送" + Tcpservice.BillTaxiFee + "成功", Toast.LENGTH_SHORT).show();
						}
						else if (strBtnKey.equals("ED"))
						{
							Tcpservice.mayday = true;
						}
						else if (strBtnKey.equals("NP") || strBtnKey.equals("NN") || strBtnKey.equals("SR"))
						{
							String strMessage;
							if (strBtnKey.equals("NP"))
							{
								String strDispatch = getString(R.string.ShortRangeDispatch);
								Tcpservice.isShortDispatch = true;
								strMessage = "已修改成\"" + strDispatch + "\"";
							}
							else if (strBtnKey.equals("NN"))
							{
								String strDispatch = getString(R.string.NoRangeDispatch);
								Tcpservice.isShortDispatch = false;
								strMessage = "已修改成\"" + strDispatch + "\"";
							}
							else
							{
								strMessage = "拒載項目修改成功";
							}

							PlaySound m_Sound = new PlaySound(baseActivity, R.raw.notify, null);
							m_Sound.start();
							Intent intent = new Intent();
							intent.setClass(baseActivity, ReceiveMessage.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							Bundle bundle = new Bundle();
							bundle.putString("mode", "M1");
							bundle.putString("message", strMessage);
							intent.putExtras(bundle);
							startActivityForResult(intent, 0);
							AppConfig.SaveValues(baseActivity);
						}
					}

					if (!strBtnKey.equals("AA") && !strBtnKey.equals("AG"))
					{
						Tcpservice.sendstring = "";
						if (Tcpservice.GPSIndex == 9)
						{
							Tcpservice.GPSIndex = 0;
						}
						else
						{
							Tcpservice.GPSIndex += 1;
						}

						if (!strBtnKey.equals("00"))
						{
							Tcpservice.blnSending = false;
						}
						StatusChange();
					}
					continue;
				}
				if (!strRead.substring(0, 1).equals("%"))
				{
					continue;
				}

				boolean blnPlay = false;

				String strRunningPackageName = Helper.getRunningTaskName(baseActivity);
				String strRunningClassName = Helper.getRunningClassName(baseActivity);

				if (strRunningPackageName.equals(TaiShiActivity.strTaiShi) || strRunningClassName.equals(TaiShiActivity.class.getName())
						|| strRunningClassName.equals(UDActivity.class.getName()) || strRunningClassName.equals(TaxiPayActivity.class.getName())
						|| strRunningClassName.equals(PayQRCodeActivity.class.getName()))
				{
					blnPlay = true;
				}
				if (blnPlay)
				{
					if (strRunningPackageName.equals(TaiShiActivity.strTaiShi))
					{
						Tcpservice.LogE("RunningPackageName", strRunningPackageName);
					}
					else
					{
						Tcpservice.LogE("ClassName", strRunningClassName);
					}
					if (strRead.substring(2, 4).equals("D1") || strRead.substring(2, 4).equals("D3"))
					{
						Tcpservice.Log("交易中,暫停接收訊息");
						String MissionOrderID = strRead.substring(4, 19);

						Date Now = new Date();

						String sendstring = Tcpservice.IMEI;
						sendstring += Tcpservice.GPSIndex;
						sendstring += Tcpservice.GPSvalid;
						sendstring += new SimpleDateFormat("ddMMyy").format(Now);
						sendstring += new SimpleDateFormat("HHmmss").format(Now);
						sendstring += Tcpservice.Lat;
						sendstring += Tcpservice.Lon;

						sendstring += Tcpservice.GPSHorn;
						sendstring += Tcpservice.GPSSpeed;

						String ssecond = new SimpleDateFormat("ss").format(Now).substring(1);
						sendstring += ssecond;
						sendstring += Tcpservice.TaxiNow;
						sendstring += ssecond;
						sendstring += "DZ";
						sendstring += ssecond;
						sendstring += MissionOrderID;
						sendstring += "\r\n";
						Tcpservice.sendToServer(sendstring);
						return;
					}
				}

				String strRecvChk = "%" + strRead.substring(1, 2) + "\r\n";
				if (Tcpservice.ClientSocket != null)
				{
					try
					{
						OutputStream os = Tcpservice.ClientSocket.getOutputStream();
						if (!blnLogin)
						{
							boolean b1 = strRead.substring(2, 4).equals("L1");
							boolean b0 = strRead.substring(2, 4).equals("L0");
							if (b1 || b0)
							{
								Tcpservice.sendOutputStream(os, strRecvChk.getBytes());
							}
							else
							{
								Tcpservice.Log("尚未登入_" + Tcpservice.TaxiNow + ":" + strRead);
							}
						}
						else
						{
							Tcpservice.sendOutputStream(os, strRecvChk.getBytes());
						}
					}
					catch (Exception ex)
					{
					}
				}

				if (!blnLogin)
				{
					if (strRead.substring(2, 4).equals("L1"))
					{ // 登入成功
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
						{ // 記錄車號
							File SDCardpath = Environment.getExternalStorageDirectory();
							String strSDPath = SDCardpath.getAbsolutePath();
							if(!Tcpservice.strExternalFilesDir.equals(""))
							{
								strSDPath = Tcpservice.strExternalFilesDir;
							}
							File myDataPath = new File(strSDPath + Tcpservice.SDPath + "/");
							try
							{
								if (!myDataPath.exists())
								{
									myDataPath.mkdirs();
								}
								FileOutputStream fos_CarNo = new FileOutputStream(strSDPath + Tcpservice.SDPath + "/CarNo.txt", false);
								String strCarNo = editTaxiNo.getText().toString();
								fos_CarNo.write(strCarNo.getBytes());
								fos_CarNo.flush();
								fos_CarNo.close();
								Thread.sleep(200L);
							}
							catch (Exception ex)
							{
							}
						}

						Tcpservice.CallNo = editTaxiNo.getText().toString();
						Tcpservice.Log("Login status:" + Tcpservice.TaxiNow);
						if (!Tcpservice.TaxiNow.equals("5") && !Tcpservice.TaxiNow.equals("6"))
						{
							if (Tcpservice.TaxiNow.equals("1"))
							{
								String strStationName = getSharedPreferences("TaxiKing", MODE_PRIVATE).getString("StationName", "");
								Tcpservice.Log("站名:" + strStationName);
								if (strStationName != null)
								{
									Tcpservice.StationName = strStationName;
								}
							}
						}
						else
						{
							Tcpservice.TaxiNow = "0";
						}
						if (Tcpservice.TaxiNow.equals("2") || Tcpservice.TaxiNow.equals("3") || Tcpservice.TaxiNow.equals("4"))
						{ // 還原執行中之任務
							int intForwardMissionMins = getSharedPreferences(NetworkTraffic.Network_Traffic_Name, MODE_PRIVATE).getInt("ForwardMissionMins", 60);
							SharedPreferences spOrder = getSharedPreferences("MyOrder", MODE_PRIVATE);
							int intCallMin = spOrder.getInt("CallMin", 0);
							long lngForwardTime = spOrder.getLong("ForwardTime", 0L);
							long lngInterval = Math.abs(Calendar.getInstance().getTimeInMillis() - lngForwardTime);
							Tcpservice.MissionFileName = spOrder.getString("MissionFileName", "");
							String strMisssionMessage = spOrder.getString("MisssionMessage", "");
							String strMissionOrderID = spOrder.getString("MissionOrderID", "");
							long lngD2Time = spOrder.getLong("D2Time", 0L);
							if (lngInterval >= intForwardMissionMins * 60 * 1000)
							{ // 任務已逾時
								if (!Tcpservice.TaxiNow.equals("4"))
								{
									Tcpservice.TaxiNow = "0";
									SharedPreferences.Editor editor = spOrder.edit();
									editor.clear();
									editor.apply();
								}
							}
							else
							{
								Tcpservice.MissionMessage = strMisssionMessage;
								Tcpservice.TaxiOrder = strMissionOrderID.substring(0, 1);
								Tcpservice.MissionOrderID = strMissionOrderID.substring(1);
								Tcpservice.CallMin = intCallMin;
								if (Tcpservice.TaxiNow.equals("2"))
								{
									calCancel = null;
									String strLat = spOrder.getString("CustLat", "");
									String strLon = spOrder.getString("CustLon", "");
									Tcpservice.CustLat = strLat;
									Tcpservice.CustLon = strLon;
									calD2Time = Calendar.getInstance();
									if (lngD2Time != 0L)
									{
										calD2Time.setTimeInMillis(lngD2Time);
									}
									Tcpservice.LogE("Load Point", strLat + "," + strLon);
								}
								else if (Tcpservice.TaxiNow.equals("4"))
								{
									long lngDistance = spOrder.getLong("Distance", 0L);
									Tcpservice.fPickupDistance = lngDistance;
									long lngDistanceFromSpeed = spOrder.getLong("DistanceFromSpeed", 0L);
									Tcpservice.fPickupDistanceFromSpeed = lngDistanceFromSpeed;
									long lngPickUpTime = spOrder.getLong("PickUpTime", 0L);
									if (lngPickUpTime != 0L)
									{
										Calendar cal = Calendar.getInstance();
										cal.setTimeInMillis(lngPickUpTime);
										Tcpservice.calPickup = cal;
									}
								}
								else if (Tcpservice.TaxiNow.equals("3"))
								{
									calCancel = null;
									calD2Time = Calendar.getInstance();
									if (lngD2Time != 0L)
									{
										calD2Time.setTimeInMillis(lngD2Time);
									}
									if (calCancel == null)
									{ // 計算取消按鈕出現時間
										if (calD2Time != null && !Tcpservice.TaxiOrder.equals("3") && !Tcpservice.TaxiOrder.equals("4"))
										{
											calCancel = calD2Time;
										}
										else
										{
											calCancel = Calendar.getInstance();
										}
										if (Tcpservice.TaxiOrder.equals("1") || Tcpservice.TaxiOrder.equals("2") || Tcpservice.TaxiOrder.equals("5"))
										{
											if (Tcpservice.CallMin != 0)
											{
												Tcpservice.Log("CallMin : " + String.valueOf(Tcpservice.CallMin));
												calCancel.add(Calendar.MINUTE, Tcpservice.CallMin + Tcpservice.CancelMission);
											}
											else
											{
												Tcpservice.Log("StationMin : " + String.valueOf(Tcpservice.StationOrderDefault));
												calCancel.add(Calendar.MINUTE, Tcpservice.StationOrderDefault + Tcpservice.CancelMission);
											}
										}
										else if (Tcpservice.TaxiOrder.equals("3") || Tcpservice.TaxiOrder.equals("4"))
										{ // 依任務訊息中之預約時間計算
											try
											{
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
												if (Calendar.getInstance().getTimeInMillis() > calCancel.getTimeInMillis())
												{
													calCancel.add(Calendar.YEAR, 1);
												}
											}
											catch (Exception ex)
											{
												Tcpservice.LogE("CancelButton Error", ex.getMessage());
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
													calCancel.add(Calendar.MINUTE, Tcpservice.CancelMission);
												}
												catch (Exception ex2)
												{
													calCancel = Calendar.getInstance();
													calCancel.add(Calendar.MINUTE, Tcpservice.CallMin + Tcpservice.CancelMission);
												}
											}
										}
										Tcpservice.LogE("CancelButtonTime", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(calCancel.getTime()));
									}
								}
							}
						}

						Tcpservice.calReport = Calendar.getInstance();
						Tcpservice.calReport.add(Calendar.SECOND, Tcpservice.MaxReportTime * -1);
						setMainLayout();
						setMainLayoutDay_Night_Mode();
						if (Tcpservice.TaxiNow.equals("2"))
						{
							AddMiniaddress();
						}
						Runnable o = new Runnable()
						{
							@Override
							public void run()
							{ // 檢查背娃娃任務是否逾時
								if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
								{
									File SDCardpath = Environment.getExternalStorageDirectory();
									String strSDPath = SDCardpath.getAbsolutePath();
									if(!Tcpservice.strExternalFilesDir.equals(""))
									{
										strSDPath = Tcpservice.strExternalFilesDir;
									}
									final File Prepare_OrderFile = new File(strSDPath + Tcpservice.SDPath + Tcpservice.Prepare_Order_Dir);
									if (!Prepare_OrderFile.exists())
									{
										Prepare_OrderFile.mkdirs();
									}
									List<File> listFile = new ArrayList<File>();
									for (File file : Prepare_OrderFile.listFiles())
									{
										listFile.add(file);
									}
									Collections.sort(listFile);
									Collections.reverse(listFile);
									if (listFile.size() > 0)
									{
										int intLast = listFile.size() - 1;
										File PrepareFile = listFile.get(intLast);
										try
										{
											FileInputStream fis_PreMessage = new FileInputStream(PrepareFile);
											ByteArrayBufferObj baops = new ByteArrayBufferObj(0);
											while (true)
											{
												byte[] Pmessage = new byte[1024];
												int Plen = fis_PreMessage.read(Pmessage);
												if (Plen == -1)
												{
													break;
												}
												baops.append(Pmessage, 0, Plen);
											}
											fis_PreMessage.close();
											String PreMessage = new String(baops.toByteArray());
											baops.clear();
											String PrepareOrderID = PreMessage.substring(4, 19);
											String Year = new SimpleDateFormat("yyyy").format(new Date()).substring(0, 2) + PrepareOrderID.substring(1, 3);
											String Month = PrepareOrderID.substring(3, 5);
											String Day = PrepareOrderID.substring(5, 7);
											String Hour = PrepareOrderID.substring(7, 9);
											String Min = PrepareOrderID.substring(9, 11);
											String Sec = PrepareOrderID.substring(11, 13);
											String strOrderTime = Year + "-" + Month + "-" + Day + " " + Hour + ":" + Min + ":" + Sec;
											SimpleDateFormat simple = new SimpleDateFormat();
											simple.applyPattern("yyyy-MM-dd HH:mm:ss");
											Date dateOrder = simple.parse(strOrderTime);
											Calendar CalOrderTime = Calendar.getInstance();
											CalOrderTime.setTime(dateOrder);
											String[] strMinsArray = Tcpservice.min2.split(",");
											int intMaxMins = 0;
											for (String strMin : strMinsArray)
											{
												int intMins = Integer.parseInt(strMin);
												if (intMins > intMaxMins)
												{
													intMaxMins = intMins;
												}
											}
											intMaxMins += 15;
											CalOrderTime.add(Calendar.MINUTE, intMaxMins);
											Tcpservice.LogI("PrepareOrderTime", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(CalOrderTime.getTime()));
											if (Calendar.getInstance().before(CalOrderTime))
											{
												if (Tcpservice.TaxiNow.equals("0"))
												{
													try
													{
														if (ReceiveMessage.handler != null)
														{
															ReceiveMessage.handler.sendEmptyMessage(0);
														}
													}
													catch (Exception e)
													{
													}
													Date Now = new Date();
													String sendstring = Tcpservice.IMEI;
													sendstring += Tcpservice.GPSIndex;
													sendstring += Tcpservice.GPSvalid;
													sendstring += new SimpleDateFormat("ddMMyy").format(Now);
													sendstring += new SimpleDateFormat("HHmmss").format(Now);
													sendstring += Tcpservice.Lat;
													sendstring += Tcpservice.Lon;
													sendstring += Tcpservice.GPSHorn;
													sendstring += Tcpservice.GPSSpeed;
													String ssecond = new SimpleDateFormat("ss").format(Now).substring(1);
													sendstring += ssecond;
													sendstring += Tcpservice.TaxiNow;
													sendstring += ssecond;
													sendstring += "AI";
													sendstring += ssecond;
													if ((Tcpservice.TaxiOrder + Tcpservice.MissionOrderID).length() == 15)
													{
														sendstring += Tcpservice.TaxiOrder + Tcpservice.MissionOrderID;
													}
													else
													{
														sendstring += "000000000000000";
													}
													sendstring += PrepareOrderID;
													sendstring += "\r\n";
													while (!Tcpservice.sendstring.equals(""))
													{
														try
														{
															Thread.sleep(10L);
														}
														catch (Exception e)
														{
														}
													}
													Tcpservice.sendstring = sendstring;
													MainView.handler.sendEmptyMessage(8);
												}
												else if (Tcpservice.TaxiNow.equals("4"))
												{
													final int intPrepareLen = Prepare_OrderFile.listFiles().length;
													MainView.handler.post(new Runnable()
													{
														@Override
														public void run()
														{
															MainView.this.ToastCustom("注意!尚有" + intPrepareLen + "筆背娃娃任務未執行");
														}
													});
												}
											}
											else
											{ // 逾時之背娃娃任務全部刪除
												for (File file : listFile)
												{
													if (file.exists())
													{
														file.delete();
													}
												}
												MainView.handler.post(new Runnable()
												{
													@Override
													public void run()
													{
														String[] strMinsArray = Tcpservice.min2.split(",");
														int intMaxMins = 0;
														for (String strMin : strMinsArray)
														{
															int intMins = Integer.parseInt(strMin);
															if (intMins > intMaxMins)
															{
																intMaxMins = intMins;
															}
														}
														intMaxMins += 15;
														PlaySound m_Sound = new PlaySound(MainView.this.baseActivity, R.raw.notify, null);
														m_Sound.start();
														Intent intent = new Intent();
														intent.setClass(MainView.this.baseActivity, ReceiveMessage.class);
														intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
														Bundle bundle = new Bundle();
														bundle.putString("mode", "M1");
														bundle.putString("message", "注意!您有超過" + intMaxMins + "分鐘背娃娃未執行,已自動刪除,若有疑問洽中心.");
														intent.putExtras(bundle);
														MainView.this.startActivityForResult(intent, 0);
													}
												});
											}
										}
										catch (Exception e)
										{
										}
									}
									listFile.clear();
								}
							}
						};
						Thread searchThread = new Thread(o);
						searchThread.start();
					}
					else if (strRead.substring(2, 4).equals("L0"))
					{
						btLogin.setEnabled(true);
						Toast.makeText(baseActivity, "登入失敗，呼號可能不正確", Toast.LENGTH_SHORT).show();
					}
				}
				else if (strRead.substring(2, 3).equals("S"))
				{
					if (Tcpservice.blnSending && !Tcpservice.sendstring.equals(""))
					{
						String strSendKey = Tcpservice.sendstring.substring(58, 60);
						if (strSendKey.equals("AA") || strSendKey.equals("AG"))
						{
							Tcpservice.sendstring = "";
							if (Tcpservice.GPSIndex == 9)
							{
								Tcpservice.GPSIndex = 0;
							}
							else
							{
								Tcpservice.GPSIndex += 1;
							}
							Tcpservice.blnSending = false;
						}
					}
					if (strRead.substring(2, 4).equals("S1"))
					{
						Tcpservice.TaxiNow = "1";
						Tcpservice.TaxiOrder = "0";
						Tcpservice.MissionOrderID = "";
						Tcpservice.MissionType = "";
						Tcpservice.MissionMessage = "";
						String strNowStationName = strRead.substring(4).trim();
						Tcpservice.StationName = strNowStationName;
						SharedPreferences settings = getSharedPreferences("MyOrder", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();

						if( settings.contains("StationName"))
						{
							editor.remove("StationName");

							if( settings.contains("DriverCancel_BackStation"))
							{
								editor.remove("DriverCancel_BackStation");
							}
							if (handler != null)
							{
								handler.removeCallbacks(InsertStation);
							}
						}

						editor.clear();
						editor.apply();
					}
					else if (strRead.substring(2, 4).equals("S0"))
					{
						Toast.makeText(baseActivity, "排班失敗。", Toast.LENGTH_SHORT).show();
					}
					else if (strRead.substring(2, 4).equals("S2"))
					{
						ScreenWakeup();
						if (Tcpservice.TaxiNow.equals("1") || Tcpservice.TaxiNow.equals("5"))
						{
							Tcpservice.TaxiNow = "0";
							Tcpservice.TaxiOrder = "0";
							Tcpservice.MissionOrderID = "";
							Tcpservice.MissionType = "";
							Tcpservice.MissionMessage = "";
						}
						if (!Tcpservice.blnSending)
						{
							Tcpservice.calReport = Calendar.getInstance();
							Tcpservice.calReport.add(Calendar.SECOND, Tcpservice.MaxReportTime * -1);
						}
						PlaySound m_Sound = new PlaySound(baseActivity, R.raw.notify, null);
						m_Sound.start();
						String strText = strRead.substring(4).trim();
						Intent intent = new Intent();
						intent.setClass(baseActivity, ReceiveMessage.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Bundle bundle = new Bundle();
						bundle.putString("mode", strRead.substring(1, 3));
						bundle.putString("message", strText);
						intent.putExtras(bundle);
						startActivityForResult(intent, 0);
						SaveHistoryMessage(strText);
					}
					else if (strRead.substring(2, 4).equals("SA"))
					{
						Bundle bundleSA = new Bundle();
						bundleSA.putString("Data", strRead.substring(4));
						Intent intent = new Intent();
						intent.setClass(baseActivity, StationAreaActivity.class);
						intent.putExtras(bundleSA);
						startActivityForResult(intent, 0);
					}
					StatusChange();
				}
				else if (strRead.substring(2, 4).equals("EC"))
				{
					Tcpservice.mayday = false;
				}
				else if (strRead.substring(2, 4).equals("NA"))
				{ // 協助導航
					String[] strLocationArray = strRead.substring(4).trim().split(",");
					String strLat = strLocationArray[0];
					String strLon = strLocationArray[1];
					String strAddr = strLocationArray[2];
					if (!strLon.equals("") && !strLat.equals("") && !strLon.equals("0") && !strLat.equals("0"))
					{
						Intent intent = new Intent();
						intent.setClass(baseActivity, HelpNavi.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Bundle bundle = new Bundle();
						bundle.putString("Lat", strLat);
						bundle.putString("Lon", strLon);
						bundle.putString("Addr", strAddr);
						intent.putExtras(bundle);
						startActivityForResult(intent, 0);
					}
				}
				else if (strRead.substring(2, 4).equals("SR"))
				{ // 更新回報項目
					String[] strArray = Tcpservice.Reportstring.split(",");
					int intID = Integer.parseInt(strRead.substring(4, 6));
					if (intID < strArray.length + 1)
					{
						strArray[intID - 1] = strRead.substring(6).trim();
						String strReport = "";
						for (String strEdit : strArray)
						{
							strReport = strReport + strEdit + ",";
						}
						if (strReport.endsWith(","))
						{
							strReport = strReport.substring(0, strReport.length() - 1);
						}
						Tcpservice.Reportstring = strReport;
					}
					else if (intID == strArray.length + 1)
					{
						Tcpservice.Reportstring = Tcpservice.Reportstring + "," + strRead.substring(6).trim();
					}
					AppConfig.SaveValues(baseActivity);
				}
				else if (strRead.substring(2, 4).equals("JR"))
				{
					String strTimeout = strRead.substring(4).trim();
					Tcpservice.MissionNotifyTime = strTimeout + ";" + strTimeout + ";" + strTimeout + ";" + strTimeout + ";" + strTimeout;
					AppConfig.SaveValues(baseActivity);
				}
				else if (strRead.substring(2, 4).equals("J0") || strRead.substring(2, 4).equals("J1"))
				{ // 每3碼為一組分鐘數,以逗號分隔
					String strMins = strRead.substring(4);
					if (strRead.substring(2, 4).equals("J1"))
					{
						strMins = strMins.trim();
					}
					int len = strMins.length() / 3;
					List<String> listMins = new ArrayList<String>();
					for (int k = 0; k < len; k++)
					{
						if (k != len - 1)
						{
							listMins.add(strMins.substring(k * 3, (k + 1) * 3) + ",");
						}
						else
						{
							listMins.add(strMins.substring(k * 3, (k + 1) * 3));
						}
					}
					String strEdit = "";
					for (String strMin : listMins)
					{
						strEdit = strEdit + strMin;
					}
					if (strRead.substring(2, 4).equals("J0"))
					{
						Tcpservice.min1 = strEdit;
					}
					else
					{
						Tcpservice.min2 = strEdit;
					}
					AppConfig.SaveValues(baseActivity);
				}
				else if (strRead.substring(2, 4).equals("J2"))
				{
					Tcpservice.CancelMission = Integer.parseInt(strRead.substring(4, 5));
					AppConfig.SaveValues(baseActivity);
				}
				else if (strRead.substring(2, 4).equals("J3"))
				{
					Tcpservice.NoSeeCust = Integer.parseInt(strRead.substring(4, 5));
					AppConfig.SaveValues(baseActivity);
				}
				else if (strRead.substring(2, 4).equals("J4"))
				{
					Tcpservice.StationOrderDefault = Integer.parseInt(strRead.substring(4, 6));
					AppConfig.SaveValues(baseActivity);
				}
				else if (strRead.substring(2, 4).equals("J5"))
				{
					Tcpservice.NoSeeCustPlus = Integer.parseInt(strRead.substring(4, 6));
					AppConfig.SaveValues(baseActivity);
				}
				else if (strRead.substring(2, 4).equals("RP"))
				{
					SetRP(strRead.substring(4));
				}
				else if (strRead.substring(2, 4).equals("RR"))
				{
					SetRejectService(strRead.substring(4));
				}
				else if (strRead.substring(2, 4).equals("FP"))
				{
					SetFP(strRead.substring(4));
				}
				else if (strRead.substring(2, 4).equals("DN"))
				{
					SetDN(strRead.substring(4));
				}
				else if (strRead.substring(2, 3).equals("M"))
				{ // 訊息
					ScreenWakeup();
					if (Tcpservice.TaxiNow.equals("2"))
					{
						RemoveMiniaddress();
					}
					PaPaGoClose();
					String strTypeTag = strRead.substring(3, 4);
					String strFileName = "";
					String strText = strRead.substring(16).trim();
					if (strText.indexOf("停派") != -1)
					{
						strText = strText.replaceAll("\u3000", "");
					}
					if (!strTypeTag.equals("2"))
					{
						if (strTypeTag.equals("3"))
						{
							strFileName = SaveHistoryMessage(strText.split("\t")[0]);
						}
						else
						{
							strFileName = SaveHistoryMessage(strText);
						}
					}
					try
					{
						if (Tcpservice.mPlayer != null)
						{
							if (Tcpservice.mPlayer.isPlaying())
							{
								Tcpservice.mPlayer.stop();
							}
							Tcpservice.mPlayer.release();
							Tcpservice.mPlayer = null;
						}
					}
					catch (Exception ex)
					{
					}
					if (strTypeTag.equals("1") || strTypeTag.equals("2"))
					{
						PlaySound m_Sound = new PlaySound(baseActivity, R.raw.notify, null);
						m_Sound.start();
					}
					if (!strTypeTag.equals("3"))
					{
						try
						{
							if (ReceiveMessage.handler != null)
							{
								ReceiveMessage.handler.sendEmptyMessage(0);
							}
						}
						catch (Exception ex)
						{
						}
						Intent intent = new Intent();
						intent.setClass(baseActivity, ReceiveMessage.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Bundle bundle = new Bundle();
						bundle.putString("mode", strRead.substring(2, 4));
						bundle.putString("message", strText);
						intent.putExtras(bundle);
						startActivityForResult(intent, 0);
					}
					else
					{ // 雙選項訊息
						try
						{
							if (DualMsg.handler != null)
							{
								DualMsg.handler.sendEmptyMessage(0);
							}
						}
						catch (Exception ex)
						{
						}
						Intent intent = new Intent();
						intent.setClass(baseActivity, DualMsg.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						String strMsgIndex = strRead.substring(1, 2);
						String[] strArray = strText.split("\\\t");
						Bundle bundle = new Bundle();
						bundle.putString("MsgIndex", strMsgIndex);
						bundle.putString("Msg", strArray[0]);
						bundle.putString("btls", strArray[1]);
						bundle.putString("strFileName", strFileName);
						intent.putExtras(bundle);
						startActivityForResult(intent, 0);
					}
				}
				else if (strRead.substring(2, 4).equals("BE"))
				{ // 線上付款結果
					String strOnlinePay = strRead.substring(4);
					String[] strOnlinePayArray = strOnlinePay.split(";");
					String strConfirmNo = strOnlinePayArray[2];
					String strResult = strOnlinePayArray[3];
					PlaySound m_Sound = new PlaySound(baseActivity, R.raw.notify, null);
					m_Sound.start();
					if (strResult.equals("0"))
					{
						String strPayMethod = "";
						if (strOnlinePayArray.length >= 9)
						{
							strPayMethod = strOnlinePayArray[8];
							Tcpservice.LogE("PayMethod", strPayMethod);
						}
						Intent intent = new Intent();
						intent.setClass(baseActivity, PayQRCodeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Bundle bundle = new Bundle();
						bundle.putString("mode", "BE");
						bundle.putString("PayConfirmNo", strConfirmNo);
						bundle.putString("message", strOnlinePay);
						bundle.putString("PayMethod", strPayMethod);
						intent.putExtras(bundle);
						startActivityForResult(intent, 0);
					}
					else
					{
						Intent intent = new Intent();
						intent.setClass(baseActivity, ReceiveMessage.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Bundle bundle = new Bundle();
						bundle.putString("mode", "BE");
						bundle.putString("message", strOnlinePayArray[4]);
						intent.putExtras(bundle);
						startActivityForResult(intent, 0);
					}
				}
				else if (strRead.substring(2, 4).equals("TP"))
				{
					SetTP(strRead.substring(4));
				}
				else if (strRead.substring(2, 4).equals("BP"))
				{
					SetBP(strRead.substring(4));
				}
				else if (strRead.substring(2, 4).equals("BR"))
				{
					SetBR(strRead.substring(4));
				}
				else if (strRead.substring(2, 4).equals("GM"))
				{ // 更新計費參數及目的地
					String[] strArray = strRead.substring(4).trim().split(";");
					String strOrderID = "";
					String strMeterFactor = "";
					String strFee = "";
					String strDestAddr = "";
					String strDestLatLng = "";
					for (int k = 0; k < strArray.length; k++)
					{
						String strValue = strArray[k];
						if (k == 0)
						{
							strOrderID = strValue;
						}
						else if (k == 1)
						{
							strMeterFactor = strValue;
						}
						else if (k == 2)
						{
							strFee = strValue;
						}
						else if (k == 3)
						{
							strDestAddr = strValue;
						}
						else if (k == 4)
						{
							strDestLatLng = strValue;
						}
					}
					if (strOrderID.equals(Tcpservice.TaxiOrder + Tcpservice.MissionOrderID))
					{
						if (!strMeterFactor.equals(""))
						{
							String[] strMTPArray = strMeterFactor.split(",");
							if (strMTPArray.length > 6)
							{
								Tcpservice.strMTPCarGrade = strMTPArray[0];
								Tcpservice.dTaxiBasicDistance = Double.parseDouble(strMTPArray[1]);
								Tcpservice.dTaxiBasicFee = Double.parseDouble(strMTPArray[2]);
								Tcpservice.dTaxiUnitDistance = Double.parseDouble(strMTPArray[3]);
								Tcpservice.dTaxiUnitFee = Double.parseDouble(strMTPArray[4]);
								Tcpservice.dTaxiFeeBottomFactor = Double.parseDouble(strMTPArray[5]);
								Tcpservice.dTaxiFeeTopFactor = Double.parseDouble(strMTPArray[6]);
							}
							if (handler != null)
							{
								handler.sendEmptyMessage(17);
							}
						}
						if (!strFee.equals(""))
						{
							double dCallFee = Double.parseDouble(strFee);
							if (dCallFee > 0.0)
							{
								Tcpservice.dCallTaxiFee = dCallFee;
							}
						}
						if (!strDestAddr.equals(""))
						{
							Tcpservice.DestAddr = strDestAddr;
						}
						if (!strDestLatLng.equals(""))
						{
							String[] strDestArray = strDestLatLng.split(",");
							if (strDestArray.length >= 2)
							{
								String strLat = strDestArray[0];
								String strLng = strDestArray[1];
								if (!strLat.equals("0") && !strLng.equals("0"))
								{
									Tcpservice.DestLatLng = strDestLatLng;
								}
							}
						}
						if (Tcpservice.TaxiNow.equals("4"))
						{
							try
							{
								boolean blnNight = Helper.isNightMode();
								if (Tcpservice.DestAddr.equals("") && Tcpservice.DestLatLng.equals(""))
								{
									if (blnNight)
									{
										btMapview.setTextColor(text_Dark_Gray);
									}
									else
									{
										btMapview.setTextColor(text_Drak_Light_Gray);
									}
								}
								else
								{
									btMapview.setTextColor(blnNight ? text_Light_Gray : text_Black);
								}
							}
							catch (Exception ex)
							{
							}
						}
					}
				}
				else if (strRead.substring(2, 4).equals("D1") || strRead.substring(2, 4).equals("D2")
						|| strRead.substring(2, 4).equals("D3") || strRead.substring(2, 4).equals("D0"))
				{ // 派車任務
					ScreenWakeup();
					String strTag = strRead.substring(2, 4);
					String strType = strRead.substring(4, 5);
					PaPaGoClose();
					try
					{
						if (Tcpservice.mPlayer != null)
						{
							if (Tcpservice.mPlayer.isPlaying())
							{
								Tcpservice.mPlayer.stop();
							}
							Tcpservice.mPlayer.release();
							Tcpservice.mPlayer = null;
						}
					}
					catch (Exception ex)
					{
					}

					if (strTag.equals("D1") || strTag.equals("D2"))
					{
						if (strTag.equals("D1"))
						{
							if (strType.equals("1") || strType.equals("2") || strType.equals("5"))
							{
								if (!Tcpservice.TaxiNow.equals("0") && !Tcpservice.TaxiNow.equals("1") && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
								{
									File SDCardpath = Environment.getExternalStorageDirectory();
									String strSDPath = SDCardpath.getAbsolutePath();
									if(!Tcpservice.strExternalFilesDir.equals(""))
									{
										strSDPath = Tcpservice.strExternalFilesDir;
									}
									File Prepare_OrderFile = new File(strSDPath + Tcpservice.SDPath + Tcpservice.Prepare_Order_Dir);
									if (!Prepare_OrderFile.exists())
									{
										Prepare_OrderFile.mkdirs();
									}
									if (Prepare_OrderFile.listFiles().length >= 1)
									{ // 已有背娃娃任務時回覆DD
										int intIndex = Tcpservice.GPSIndex + 1;
										if (intIndex >= 10)
										{
											intIndex = 0;
										}
										Date Now = new Date();
										String sendstring = Tcpservice.IMEI;
										sendstring += intIndex;
										sendstring += Tcpservice.GPSvalid;
										sendstring += new SimpleDateFormat("ddMMyy").format(Now);
										sendstring += new SimpleDateFormat("HHmmss").format(Now);
										sendstring += Tcpservice.Lat;
										sendstring += Tcpservice.Lon;
										sendstring += Tcpservice.GPSHorn;
										sendstring += Tcpservice.GPSSpeed;
										String ssecond = new SimpleDateFormat("ss").format(Now).substring(1);
										sendstring += ssecond;
										sendstring += Tcpservice.TaxiNow;
										sendstring += ssecond;
										sendstring += "DD";
										sendstring += ssecond;
										sendstring += strRead.substring(4, 19);
										sendstring += "\r\n";
										Tcpservice.sendToServer(sendstring);
										return;
									}
								}
								Tcpservice.CallMin = 0;
							}
						}
						else
						{
							if (!strType.equals("1") && !strType.equals("2") && !strType.equals("5"))
							{
								Tcpservice.CallMin = 0;
								calD2Time = null;
							}
							else
							{
								calD2Time = Calendar.getInstance();
								if (!strRead.substring(4, 19).equals(Tcpservice.D1OrderID))
								{
									Tcpservice.CallMin = 0;
								}
							}
						}
						if (Tcpservice.handler != null)
						{
							Message msg = new Message();
							msg.what = 2;
							msg.obj = strRead;
							Tcpservice.handler.sendMessage(msg);
						}
					}
					else if (strTag.equals("D3"))
					{ // 上車地點變更
						int intMissionType = Integer.parseInt(strRead.substring(19, 20));
						String strTitle = "";
						String strMissionLon = "";
						String strMissionLat = "";
						if (intMissionType != 0)
						{
							strTitle = strRead.substring(20, intMissionType + 20);
						}
						int tabindex = strRead.indexOf("\t");
						String strAddress;
						if (tabindex == -1)
						{
							strAddress = strRead.substring(intMissionType + 20).trim();
						}
						else
						{
							strAddress = strRead.substring(intMissionType + 20, tabindex);
							String strCustPoint = strRead.substring(tabindex + 1);
							if (strCustPoint.indexOf(",") != -1)
							{
								String[] strArray = strCustPoint.split(",");
								if (strArray.length >= 2)
								{
									strMissionLon = strArray[0];
									strMissionLat = strArray[1];
								}
							}
						}
						strAddress = strAddress.replaceAll(" ", "\r");
						String MissionOrderID = strRead.substring(4, 19);
						String Year = new SimpleDateFormat("yyyy").format(new Date()).substring(0, 2);
						String MissionFileName = Year + MissionOrderID.substring(1, 13);
						String strMsg = "";
						if (MissionOrderID.equals(Tcpservice.TaxiOrder + Tcpservice.MissionOrderID))
						{ // 執行中之任務
							Tcpservice.MissionMessage = strTitle + strAddress;
							if (!strMissionLon.equals("") && !strMissionLat.equals("") && !strMissionLon.equals("0") && !strMissionLat.equals("0"))
							{
								Tcpservice.CustLon = strMissionLon;
								Tcpservice.CustLat = strMissionLat;
							}
							if (Tcpservice.handler != null)
							{
								Tcpservice.handler.sendEmptyMessage(6);
								Message msg = new Message();
								msg.what = 7;
								msg.obj = MissionOrderID + strAddress;
								Tcpservice.handler.sendMessage(msg);
							}
							if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
							{
								File SDCardpath = Environment.getExternalStorageDirectory();
								String strSDPath = SDCardpath.getAbsolutePath();
								if(!Tcpservice.strExternalFilesDir.equals(""))
								{
									strSDPath = Tcpservice.strExternalFilesDir;
								}
								File file = new File(strSDPath + Tcpservice.SDPath + Tcpservice.History_Order_Dir + Tcpservice.MissionFileName);
								if (!file.exists())
								{
									file = new File(strSDPath + Tcpservice.SDPath + Tcpservice.History_Order_Dir + MissionFileName);
								}
								FileOutputStream fos_HistoryMessage = new FileOutputStream(file, false);
								String Filemessage = strTitle + strAddress + "\t" + MissionOrderID;
								fos_HistoryMessage.write(Filemessage.getBytes());
								fos_HistoryMessage.flush();
								fos_HistoryMessage.close();
								strMsg = "本任務上車地點已改為:" + strTitle + strAddress;
							}
						}
						else
						{
							if (Tcpservice.handler != null)
							{
								Message msg = new Message();
								msg.what = 7;
								MissionObj missionObj = new MissionObj(MissionOrderID, strAddress);
								msg.obj = missionObj;
								Tcpservice.handler.sendMessage(msg);
							}
							if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
							{
								File SDCardpath = Environment.getExternalStorageDirectory();
								String strSDPath = SDCardpath.getAbsolutePath();
								if(!Tcpservice.strExternalFilesDir.equals(""))
								{
									strSDPath = Tcpservice.strExternalFilesDir;
								}
								String strJobTag = strRead.substring(4, 5);
								if (strJobTag.equals("1") || strJobTag.equals("2") || strJobTag.equals("5"))
								{ // 背娃娃任務
									File Prepare_OrderFile = new File(strSDPath + Tcpservice.SDPath + Tcpservice.Prepare_Order_Dir);
									if (!Prepare_OrderFile.exists())
									{
										Prepare_OrderFile.mkdirs();
									}
									File file = new File(strSDPath + Tcpservice.SDPath + Tcpservice.Prepare_Order_Dir + MissionFileName);
									if (file.exists())
									{
										FileOutputStream fos_PreMessage = new FileOutputStream(file.getAbsolutePath(), false);
										fos_PreMessage.write(strRead.getBytes());
										fos_PreMessage.flush();
										fos_PreMessage.close();
										strMsg = "背娃娃任務上車地點已改為:" + strTitle + strAddress;
									}
								}
								else if (strJobTag.equals("3") || strJobTag.equals("4"))
								{ // 預約任務
									File Reservation_DirFile = new File(strSDPath + Tcpservice.SDPath + Tcpservice.Reservation_Case_Dir);
									if (!Reservation_DirFile.exists())
									{
										Reservation_DirFile.mkdirs();
									}
									File file = new File(strSDPath + Tcpservice.SDPath + Tcpservice.Reservation_Case_Dir + MissionFileName);
									if (file.exists())
									{
										FileOutputStream fos_Reservation = new FileOutputStream(file.getAbsolutePath(), false);
										String strFilemessage = strTitle + strAddress.replaceAll("\r", "\u3000") + "\t";
										strFilemessage = strFilemessage + MissionOrderID + "\t";
										if (!strMissionLat.equals("") && !strMissionLon.equals("") && !strMissionLat.equals("0") && !strMissionLon.equals("0"))
										{
											strFilemessage = strFilemessage + strMissionLat + "\t";
											strFilemessage = strFilemessage + strMissionLon;
										}
										fos_Reservation.write(strFilemessage.getBytes());
										fos_Reservation.flush();
										fos_Reservation.close();
									}
									strMsg = "預約任務上車地點已改為:" + strTitle + strAddress;
								}
							}
						}
						if (!strMsg.equals(""))
						{
							PlaySound m_Sound = new PlaySound(baseActivity, R.raw.notify, null);
							m_Sound.start();
							Intent intent = new Intent();
							intent.setClass(baseActivity, ReceiveMessage.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							Bundle bundle = new Bundle();
							bundle.putString("mode", "D3");
							bundle.putString("message", strMsg);
							intent.putExtras(bundle);
							startActivityForResult(intent, 0);
						}
					}
					else if (!Tcpservice.blnSending)
					{ // D0: 任務取消
						String Year = new SimpleDateFormat("yyyy").format(new Date()).substring(0, 2);
						String SubOrderID = strRead.substring(5, 17);
						String OrderID = Year + SubOrderID;
						String D2OrderID = strRead.substring(4, 19);
						if (Tcpservice.handler != null && OrderID.equals(Tcpservice.MissionFileName))
						{
							Tcpservice.handler.sendEmptyMessage(0);
						}
						if (Tcpservice.handler != null)
						{
							Message msg = Tcpservice.handler.obtainMessage(-1, D2OrderID);
							Tcpservice.handler.sendMessage(msg);
						}
						if (!D2OrderID.startsWith("3") && D2OrderID.startsWith("4"))
						{
						}
						File fileOrder = null;
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
						{
							File SDCardpath = Environment.getExternalStorageDirectory();
							String strSDPath = SDCardpath.getAbsolutePath();
							if(!Tcpservice.strExternalFilesDir.equals(""))
							{
								strSDPath = Tcpservice.strExternalFilesDir;
							}
							fileOrder = new File(strSDPath + Tcpservice.SDPath + Tcpservice.History_Order_Dir + OrderID);
						}
						boolean blnOrderID = D2OrderID.equals(Tcpservice.TaxiOrder + Tcpservice.MissionOrderID);
						boolean blnFindFile = fileOrder != null && fileOrder.exists();
						if (blnFindFile)
						{
							try
							{
								FileInputStream fis_HistoryMessage = new FileInputStream(fileOrder.getAbsolutePath());
								ByteArrayBufferObj baops = new ByteArrayBufferObj(0);
								while (true)
								{
									byte[] Pmessage = new byte[1024];
									int Plen = fis_HistoryMessage.read(Pmessage);
									if (Plen == -1)
									{
										break;
									}
									baops.append(Pmessage, 0, Plen);
								}
								fis_HistoryMessage.close();
								String strOrderMessage = new String(baops.toByteArray());
								baops.clear();
								if (strOrderMessage.startsWith("(駕駛取消)") || strOrderMessage.startsWith("(已取消)"))
								{ // 已取消之任務視為找不到
									blnFindFile = false;
									int intIndex = strOrderMessage.indexOf(")");
									try
									{
										Tcpservice.Log(fileOrder.getName() + "-" + strOrderMessage.substring(0, intIndex) + ")");
									}
									catch (Exception ex)
									{
									}
								}
							}
							catch (Exception ex)
							{
							}
						}
						if (!blnOrderID && !blnFindFile)
						{ // 預約或背娃娃任務取消
							String strKind = "";
							File SDCardpath = Environment.getExternalStorageDirectory();
							String strSDPath = SDCardpath.getAbsolutePath();
							if(!Tcpservice.strExternalFilesDir.equals(""))
							{
								strSDPath = Tcpservice.strExternalFilesDir;
							}
							File file = new File(strSDPath + Tcpservice.SDPath + Tcpservice.Reservation_Case_Dir + OrderID);
							if (!file.exists())
							{
								file = new File(strSDPath + Tcpservice.SDPath + Tcpservice.Prepare_Order_Dir + OrderID);
								if (file.exists())
								{
									strKind = "背娃娃";
								}
							}
							else
							{
								strKind = "預約";
							}
							if (!strKind.equals(""))
							{
								FileInputStream fis_Message = new FileInputStream(file);
								ByteArrayBufferObj baops = new ByteArrayBufferObj(0);
								while (true)
								{
									byte[] Pmessage = new byte[1024];
									int Plen = fis_Message.read(Pmessage);
									if (Plen == -1)
									{
										break;
									}
									baops.append(Pmessage, 0, Plen);
								}
								fis_Message.close();
								String strMessage = new String(baops.toByteArray());
								baops.clear();
								file.delete();
								PlaySound m_Sound = new PlaySound(baseActivity, R.raw.notify, null);
								m_Sound.start();
								Date Now = new Date();
								String sendstring = Tcpservice.IMEI;
								sendstring += Tcpservice.GPSIndex;
								sendstring += Tcpservice.GPSvalid;
								sendstring += new SimpleDateFormat("ddMMyy").format(Now);
								sendstring += new SimpleDateFormat("HHmmss").format(Now);
								sendstring += Tcpservice.Lat;
								sendstring += Tcpservice.Lon;
								sendstring += Tcpservice.GPSHorn;
								sendstring += Tcpservice.GPSSpeed;
								String ssecond = new SimpleDateFormat("ss").format(Now).substring(1);
								sendstring += ssecond;
								sendstring += Tcpservice.TaxiNow;
								sendstring += ssecond;
								sendstring += "JC";
								sendstring += ssecond;
								sendstring += D2OrderID;
								sendstring += "\r\n";
								Tcpservice.sendstring = sendstring;
								handler.sendEmptyMessage(8);
								String strMsg = strKind + "任務取消,若有疑問請洽中心,祝您生意興隆。";
								String[] strMsgArray = strRead.split("\\;");
								if (strMsgArray.length >= 3)
								{
									strMsg = strKind + "任務取消\n地址:" + strMsgArray[1] + "\n原因:" + strMsgArray[2];
								}
								String[] strTimeArray = strMessage.substring(0, strMessage.indexOf("\t")).split("\u3000");
								if (strKind.equals("預約") && strTimeArray.length >= 2)
								{
									strMsg = strTimeArray[1] + " " + strTimeArray[2] + "\n" + strMsg;
								}
								if (Tcpservice.TaxiNow.equals("2"))
								{
									RemoveMiniaddress();
								}
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								bundle.putString("mode", "D0");
								bundle.putString("message", strMsg);
								intent.putExtras(bundle);
								intent.setClass(baseActivity, ReceiveMessage.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivityForResult(intent, 0);
							}
						}
						else
						{ // 即時任務取消
							if (blnOrderID)
							{
								Tcpservice.Log("Memory OrderID:" + D2OrderID);
							}
							else
							{
								Tcpservice.Log("FindFile:" + fileOrder.getAbsolutePath());
							}
							PlaySound m_Sound = new PlaySound(baseActivity, R.raw.notify, null);
							m_Sound.start();
							if (fileOrder != null)
							{
								try
								{
									if (fileOrder.exists())
									{
										FileInputStream fis_HistoryMessage = new FileInputStream(fileOrder);
										ByteArrayBufferObj baops = new ByteArrayBufferObj(0);
										while (true)
										{
											byte[] Pmessage = new byte[1024];
											int Plen = fis_HistoryMessage.read(Pmessage);
											if (Plen == -1)
											{
												break;
											}
											baops.append(Pmessage, 0, Plen);
										}
										fis_HistoryMessage.close();
										String strOrderMessage = new String(baops.toByteArray());
										baops.clear();
										FileOutputStream fos_HistoryMessage = new FileOutputStream(fileOrder, false);
										strOrderMessage = "(已取消)" + strOrderMessage;
										fos_HistoryMessage.write(strOrderMessage.getBytes());
										fos_HistoryMessage.flush();
										fos_HistoryMessage.close();
									}
								}
								catch (Exception ex)
								{
									Tcpservice.Log("任務取消 error:" + ex.getMessage());
								}
							}
							Tcpservice.TaxiNow = "0";
							Tcpservice.TaxiOrder = "0";
							Tcpservice.MissionOrderID = "";
							Tcpservice.MissionType = "";
							Tcpservice.MissionMessage = "";
							Tcpservice.CustLat = "";
							Tcpservice.CustLon = "";
							Tcpservice.Resumetime = Tcpservice.ResumeTime0;
							Tcpservice.MissionFileName = "";
							Date Now = new Date();
							String sendstring = Tcpservice.IMEI;
							sendstring += Tcpservice.GPSIndex;
							sendstring += Tcpservice.GPSvalid;
							sendstring += new SimpleDateFormat("ddMMyy").format(Now);
							sendstring += new SimpleDateFormat("HHmmss").format(Now);
							sendstring += Tcpservice.Lat;
							sendstring += Tcpservice.Lon;
							sendstring += Tcpservice.GPSHorn;
							sendstring += Tcpservice.GPSSpeed;
							String ssecond = new SimpleDateFormat("ss").format(Now).substring(1);
							sendstring += ssecond;
							sendstring += Tcpservice.TaxiNow;
							sendstring += ssecond;
							sendstring += "JC";
							sendstring += ssecond;
							sendstring += D2OrderID;
							sendstring += "\r\n";
							Tcpservice.sendstring = sendstring;
							handler.sendEmptyMessage(8);
							SharedPreferences settings = getSharedPreferences("MyOrder", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.clear();
							editor.apply();
							if (Tcpservice.TaxiNow.equals("2"))
							{
								RemoveMiniaddress();
							}
							String strMsg = "即時任務取消,若有疑問請洽中心,祝您生意興隆。";
							String[] strMsgArray = strRead.split("\\;");
							if (strMsgArray.length >= 3)
							{
								strMsg = "即時任務取消\n地址:" + strMsgArray[1] + "\n原因:" + strMsgArray[2];
							}
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("mode", "D0");
							bundle.putString("message", strMsg);
							intent.putExtras(bundle);
							intent.setClass(baseActivity, ReceiveMessage.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivityForResult(intent, 0);
						}
					}
				}

				if (Tcpservice.isVibrator && (strRead.substring(2, 3).equals("D") || strRead.substring(2, 4).equals("M1") || strRead.substring(2, 4).equals("M2")))
				{ // 派車及訊息時震動
					try
					{
						Vibrator myVibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
						myVibrator.cancel();
						myVibrator.vibrate(new long[] { 100L, 500L, 100L, 500L, 100L, 500L }, -1);
					}
					catch (Exception ex)
					{
						Tcpservice.LogI("Vibrator error", ex.getMessage());
					}
				}
			}
		}
		catch (Exception ex)
		{
			try
			{
				Tcpservice.LogI("Action", "error.");
				Tcpservice.Log("Action error:" + ex.toString() + ex.getMessage());
			}
			catch (Exception e1)
			{
			}
		}
		try
		{
			SharedPreferences settings = getSharedPreferences("TaxiKing", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			if (Tcpservice.TaxiNow.equals("1"))
			{
				editor.putString("StationName", txtStatus.getText().toString());
			}
			else
			{
				editor.putString("StationName", "");
			}
			editor.putInt("CallMin", Tcpservice.CallMin);
			editor.putString("Status", Tcpservice.TaxiNow);
			editor.apply();
		}
		catch (Exception ex)
		{
		}
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			try
			{
				if (blnLogin)
				{
					boolean blnNight = Helper.isNightMode();
					if(blnNight!=blnDayNightTemp)
					{
						setMainLayoutDay_Night_Mode();
					}

					File SDCardpath = Environment.getExternalStorageDirectory();
					String strSDPath = SDCardpath.getAbsolutePath();
					if(!Tcpservice.strExternalFilesDir.equals(""))
					{
						strSDPath = Tcpservice.strExternalFilesDir;
					}

					File ReservationFile = new File(strSDPath + Tcpservice.SDPath + Tcpservice.Reservation_Case_Dir);

					if( ReservationFile.exists() && ReservationFile.listFiles().length>0)
					{
						btReservation.setTextColor(text_Red);
					}
					else
					{
						btReservation.setTextColor(blnNight ? text_Light_Gray : text_Black);
					}
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

}
