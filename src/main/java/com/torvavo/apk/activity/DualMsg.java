/*
 * Shows a two-way message that needs an answer, taking its text and up to four answer buttons from
 * the launching intent's extras; on open, the message is spoken and an alert sound plays. An
 * answer comes either from a button press or as "0" when the timer thread sees
 * Tcpservice.AltMsgTimeout seconds pass. The answer is appended to a history file on external
 * storage and built into a record left in Tcpservice.sendstring. Then message 8 goes to
 * MainView.handler and message 0 to this screen's handler, which stops the timer loop and finishes
 * the activity; all keys are swallowed meanwhile.
 */
package com.torvavo.apk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ObjEnable;
import com.torvavo.thread.PlaySound;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DualMsg extends BaseActivity
{
	/**
	 * Replaced on every onCreate; what==0 clears blnRunning and finishes the activity, and the
	 * handler also carries the timer's countdown updates onto the UI thread.
	 */
	public static Handler handler = null;
	View dualLinearLayout = null;
	TextView txtMsg = null, txtDualTimeout = null;
	Button bt1 = null, bt2 = null, bt3 = null, bt4 = null;
	Bundle bundle = null;
	String MsgIndex = "";
	String strFileName = "";

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Added before super.onCreate so the message can turn the screen on when it opens.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setTitle("雙向簡訊");
		if (Tcpservice.isPort)
		{
			setContentView(R.layout.duallayout);
		} else
		{
			setContentView(R.layout.duallayout2);
		}
		final Object obj = new Object();
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				synchronized (obj)
				{
					try
					{
						if (msg.what == 0)
						{
							blnRunning = false;
							finish();
						}
					} catch (Exception e)
					{
					}

				}

			}
		};
		bundle = this.getIntent().getExtras();
		dualLinearLayout = findViewById(R.id.dualLinearLayout);
		txtMsg = (TextView) findViewById(R.id.dualMessage);
		txtDualTimeout = (TextView) findViewById(R.id.DualTimeout);
		bt1 = (Button) findViewById(R.id.dualbt1);
		bt2 = (Button) findViewById(R.id.dualbt2);
		bt3 = (Button) findViewById(R.id.dualbt3);
		bt4 = (Button) findViewById(R.id.dualbt4);
		// All four extras must be present; otherwise finish() is called, though the theme code
		// below still runs.
		if ((bundle != null)
				&& ((bundle.containsKey("MsgIndex")) && (bundle.containsKey("strFileName"))
						&& (bundle.containsKey("Msg")) && (bundle.containsKey("btls"))))
		{
			if (bundle.containsKey("MsgIndex"))
			{
				MsgIndex = bundle.getString("MsgIndex");
			}
			if (bundle.containsKey("strFileName"))
			{
				strFileName = bundle.getString("strFileName");
			}
			if (bundle.containsKey("Msg"))
			{
				String strMsg = bundle.getString("Msg");
				txtMsg.setText(strMsg);
			}
			String[] strBtnArray = new String[0];
			if (bundle.containsKey("btls"))
			{
				String strBtls = bundle.getString("btls");
				// Answers are separated by ';' and bt1 always takes the first; only counts of 2, 3
				// or 4 reveal more buttons, so a single entry or more than four leaves just bt1
				// shown.
				strBtnArray = strBtls.split(";");
			}
			bt1.setText(strBtnArray[0]);
			List<View> listView = new ArrayList<View>();
			listView.add(bt1);
			bt2.setVisibility(View.INVISIBLE);
			bt3.setVisibility(View.INVISIBLE);
			bt4.setVisibility(View.INVISIBLE);
			bt2.setEnabled(false);
			bt3.setEnabled(false);
			bt4.setEnabled(false);
			if (strBtnArray.length == 2)
			{
				listView.add(bt2);
				bt2.setText(strBtnArray[1]);
				bt2.setVisibility(View.VISIBLE);
				bt2.setEnabled(true);
			} else if (strBtnArray.length == 3)
			{
				listView.add(bt2);
				listView.add(bt3);
				bt2.setText(strBtnArray[1]);
				bt3.setText(strBtnArray[2]);
				bt2.setVisibility(View.VISIBLE);
				bt3.setVisibility(View.VISIBLE);
				bt2.setEnabled(true);
				bt3.setEnabled(true);
			} else if (strBtnArray.length == 4)
			{
				listView.add(bt2);
				listView.add(bt3);
				listView.add(bt4);
				bt2.setText(strBtnArray[1]);
				bt3.setText(strBtnArray[2]);
				bt4.setText(strBtnArray[3]);
				bt2.setVisibility(View.VISIBLE);
				bt3.setVisibility(View.VISIBLE);
				bt4.setVisibility(View.VISIBLE);
				bt2.setEnabled(true);
				bt3.setEnabled(true);
				bt4.setEnabled(true);
			}
			// ObjEnable receives exactly the buttons that are shown.
			ObjEnable enable = new ObjEnable(listView);
			enable.start();
			// Set before the timer thread starts, or its while loop would end at once.
			blnRunning = true;
			Thread t = new Thread(timer);
			t.start();
			bt1.setOnClickListener(Answer_Click);
			bt2.setOnClickListener(Answer_Click);
			bt3.setOnClickListener(Answer_Click);
			bt4.setOnClickListener(Answer_Click);
			Tcpservice.PlayTTS(this, txtMsg.getText().toString());
			PlaySound playSound = new PlaySound(this, R.raw.getjob, null);
			playSound.SetLooping(Tcpservice.isPlaySoundLoop);
			playSound.start();
			// Shows the full timeout until the first countdown tick replaces it.
			String strText = Tcpservice.AllChange(String.valueOf(Tcpservice.AltMsgTimeout));
			txtDualTimeout.setText(strText);
			Tcpservice.calReport = Calendar.getInstance();
		} else
			finish();
		try
		{
			boolean blnNight = Helper.isNightMode();

			if (blnNight)
			{
				NightMode();
			} else
			{
				DayMode();
			}
		} catch (Exception e)
		{

		}
	}

	@Override
	public void DayMode()
	{
		super.DayMode();
		int intButtonResource = R.drawable.view_light;
		bt1.setBackgroundResource(intButtonResource);
		bt1.setTextColor(text_Black);
		bt2.setBackgroundResource(intButtonResource);
		bt2.setTextColor(text_Black);
		bt3.setBackgroundResource(intButtonResource);
		bt3.setTextColor(text_Black);
		bt4.setBackgroundResource(intButtonResource);
		bt4.setTextColor(text_Black);
		txtMsg.setTextColor(text_Black);
		dualLinearLayout.setBackgroundResource(R.drawable.carnumbackpic);

	}

	@Override
	public void NightMode()
	{
		super.NightMode();

		int intButtonResource = R.drawable.view_dark;
		bt1.setBackgroundResource(intButtonResource);
		bt1.setTextColor(text_Light_Gray);
		bt2.setBackgroundResource(intButtonResource);
		bt2.setTextColor(text_Light_Gray);
		bt3.setBackgroundResource(intButtonResource);
		bt3.setTextColor(text_Light_Gray);
		bt4.setBackgroundResource(intButtonResource);
		bt4.setTextColor(text_Light_Gray);
		txtMsg.setTextColor(text_Light_Gray);
		dualLinearLayout.setBackgroundColor(0xff111111);

	}

	/**
	 * Maps the pressed button to answer code "1" to "4", logs its text, sends the code, then
	 * notifies MainView (message 8) and closes this screen (message 0).
	 */
	private View.OnClickListener Answer_Click = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v instanceof Button)
			{
				String Answernum = "";
				Button btn = (Button) v;
				if (btn == bt1)
				{
					Answernum = "1";
				} else if (btn == bt2)
				{
					Answernum = "2";
				} else if (btn == bt3)
				{
					Answernum = "3";
				} else if (btn == bt4)
				{
					Answernum = "4";
				}
				if (!Answernum.equals(""))
				{
					if (Answernum.length() == 1)
					{
						SaveMsg(btn.getText().toString());

						SendAnswer(Answernum);

						MainView.handler.sendEmptyMessage(8);
						handler.sendEmptyMessage(0);
					}
				}
			}
		}
	};

	/**
	 * Builds one line in fixed field order: IMEI, GPSIndex, GPSvalid, date ddMMyy, time HHmmss,
	 * Lat, Lon, GPSHorn and GPSSpeed. These are followed by fields built from the seconds digit,
	 * then the answer code and MsgIndex, ending with CRLF. Every time field comes from the same
	 * dateNow, so they agree.
	 */
	private void SendAnswer(String str)
	{
		Date dateNow = new Date();
		String sendstring = Tcpservice.IMEI;
		// 1.取得GPS Index & GPSvalid
		sendstring = sendstring + Tcpservice.GPSIndex + Tcpservice.GPSvalid;
		// 2.取得系統日期
		sendstring += new SimpleDateFormat("ddMMyy").format(dateNow);
		// 3.取得系統時間
		sendstring += new SimpleDateFormat("HHmmss").format(dateNow);
		// 4.取得 Lat & Lon
		sendstring = sendstring + Tcpservice.Lat + Tcpservice.Lon;

		sendstring += Tcpservice.GPSHorn;
		// 5.取得目前車速
		sendstring += Tcpservice.GPSSpeed;
		// 6.取得秒數
		String rcode = new SimpleDateFormat("ss").format(dateNow).substring(1);
		sendstring += rcode;
		// 7.取得目前重車
		sendstring += Tcpservice.TaxiNow + rcode;
		sendstring += "31" + rcode;
		// 9.取得所選的回答代碼
		sendstring += str;
		// 10.取得所傳來的MsgIndex
		sendstring += MsgIndex;

		sendstring += "\r\n";

		// The record is only stored in Tcpservice.sendstring here, and a STOP_TTS broadcast
		// follows.
		Tcpservice.sendstring = sendstring;
		this.sendBroadcast(new Intent(Tcpservice.STOP_TTS));

	}

	/**
	 * Appends "\t>>>" and the text to the history file named by strFileName (the second
	 * FileOutputStream argument, true, selects append). Nothing is written when storage isn't
	 * mounted or no file name came in, and write errors are swallowed.
	 */
	private void SaveMsg(String strText)
	{
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			try
			{

				// 記錄簡訊
				if (!strFileName.equals(""))
				{
					FileOutputStream output = new FileOutputStream(
							Environment.getExternalStorageDirectory().getAbsolutePath() + Tcpservice.SDPath + Tcpservice.History_Message_Dir
									+ strFileName, true);
					try
					{
						String strReadText = "\t>>>" + strText;
						output.write(strReadText.getBytes());
						output.flush();
					} finally
					{
						output.close();
					}
				}
			} catch (Exception e)
			{

			}
		}
	}

	@Override
	public void onDestroy()
	{
		try
		{
			txtMsg = null;
			txtDualTimeout = null;
			bt1 = null;
			bt2 = null;
			bt3 = null;
			bt4 = null;
			if (bundle != null)
			{
				bundle.clear();
				bundle = null;
			}
		} catch (Exception e)
		{

		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * Returns true for every key, Back included, so key presses never close this screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 攔截所有按鍵
		if (event.getRepeatCount() == 0)
		{

		}
		return true;
	}

	/**
	 * Written by the UI thread's handler and read by the timer thread, hence volatile.
	 */
	volatile boolean blnRunning = false;
	private Runnable timer = new Runnable()
	{
		public void run()
		{
			// The start time and timeout are captured once, so later changes to AltMsgTimeout
			// don't affect this message.
			Calendar startDT = Calendar.getInstance();
			final int DualMsgWaitTimeoutSecs = Tcpservice.AltMsgTimeout;
			try
			{
				Thread.sleep(1000);
			} catch (InterruptedException ie)
			{

			}
			Tcpservice.LogI("DualMsg", "Run");
			while (blnRunning)
			{
				try
				{
					// Counts whole elapsed seconds. With a 30 s timeout the countdown shows 18 at
					// span 12 and 0 at span 30, and the answer "0" goes out only once span reaches
					// 31, because the test is strict.
					final long span = (Calendar.getInstance().getTimeInMillis() - startDT.getTimeInMillis()) / 1000;
					if (span > DualMsgWaitTimeoutSecs)
					{
						SaveMsg("無回答。");
						SendAnswer("0");

						MainView.handler.sendEmptyMessage(8);
						handler.sendEmptyMessage(0);
						// break ends the loop at once instead of waiting for the handler to clear
						// blnRunning.
						break;
					} else
					{

						// Views are touched only inside this posted Runnable, on the UI thread;
						// its catch also absorbs the NullPointerException if it runs after
						// onDestroy has nulled txtDualTimeout.
						handler.post(new Runnable()
						{

							@Override
							public void run()
							{
								try
								{
									int console;
									console = (int) (DualMsgWaitTimeoutSecs - span);
									if (console < 0)
									{
										console = 0;
									}

									txtDualTimeout.setTextColor(text_Red);

									String strText = Tcpservice.AllChange(String.valueOf(console));
									txtDualTimeout.setText(strText);

								} catch (Exception e)
								{

								}
							}
						});

						Thread.sleep(1000);
					}

				} catch (Exception ex)
				{

				}

			}
			Tcpservice.LogI("DualMsg", "Done");

		}
	};

}
