/*
 * Lets a driver type a fare on an on-screen keypad, choose a payment type, optionally attach an
 * order read from a saved history file, and then send a text command built from that data.
 * onCreate picks a layout, wires the listeners, sets up the payment-type button and preloads the
 * current mission's history file. numClick, backspaceClick and clearClick edit the amount in
 * txtTPMoney. showHistoryOrder lets the driver pick a saved order, which sets strOrderID.
 * showOrderPay and SelectPayDay build a command line, store it in Tcpservice.sendstring, post
 * message 8 to MainView.handler and close the activity; intPayMethod, set in onCreate or
 * showPaymenyMethod, decides which payment code goes into the payment command.
 */
package com.torvavo.apk.payment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.apk.activity.MainView;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ByteArrayBufferObj;
import com.torvavo.obj.MyAdapter;
import com.torvavo.obj.ObjEnable;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TaxiPayActivity extends BaseActivity {

	LinearLayout taxiPayLinearLayout = null;
	TextView txtTPMoney = null;
	Button btPush0 = null;
	Button btPush1 = null;
	Button btPush2 = null;
	Button btPush3 = null;
	Button btPush4 = null;
	Button btPush5 = null;
	Button btPush6 = null;
	Button btPush7 = null;
	Button btPush8 = null;
	Button btPush9 = null;
	Button btPushBackspace = null; // ←
	Button btPushClear = null; // ✖
	Button btnSelectOrder = null;
	Button btOrderOnlinePay = null;
	Button btOrderOnlinePayMethod = null;
	Button btPaySearchSuccess = null;

	/**
	 * Recolored with the current text color in DayMode and NightMode rather than given a drawable.
	 */
	View taxiPayDriver = null;

	LinearLayout historyOrderLinearLayout = null;
	TextView txtOrderIDTitle = null;
	TextView txtOrderID = null;
	TextView txtOrderTimeTitle = null;
	TextView txtOrderTime = null;
	TextView txtOrderAddress = null;
	/**
	 * Order ID from the second tab-separated field of a history file; it stays empty when no order
	 * is loaded and is appended as-is to the payment command.
	 */
	String strOrderID = "";
	/**
	 * Comma-separated payment codes copied from Tcpservice; when display names exist, the code at
	 * index intPayMethod is the one sent.
	 */
	String strOnlinePayMethod = "";
	/**
	 * Display names in the same order as the codes; when non-empty they replace the codes on the
	 * button and in the picker.
	 */
	String strOnlinePayMethodChinese = "";
	/**
	 * Placeholder on the payment-type button; showOrderPay compares the button text to it to
	 * detect that no type has been chosen yet.
	 */
	String strDefaultText = "支付類型";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both layouts must define every id looked up below, because each view is used directly by
		// the listeners and the theme methods.
		if(!Tcpservice.isPort) {
			setContentView(R.layout.taxipaylayout2);
		} else {
			setContentView(R.layout.taxipaylayout);			
		}
		
		taxiPayLinearLayout = (LinearLayout)findViewById(R.id.taxiPayLinearLayout);
		txtTPMoney = (TextView)findViewById(R.id.txtTPMoney);
		btPush0 = (Button)findViewById(R.id.btPush0);
		btPush1 = (Button)findViewById(R.id.btPush1);
		btPush2 = (Button)findViewById(R.id.btPush2);
		btPush3 = (Button)findViewById(R.id.btPush3);
		btPush4 = (Button)findViewById(R.id.btPush4);
		btPush5 = (Button)findViewById(R.id.btPush5);
		btPush6 = (Button)findViewById(R.id.btPush6);
		btPush7 = (Button)findViewById(R.id.btPush7);
		btPush8 = (Button)findViewById(R.id.btPush8);
		btPush9 = (Button)findViewById(R.id.btPush9);
		btPushBackspace = (Button)findViewById(R.id.btPushBackspace);
		btPushClear = (Button)findViewById(R.id.btPushClear);
		btnSelectOrder = (Button)findViewById(R.id.btnSelectOrder);
		btOrderOnlinePay = (Button)findViewById(R.id.btOrderOnlinePay);
		btOrderOnlinePayMethod = (Button)findViewById(R.id.btOrderOnlinePayMethod);
		btPaySearchSuccess = (Button)findViewById(R.id.btPaySearchSuccess);

		taxiPayDriver = findViewById(R.id.taxiPayDriver);

		historyOrderLinearLayout = (LinearLayout)findViewById(R.id.historyOrderLinearLayout);
		txtOrderIDTitle = (TextView)findViewById(R.id.txtOrderIDTitle);
		txtOrderID = (TextView)findViewById(R.id.txtOrderID);
		txtOrderTimeTitle = (TextView)findViewById(R.id.txtOrderTimeTitle);
		txtOrderTime = (TextView)findViewById(R.id.txtOrderTime);
		txtOrderAddress = (TextView)findViewById(R.id.txtOrderAddress);

		btOrderOnlinePayMethod.setMaxLines(1);
		
		// 接數字
		btPush0.setOnClickListener(numClick);
		btPush1.setOnClickListener(numClick);
		btPush2.setOnClickListener(numClick);
		btPush3.setOnClickListener(numClick);
		btPush4.setOnClickListener(numClick);
		btPush5.setOnClickListener(numClick);
		btPush6.setOnClickListener(numClick);
		btPush7.setOnClickListener(numClick);
		btPush8.setOnClickListener(numClick);
		btPush9.setOnClickListener(numClick);
		btPushBackspace.setOnClickListener(backspaceClick); // ←
		btPushClear.setOnClickListener(clearClick);	// ✖

		// 歷史訂單
		btnSelectOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is opened first and the order panel is cleared at once, so an order
				// ID only exists again after a list entry is tapped.
				showHistoryOrder(v);
				historyOrderLinearLayout.setVisibility(View.GONE);
				strOrderID = "";
				txtOrderID.setText("");
				txtOrderTime.setText("");
				txtOrderAddress.setText("");
			}
		});

		// 直接付款(確認)
		btOrderOnlinePay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Only a positive whole amount reaches showOrderPay; an amount of "0" shows
					// the enter-amount toast instead.
					int intMoney = Integer.parseInt(txtTPMoney.getText().toString());
					if (intMoney > 0) {
						showOrderPay(intMoney);
					} else {
						Toast.makeText(baseActivity, "請輸入金額", Toast.LENGTH_SHORT).show();
					}
				} catch(Exception ex) {}
			}
		});

		// 付款類型
		strOnlinePayMethod = Tcpservice.strOnlinePayMethod;
		strOnlinePayMethodChinese = Tcpservice.strOnlinePayMethodChinese;
		// An empty setting still splits into one empty entry, while a string of only commas splits
		// into zero entries and hides the button.
		String[] strOnlinePayMethodArray = strOnlinePayMethod.split(",");
		if (!strOnlinePayMethodChinese.equals("")) {
			strOnlinePayMethodArray = strOnlinePayMethodChinese.split(",");
		}
		if (strOnlinePayMethodArray.length > 0) {
			btOrderOnlinePayMethod.setVisibility(View.VISIBLE);
			// With several entries the placeholder is shown and intPayMethod stays -1 until the
			// picker sets it; a single entry is shown directly and preselected as index 0.
			if (strOnlinePayMethodArray.length > 1) {
				btOrderOnlinePayMethod.setText(strDefaultText);
			} else {
				btOrderOnlinePayMethod.setText(strOnlinePayMethodArray[0]);
				intPayMethod = 0;
			}
			btOrderOnlinePayMethod.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					showPaymenyMethod();
				}
			});
		} else {
			btOrderOnlinePayMethod.setVisibility(View.INVISIBLE);
		}

		// 前n趟成效查詢
		btPaySearchSuccess.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SelectPayDay("S");
			}
		});
		
		// 判斷歷史訂單
		if (Tcpservice.TaxiNow.equals("4") && !Tcpservice.MissionFileName.equals("")) {
			String mstate = Environment.getExternalStorageState();
			if (mstate.equals(Environment.MEDIA_MOUNTED)) {
				File SDCardpath = Environment.getExternalStorageDirectory();
				String strSDPath = SDCardpath.getAbsolutePath();
				// 讀到setting路徑
				if (!Tcpservice.strExternalFilesDir.equals("")) strSDPath = Tcpservice.strExternalFilesDir;
				// The path is plain concatenation, so SDPath and History_Order_Dir must carry
				// their own separators.
				File file = new File(strSDPath + Tcpservice.SDPath + Tcpservice.History_Order_Dir + Tcpservice.MissionFileName);
				
				// 檔案是否存在
				if(file.exists()) {
					// Reads the whole file in 1024-byte chunks into a growable buffer; an
					// exception ends reading and keeps whatever bytes were gathered.
					ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);

					try {
						byte[] readByte;
						FileInputStream input = new FileInputStream(file);
						while (true) {
							readByte = new byte[1024];
							int iRead = input.read(readByte);
							if (iRead == -1) {
								break;
							}
							byteArray.append(readByte, 0, iRead);
						}
						input.close();
					} catch (Exception ioe) {}

					// 分割數值
					String strMessage = new String(byteArray.toByteArray()).trim();
					if (!strMessage.equals("")) {
						// For example "Main St 5\tA123" gives address "Main St 5" and ID "A123";
						// without a tab only the address is set and strOrderID stays "".
						String[] strOrderArray = strMessage.split("\t");
						String strAddress = strOrderArray[0];
						if (strOrderArray.length >= 2) {
							strOrderID = strOrderArray[1];
							txtOrderID.setText(strOrderID);
						}

						// 一些value
						if (file.getName().length() >= 14) {
							String strName = file.getName();
							String Year = strName.substring(0, 4);
							String Month = strName.substring(4, 6);
							String Day = strName.substring(6, 8);
							String Hour = strName.substring(8, 10);
							String Min = strName.substring(10, 12);
							String Sec = strName.substring(12, 14);
							String strDate = Month + "-" + Day + "  " + Hour + ":" + Min + ":" + Sec;
							txtOrderTime.setText(strDate);
						}
						txtOrderAddress.setText(strAddress); // 內容
						historyOrderLinearLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
		// 日夜間模式
		try {
			// The theme is applied last, after every view has been looked up, since both mode
			// methods touch all of them.
			boolean blnNight = Helper.isNightMode();
			if (blnNight) {
				NightMode();
			} else {
				DayMode();
			}
		} catch(Exception ex) {}
	}
	
	@Override
	public void DayMode() {
		// Day theme: light button drawable, black text and the background image.
		super.DayMode();
		int intButtonResource = R.drawable.view_light;

		// 按鈕TextColor
		btPush0.setBackgroundResource(intButtonResource);
		btPush0.setTextColor(text_Black);
		btPush1.setBackgroundResource(intButtonResource);
		btPush1.setTextColor(text_Black);
		btPush2.setBackgroundResource(intButtonResource);
		btPush2.setTextColor(text_Black);
		btPush3.setBackgroundResource(intButtonResource);
		btPush3.setTextColor(text_Black);
		btPush4.setBackgroundResource(intButtonResource);
		btPush4.setTextColor(text_Black);
		btPush5.setBackgroundResource(intButtonResource);
		btPush5.setTextColor(text_Black);
		btPush6.setBackgroundResource(intButtonResource);
		btPush6.setTextColor(text_Black);
		btPush7.setBackgroundResource(intButtonResource);
		btPush7.setTextColor(text_Black);
		btPush8.setBackgroundResource(intButtonResource);
		btPush8.setTextColor(text_Black);
		btPush9.setBackgroundResource(intButtonResource);
		btPush9.setTextColor(text_Black);
		btPushBackspace.setBackgroundResource(intButtonResource); // ←
		btPushBackspace.setTextColor(text_Black);
		btPushClear.setBackgroundResource(intButtonResource);	// ✖
		btPushClear.setTextColor(text_Black);
		btnSelectOrder.setBackgroundResource(intButtonResource);
		btnSelectOrder.setTextColor(text_Black);
		btOrderOnlinePay.setBackgroundResource(intButtonResource);
		btOrderOnlinePay.setTextColor(text_Black);
		btOrderOnlinePayMethod.setBackgroundResource(intButtonResource);
		btOrderOnlinePayMethod.setTextColor(text_Black);
		btPaySearchSuccess.setBackgroundResource(intButtonResource);
		btPaySearchSuccess.setTextColor(text_Black);

		// The divider takes the default color of the text color state list so it matches the
		// labels.
		taxiPayDriver.setBackgroundColor(text_Black.getDefaultColor());

		txtOrderIDTitle.setTextColor(text_Black);
		txtOrderID.setTextColor(text_Black);
		txtOrderTimeTitle.setTextColor(text_Black);
		txtOrderTime.setTextColor(text_Black);
		txtOrderAddress.setTextColor(text_Black);
		
		// 背景
		taxiPayLinearLayout.setBackgroundResource(R.drawable.carnumbackpic);
	}
	
	@Override
	public void NightMode() {
		// Night theme: dark button drawable, light gray text and a solid background color instead
		// of the image.
		super.NightMode();
		int intButtonResource = R.drawable.view_dark;

		// 按鈕TextColor
		btPush0.setBackgroundResource(intButtonResource);
		btPush0.setTextColor(text_Light_Gray);
		btPush1.setBackgroundResource(intButtonResource);
		btPush1.setTextColor(text_Light_Gray);
		btPush2.setBackgroundResource(intButtonResource);
		btPush2.setTextColor(text_Light_Gray);
		btPush3.setBackgroundResource(intButtonResource);
		btPush3.setTextColor(text_Light_Gray);
		btPush4.setBackgroundResource(intButtonResource);
		btPush4.setTextColor(text_Light_Gray);
		btPush5.setBackgroundResource(intButtonResource);
		btPush5.setTextColor(text_Light_Gray);
		btPush6.setBackgroundResource(intButtonResource);
		btPush6.setTextColor(text_Light_Gray);
		btPush7.setBackgroundResource(intButtonResource);
		btPush7.setTextColor(text_Light_Gray);
		btPush8.setBackgroundResource(intButtonResource);
		btPush8.setTextColor(text_Light_Gray);
		btPush9.setBackgroundResource(intButtonResource);
		btPush9.setTextColor(text_Light_Gray);
		btPushBackspace.setBackgroundResource(intButtonResource); // ←
		btPushBackspace.setTextColor(text_Light_Gray);
		btPushClear.setBackgroundResource(intButtonResource);	// ✖
		btPushClear.setTextColor(text_Light_Gray);
		btnSelectOrder.setBackgroundResource(intButtonResource);
		btnSelectOrder.setTextColor(text_Light_Gray);
		btOrderOnlinePay.setBackgroundResource(intButtonResource);
		btOrderOnlinePay.setTextColor(text_Light_Gray);
		btOrderOnlinePayMethod.setBackgroundResource(intButtonResource);
		btOrderOnlinePayMethod.setTextColor(text_Light_Gray);
		btPaySearchSuccess.setBackgroundResource(intButtonResource);
		btPaySearchSuccess.setTextColor(text_Light_Gray);

		taxiPayDriver.setBackgroundColor(text_Light_Gray.getDefaultColor());

		txtOrderIDTitle.setTextColor(text_Light_Gray);
		txtOrderID.setTextColor(text_Light_Gray);
		txtOrderTimeTitle.setTextColor(text_Light_Gray);
		txtOrderTime.setTextColor(text_Light_Gray);
		txtOrderAddress.setTextColor(text_Light_Gray);
		
		// 背景
		taxiPayLinearLayout.setBackgroundColor(0xFF111111);
	}
	
	/**
	 * Appends the pressed button's label to the amount, subject to the checks below; the same
	 * listener serves all ten digit buttons.
	 */
	private View.OnClickListener numClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v instanceof Button) {
				Button bt = (Button) v;
				String strText = bt.getText().toString();
				String strMoney = txtTPMoney.getText().toString();
				int intPoint = strMoney.indexOf(".");
				if (strText.length() > 0) {
					// 不能有兩個point
					if (strText.equals(".") && intPoint != -1) return;

					// 最大金額
					if (Double.parseDouble(strMoney+strText) > 999999) return;

					// 小數點有幾位數
					String[] strArray = strMoney.split("\\.");
					if (strArray.length>=2 && strArray[1].length()==2) {
						return;
					}

					// A lone "0" is replaced by the digit, so "0" then "7" gives "7", but "0" then
					// "." gives "0.".
					if (strMoney.equals("0") && !strText.equals(".")) {
						txtTPMoney.setText(strText);
					} else {
						txtTPMoney.setText(strMoney+strText);
					}
				}
			}
		}
	};

	// ←
	private View.OnClickListener backspaceClick = new View.OnClickListener() {		
		// Removes the last character and never leaves the field empty: "12.5" becomes "12.", "7"
		// becomes "0", and "0" is left unchanged.
		@Override
		public void onClick(View v) {
			String strText = txtTPMoney.getText().toString();
			if (!strText.equals("0")) {
				if (strText.length()==1) {
					txtTPMoney.setText("0");
				} else {
					txtTPMoney.setText(strText.substring(0, strText.length()-1));
				}
			}
		}
	};

	// ✖
	private View.OnClickListener clearClick = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Resets to "0", the value the other handlers treat as an empty amount.
			txtTPMoney.setText("0");
		}
	};

	// 顯示歷史訂單
	private void showHistoryOrder(View v) {
		ObjEnable enable = new ObjEnable(v);
		enable.start();
		// SDCARD是否存在
		String mstate = Environment.getExternalStorageState();
		if (mstate.equals(Environment.MEDIA_MOUNTED)) {
			File SDCardpath = Environment.getExternalStorageDirectory();
			String strSDPath = SDCardpath.getAbsolutePath();
			// 讀到setting路徑
			if (!Tcpservice.strExternalFilesDir.equals("")) strSDPath = Tcpservice.strExternalFilesDir;
			// Same path rules as the preload in onCreate, without the file name.
			File myDataPath = new File(strSDPath + Tcpservice.SDPath + Tcpservice.History_Order_Dir);

			// 檔案排序相關
			List<File> listFile = new ArrayList<File>();
			// 檔案存在
			if(myDataPath.exists()) {
				// 全部檔案FOR迴圈寫成物件值
				for(File file : myDataPath.listFiles()) {
					listFile.add(file);
				}

				// 排序
				Collections.sort(listFile);

				// 反向
				Collections.reverse(listFile);
			}

			// 檔案讀取相關
			ArrayList<String> listString = new ArrayList<String>();
			// Only files that read without error are added, to both readFiles and listString
			// together, so the dialog index "which" points to the same file in readFiles.
			List<File> readFiles = new ArrayList<File>();
			String strRead = "";
			// 有檔案才執行
			if(listFile.size() > 0) {
				for (File file : listFile) {
					ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);

					try {
						byte[] readByte;
						FileInputStream input = new FileInputStream(file);
						while (true) {
							readByte = new byte[1024];
							int iRead = input.read(readByte);
							if (iRead == -1) {
								break;
							}
							byteArray.append(readByte, 0, iRead);
						}
						input.close();
						String strFileName = file.getName();
						String[] strOrderArray = new String(byteArray.toByteArray()).trim().split("\t");
						// Each list entry shows the file name, a newline, then the trimmed address
						// field.
						strRead = strFileName + "\n" + strOrderArray[0].trim();
						listString.add(strRead);
						readFiles.add(file);
					} catch (Exception ioe) {}
				}
			}
			// A final reference is needed so the dialog's click listener can reach the file list.
			final List<File> capturedFiles = readFiles;
			
			// 顯示歷史訂單
			AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
			builder.setTitle("歷史訂單");
			MyAdapter adapter = new MyAdapter(this, listString);
			adapter.setDayMode(false);
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The chosen file is read again and parsed exactly as in onCreate, filling the
					// order ID, time and address and showing the panel.
					File file = capturedFiles.get(which);
					ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);
					try {
						byte[] readByte;
						FileInputStream input = new FileInputStream(file);
						while (true) {
							readByte = new byte[1024];
							int iRead = input.read(readByte);
							if (iRead == -1) {
								break;
							}
							byteArray.append(readByte, 0, iRead);
						}
						input.close();
					} catch (Exception ioe) {}
					String[] strOrderArray = new String(byteArray.toByteArray()).trim().split("\t");
					String strAddress = strOrderArray[0];
					if (strOrderArray.length >= 2) {
						strOrderID = strOrderArray[1];
						txtOrderID.setText(strOrderID);
					}
					// 一些value
					if (file.getName().length() >= 14) {
						String strName = file.getName();
						String Year = strName.substring(0, 4);
						String Month = strName.substring(4, 6);
						String Day = strName.substring(6, 8);
						String Hour = strName.substring(8, 10);
						String Min = strName.substring(10, 12);
						String Sec = strName.substring(12, 14);
						String strDate = Month + "-" + Day + "  " + Hour + ":" + Min + ":" + Sec;
						txtOrderTime.setText(strDate);
					}
					txtOrderAddress.setText(strAddress); // 內容
					historyOrderLinearLayout.setVisibility(View.VISIBLE);
				}
			});		   	   
			// The positive button is only used to close the list without choosing.
			builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.show();
		}
	}

	// 顯示付款資訊
	private void showOrderPay(int intMoney) {
		// The amount is sent as a whole-number string.
		final String strOrderMoney = String.valueOf(intMoney);
		// 支付類型
		String strPayMethod = btOrderOnlinePayMethod.getText().toString();
		// A payment with no chosen type is refused here, and the check is repeated when the
		// confirm button is pressed.
		if (strPayMethod.equals(strDefaultText)) {
			Toast.makeText(baseActivity, "請選擇"+strDefaultText, Toast.LENGTH_SHORT).show();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
		String strText = "付款金額為"+strOrderMoney+"元";
		builder.setMessage(strText);
		builder.setTitle("結帳資訊");
		builder.setPositiveButton("通知中心", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 支付類型
				String strPayMethod = btOrderOnlinePayMethod.getText().toString();
				if (strPayMethod.equals(strDefaultText)) {
					Toast.makeText(baseActivity, "請選擇"+strDefaultText, Toast.LENGTH_SHORT).show();
					return;
				}
				// With display names the button holds a name, so the code at the same index is
				// sent instead: codes "A,B" with names "X,Y" and "Y" chosen gives intPayMethod 1
				// and sends "B"; both lists must match in length and order.
				if (!strOnlinePayMethodChinese.equals("")) strPayMethod = strOnlinePayMethod.split(",")[intPayMethod];

				// Without a handler nothing is sent and the activity stays open.
				if (MainView.handler != null) {
					Date dateNow = new Date();
					// Fields are joined with no separators in a fixed order: identity, GPS values,
					// date ddMMyy, time HHmmss, position, heading and speed.
					String sendstring = Tcpservice.IMEI;
					sendstring = sendstring + Tcpservice.GPSIndex;
					sendstring = sendstring + Tcpservice.GPSvalid;
					sendstring = sendstring + (new SimpleDateFormat("ddMMyy")).format(dateNow);
					sendstring = sendstring + (new SimpleDateFormat("HHmmss")).format(dateNow); // 時間
					sendstring = sendstring + Tcpservice.Lat;
					sendstring = sendstring + Tcpservice.Lon;
					sendstring = sendstring + Tcpservice.GPSHorn;
					sendstring = sendstring + Tcpservice.GPSSpeed;
					// rcode is the last digit of the current seconds, for example "37" gives "7",
					// and it is inserted three times around the state and command code.
					String rcode = (new SimpleDateFormat("ss")).format(dateNow);
					rcode = rcode.substring(1);
					sendstring = sendstring + rcode;
					sendstring = sendstring + Tcpservice.TaxiNow;
					sendstring = sendstring + rcode;
					sendstring = sendstring + "BE";
					sendstring = sendstring + rcode;
					sendstring = sendstring + strOrderID;
					// 直接付款
					sendstring = sendstring + "!";
					sendstring = sendstring + strOrderMoney;
					// 支付類型
					sendstring = sendstring + "!";
					sendstring = sendstring + strPayMethod;
					// The command is stored in the shared static with a CRLF ending, then message
					// 8 is posted to MainView's handler and this screen closes.
					Tcpservice.sendstring = sendstring + "\r\n";
					MainView.handler.sendEmptyMessage(8);
					finish();
				}
			}
		});
		builder.setNegativeButton("返回", null);
		builder.show();
	}

	// 前n趟成效查詢
	private void SelectPayDay(String charType) {
		// The four choices map by position to counts 1, 3, 20 and 50.
		final String[] strDayArray = new String[] {"最近1筆", "最近3筆", "最近20筆", "最近50筆"};
		final String sChoice = charType;
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(baseActivity, android.R.layout.select_dialog_item, strDayArray);
		AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any other index falls back to the count of 1.
				int intCount = 1;
				switch(which) {
					case 0:
						intCount = 1;
						break;
					case 1:
						intCount = 3;
						break;
					case 2:
						intCount = 20;
						break;
					case 3:
						intCount = 50;
						break;
				}
				
				if (MainView.handler != null) {
					Date dateNow = new Date();
					String sendstring = Tcpservice.IMEI;
					sendstring = sendstring + Tcpservice.GPSIndex;
					sendstring = sendstring + Tcpservice.GPSvalid;
					sendstring = sendstring + (new SimpleDateFormat("ddMMyy")).format(dateNow);
					sendstring = sendstring + (new SimpleDateFormat("HHmmss")).format(dateNow); // 時間
					sendstring = sendstring + Tcpservice.Lat;
					sendstring = sendstring + Tcpservice.Lon;
					sendstring = sendstring + Tcpservice.GPSHorn;
					sendstring = sendstring + Tcpservice.GPSSpeed;
					String rcode = (new SimpleDateFormat("ss")).format(dateNow);
					rcode = rcode.substring(1);
					sendstring = sendstring + rcode;
					sendstring = sendstring + Tcpservice.TaxiNow;
					sendstring = sendstring + rcode;
					// 前n趟成效查詢
					sendstring = sendstring + "BP";
					sendstring = sendstring + rcode;
					// 訂單回報類別
					sendstring = sendstring + sChoice;
					// 前幾筆
					sendstring = sendstring + "!";
					sendstring = sendstring + String.valueOf(intCount);
					Tcpservice.sendstring = sendstring + "\r\n";
					MainView.handler.sendEmptyMessage(8);
					finish();
				}
			}
		});
		builder.setTitle("請選擇");
		builder.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// 支付方式
	int intPayMethod = -1;
	private void showPaymenyMethod() {
		// Builds the same list as onCreate; a choice sets the button text and records its index in
		// intPayMethod for showOrderPay.
		String[] strArray = strOnlinePayMethod.split(",");
		if (!strOnlinePayMethodChinese.equals("")) {
			strArray = strOnlinePayMethodChinese.split(",");
		}
		final String[] strOnlinePayMethodArray = strArray;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(baseActivity, android.R.layout.select_dialog_item, strOnlinePayMethodArray);
		AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 取得選項
				String strValue = strOnlinePayMethodArray[which];
				btOrderOnlinePayMethod.setText(strValue);
				intPayMethod = which;
			}
		});
		builder.setTitle("請選擇" + strDefaultText);
		builder.show();
	}
	
}
