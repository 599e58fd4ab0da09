package elvorio.obd;

import android.os.AsyncTask;
import android.os.Handler;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OBDv03 {
	/**
	 * Static, so every instance and the three setup tasks share one monitor. The poll tasks lock
	 * the instance instead, so the two groups do not exclude each other.
	 */
	public static Object lock = new Object();

	/* The bluetooth output stream */
	protected OutputStream btOut;

	StringBuffer rpm = new StringBuffer();
	StringBuffer atp = new StringBuffer();
	StringBuffer ats0 = new StringBuffer();
	StringBuffer atst = new StringBuffer();
	Handler hdOBD = new Handler();
	Handler hdatsp = new Handler();
	Handler hdat00 = new Handler();
	Handler hdatz = new Handler();
	Handler hdats0 = new Handler();

	/* The bluetooth input stream */
	protected InputStream btIn = null;
	//---------------RTP-------------------------
	String RTPif = "NO";
	//--------------TES---------------------------
	String TESif = "NO";
	//--------------TAA---------------------------
	String TAAif = "NO";
	//--------------STFT1---------------------------
	String STFT1if = "NO";
	//--------------------------
	String datetimeopen = null;
	String datetimeclose = null;
	SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	//------------------
	Date dt1;
	Date dt2;
	Long ut1; //milliseconds
	Long ut2;
	Long timeP;
	//-------------------------
	String error = "0";
	int nodata = 0;
	/**
	 * Target poll period in ms. The time spent on a request is subtracted from it, with a floor of
	 * 150 ms.
	 */
	int getload = 185;
	double k = 30.0;

	//***********Run get RTP***********
	class GoodRTP extends AsyncTask<Void, Integer, String> {
		/**
		 * Sends one request and reads the reply under the instance monitor. It then either
		 * schedules the next runOBD poll or falls back to RAtz after 200 ms.
		 */
		@Override
		protected String doInBackground(Void... arg0) {
			// Parses the stamps written by sDateFormat. The pattern keeps milliseconds, so the
			// round trip keeps sub-second precision.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
			// Taken before the write, so the elapsed time covers both the write and the read.
			datetimeopen = sDateFormat.format(new Date()); //get current time
			if (btOut != null) { //send RTP
				synchronized (OBDv03.this) {
					try {
						btOut.write(rpm.toString().getBytes());
					} catch (Exception write) {
						OBDv03.this.disconnect();
					} //End try write
					try {
						OBDv03.this.run3RTP(btIn);
					} catch (Exception read) {
						OBDv03.this.disconnect();
					}
				}
				//Real RTP
				try { //try1
					// Checked first: a "readclose" flag disconnects and schedules no further poll.
					if (RTPif.indexOf("readclose") != -1) {
						OBDv03.this.disconnect();
					} else if (RTPif.indexOf("BUS") == -1 && nodata != 40) {
						datetimeclose = sDateFormat.format(new Date());
						try {
							// If parsing fails, dt1 and dt2 keep their earlier values. On the
							// first poll they are still null, so getTime below throws the
							// NullPointerException caught at the end, which disconnects.
							dt1 = dateFormat.parse(datetimeopen);
							dt2 = dateFormat.parse(datetimeclose);
						} //end try2
						catch (ParseException e) {
							e.printStackTrace();
						}
						ut1 = dt1.getTime();
						ut2 = dt2.getTime();
						timeP = ut2 - ut1;
						// This local k shadows the field k, which keeps its 30.0.
						int k = Integer.parseInt(String.valueOf(timeP));
						// For example, 185 - 20 ms elapsed gives 165 ms; 185 - 60 gives 125,
						// raised to 150 below.
						int timeout = getload - k;
						if (timeout < 150) //minimum delay
						{
							timeout = 150;
						}
						// Removing first leaves at most one pending runOBD on hdOBD.
						hdOBD.removeCallbacks(runOBD); //restart Timer
						hdOBD.postDelayed(runOBD, timeout);

					} else { //No Data or bus error
						// Reached when the flag holds "BUS" or nodata equals 40. The counter is
						// reset to 0 only in the second case.
						error = "3";
						hdatz.removeCallbacks(RAtz);
						hdatz.postDelayed(RAtz, 200);
						if (nodata == 40) {
							nodata = 0;
						}
					} //end if try1
				} catch (NullPointerException listconnect) {
					OBDv03.this.disconnect();
				} //end not real RTP
			} //End of send RTP
			else {
				OBDv03.this.disconnect(); //Error to send RTP
			}
			return null;
		}
	}
	//***********Run AUTO SPEED((NORMAL)***********
	class GoodSP extends AsyncTask<Void, Integer, String> {
		/**
		 * Sends atp and reads the reply under the shared lock, then posts RAt00 300 ms later.
		 * GoodST posts RAts0 and GoodS0 posts RAtsp the same way, each on its own handler.
		 */
		@Override
		protected String doInBackground(Void... arg0) {
			// Set before the send, so error is "3" even when the write and read succeed.
			error = "3";
			if (btOut != null) { //send
				synchronized (lock) {
					try {
						btOut.write(atp.toString().getBytes());
						System.out.println("atp :"+atp);  
					} catch (Exception write) {
						OBDv03.this.disconnect();
					} //End try write
					try {
						OBDv03.this.run3atsp(btIn);
					} catch (Exception read) {
						OBDv03.this.disconnect();
					}
				}
				hdat00.removeCallbacks(RAt00);
				hdat00.postDelayed(RAt00, 300);
			} //End of send SP
			else {
				OBDv03.this.disconnect();
			}
			return null;
		}
	}
	//***********RUN ATST***********
	class GoodST extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... arg) {
			error = "3";
			if (btOut != null) { //send ATST
				synchronized (lock) {
					try {
						btOut.write(atst.toString().getBytes());
					} catch (Exception write) {
						OBDv03.this.disconnect();
					} //End try write
					try {
						OBDv03.this.run3atsp(btIn);
					} catch (Exception read) {
						OBDv03.this.disconnect();
					}
				}
				hdats0.removeCallbacks(RAts0);
				hdats0.postDelayed(RAts0, 300);
			} else {
				OBDv03.this.disconnect(); //Error to send ATST
			}
			return null;
		}
	}
	//***********Run ATS0***********

	class GoodS0 extends AsyncTask<Void, Integer, String> {
	@Override
	protected String doInBackground(Void... arg) {
		error = "3";
		if (btOut != null) { // send ATS0
			synchronized (lock) {
				try {
					btOut.write(ats0.toString().getBytes());
				} catch (Exception write) {
					OBDv03.this.disconnect();
				} // End try write
				try {
					OBDv03.this.run3atsp(btIn);
				} catch (Exception read) {
					OBDv03.this.disconnect();
				}
			}
			hdatsp.removeCallbacks(RAtsp);
			hdatsp.postDelayed(RAtsp, 300);
		} // Error to send
		else {
			OBDv03.this.disconnect();
		}
		return null;
	}
}

//***********Run get TES***********
class GoodTES extends AsyncTask<Void, Integer, String> {
	/**
	 * Same cycle as GoodRTP, keyed on TESif and reading through run3TES. The request written is
	 * still the rpm buffer.
	 */
	@Override
	protected String doInBackground(Void... arg0) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		datetimeopen = sDateFormat.format(new Date()); //get current time
		if (btOut != null) { //send TES
			synchronized (OBDv03.this) {
				try {
					btOut.write(rpm.toString().getBytes());
				} catch (Exception write) {
					OBDv03.this.disconnect();
				} //End try write
				try {
					OBDv03.this.run3TES(btIn);
				} catch (Exception read) {
					OBDv03.this.disconnect();
				}
			}
				//Real TES
				try { //try1
					if (TESif.indexOf("readclose") != -1) {
						OBDv03.this.disconnect();
					} else if (TESif.indexOf("BUS") == -1 && nodata != 40) {
						datetimeclose = sDateFormat
								.format(new Date());
						try {
							dt1 = dateFormat.parse(datetimeopen);
							dt2 = dateFormat.parse(datetimeclose);
						} //end try2
						catch (ParseException e) {
							e.printStackTrace();
						}
						ut1 = dt1.getTime();
						ut2 = dt2.getTime();
						timeP = ut2 - ut1;
						int k = Integer.parseInt(String
								.valueOf(timeP));
						int timeout = getload - k;
						if (timeout < 150) //minimum delay
						{
							timeout = 150;
						}
						hdOBD.removeCallbacks(runOBD); //restart Timer
						hdOBD.postDelayed(runOBD, timeout);

					} else { //No Data or bus error
						error = "3";
						hdatz.removeCallbacks(RAtz);
						hdatz.postDelayed(RAtz, 200);
						if (nodata == 40) {
							nodata = 0;
						}
					} //end if try1
				} catch (NullPointerException listconnect) {
					OBDv03.this.disconnect();
				} //end not real TES
			} //End of send TES
			else {
				OBDv03.this.disconnect(); //Error to send TES
			}
		
		return null;
	}
}
//***********Run get TAA***********
class GoodTAA extends AsyncTask<Void, Integer, String> {
	/**
	 * Same cycle as GoodRTP, keyed on TAAif and reading through run3TAA. It writes the rpm buffer.
	 */
	@Override
	protected String doInBackground(Void... arg0) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		datetimeopen = sDateFormat.format(new Date()); //get current time
		if (btOut != null) { //send TAA
			synchronized (OBDv03.this) {
				try {
					btOut.write(rpm.toString().getBytes());
				} catch (Exception write) {
					OBDv03.this.disconnect();
				} //End try write
				try {
					OBDv03.this.run3TAA(btIn);
				} catch (Exception read) {
					OBDv03.this.disconnect();
				}
			}
			//Real TAA
			try { //try1
				if (TAAif.indexOf("readclose") != -1) {
					OBDv03.this.disconnect();
				} else if (TAAif.indexOf("BUS") == -1 && nodata != 40) {
					datetimeclose = sDateFormat.format(new Date());
					try {
						dt1 = dateFormat.parse(datetimeopen);
						dt2 = dateFormat.parse(datetimeclose);
					} //end try2
					catch (ParseException e) {
						e.printStackTrace();
					}
					ut1 = dt1.getTime();
					ut2 = dt2.getTime();
					timeP = ut2 - ut1;
					int k = Integer.parseInt(String
							.valueOf(timeP));
					int timeout = getload - k;
					if (timeout < 150) //minimum delay
					{
						timeout = 150;
					}
					hdOBD.removeCallbacks(runOBD); //restart Timer
					hdOBD.postDelayed(runOBD, timeout);

				} else { //No Data or bus error
					error = "3";
					hdatz.removeCallbacks(RAtz);
					hdatz.postDelayed(RAtz, 200);
					if (nodata == 40) {
						nodata = 0;
					}
				} //end if try1
			} catch (NullPointerException listconnect) {
				OBDv03.this.disconnect();
			} //end not real TAA
		} //End of send TAA
		else {
			OBDv03.this.disconnect(); //Error to send TAA
		}
		return null;
	}
}
//***********Run get STFT1***********

class GoodSTFT1 extends AsyncTask<Void, Integer, String> {
	/**
	 * Same cycle as GoodRTP, keyed on STFT1if and reading through run3STFT1. It writes the rpm
	 * buffer.
	 */
	@Override
	protected String doInBackground(Void... arg0) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		datetimeopen = sDateFormat.format(new Date()); //get current time
		if (btOut != null) { //send STFT1
			synchronized (OBDv03.this) {
				try {
					btOut.write(rpm.toString().getBytes());
				} catch (Exception write) {
					OBDv03.this.disconnect();
				} //End try write
				try {
					OBDv03.this.run3STFT1(btIn);
				} catch (Exception read) {
					OBDv03.this.disconnect();
				}
			}
			//Real STFT1
			try { //try1
				if (STFT1if.indexOf("readclose") != -1) {
					OBDv03.this.disconnect();
				} else if (STFT1if.indexOf("BUS") == -1 && nodata != 40) {
					datetimeclose = sDateFormat.format(new Date());
					try {
						dt1 = dateFormat.parse(datetimeopen);
						dt2 = dateFormat.parse(datetimeclose);
					} //end try2
					catch (ParseException e) {
						e.printStackTrace();
					}
					ut1 = dt1.getTime();
					ut2 = dt2.getTime();
					timeP = ut2 - ut1;
					int k = Integer.parseInt(String
							.valueOf(timeP));
					int timeout = getload - k;
					if (timeout < 150) //minimum delay
					{
						timeout = 150;
					}
					hdOBD.removeCallbacks(runOBD); //restart Timer
					hdOBD.postDelayed(runOBD, timeout);

				} else { //No Data or bus error
					error = "3";
					hdatz.removeCallbacks(RAtz);
					hdatz.postDelayed(RAtz, 200);
					if (nodata == 40) {
						nodata = 0;
					}
				} //end if try1
			} catch (NullPointerException listconnect) {
				OBDv03.this.disconnect();
			} //end not real STFT1
		} //End of send STFT1
		else {
			OBDv03.this.disconnect(); //Error to send STFT1
		}
		return null;
	}
}

}
