package elvorio.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Handler;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Polls an OBD adapter over a Bluetooth serial link: each AsyncTask writes one request, reads the
 * reply, then posts the next poll on that request's own Handler.
 */
public class OBDv03 {

	/**
	 * Opens the outgoing RFCOMM link to bta2. connect() blocks, so it runs in doInBackground.
	 */
	class SKconnect extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				System.out.println("bta2: " + bta2);
				// The insecure variant opens the RFCOMM channel without requiring an
				// authenticated, encrypted link.
				btSocket = btAdapt.getRemoteDevice(bta2).createInsecureRfcommSocketToServiceRecord(uuid);
				System.out.println("btSocket: " + btSocket);
				btSocket.connect();
				// Removing before posting keeps at most one SkOutput pending.
				hdSKout.removeCallbacks(SkOutput);
				hdSKout.postDelayed(SkOutput, 0);
				System.out.println("isConnected(): " + btSocket.isConnected());
				
				strsk ="藍芽裝置已開啟";

				// strsk is assigned this same text just above, so every connect that reaches here
				// posts RAtz at once.
				if(strsk.indexOf("藍芽裝置已開啟") !=-1){
					System.out.println("run obd");
					hdatz.postDelayed(RAtz, 0);
					
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				error = "2";
				sppConnected = false;

				if (btSocket != null) {
					try {
						btSocket.close();
						System.out.println("SK close : " + btclose);
						// Counts only failures where a socket was created, and the count is not
						// cleared on a successful connect, so five such failures in total lead to
						// the disable.
						btclose++;
						// after five failed connects, turn the adapter off
						if (btclose == 5) {
							btAdapt.disable();
							btclose = 0;
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					
				}

				// Cleared so the next SKconnect builds a fresh socket.
				btSocket = null;

			} catch (NullPointerException e) {
				// Sets the same error code as an IOException, but restarts through end() and
				// bluetoothopen() and does not count toward the adapter disable.
				e.printStackTrace();
				error = "2";
				end();
				bluetoothopen();
				System.out.println("SK disconnect");
			}
			return null;
		}
	}

	/**
	 * With no bta2 it pairs with a fixed address; with bta2 set and no link it starts a connect.
	 */
	class GoodTask extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... params) {
			if (bta2 == null) {
				String bta3 = "02:00:00:00:00:01";
				BluetoothDevice device = btAdapt.getRemoteDevice(bta3);
				// pairing is attempted twice
				try {
					// Each attempt has its own try, so an exception in the first does not skip the
					// second.
					autoBond(device.getClass(), device, "1234");
					createBond(device.getClass(), device);
					cancelPairingUserInput(device.getClass(), device);
					cancelBondProcess(device.getClass(), device);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					autoBond(device.getClass(), device, "1234");
					createBond(device.getClass(), device);
					cancelPairingUserInput(device.getClass(), device);
					cancelBondProcess(device.getClass(), device);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!sppConnected && bta2 != null) {
				if (bta2 != null) {
					// An AsyncTask runs only once, so a new SKconnect is built when the last is
					// cancelled or finished; one still running is left alone so two connects never
					// overlap.
					if (skconnect == null) {
						skconnect = new SKconnect();
						skconnect.execute();
					} else if (skconnect.isCancelled()
							|| skconnect.getStatus().equals(AsyncTask.Status.FINISHED)) {
						skconnect = new SKconnect();
						skconnect.execute();
					}
				}
				return null;
			}
			System.out.println("sppConnected: " + sppConnected);
			return null;
		}
	}

	/**
	 * Listens for one incoming SPP connection and adopts its streams unless an outgoing link
	 * already exists.
	 */
	private class SppServer extends Thread {
		public SppServer() {
			try {
				// On failure btServerSocket stays null and run() returns at once.
				btServerSocket = btAdapt.listenUsingRfcommWithServiceRecord( "SSP", uuid);
			} catch (IOException e) {
				e.printStackTrace();
				btServerSocket = null;
			}
		}

		
		public void run() {
			BluetoothSocket bs;

			if (btServerSocket == null)
				return;
			try {
				// Blocks until a peer connects; each thread accepts only one connection.
				bs = btServerSocket.accept();
				// This is the same lock the polling tasks hold, so streams are not swapped between
				// a request and its reply.
				synchronized (OBDv03.this) {
					if (sppConnected == true)
						return;
					btIn = bs.getInputStream();
					btOut = bs.getOutputStream();
					conected();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * The standard Serial Port Profile UUID, used for both outgoing and listening sockets.
	 */
	static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	protected BluetoothAdapter btAdapt = BluetoothAdapter.getDefaultAdapter();
	protected BluetoothSocket btSocket = null;
	private BluetoothServerSocket btServerSocket = null;
	protected OutputStream btOut;
	protected InputStream btIn = null;
	boolean sppConnected = false;
	protected String bta2 = null;
	protected String bta3 = null;
	protected String strsk;
	SKconnect skconnect ;
	
	//資料時間    
	Date dt1;
	String datetimeopen = null;
	String datetimeclose = null;
	Date dt2;
	Long ut1;
	Long ut2;	
	SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	Long timeP;
	int pidnumber = 0;
	String error = "0";
	String VSSd = "NO";
	String TPNd = "NO";
	int nodata = 0;
	/**
	 * Base delay in ms between polls; the time spent on the last request is subtracted from it.
	 */
	int getload = 185;
	/**
	 * The tasks declare a local k for elapsed time that hides this field.
	 */
	double k = 30;
	int btclose = 0;
	//OBD Setting
	StringBuffer maf = new StringBuffer();
	StringBuffer elv = new StringBuffer();
	StringBuffer ect = new StringBuffer();
	StringBuffer stft1 = new StringBuffer();
	StringBuffer ltft1 = new StringBuffer();
	StringBuffer ctt2 = new StringBuffer();
	StringBuffer cmv = new StringBuffer();
	StringBuffer taa = new StringBuffer();
	StringBuffer iat = new StringBuffer();
	StringBuffer alv = new StringBuffer();
	StringBuffer cer = new StringBuffer();
	StringBuffer tes = new StringBuffer();
	StringBuffer frp_rtmv = new StringBuffer();
	StringBuffer rtp = new StringBuffer();
	StringBuffer art = new StringBuffer();
	StringBuffer cep = new StringBuffer();
	StringBuffer atpb = new StringBuffer();
	StringBuffer appd = new StringBuffer();
	StringBuffer appe = new StringBuffer();
	StringBuffer cta = new StringBuffer();
	StringBuffer bpp = new StringBuffer();
	StringBuffer fit = new StringBuffer();
	StringBuffer ctt1 = new StringBuffer();
	
	//=====================Msg Refresh=============================================
    	
	
	Handler hdSKout = new Handler();
	/**
	 * Each Handler binds to the Looper of the thread that constructs OBDv03, so Runnables posted
	 * from the background tasks run on that thread.
	 */
	Handler hdmaf = new Handler();
	Handler hdelv = new Handler();
	Handler hdect = new Handler();
	Handler hdstft1 = new Handler();
	Handler hdltft1 = new Handler();
	Handler hdctt2 = new Handler();
	Handler hdcmv = new Handler();
	Handler hdtaa = new Handler();
	Handler hdiat = new Handler();
	Handler hdalv = new Handler();
	Handler hdcer = new Handler();
	Handler hdtes = new Handler();
	Handler hdfrp_rtmv = new Handler();
	Handler hdrtp = new Handler();
	Handler hdart = new Handler();
	Handler hdcep = new Handler();
	Handler hdatpb = new Handler();
	Handler hdappd = new Handler();
	Handler hdappe = new Handler();
	Handler hdcta = new Handler();
	Handler hdbpp = new Handler();
	Handler hdfit = new Handler();	
	Handler hdctt1 = new Handler();
	Handler hdatz = new Handler();
	/**
	 * Polls the MAF request and reschedules Rmaf; it shares nodata and the timestamp fields with
	 * GoodTPN.
	 */
	class GoodVSS extends AsyncTask<Void, Integer, String> {
		protected String doInBackground(Void... params) {
            // Same pattern as sDateFormat, so the strings formatted with it parse back here with
            // millisecond precision.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS"); // 設置時間格式, 便於使用
            
            datetimeopen = sDateFormat.format(new java.util.Date());//抓取傳送資料的起始時間
			if (btOut != null) {
				// Write and read stay under one lock so each request is paired with its own reply
				// when several tasks run.
				synchronized (OBDv03.this) {

					try {
						btOut.write(maf.toString().getBytes());
					} catch (Exception e) {
						disconnect();
					}

					try {
						run3VSS(btIn);
					} catch (Exception e) {
						disconnect();
					}	
					
				}//end synchronized
				try {

					// A reply marked readclose drops the link before any other check.
					if (VSSd.indexOf("readclose") != -1) {
						disconnect();
					} else {
						// Unlike GoodTPN, a STOP reply here only adds to nodata and does not by
						// itself trigger the reset below.
						if (VSSd.indexOf("NO") != -1 ||VSSd.indexOf("STOP") !=-1) {
							nodata++;
						}
						// nodata is shared with GoodTPN and cleared only on reaching 40, so it
						// counts no-data replies in total across both tasks, not in a row.
						if (VSSd.indexOf("CAN") == -1 && VSSd.indexOf("BUS") == -1 && nodata !=40) {
							//指令結束時間
							datetimeclose = sDateFormat.format(new java.util.Date());//抓取傳送資料的時間
							
                            //計算執行指令時間
                            try {
                                dt1 = dateFormat.parse(datetimeopen);
                                dt2 = dateFormat.parse(datetimeclose);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            
                        	ut1 = dt1.getTime();
                            ut2 = dt2.getTime();
                            timeP = ut2 - ut1;
                            
                            int k = Integer.parseInt(String.valueOf(timeP));
                            
                            // Example: a request taking 20 ms gives 185 - 20 = 165 ms until the
                            // next poll, and one taking 60 ms gives 125, raised to the 150 ms
                            // floor.
                            int newload = getload - k;
                            if (newload < 150) {
								newload = 150;
							}
                            
							hdmaf.removeCallbacks(Rmaf);
							hdmaf.postDelayed(Rmaf, newload);

						} else {
							// On this path no Rmaf is posted, so polling resumes only through RAtz
							// after 200 ms.
							error = "3";
							hdatz.removeCallbacks(RAtz);
							hdatz.postDelayed(RAtz, 200);
							if (nodata == 40)
								nodata = 0;
						}
					}
				} catch (NullPointerException e) {
					disconnect();
				}
			} else {
				disconnect();
			}
			return null;
		}

	}
	/**
	 * Walks the 22 other requests, one per run, chosen by pidnumber modulo 22.
	 */
	class GoodTPN extends AsyncTask<Void, Integer, String> {
		
		protected String doInBackground(Void... params) {
        	 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS"); // 設置時間格式, 便於使用
           
        	 datetimeopen = sDateFormat.format(new java.util.Date());//抓取傳送資料的時間
			// Incremented before use, so the first run sends ELV (1) and the 22nd sends CTT1 (22 %
			// 22 == 0).
			pidnumber++;
			if (btOut != null) {
				synchronized (OBDv03.this) {
					try{

					if (pidnumber%22==1){ //ELV
						btOut.write(elv.toString().getBytes());
					}else if (pidnumber%22==2){ //ECT
					btOut.write(ect.toString().getBytes());
					}else if (pidnumber%22==3){ //STFT1
						btOut.write(stft1.toString().getBytes());
					}else if (pidnumber%22==4){ //LTFT1
						btOut.write(ltft1.toString().getBytes());
					}else if (pidnumber%22==5){ //CTT2
						btOut.write(ctt2.toString().getBytes());
					}else if (pidnumber%22==6){ //CMV
						btOut.write(cmv.toString().getBytes());
					}else if (pidnumber%22==7){ //TAA
						btOut.write(taa.toString().getBytes());
					}else if (pidnumber%22==8){ //IAT
						btOut.write(iat.toString().getBytes());
					}else if (pidnumber%22==9){ //ALV
						btOut.write(alv.toString().getBytes());
					}else if (pidnumber%22==10){ //CER
						btOut.write(cer.toString().getBytes());
					}else if (pidnumber%22==11){ //TES
						btOut.write(tes.toString().getBytes());
					}else if (pidnumber%22==12){ //FRP_RTMV
						btOut.write(frp_rtmv.toString().getBytes());
					}else if (pidnumber%22==13){ //RTP
						btOut.write(rtp.toString().getBytes());
					}else if (pidnumber%22==14){ //ART
						btOut.write(art.toString().getBytes());
					}else if (pidnumber%22==15){ //CEP
						btOut.write(cep.toString().getBytes());
					}else if (pidnumber%22==16){ //ATPB
						btOut.write(atpb.toString().getBytes());
					}else if (pidnumber%22==17){ //APPD
						btOut.write(appd.toString().getBytes());
					}else if (pidnumber%22==18){ //APPE
						btOut.write(appe.toString().getBytes());
					}else if (pidnumber%22==19){ //CTA
						btOut.write(cta.toString().getBytes());
					}else if (pidnumber%22==20){ //BPP
						btOut.write(bpp.toString().getBytes());
					}else if (pidnumber%22==21){ //FIT
						btOut.write(fit.toString().getBytes());
					}else{ //CTT1
						btOut.write(ctt1.toString().getBytes());
					}
					
					}catch(Exception e){				
						disconnect();
					}
					
					
					try{
						run3TPN(btIn);
					}catch(Exception e){
						disconnect();
					}
					
				}//end synchronized
				try{
				
				if (TPNd.indexOf("readclose") != -1) {
					disconnect();
				} else {
					if (TPNd.indexOf("NO") != -1) {
						nodata++;
					}
						// A STOP reply triggers the reset here without counting toward nodata.
						if (TPNd.indexOf("CAN") == -1 && TPNd.indexOf("BUS") == -1 && nodata !=40 && TPNd.indexOf("STOP") == -1) {
								
								//指令結束時間
								datetimeclose = sDateFormat.format(new java.util.Date());//抓取傳送資料的時間
								
	                            //計算執行指令時間
	                            try {
	                                dt1 = dateFormat.parse(datetimeopen);
	                                dt2 = dateFormat.parse(datetimeclose);
	                            } catch (ParseException e) {
	                                e.printStackTrace();
	                            }
	                            
	                        	ut1 = dt1.getTime();
	                            ut2 = dt2.getTime();
	                            timeP = ut2 - ut1;
	                            
	                            
	                            int k = Integer.parseInt(String.valueOf(timeP));
	                            
	                            int newload = getload - k;
	                            if (newload < 150) {
									newload = 150;
								}
	                           

	                            		// This uses the same remainder-to-request mapping as the
	                            		// write above, so the reply schedules the Runnable for the
	                            		// request just sent.
	                            		if(pidnumber%22==1){//ELV
	                                		hdelv.removeCallbacks(Relv);
	                                		hdelv.postDelayed(Relv, newload);	
	                                		
	                                	}else if (pidnumber%22==2){//ECT
	                                		hdect.removeCallbacks(Rect);
	                                		hdect.postDelayed(Rect, newload);	
	                                		
	                                	}else if (pidnumber%22==3){//STFT1
	                                		hdstft1.removeCallbacks(Rstft1);
	                                		hdstft1.postDelayed(Rstft1, newload);	
	                                		
	                                	}else if (pidnumber%22==4){//LTFT1
	                                		hdltft1.removeCallbacks(Rltft1);
	                                		hdltft1.postDelayed(Rltft1, newload);	
	                                		
	                                	}else if (pidnumber%22==5){//CTT2
	                                		hdctt2.removeCallbacks(Rctt2);
	                                		hdctt2.postDelayed(Rctt2, newload);	
	                                		
	                                	}else if(pidnumber%22==6){//CMV
	                                		hdcmv.removeCallbacks(Rcmv);
	                                		hdcmv.postDelayed(Rcmv, newload);
	                                		
	                                	}else if(pidnumber%22==7){//TAA
	                                		hdtaa.removeCallbacks(Rtaa);
	                                		hdtaa.postDelayed(Rtaa, newload);	
	                                		
	                                	}else if (pidnumber%22==8){//IAT
	                                		hdiat.removeCallbacks(Riat);
	                                		hdiat.postDelayed(Riat, newload);
	                                		
	                                	}else if (pidnumber%22==9){//ALV
	                                		hdalv.removeCallbacks(Ralv);
	                                		hdalv.postDelayed(Ralv, newload);	
	                                		
	                                	}else if (pidnumber%22==10){//CER
	                                		hdcer.removeCallbacks(Rcer);
	                                		hdcer.postDelayed(Rcer, newload);
	                                		
	                                	}else if (pidnumber%22==11){//TES
	                                		hdtes.removeCallbacks(Rtes);
	                                		hdtes.postDelayed(Rtes, newload);	
	                                		
	                                	}else if (pidnumber%22==12){//FRP_RTMV
	                                		hdfrp_rtmv.removeCallbacks(Rfrp_rtmv);
	                                		hdfrp_rtmv.postDelayed(Rfrp_rtmv, newload);
	                                		
	                                	}else if(pidnumber%22==13){//RTP
	                                		hdrtp.removeCallbacks(Rrtp);
	                                		hdrtp.postDelayed(Rrtp, newload);	
	                                		
	                                	}else if (pidnumber%22==14){//ART
	                                		hdart.removeCallbacks(Rart);
	                                		hdart.postDelayed(Rart, newload);
	                                		
	                                	}else if (pidnumber%22==15){//CEP
	                                		hdcep.removeCallbacks(Rcep);
	                                		hdcep.postDelayed(Rcep, newload);	
	                                		
	                                	}else if (pidnumber%22==16){//ATPB
	                                		hdatpb.removeCallbacks(Ratpb);
	                                		hdatpb.postDelayed(Ratpb, newload);
	                                		
	                                	}
	                                	else if (pidnumber%22==17){//APPD
	                                		hdappd.removeCallbacks(Rappd);
	                                		hdappd.postDelayed(Rappd, newload);	
	                                		
	                                	}else if (pidnumber%22==18){//APPE
	                                		hdappe.removeCallbacks(Rappe);
	                                		hdappe.postDelayed(Rappe, newload);
	                                		
	                                	}else if (pidnumber%22==19){//CTA
	                                		hdcta.removeCallbacks(Rcta);
	                                		hdcta.postDelayed(Rcta, newload);	
	                                		
	                                	}else if (pidnumber%22==20){//BPP
	                                		hdbpp.removeCallbacks(Rbpp);
	                                		hdbpp.postDelayed(Rbpp, newload);
	                                		
	                                	}else if (pidnumber%22==21){//FIT
	                                		hdfit.removeCallbacks(Rfit);
	                                		hdfit.postDelayed(Rfit, newload);	
	                                		
	                                	}
	                                	else{//CTT1
	                                		hdctt1.removeCallbacks(Rctt1);
	                                		hdctt1.postDelayed(Rctt1, newload);	
	                                		// Restarts the cycle after CTT1; if the reset path
	                                		// runs instead, pidnumber keeps growing and the modulo
	                                		// still wraps back to ELV.
	                                		pidnumber = 0;
	                                	}
								
							
						} else {
							// On this path no request Runnable is posted, so polling resumes only
							// through RAtz after 200 ms.
							error = "3";
							hdatz.removeCallbacks(RAtz);
							hdatz.postDelayed(RAtz, 200);
							if (nodata == 40)
								nodata = 0;
						}
					}
				}catch(NullPointerException e){
					disconnect();
				}
				
			} else {
				disconnect();
			}
			return null;
		}

		
	}
	
	}
