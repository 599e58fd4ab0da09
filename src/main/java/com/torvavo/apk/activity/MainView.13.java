package com.torvavo.apk.activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainView extends BaseActivity{
	public static Handler handler = null;
	Button btList = null;
	Button btRest = null;
	TextView txtMissionTimeout = null;
	Calendar calForward = null;
	ForwardThread  forwardThread = null;
	ArriveButtonEnable arriveButtonEnable  = null;
	Calendar calNoSee = null; //未見時間
	Calendar calCancel = null; //取消時間
	class ArriveButtonEnable extends Thread {
		boolean blnRunning = false;
		Context context = null;
		public ArriveButtonEnable(Context context) {
			this.context = context;
			blnRunning = true;
			btList.setEnabled(false);
			btRest.setEnabled(false);
		}
		public void SetStop(){
			blnRunning = false;
		}
		public void run() {
			long lngInterval = 0;
			if (calCancel != null){
				lngInterval = calCancel.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
			}
			else
				Tcpservice.LogE("Calendar", "Cancel is null");
			// DriverCancel in the "MyOrder" preferences holds the cancel moment across runs. A
			// stored value above 0 is reused, so a restart keeps the same deadline instead of
			// computing a new one.
			SharedPreferences spOrder = getSharedPreferences("MyOrder", MODE_PRIVATE);
			SharedPreferences.Editor editor;
			spOrder.getString("StationName", "");
			long lngDriverCancel = spOrder.getLong("DriverCancel",0);
			if(lngDriverCancel > 0){
				calCancel.setTimeInMillis(lngDriverCancel);
			}
			else{
				//取消若早於未見，改為未見分鐘再加3分鐘
				if (Tcpservice.NoSeeCustMode == 0 && (lngInterval < (Tcpservice.NoSeeCust * 60 * 1000))){ // 無見分鐘數
					calCancel = Calendar.getInstance();
					calCancel.add(Calendar.MINUTE, Tcpservice.NoSeeCust+3);
					Tcpservice.Log("取消不能比未見早出現");
				}
				lngDriverCancel = calCancel.getTimeInMillis();
				editor = spOrder.edit();
				editor.putLong("DriverCancel", lngDriverCancel);
				editor.apply();
			}
			
			// Posted once to show the first cancel countdown; ArriveTimer keeps it updated
			// afterwards.
			handler.post(new Runnable(){
				public void run(){
					long lngInterval = 0;
					if (calCancel != null) {
						lngInterval = calCancel.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
						if (lngInterval > 0){ // 未到取消時間
							//秒計算
							lngInterval /= 1000;
							//分鐘計算
							long lngMinutes = lngInterval / 60;
							long lngSec = lngInterval % 60;
							int intMin = (int)lngMinutes;
							int intSec = (int)lngSec;
							// Two digit minutes cannot show more than 99, so anything longer is
							// shown as 99:59. Example: 125 s shows 02:05.
							if (Math.abs(lngMinutes) > 99){
								intMin = 99;
								intSec = 59;
							}
							String strMin = String.valueOf(Math.abs(intMin));
							String strSec = String.valueOf(Math.abs(intSec));
							while(strMin.length() < 2)
								strMin = "0" + strMin;
							while(strSec.length() < 2)
								strSec = "0" + strSec;
							String strTextTime = strMin + ":" + strSec;
							btList.setText("取消" + '\n' + strTextTime);
							btList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
						}
						else{ // 超過取消時間
							btList.setText("取消");
							btList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
						}
					}
				}
			});
			Tcpservice.Log("取消出現時間為:" + new SimpleDateFormat("MM-dd HH:mm:ss").format(calCancel.getTime()));
			// 未見計算
			calNoSee = Calendar.getInstance();
			calNoSee.add(Calendar.MINUTE, Tcpservice.NoSeeCust); //無見
			// In mode 1 the no-see moment counts from the estimated reservation time, which is the
			// stored cancel time minus CancelMission minutes. Example: cancel 10:20, CancelMission
			// 15, NoSeeCust 5 gives reservation 10:05 and no-see 10:10. Otherwise no-see is now
			// plus NoSeeCust minutes.
			if (calCancel != null && Tcpservice.NoSeeCustMode == 1){ 
				int intCancelMins = Tcpservice.CancelMission; //取消分鐘
				Calendar calReservation = Calendar.getInstance();
				calReservation.setTimeInMillis(lngDriverCancel);
				calReservation.add(Calendar.MINUTE, intCancelMins * -1);
				Tcpservice.LogE("預估時間為", new SimpleDateFormat("MM-dd HH:mm:ss").format(calReservation.getTime()));
				calNoSee.setTimeInMillis(calReservation.getTimeInMillis());
				calNoSee.add(Calendar.MINUTE, Tcpservice.NoSeeCust); //無見
			}
			Tcpservice.LogE("未見客出現時間為", new SimpleDateFormat("MM-dd HH:mm:ss").format(calNoSee.getTime()));
			// Polls every 2 s while the state is "3". Once a deadline has passed, its message is
			// sent again on every poll, and only while connected and not sending.
			while(blnRunning){
				try {
					Thread.sleep(2 * 1000);
				} catch (Exception e) {}
				// 狀態不為3時停止
				if (Tcpservice.TaxiNow.equals("3")){
					try {
						if (Tcpservice.Connected && !Tcpservice.blnSending){
							long lngCalendar = Calendar.getInstance().getTimeInMillis();
							lngCalendar = Math.abs(lngCalendar);
							if (lngCalendar > calNoSee.getTimeInMillis()){
								Message m = new Message();
								m.what = 2;
								m.arg1 = 1;
								handler.sendMessage(m);
							}
							
							if (lngCalendar > calCancel.getTimeInMillis()){
								handler.sendEmptyMessage(3);
							}
						}
					} catch (Exception e) {

					}
				}
				else
					SetStop();
			}
			// Cleared on exit so the next arrival computes fresh deadlines. ArriveTimer shows the
			// plain "未見" label while calNoSee is null.
			calCancel = null;
			calNoSee = null;
			arriveButtonEnable = null;
		}
	}
	class ForwardThread extends Thread {
		boolean blnRunning = false;
		public ForwardThread() {
			blnRunning = true;
		}
		public void SetStop(){
			blnRunning = false;
		}
		public void run() {
			// Set to the start moment, so the first check after the 2 s sleep already passes. From
			// then on what=2, arg1=0 is sent every 2 s while the state stays "2".
			calForward = Calendar.getInstance();
			while(blnRunning){
				// 狀態不為2時停止
				try {
					Thread.sleep(2 * 1000);
				} catch (Exception e) {}
				if (Tcpservice.TaxiNow.equals("2")){
					try {
						if (Tcpservice.Connected && !Tcpservice.blnSending){
							if (Calendar.getInstance().getTimeInMillis() >= calForward.getTimeInMillis()){
								Message m = new Message();
								m.what = 2;
								m.arg1 = 0;
								handler.sendMessage(m);
							}
						}
					} catch (Exception e) {
					}
				}
				else
					SetStop();
			}
			calForward = null;
			forwardThread = null;
		}
	}
	/**
	 * Counts elapsed seconds from the start and refreshes the wait time and both button labels
	 * once per second.
	 */
	class ArriveTimer extends Thread {
		boolean blnRunning = false;
		Handler handler = null;
		public ArriveTimer() {
			blnRunning = true;
			// Handler() binds to the looper of the constructing thread, so this must be built on
			// the UI thread for the posted view updates to run there.
			handler = new Handler();
		}
		public void SetStop(){
			blnRunning = false;
		}
		public void run() {
			//秒計時
			long lngTime = Calendar.getInstance().getTimeInMillis();
			try {
				Thread.sleep(1 * 1000);
			} catch (Exception e) {}
			while(blnRunning){
				//秒計算
				long lngInterval = (Calendar.getInstance().getTimeInMillis() - lngTime) / 1000;
				//分鐘計算
				long lngMinutes = lngInterval / 60;
				long lngSec = lngInterval % 60;
				int intMin = (int)lngMinutes;
				int intSec = (int)lngSec;
				if (Math.abs(lngMinutes) > 99){
					intMin = 99;
					intSec = 59;
				}
				String strMin = String.valueOf(Math.abs(intMin));
				String strSec = String.valueOf(Math.abs(intSec));
				while(strMin.length() < 2)
					strMin = "0" + strMin;
				while(strSec.length() < 2)
					strSec = "0" + strSec;
				final String strTextTime = strMin + ":" + strSec;
				handler.post(new Runnable(){
					public void run(){
						if (Tcpservice.TaxiNow.equals("3") && !strTextTime.equals("")){
							// ----------------------等待時間------------------------
							try {
								boolean blnNight = Helper.isNightMode();
								ColorStateList colorStateList;
								if (blnNight)
									colorStateList = text_Light_Gray;
								else
									colorStateList = text_Black;
								txtMissionTimeout.setText(strTextTime);
								txtMissionTimeout.setVisibility(View.VISIBLE);
								txtMissionTimeout.setTextColor(colorStateList);
							} catch (Exception e) {}
						}
						if (Tcpservice.TaxiNow.equals("3")){
							try {
								SharedPreferences spOrder = getSharedPreferences("MyOrder", MODE_PRIVATE);
								String strStationName = spOrder.getString("StationName", "");
								long lngDriverCancel = spOrder.getLong("DriverCancel",0);
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(lngDriverCancel);
								// A missing DriverCancel reads as 0, which always counts as
								// already passed.
								if ((lngDriverCancel - Calendar.getInstance().getTimeInMillis()) < 0){
									int intDriverCancelBackToStationMins = Tcpservice.intDriverCancelBackToStationMins;
									// After the cancel moment, with a station name and a positive
									// extra, the button counts down to the cancel moment plus
									// intDriverCancelBackToStationMins minutes, marked "插".
									if (!strStationName.equals("")){
										if (intDriverCancelBackToStationMins > 0){
											calendar.add(Calendar.MINUTE, intDriverCancelBackToStationMins);
											long lngInterval = calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
											if (lngInterval > 0){ // 未到時間
												//秒計算
												lngInterval /= 1000;
												//分鐘計算
												long lngMinutes = lngInterval / 60;
												long lngSec = lngInterval % 60;
												int intMin = (int)lngMinutes;
												int intSec = (int)lngSec;
												if (Math.abs(lngMinutes) > 99){
													intMin = 99;
													intSec = 59;
												}
												String strMin = String.valueOf(Math.abs(intMin));
												String strSec = String.valueOf(Math.abs(intSec));
												while(strMin.length() < 2)
													strMin = "0" + strMin;
												while(strSec.length() < 2)
													strSec = "0" + strSec;
												String strTextTime1 = strMin + ":" + strSec;
												btList.setText("取消" + '\n' + "插" + strTextTime1);
												btList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
											}
											else{ // 超過時間
												btList.setText("取消");
												btList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
											}
										}
										else{
											btList.setText("取消");
											btList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
										}
									}
									else{
										btList.setText("取消");
										btList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
									}
								}
								else{ // 未到取消時間
									long lngInterval = calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
									if (lngInterval > 0){ // 時間内
										//秒計算
										lngInterval /= 1000;
										//分鐘計算
										long lngMinutes = lngInterval / 60;
										long lngSec = lngInterval % 60;
										int intMin = (int)lngMinutes;
										int intSec = (int)lngSec;
										if (Math.abs(lngMinutes) > 99){
											intMin = 99;
											intSec = 59;
										}
										String strMin = String.valueOf(Math.abs(intMin));
										String strSec = String.valueOf(Math.abs(intSec));
										while(strMin.length() < 2)
											strMin = "0" + strMin;
										while(strSec.length() < 2)
											strSec = "0" + strSec;
										String strTextTime1 = strMin + ":" + strSec;
										btList.setText("取消" + '\n' + strTextTime1);
										btList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
									}
									else{ // 超過時間
										btList.setText("取消");
										btList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
									}
								}
								if (calNoSee != null){
									long lngInterval = calNoSee.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
									if (lngInterval > 0){ // 未到時間
										//秒計算
										lngInterval /= 1000;
										//分鐘計算
										long lngMinutes = lngInterval / 60;
										long lngSec = lngInterval % 60;
										int intMin = (int)lngMinutes;
										int intSec = (int)lngSec;
										if (Math.abs(lngMinutes) > 99){
											intMin = 99;
											intSec = 59;
										}
										String strMin = String.valueOf(Math.abs(intMin));
										String strSec = String.valueOf(Math.abs(intSec));
										while(strMin.length() < 2)
											strMin = "0" + strMin;
										while(strSec.length() < 2)
											strSec = "0" + strSec;
										String strTextTime1 = strMin + ":" + strSec;
										btRest.setText("未見" + '\n' + strTextTime1);
										btRest.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
									}
									else{ // 超過時間
										btRest.setText("未見");
										btRest.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
									}
								}
								else{
									btRest.setText("未見");
									btRest.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
								}
							} catch (Exception e) {}
						}
					}
				});
				try {
					Thread.sleep(1 * 1000);
				} catch (Exception e) {}
			}
		}
	}
	/**
	 * Counts up from lngTime, or down from intCallMin minutes when intCallMin is above 0.
	 */
	class ForwardTimer extends Thread {
		long lngTime = 0;
		int intCallMin = 0;
		Handler handler = null;
		boolean blnRunning = false;
		ForwardTimer(long lngTime, int intCallMin){
			this.lngTime = lngTime;
			this.intCallMin = intCallMin;
			blnRunning = true;
			// Bound to the constructing thread's looper, as in ArriveTimer.
			handler = new Handler();
		}
		public int getMins(){
			return this.intCallMin;
		}
		public void SetStop(){
			blnRunning = false;
		}
		public void run(){
			Tcpservice.LogE("CallMin", String.valueOf(intCallMin));
			// Ends by itself once the state leaves "2", even without SetStop.
			while(Tcpservice.TaxiNow.equals("2") && blnRunning){
				try {
					//秒計算
					long lngInterval = (Calendar.getInstance().getTimeInMillis() - lngTime) / 1000;
					// 有叫車分鐘時改為倒數
					if (intCallMin > 0)
						lngInterval = (lngInterval * -1) + (intCallMin * 60);
					//分鐘計算
					long lngMinutes = lngInterval / 60;
					// The Java remainder keeps the sign of the dividend, so the abs calls below
					// drop the sign and "-" is added separately. Example: intCallMin 3 after 200 s
					// gives -20, which shows "-00:20" in red.
					long lngSec = lngInterval % 60;
					int intMin = (int)lngMinutes;
					int intSec = (int)lngSec;
					if (Math.abs(lngMinutes) > 99){
						intMin = 99;
						intSec = 59;
					}
					String strMin = String.valueOf(Math.abs(intMin));
					String strSec = String.valueOf(Math.abs(intSec));
					while(strMin.length() < 2)
						strMin = "0" + strMin;
					while(strSec.length() < 2)
						strSec = "0" + strSec;
					String strTextTime = strMin + ":" + strSec;
					UpdateTimer updateTimer = new UpdateTimer(strTextTime);
					if (lngInterval < 0){
						updateTimer.SetTxt("-" + strTextTime);
						updateTimer.SetFontColor(Color.RED);
					}
					handler.post(updateTimer);
					Thread.sleep(1 * 1000);
				} catch (Exception e) {}
			}
		}
	}
	class UpdateTimer implements Runnable {
		String strText = "";
		int intFontColor = Color.BLACK;
		/**
		 * The colour is chosen from night mode when the object is created; SetFontColor can
		 * replace it afterwards.
		 */
		UpdateTimer(String strText){
			this.strText = strText;
			try {
				boolean blnNight = Helper.isNightMode();
				if (blnNight)
					intFontColor = Color.LTGRAY;
				else
					intFontColor = Color.BLACK;
			} catch (Exception e) {}
		}
		public void SetFontColor(int intFontColor){
			this.intFontColor = intFontColor;
		}
		public void SetTxt(String strText){
			this.strText = strText;
		}
		public void run(){
			try {
				// Outside state "2" the timeout text is hidden instead of updated.
				if (Tcpservice.TaxiNow.equals("2") && !strText.equals("")){
					txtMissionTimeout.setText(strText);
					txtMissionTimeout.setVisibility(View.VISIBLE);
					txtMissionTimeout.setTextColor(intFontColor);
				}
				else
					txtMissionTimeout.setVisibility(View.GONE);
			} catch (Exception e) {}
		}
	}
}
