/*
 * Shows the result of a payment callback. The launching URI carries the result in its host part as
 * '&'-separated key=value pairs, and onCreate passes them to Action. When both KSN and CipherText
 * are present, Action builds a working key from TaiShiActivity's stored local key and device ID,
 * decrypts the cipher text with TripleDES.decrypt and calls itself again with the decrypted pairs.
 * Otherwise it turns the transaction type, response code and detail fields into either a
 * multi-line success summary or a failure reason with the raw code, shown in txt_Message. A login
 * result with both InitKSN and DeviceID writes TaiShiActivity's static login fields and relaunches
 * MainView and then TaiShiActivity, while a 4-group code ending in 0012 clears those fields.
 */
package com.torvavo.apk.payment;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.apk.activity.MainView;
import com.torvavo.helper.Helper;
import com.torvavo.helper.TripleDES;
import com.torvavo.obj.ObjEnable;

import java.util.Calendar;

/**
 * Activity opened by a result URI. It parses the result once in onCreate and stays on screen until
 * the exit button returns to MainView, unless the login path closes it first.
 */
public class TaiShiCallbackActivity extends BaseActivity
{
	/**
	 * Not read in this file. Its value equals the login transaction type, but Action compares that
	 * type as the string "81" rather than through this constant.
	 */
	public static int LOGON = 81;

	/**
	 * Root of messagelayout. DayMode sets its background to a drawable and NightMode to a solid
	 * color, so it must be bound before either method runs.
	 */
	LinearLayout messageLinearLayout = null;
	/**
	 * Receives the final text: the success summary, a failure reason with its code, or the generic
	 * failure set when Action throws.
	 */
	TextView txt_Message = null;
	Button btnMessageExit = null;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagelayout);
		// The three views are looked up before the URI is parsed, because Action writes into
		// txt_Message and both theming methods use all three views.
		messageLinearLayout = (LinearLayout) findViewById(R.id.messageLinearLayout);
		txt_Message = (TextView) findViewById(R.id.txt_Message);
		btnMessageExit = (Button) findViewById(R.id.btnMessageExit);

		// The title is set before parsing, so it is in place even when Action fails.
		setTitle("台新銀行-回傳結果");

		Intent intent = getIntent();
		if (intent != null)
		{
			Uri uri = getIntent().getData();
			uri.getScheme();
			// The whole result payload is read from the host component of the data URI. For
			// example, a host of ResponseCode=00000&TransType=01 gives two pairs after the split
			// below.
			String returndata = uri.getHost();
			if (returndata != null)
			{
				// Logs the raw payload before parsing, so the received text is recorded even if
				// Action later fails.
				Tcpservice.LogCheckout("台新銀行(結果)-" + returndata);
				String[] strDataArray = returndata.split("&");
				// Action runs only when the host is non-null, and it runs before the text size and
				// theme are set.
				Action(strDataArray);
			}
		}

		// Text size depends only on Tcpservice.isPort: 24 when it is true, 32 otherwise.
		if (Tcpservice.isPort)
		{
			txt_Message.setTextSize(24);
		}
		else
		{
			txt_Message.setTextSize(32);
		}

		// 返回
		btnMessageExit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Btn暫停
				ObjEnable objEnable = new ObjEnable(v);
				objEnable.start();

				// 停止閱讀
				sendBroadcast(new Intent(Tcpservice.STOP_TTS));

				// Returns to MainView with a launcher-style main intent. The new-task,
				// brought-to-front and reset-if-needed flags ask Android to bring that task
				// forward instead of stacking a fresh copy on this screen, and finish() then
				// removes the result screen.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				ComponentName componetName = new ComponentName(baseActivity, MainView.class);
				intent.setComponent(componetName);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(intent);
				finish();
			}
		});

		// Sends message 0 to the static handler of the screen that started the payment, but only
		// when that handler is set. This runs after Action has parsed the result and before any
		// delayed login relaunch fires.
		if(TaiShiActivity.handler != null)
		{
		    TaiShiActivity.handler.sendEmptyMessage(0);
		}
		
		// The same ObjEnable step used in the click handler also runs once on the exit button when
		// the screen opens.
		ObjEnable objEnable = new ObjEnable(btnMessageExit);
		objEnable.start();

		//DayNightMode
		try
		{
			// Any exception from the night-mode check or from the theming calls is swallowed,
			// which leaves the layout's default colors in place.
			boolean blnNight = Helper.isNightMode();
			if (blnNight)
			{
				NightMode();
			}
			else
			{
				DayMode();
			}
		}
		catch (Exception ex)
		{

		}
	}

	/**
	 * Light theme. It calls BaseActivity's DayMode first, then gives the button and the message
	 * black text and light backgrounds; text_Black comes from BaseActivity.
	 */
	public void DayMode()
	{
		super.DayMode();

		//抓取UI文字顏色等
		int intButtonResource = R.drawable.view_light;
		btnMessageExit.setBackgroundResource(intButtonResource);
		btnMessageExit.setTextColor(text_Black);
		txt_Message.setTextColor(text_Black);

		messageLinearLayout.setBackgroundResource(R.drawable.dialogpic);
	}

	/**
	 * Dark counterpart of DayMode. The same three views must be non-null, which onCreate ensures
	 * by binding them first.
	 */
	public void NightMode()
	{
		super.NightMode();

		int intButtonResource = R.drawable.view_dark;
		btnMessageExit.setBackgroundResource(intButtonResource);
		btnMessageExit.setTextColor(text_Light_Gray);
		txt_Message.setTextColor(text_Light_Gray);

		// Builds the color 0xFF111111. Alpha 0xFF in the top byte makes it fully opaque, and 0x11
		// in each of red, green and blue gives a near-black gray.
		messageLinearLayout.setBackgroundColor((0xff << 24) | (0x11 << 16) | (0x11 << 8) | 0x11);
	}

	/**
	 * Parses one set of key=value pairs and shows the result. onCreate calls it with the URI
	 * pairs, and it calls itself with decrypted pairs, so one result can pass through it twice.
	 * Every exception, including bad numbers, decryption errors or a short stored device ID, is
	 * caught at the bottom and becomes a generic failure text.
	 */
	private void Action(String[] strDataArray)
	{
		try
		{
			// Every field starts as the empty string, and the checks below treat "" as absent. A
			// key missing from the payload and a key with a blank value are therefore handled the
			// same way.
			String strResponseCode = "";
			String strTransType = "";
			String strTransAmount = "";
			String strHostID = "";
			String strCardType = "";
			String strInvoiceNo = "";
			String strCardNo = "";
			String strNoSignatureFlag = "";
			String strTransPayWay = "";
			String strTransDate = "";
			String strTransTime = "";
			String strApprovalNo = "";
			String strMID = "";
			String strTID = "";
			String strRRN = "";
			String strBatchNo = "";
			String strDeviceID = "";
			String strInitKSN = "";
			String strKSN = "";
			String strCipherText = "";

			// Keys are matched exactly and case-sensitively. A repeated key keeps its last value,
			// and unknown keys are logged but otherwise ignored.
			for (String data : strDataArray)
			{
				// A pair such as TransAmount=100 splits into two parts. Text without '=' gives
				// only one part and is dropped by the length check.
				String[] strList = data.split("=");
				if (strList.length >= 2)
				{
					String strKey = strList[0].trim();
					String strValue = strList[1].trim();
					// Pairs whose trimmed key or value is empty are skipped before logging, so
					// they neither overwrite an earlier value nor appear in the log.
					if ((strKey.equals("")) || (strValue.equals("")))
						continue;
					// Every accepted pair goes to Tcpservice.LogE, whether the key is known or not
					// and whether it came from the URI or from the decrypted text.
					Tcpservice.LogE(strKey, strValue);
					if (strKey.equals("ResponseCode"))
						strResponseCode = strValue;
					else if (strKey.equals("TransType"))
						strTransType = strValue;
					else if (strKey.equals("TransAmount"))
						strTransAmount = strValue;
					else if (strKey.equals("HostID"))
						strHostID = strValue;
					else if (strKey.equals("CardType"))
						strCardType = strValue;
					else if (strKey.equals("InvoiceNo"))
						strInvoiceNo = strValue;
					else if (strKey.equals("CardNo"))
						strCardNo = strValue;
					else if (strKey.equals("NoSignatureFlag"))
						strNoSignatureFlag = strValue;
					else if (strKey.equals("TransPayWay"))
						strTransPayWay = strValue;
					else if (strKey.equals("TransDate"))
						strTransDate = strValue;
					else if (strKey.equals("TransTime"))
						strTransTime = strValue;
					else if (strKey.equals("ApprovalNo"))
						strApprovalNo = strValue;
					else if (strKey.equals("MID"))
						strMID = strValue;
					else if (strKey.equals("TID"))
						strTID = strValue;
					else if (strKey.equals("RRN"))
						strRRN = strValue;
					else if (strKey.equals("BatchNo"))
						strBatchNo = strValue;
					else if (strKey.equals("DeviceID"))
						strDeviceID = strValue;
					else if (strKey.equals("InitKSN"))
						strInitKSN = strValue;
					else if (strKey.equals("KSN"))
						strKSN = strValue;
					else if (strKey.equals("CipherText"))
						strCipherText = strValue;
				}
			}

			// The decrypt path needs both KSN and CipherText. With either one missing, the pairs
			// are treated as the plain result.
			if ((strKSN.equals("")) || (strCipherText.equals("")))
			{
				String strUserType = "";
				String strMessage = "";
				String strReason = "";

				// TransType picks the operation label used in the success line and in the failure
				// text. An unknown type leaves the label empty, so no operation line is added to
				// the summary.
				if (strTransType.equals("01"))
				{
					strUserType = "銷售";
				}
				else
				if (strTransType.equals("02"))
				{
					strUserType = "退貨交易";
				}
				else
				if (strTransType.equals("30"))
				{
					strUserType = "取消交易";
				}
				else
				if (strTransType.equals("80"))
				{
					strUserType = "交易歷史";
				}
				else
				if (strTransType.equals("81"))
				{
					// Type 81 is the login result, and it needs both InitKSN and DeviceID to count
					// as a login. Otherwise nothing is stored, and the response code alone decides
					// the text.
					strUserType = "登入";

					if ((strInitKSN.equals("")) || (strDeviceID.equals("")))
					{
						// 登入失敗
					}
					else
					{
						// 登入成功
						TaiShiActivity.intKSN = Integer.parseInt(strInitKSN);
						// The decrypt path reads these static fields, so its working key uses the
						// device ID stored here rather than any DeviceID sent with an encrypted
						// result. If the InitKSN parse just above throws on non-numeric text,
						// control jumps to the final catch and these fields stay unchanged.
						TaiShiActivity.strDeviceID = strDeviceID;
						TaiShiActivity.calLogin = Calendar.getInstance();

						// finish() does not stop this method; the response code is still turned
						// into text below while the screen closes.
						finish();
						Intent intent = new Intent(Intent.ACTION_MAIN);
						ComponentName componetName = new ComponentName(baseActivity, MainView.class);
						intent.setComponent(componetName);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						startActivity(intent);
						// 重新開始簽到
						Handler handler = new Handler();
						// The Handler belongs to the thread running onCreate. After 100 ms the
						// runnable starts TaiShiActivity on that thread, so the relaunch comes
						// after the MainView start issued just above.
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								Intent intent = new Intent();
								intent.setClass(baseActivity, TaiShiActivity.class);
								startActivity(intent);
							}
						}, 100);
					}
				}

				// Codes are grouped by their first character and matched by their last characters,
				// not by the whole string. Only a code that starts with 0 and ends in 0000 builds
				// the success summary, for example 00000.
				if (strResponseCode.startsWith("0"))
				{
					// 成功
					if (strResponseCode.endsWith("0000"))
					{
						// Each field below is added only when present, and a newline is inserted
						// only once the message already holds text, so lines are separated without
						// a leading blank line.
						if (!strMID.equals(""))
						{
							strMessage += "商店代號:" + strMID;
						}
						if (!strTID.equals(""))
						{
							if (!strMessage.equals(""))
							{
								strMessage += "\n";
							}
							strMessage += "端末機代號:" + strTID;
						}
						if (!strCardNo.equals(""))
						{
							if (!strMessage.equals(""))
							{
								strMessage += "\n";
							}
							strMessage += "卡號:" + strCardNo;
						}
						if (!strUserType.equals(""))
						{
							if (!strMessage.equals(""))
							{
								strMessage += "\n";
							}
							strMessage += "交易類別:" + strUserType + "成功";
						}
						String strCardText = "";
						// Card type codes 01 to 08 map to brand labels. Any other code leaves
						// strCardText empty, and no card-type line is added.
						if (strCardType.equals("01"))
						{
							strCardText = "Visa";
						}
						else
						if (strCardType.equals("02"))
						{
							strCardText = "MasterCard";
						}
						else
						if (strCardType.equals("03"))
						{
							strCardText = "JCB";
						}
						else
						if (strCardType.equals("04"))
						{
							strCardText = "U CARD";
						}
						else
						if (strCardType.equals("05"))
						{
							strCardText = "Diners";
						}
						else
						if (strCardType.equals("06"))
						{
							strCardText = "AE";
						}
						else
						if (strCardType.equals("07"))
						{
							strCardText = "SmartPay";
						}
						else
						if (strCardType.equals("08"))
						{
							strCardText = "CUP";
						}
						if (!strCardText.equals(""))
						{
							if (!strMessage.equals(""))
							{
								strMessage += "\n";
							}
							strMessage += "卡別:" + strCardText;
						}
						if (!strBatchNo.equals(""))
						{
							if (!strMessage.equals(""))
							{
								strMessage += "\n";
							}
							strMessage += "批次號碼:" + strBatchNo;
						}
						if (!strApprovalNo.equals(""))
						{
							if (!strMessage.equals(""))
							{
								strMessage += "\n";
							}
							strMessage += "授權碼:" + strApprovalNo;
						}
						// Date and time are shown only when both are present, and they are joined
						// with no separator between them.
						if ((!strTransDate.equals("")) && (!strTransTime.equals("")))
						{
							if (!strMessage.equals(""))
							{
								strMessage += "\n";
							}
							strMessage += "時間日期:" + strTransDate + strTransTime;
						}
						if (!strInvoiceNo.equals(""))
						{
							if (!strMessage.equals(""))
							{
								strMessage += "\n";
							}
							strMessage += "調閱編號:" + strInvoiceNo;
						}
						if (!strRRN.equals(""))
						{
							if (!strMessage.equals(""))
							{
								strMessage += "\n";
							}
							strMessage += "序號:" + strRRN;
						}
						if (!strHostID.equals(""))
						{
							if (!strMessage.equals(""))
							{
								strMessage += "\n";
							}
							strMessage += "銀行別:";
							// Host IDs 01, 02 and 03 are given names. Any other non-empty value
							// still adds the label prefix, with nothing after it.
							if (strHostID.equals("01"))
							{
								strMessage += "DINERS";
							}
							else
							if (strHostID.equals("02"))
							{
								strMessage += "AMEX";
							}
							else
							if (strHostID.equals("03"))
							{
								strMessage += "TSB";
							}
						}
						int intTransAmout = 0;
						try
						{
							// The amount is divided by 100 in integer math, so the last two digits
							// are dropped: 12345 becomes 123. Anything below 100 becomes 0 and is
							// left out by the check below, and so is text that fails to parse.
							intTransAmout = Integer.parseInt(strTransAmount) / 100;
						}
						catch (Exception ex)
						{

						}
						if (intTransAmout > 0)
						{
							if (!strMessage.equals(""))
							{
								strMessage += "\n";
							}
							strMessage += "交易金額:" + String.valueOf(intTransAmout);
						}
						// The no-signature note is appended with a tab to the end of whatever line
						// came last, not on a line of its own. Y is accepted in either case.
						if (strNoSignatureFlag.toUpperCase().equals("Y"))
						{
							strMessage += "\t(免簽名)";
						}
						if (!strTransPayWay.equals(""))
						{
							// Entry method codes C, S, M and W are matched case-insensitively; any
							// other code adds no line.
							String strTransPayWayUpper = strTransPayWay.toUpperCase();
							String strType = "";
							if (strTransPayWayUpper.equals("C"))
							{
								strType = "晶片";
							}
							else
							if (strTransPayWayUpper.equals("S"))
							{
								strType = "刷卡";
							}
							else
							if (strTransPayWayUpper.equals("M"))
							{
								strType = "手動";
							}
							else
							if (strTransPayWayUpper.equals("W"))
							{
								strType = "感應";
							}
							if (!strType.equals(""))
							{
								if (!strMessage.equals(""))
								{
									strMessage += "\n";
								}
								strMessage += "交易方式:" + strType;
							}
						}
					}
				}
				else
				if (strResponseCode.startsWith("FFFF"))
				{
					// FFFF group: the reason is chosen by the last four characters, in the order
					// listed. A suffix not listed leaves the reason empty, and the text below then
					// shows only the code in parentheses.
					if (strResponseCode.endsWith("A002"))
					{
						strReason = "封包開始字元不為'S'";
					}
					else
					if (strResponseCode.endsWith("A003"))
					{
						strReason = "封包結束字元不為'E'";
					}
					else
					if (strResponseCode.endsWith("A004"))
					{
						strReason = "不支援的 CMD";
					}
					else
					if (strResponseCode.endsWith("A005"))
					{
						strReason = "封包的總長度與長度欄位加總不符";
					}
					else
					if (strResponseCode.endsWith("A006"))
					{
						strReason = "封包的長度欄位格式錯誤";
					}
					else
					if (strResponseCode.endsWith("A007"))
					{
						strReason = "封包的檢查碼錯誤";
					}
					else
					if (strResponseCode.endsWith("A008"))
					{
						strReason = "無 TMS";
					}
					else
					if (strResponseCode.endsWith("A009"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("A00A"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("A00B"))
					{
						strReason = "無指定 ACQUIRER TABLE";
					}
					else
					if (strResponseCode.endsWith("A00C"))
					{
						strReason = "超出 RX 最大長度";
					}
					else
					if (strResponseCode.endsWith("A00D"))
					{
						strReason = "不明的 TRANS ID";
					}
					else
					if (strResponseCode.endsWith("A00E"))
					{
						strReason = "金額欄位格式檢查錯誤";
					}
					else
					if (strResponseCode.endsWith("A090"))
					{
						strReason = "TMS 下載失敗";
					}
					else
					if (strResponseCode.endsWith("A091"))
					{
						strReason = "TMS 啟動失敗";
					}
					else
					if (strResponseCode.endsWith("A092"))
					{
						strReason = "無 STANDBY TMS";
					}
					else
					if (strResponseCode.endsWith("A093"))
					{
						strReason = "交易記錄未清空";
					}
					else
					if (strResponseCode.endsWith("A094"))
					{
						strReason = "TMS 無需下載";
					}
					else
					if (strResponseCode.endsWith("A102"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("A103"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("A104"))
					{
						strReason = "卡號不存在於 TMS 卡號範圍";
					}
					else
					if (strResponseCode.endsWith("A105"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("A106"))
					{
						strReason = "錯誤的過卡方式";
					}
					else
					if (strResponseCode.endsWith("A202"))
					{
						strReason = "磁條模組, 讀取卡號失敗";
					}
					else
					if (strResponseCode.endsWith("A203"))
					{
						strReason = "磁條模組, SERVICE CODE 為 '2' OR '6'";
					}
					else
					if (strResponseCode.endsWith("A401"))
					{
						strReason = "晶片模組, CANCEL";
					}
					else
					if (strResponseCode.endsWith("A402"))
					{
						strReason = "晶片模組, TIME OUT";
					}
					else
					if (strResponseCode.endsWith("A403"))
					{
						strReason = "晶片模組, 無 AID名單";
					}
					else
					if (strResponseCode.endsWith("A404"))
					{
						strReason = "晶片模組, SELECT AID";
					}
					else
					if (strResponseCode.endsWith("A405"))
					{
						strReason = "晶片模組, OPEN FAIL";
					}
					else
					if (strResponseCode.endsWith("A406"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("A407"))
					{
						strReason = "晶片模組, CARD BLOCK";
					}
					else
					if (strResponseCode.endsWith("A408"))
					{
						strReason = "晶片模組, APP BLOCK";
					}
					else
					if (strResponseCode.endsWith("A409"))
					{
						strReason = "晶片模組, STATUS UNKNOW";
					}
					else
					if (strResponseCode.endsWith("A801"))
					{
						strReason = "感應模組, 感應失敗";
					}
					else
					if (strResponseCode.endsWith("A802"))
					{
						strReason = "感應模組, 讀取卡號失敗";
					}
				}
				else
				if (strResponseCode.startsWith("1"))
				{
					// Group starting with 1, looked up by its last four characters. The first
					// matching suffix wins.
					if (strResponseCode.endsWith("0101"))
					{
						strReason = "操作取消";
					}
					else
					if (strResponseCode.endsWith("0102"))
					{
						strReason = "操作逾時";
					}
					else
					if (strResponseCode.endsWith("0103"))
					{
						strReason = "交易記錄已滿";
					}
					else
					if (strResponseCode.endsWith("0104"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("0105"))
					{
						strReason = "請先結帳";
					}
					else
					if (strResponseCode.endsWith("0106"))
					{
						strReason = "無任何交易記錄";
					}
					else
					if (strResponseCode.endsWith("0107"))
					{
						strReason = "無此交易記錄";
					}
					else
					if (strResponseCode.endsWith("0108"))
					{
						strReason = "無此交易記錄";
					}
					else
					if (strResponseCode.endsWith("0109"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("010A"))
					{
						strReason = "此功能未開";
					}
					else
					if (strResponseCode.endsWith("010B"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("010C"))
					{
						strReason = "此交易類別不能做調帳";
					}
					else
					if (strResponseCode.endsWith("010D"))
					{
						strReason = "此交易類別不能做小費";
					}
					else
					if (strResponseCode.endsWith("010E"))
					{
						strReason = "改用晶片";
					}
					else
					if (strResponseCode.endsWith("010F"))
					{
						strReason = "檢核卡片檢查碼失敗";
					}
					else
					if (strResponseCode.endsWith("0110"))
					{
						strReason = "檢核卡片有效期已過";
					}
					else
					if (strResponseCode.endsWith("0111"))
					{
						strReason = "卡號不再於 TMS 卡號範圍中";
					}
					else
					if (strResponseCode.endsWith("0112"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("0113"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("0114"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("0115"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("0116"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("0117"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("0118"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("0119"))
					{
						strReason = "感應式交易拒絕";
					}
					else
					if (strResponseCode.endsWith("011A"))
					{
						strReason = "不支援此 EMV AID";
					}
					else
					if (strResponseCode.endsWith("011B"))
					{
						strReason = "取消交易的交易記錄非信用卡";
					}
					else
					if (strResponseCode.endsWith("011C"))
					{
						strReason = "卡號格式錯誤";
					}
					else
					if (strResponseCode.endsWith("011D"))
					{
						strReason = "有效期格式錯誤";
					}
					else
					if (strResponseCode.endsWith("011E"))
					{
						strReason = "無此應用程式";
					}
					else
					if (strResponseCode.endsWith("011F"))
					{
						strReason = "TAG 57 與 TAG 5A 卡號不一致";
					}
					else
					if (strResponseCode.endsWith("0120"))
					{
						strReason = "磁軌 2 長度超過 37";
					}
					else
					if (strResponseCode.endsWith("0121"))
					{
						strReason = "卡號長度超過 19";
					}
					else
					if (strResponseCode.endsWith("0122"))
					{
						strReason = "感應式交易 TAG 5A 與 TAG 57 內容不符";
					}
					else
					if (strResponseCode.endsWith("0123"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("0124"))
					{
						strReason = "分期收單不允許授權或離線交易";
					}
					else
					if (strResponseCode.endsWith("0125"))
					{
						strReason = "卡片有效期月份不為 1 - 12";
					}
					else
					if (strResponseCode.endsWith("0126"))
					{
						strReason = "超出最大金額欄未預設值 6 BYTES";
					}
					else
					if (strResponseCode.endsWith("0127"))
					{
						strReason = "授權交易不允許做取消";
					}
					else
					if (strResponseCode.endsWith("0128"))
					{
						strReason = "超出小費上限";
					}
					else
					if (strResponseCode.endsWith("0130"))
					{
						strReason = "不明的 ENTRY";
					}
					else
					if (strResponseCode.endsWith("0131"))
					{
						strReason = "不支援刷卡方式";
					}
					else
					if (strResponseCode.endsWith("0132"))
					{
						strReason = "不支援插卡方式";
					}
					else
					if (strResponseCode.endsWith("0133"))
					{
						strReason = "不支援手按卡號方式";
					}
					else
					if (strResponseCode.endsWith("0134"))
					{
						strReason = "不支援感應方式";
					}
					else
					if (strResponseCode.endsWith("0141"))
					{
						strReason = "交易記錄檔建立失敗, CREATE FAIL";
					}
					else
					if (strResponseCode.endsWith("0142"))
					{
						strReason = "交易記錄檔開啟失敗, OPEN FAIL";
					}
					else
					if (strResponseCode.endsWith("0143"))
					{
						strReason = "交易記錄索引位移失敗, SEEK FAIL";
					}
					else
					if (strResponseCode.endsWith("0144"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("0145"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("0146"))
					{
						strReason = "交易記錄寫入失敗, WRITE FAIL";
					}
					else
					if (strResponseCode.endsWith("0147"))
					{
						strReason = "交易記錄讀取失敗, READ FAIL";
					}
					else
					if (strResponseCode.endsWith("0148"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("0149"))
					{
						strReason = "交易記錄檔刪除失敗, DELETE FAIL";
					}
					else
					if (strResponseCode.endsWith("014A"))
					{
						strReason = "交易記錄檔關閉失敗, CLOSE FAIL";
					}
					else
					if (strResponseCode.endsWith("014B"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("014C"))
					{
						strReason = "交易記錄讀取或寫入失敗, GET INFO FAIL";
					}
					else
					if (strResponseCode.endsWith("014D"))
					{
						strReason = "交易記錄讀取或寫入失敗, UNKNOW FAIL";
					}
					else
					if (strResponseCode.endsWith("0160"))
					{
						strReason = "連線失敗";
					}
					else
					if (strResponseCode.endsWith("0161"))
					{
						strReason = "無載波";
					}
					else
					if (strResponseCode.endsWith("0162"))
					{
						strReason = "接收逾時";
					}
					else
					if (strResponseCode.endsWith("01A0"))
					{
						strReason = "檢核 RX ISO 8583 TPDU 不為 60 起頭";
					}
					else
					if (strResponseCode.endsWith("01A1"))
					{
						strReason = "檢核 RX ISO 8583 MESSAGE ID 錯誤(不同於 TX)";
					}
					else
					if (strResponseCode.endsWith("01A2"))
					{
						strReason = "檢核 RX ISO 8583 PROCESS CODE 錯誤(不同於 TX)";
					}
					else
					if (strResponseCode.endsWith("01A3"))
					{
						strReason = "檢核 RX ISO 8583 TRACE NO 錯誤(不同於 TX)";
					}
					else
					if (strResponseCode.endsWith("01A4"))
					{
						strReason = "檢核 RX ISO 8583 TID 錯誤(不同於 TX)";
					}
					else
					if (strResponseCode.endsWith("0250"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("0251"))
					{
						strReason = "超出 RX 最大長度";
					}
					else
					if (strResponseCode.endsWith("0252"))
					{
						strReason = "不支援的 CMD";
					}
					else
					if (strResponseCode.endsWith("0253"))
					{
						strReason = "ECR IN 欄位格式檢查錯誤";
					}
					else
					if (strResponseCode.endsWith("0260"))
					{
						strReason = "檢查總筆數失敗";
					}
					else
					if (strResponseCode.endsWith("0261"))
					{
						strReason = "檢查TX筆數失敗";
					}
					else
					if (strResponseCode.endsWith("0262"))
					{
						strReason = "檢查RX筆數失敗";
					}
					else
					if (strResponseCode.endsWith("0280"))
					{
						strReason = "電池電量小於 10 且無接上電源";
					}
					else
					if (strResponseCode.endsWith("0290"))
					{
						strReason = "SE 開啟失敗";
					}
					else
					if (strResponseCode.endsWith("0291"))
					{
						strReason = "SE DLL 不存在";
					}
					else
					if (strResponseCode.endsWith("0292"))
					{
						strReason = "SE 建立失敗";
					}
					else
					if (strResponseCode.endsWith("0293"))
					{
						strReason = "SE ROOT KEY 不存在";
					}
					else
					if (strResponseCode.endsWith("0294"))
					{
						strReason = "檢核 ROOT KEY CHECK CODE 失敗";
					}
					else
					if (strResponseCode.endsWith("0295"))
					{
						strReason = "SE KEY 不存在";
					}
					else
					if (strResponseCode.endsWith("0296"))
					{
						strReason = "檢核 KEY CHECK CODE 失敗";
					}
					else
					if (strResponseCode.endsWith("0297"))
					{
						strReason = "SE 儲存 KEY 失敗";
					}
					else
					if (strResponseCode.endsWith("0298"))
					{
						strReason = "SE 初始 PIN ENTRY 失敗";
					}
					else
					if (strResponseCode.endsWith("0299"))
					{
						strReason = "SE PIN ENTRY 失敗";
					}
					else
					if (strResponseCode.endsWith("029A"))
					{
						strReason = "SE ISO 9564 PIN CIPHERING 失敗";
					}
				}
				else
				if (strResponseCode.startsWith("2"))
				{
					// Group starting with 2, also matched on the last four characters. The suffix
					// 0000 here is a failure, because the success check applies only to codes
					// starting with 0.
					if (strResponseCode.endsWith("0000"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("0001"))
					{
						strReason = "請查詢銀行";
					}
					else
					if (strResponseCode.endsWith("0002"))
					{
						strReason = "請查詢銀行";
					}
					else
					if (strResponseCode.endsWith("0003"))
					{
						strReason = "商店代號有誤";
					}
					else
					if (strResponseCode.endsWith("0004"))
					{
						strReason = "不正常卡";
					}
					else
					if (strResponseCode.endsWith("0005"))
					{
						strReason = "拒絕交易";
					}
					else
					if (strResponseCode.endsWith("0007"))
					{
						strReason = "不正常卡";
					}
					else
					if (strResponseCode.endsWith("0008"))
					{
						strReason = "N/A";
					}
					else
					if (strResponseCode.endsWith("0012"))
					{
						strReason = "無效交易";
					}
					else
					if (strResponseCode.endsWith("0013"))
					{
						strReason = "金額無效";
					}
					else
					if (strResponseCode.endsWith("0014"))
					{
						strReason = "卡號不正確";
					}
					else
					if (strResponseCode.endsWith("0015"))
					{
						strReason = "交易已拒絕";
					}
					else if (strResponseCode.endsWith("0016"))
					{
						strReason = "分期拒絕交易";
					}
					else
					if (strResponseCode.endsWith("0017"))
					{
						strReason = "無此類分期期數";
					}
					else
					if (strResponseCode.endsWith("0018"))
					{
						strReason = "分期交易未開卡";
					}
					else if (strResponseCode.endsWith("0019"))
					{
						strReason = "感應式交易拒絕";
					}
					else if (strResponseCode.endsWith("0020"))
					{
						strReason = "分期交易過期";
					}
					else
					if (strResponseCode.endsWith("0021"))
					{
						strReason = "無交易記錄";
					}
					else
					if (strResponseCode.endsWith("0025"))
					{
						strReason = "交易不存在";
					}
					else
					if (strResponseCode.endsWith("0030"))
					{
						strReason = "格式錯誤";
					}
					else if (strResponseCode.endsWith("0031"))
					{
						strReason = "跨行未回覆";
					}
					else
					if (strResponseCode.endsWith("0041"))
					{
						strReason = "掛失卡片";
					}
					else
					if (strResponseCode.endsWith("0043"))
					{
						strReason = "掛失卡片";
					}
					else
					if (strResponseCode.endsWith("0051"))
					{
						strReason = "餘額不足";
					}
					else
					if (strResponseCode.endsWith("0054"))
					{
						strReason = "過期卡片";
					}
					else
					if (strResponseCode.endsWith("0055"))
					{
						strReason = "密碼錯誤";
					}
					else
					if (strResponseCode.endsWith("0057"))
					{
						strReason = "不接受此交易";
					}
					else
					if (strResponseCode.endsWith("0058"))
					{
						strReason = "無此交易";
					}
					else
					if (strResponseCode.endsWith("0059"))
					{
						strReason = "無此帳號";
					}
					else
					if (strResponseCode.endsWith("0060"))
					{
						strReason = "請查詢卡中心";
					}
					else
					if (strResponseCode.endsWith("0061"))
					{
						strReason = "交易超過限額";
					}
					else
					if (strResponseCode.endsWith("0062"))
					{
						strReason = "限制卡片";
					}
					else if (strResponseCode.endsWith("0063"))
					{
						strReason = "更新主機密碼";
					}
					else
					if (strResponseCode.endsWith("0075"))
					{
						strReason = "超過限制數";
					}
					else
					if (strResponseCode.endsWith("0076"))
					{
						strReason = "請查詢銀行";
					}
					else
					if (strResponseCode.endsWith("0077"))
					{
						strReason = "調整錯誤";
					}
					else
					if (strResponseCode.endsWith("0078"))
					{
						strReason = "無此交易";
					}
					else
					if (strResponseCode.endsWith("0079"))
					{
						strReason = "批次重複";
					}
					else
					if (strResponseCode.endsWith("0080"))
					{
						strReason = "批次號有誤";
					}
					else
					if (strResponseCode.endsWith("0085"))
					{
						strReason = "無此批次";
					}
					else
					if (strResponseCode.endsWith("0088"))
					{
						strReason = "商店代號有誤";
					}
					else if (strResponseCode.endsWith("0089"))
					{
						strReason = "刷卡機號有誤";
					}
					else if (strResponseCode.endsWith("0091"))
					{
						strReason = "請查詢銀行";
					}
					else
					if (strResponseCode.endsWith("0094"))
					{
						strReason = "交易重複";
					}
					else
					if (strResponseCode.endsWith("0095"))
					{
						strReason = "批次不平帳";
					}
					else
					if (strResponseCode.endsWith("0096"))
					{
						strReason = "系統錯誤";
					}
					else
					if (strResponseCode.endsWith("0097"))
					{
						strReason = "點數不足";
					}
					else if (strResponseCode.endsWith("00FP"))
					{
						strReason = "密碼器未建檔";
					}
					else if (strResponseCode.endsWith("00FV"))
					{
						strReason = "請改刷一般信用卡";
					}
					else if (strResponseCode.endsWith("00Z1"))
					{
						strReason = "拒絕交易 Z1";
					}
					else if (strResponseCode.endsWith("00Z3"))
					{
						strReason = "拒絕交易 Z3";
					}
				}
				else
				if (strResponseCode.startsWith("3"))
				{
				}
				else
				if (strResponseCode.startsWith("4"))
				{
					// Group starting with 4. Codes starting with 3 pass through the empty branch
					// above and get no reason text.
					if (strResponseCode.endsWith("0001"))
					{
						strReason = "欄位不得為空";
					}
					else
					if (strResponseCode.endsWith("0002"))
					{
						strReason = "無此交易類別";
					}
					else
					if (strResponseCode.endsWith("0003"))
					{
						strReason = "資料格式錯誤";
					}
					else
					if (strResponseCode.endsWith("0004"))
					{
						strReason = "交易金額異常";
					}
					else
					if (strResponseCode.endsWith("0008"))
					{
						strReason = "定位失敗";
					}
					else if (strResponseCode.endsWith("0009"))
					{
						strReason = "櫃員取消交易";
					}
					else if (strResponseCode.endsWith("0010"))
					{
						strReason = "上一步取消交易";
					}
					else
					if (strResponseCode.endsWith("0011"))
					{
						strReason = "DeviceID設備錯誤";
					}
					else if (strResponseCode.endsWith("0012"))
					{
						strReason = "KSN錯誤";

						// On this KSN error the stored login state is reset: intKSN to -1, the
						// device ID to empty and the login time to null. The KSN and device ID
						// from the last login are no longer kept.
						TaiShiActivity.intKSN = -1;
						TaiShiActivity.strDeviceID = "";
						TaiShiActivity.calLogin = null;
					}
					else if (strResponseCode.endsWith("0013"))
					{
						strReason = "解密錯誤";
					}
					// Android沒有WIFI
					else
					if (strResponseCode.endsWith("0014"))
					{
						strReason = "未連線Internet";
					}
				}
				else
				if (strResponseCode.startsWith("5"))
				{
					// The group starting with 5 checks only the last two characters, so the order
					// of the checks decides the match; for example, 5001 matches 01.
					if (strResponseCode.endsWith("01"))
					{
						strReason = "UnInitialization Terminal";
					}
					else
					if (strResponseCode.endsWith("03"))
					{
						strReason = "MID 錯誤";
					}
					else
					if (strResponseCode.endsWith("04"))
					{
						strReason = "TID 錯誤";
					}
					else
					if (strResponseCode.endsWith("05"))
					{
						strReason = "帳號密碼錯誤";
					}
					else
					if (strResponseCode.endsWith("06"))
					{
						strReason = "GPS location 超過範圍";
					}
					else
					if (strResponseCode.endsWith("08"))
					{
						strReason = "APP 版本錯誤";
					}
					else
					if (strResponseCode.endsWith("09"))
					{
						strReason = "請更新 APP 版本";
					}
					else
					if (strResponseCode.endsWith("96"))
					{
						strReason = "系統錯誤";
					}
					else
					if (strResponseCode.endsWith("50"))
					{
						strReason = "連線失敗";
					}
					else
					if (strResponseCode.endsWith("51"))
					{
						strReason = "連線逾時";
					}
					else
					if (strResponseCode.endsWith("52"))
					{
						strReason = "連線異常";
					}
					else
					if (strResponseCode.endsWith("53"))
					{
						strReason = "Icmp 與 mPOS 後台結帳模式不一致";
					}
					else
					if (strResponseCode.endsWith("54"))
					{
						strReason = "自動結帳特店, 不允許結帳交易";
					}
				}
				// The code is always appended in parentheses. For example, a reason R with code
				// 10102 gives R(10102), and a code with no matching suffix gives just (10102).
				String strReasonWithCode = strReason + "(" + strResponseCode + ")";
				if (!strMessage.equals(""))
				{
					// A non-empty message only comes from the success branch, so it takes priority
					// over any reason.
					txt_Message.setText(strMessage);
				}
				else
				if ((!strReasonWithCode.equals("")))
				{
					// The failure text names the operation label from TransType, which is empty
					// for an unknown type, followed by the reason with its code.
					txt_Message.setText("結果:" + strUserType + "失敗\n原因:" + strReasonWithCode);
				}
				else
				{
					Tcpservice.LogCheckout("台新銀行(結果)-結果不明");
					txt_Message.setText("結果:" + strUserType + "失敗\n原因:N/A");
				}
			}
			else
			{
				// 解密
				strDeviceID = TaiShiActivity.strDeviceID;
				// The key uses the last five characters of the device ID stored at login. A stored
				// ID shorter than five characters, or a null one, throws here and ends in the
				// generic failure text.
				String strSubDeviceID = strDeviceID.substring(strDeviceID.length() - 5, strDeviceID.length());
				// The working key joins TaiShiActivity.strLocalKey, the KSN from this payload and
				// those five characters, in that order; any change to the order changes the key
				// passed to the decrypt call.
				String strWorkingKey = TaiShiActivity.strLocalKey + strKSN + strSubDeviceID;
				// The decrypted text is expected in the same '&'-separated key=value form as the
				// URI host, and it is logged before it is parsed.
				String strDecrypt = TripleDES.decrypt(strWorkingKey, strCipherText);
				Tcpservice.LogE("Decrypt", strDecrypt);
				String[] strArray = strDecrypt.split("&");
				// Calling Action again parses the decrypted pairs. If they carry no KSN or
				// CipherText, the plain branch builds the text, and the fields gathered in this
				// call are discarded.
				Action(strArray);
			}
		}
		catch (Exception ex)
		{
			// Failed
			Tcpservice.LogCheckout("台新銀行(結果)-" + ex.toString());
			// Reached for any exception in either pass, so a failure during the decrypted pass
			// also replaces the text with this generic failure message.
			txt_Message.setText("結果:失敗\n原因:N/A");
		}
	}
}
