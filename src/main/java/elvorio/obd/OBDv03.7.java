package elvorio.obd;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class OBDv03 {

	protected OutputStream btOut;
	StringBuffer rpm =new StringBuffer();
	StringBuffer atz =new StringBuffer();
	StringBuffer at00 =new StringBuffer();
	Handler hdOBD=new Handler();
	Handler hdat00=new Handler();
	Handler hdatz=new Handler();
	SppServer sppServer=null;
	protected InputStream btIn = null;
	String atspauto="0";
	String ALVif="NO";	String ARTif="NO";	String ATPBif="NO";	String APPDif="NO";	String APPEif="NO";
	String datetimeopen=null;	String datetimeclose=null;	
	SimpleDateFormat sDateFormat =new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	/**
	 * getload is the period in ms that the poll tasks aim for between one request and the next.
	 */
	String error="0";	String getatz="NO";	int nodata=0;	int getload=185;	int at01=0;
	double k = 30; int length=0; int n=0;	Date dt1; Date dt2; Long ut1; Long ut2; Long timeP;

private class SppServer extends Thread {
	public SppServer() {
		try {
			btServerSocket = btAdapt.listenUsingRfcommWithServiceRecord("SSP", uuid);
		}
		catch (IOException e) {
			e.printStackTrace();
			btServerSocket = null;
		}
	}
	public void run() {
		if (btServerSocket == null)	{
			return;
		}
		try {
			// Blocks until one client connects. Only one connection is accepted before the thread
			// ends.
			BluetoothSocket bs = btServerSocket.accept();
			// Locks the same monitor as the poll tasks while the streams are replaced. If a
			// connection already exists, the new socket's streams are not taken.
			synchronized (OBDv03.this) {
				if (sppConnected) {
					return;
				}
				btIn = bs.getInputStream();
				btOut = bs.getOutputStream();
				conected();
			}
		}
		catch(Exception e) {
		}
	}
}
void run3atz(InputStream in) {
    			int by=0;
    			InputStream input=in;
    			if (input != null) {
    			byte[] data = new byte[1024];
    			StringBuilder sbd = new StringBuilder();
    			try{
    			length = input.read(data);
    			} catch (IOException e) {
    			disconnect();
    			}   
    			if (length > 0) {
    			for (int i = 0; i < data.length; i++) {
    			if (data[i] != 0) {
    			sbd.append(data[i]);
    			sbd.append(" ");
    			by++;
    			}
    			}
    			// by counts the nonzero bytes in the whole 1024-byte buffer, and the string takes
    			// that many bytes from the start of it.
    			String atz = new String(data, 0, by);
    			for (int i = 0; i < atz.length(); i++) {
    			sbd.append(data[i]);
    			}
    			getatz=atz;
    			System.out.println("atz :"+atz);
    			}
    			}
    }
void run3atsp(InputStream in) {
    			int by=0;
    			InputStream input=in;
    			if (input != null) {
    			byte[] data = new byte[1024];
    			StringBuilder sbd = new StringBuilder();
    			try{
    			length = input.read(data);
    			} catch (IOException e) {
    			disconnect();
    			}   
    			if (length > 0) {
    			for (int i = 0; i < data.length; i++) {
    			if (data[i] != 0) {
    			sbd.append(data[i]);
    			sbd.append(" ");
    			by++;
    			}
    			}
    			String atsp0 = new String(data, 0, by);
    			for (int i = 0; i < atsp0.length(); i++) {
    			sbd.append(data[i]);
    			}
    			System.out.println("atsp0 :"+atsp0);
    			}
    			}
    }
public static String compress(String str) throws IOException {
	// Null or empty input is returned unchanged, without a gzip header.
	if (str != null && str.length() != 0) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(str.getBytes());
		gzip.close();
		// ISO-8859-1 maps each byte 0 to 255 to one char, so the gzip bytes survive being held in
		// a String. uncompress must decode with the same charset.
		return out.toString("ISO-8859-1");
	}
	return str;
}
public static String uncompress(String str) throws IOException {
	if (str != null && str.length() != 0) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// This reverses compress. The text is encoded with the platform default charset when
		// compressed and decoded with it here.
		ByteArrayInputStream in = new ByteArrayInputStream(str.getBytes("ISO-8859-1"));
		GZIPInputStream gunzip = new GZIPInputStream(in);
		byte[] buffer = new byte[256];
		int n;
		while ((n = gunzip.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		return out.toString();
	}
	return str;
}
public static boolean autoBond(Class btClass, BluetoothDevice device, String strPin) throws Exception {
	// setPin is reached by reflection, so a missing method shows up only at run time as an
	// exception to the caller.
	Method autoBondMethod = btClass.getMethod("setPin", byte[].class);
	Boolean result = (Boolean) autoBondMethod.invoke(device, new Object[]{strPin.getBytes()});
	return result;
}
public static boolean createBond(Class btClass, BluetoothDevice device) throws Exception {
	Method createBondMethod = btClass.getMethod("createBond");
	Boolean returnValue = (Boolean) createBondMethod.invoke(device);
	return returnValue;
}
/**
 * Every exception is printed and dropped, so this always returns true, whatever setPin returned.
 */
public static boolean setPin(Class btClass, BluetoothDevice btDevice, String str) throws Exception {
	try {
		// getDeclaredMethod finds only methods declared on btClass itself, unlike getMethod, which
		// also finds public inherited ones.
		Method removeBondMethod = btClass.getDeclaredMethod("setPin", byte[].class);
		Boolean b = (Boolean) removeBondMethod.invoke(btDevice, new Object[]{str.getBytes()});
	} catch (SecurityException e) {
		e.printStackTrace();
	} catch (IllegalArgumentException e) {
		e.printStackTrace();
	} catch (Exception e) {
		e.printStackTrace();
	}
	return true;
}
public static boolean cancelPairingUserInput(Class btClass, BluetoothDevice device) throws Exception {
	Method createBondMethod = btClass.getMethod("cancelPairingUserInput");
	Boolean returnValue = (Boolean) createBondMethod.invoke(device);
	return returnValue;
}
public static boolean cancelBondProcess(Class btClass, BluetoothDevice device) throws Exception {
	Method createBondMethod = btClass.getMethod("cancelBondProcess");
	Boolean returnValue = (Boolean) createBondMethod.invoke(device);
	return returnValue;
}
/**
 * One poll cycle: send rpm, read the ALV reply, then disconnect, reinitialise or schedule the next
 * poll.
 */
class GoodALV extends AsyncTask < Void, Integer, String > {
protected String doInBackground(Void...params) {
	SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	datetimeopen = sDateFormat.format(new java.util.Date());
	if(btOut!=null){
	// The write and its read are done under one lock, so another task or the accept thread cannot
	// swap or use the streams in between, and each request stays paired with its reply.
	synchronized (OBDv03.this) {		
		try {
		btOut.write(rpm.toString().getBytes());
		} catch (Exception e) {
		disconnect();
		}
		try {
		run3ALV(btIn);
		}catch (Exception e) {
		disconnect();
		}
	}
		try {
			// A reply containing readclose ends the connection instead of scheduling another poll.
			if (ALVif.indexOf("readclose")!= -1){ 
				disconnect();
			}				
			else if(ALVif.indexOf("BUS")!=-1 || nodata==40){
				error="3";
				hdatz.removeCallbacks(RAtz);
				hdatz.postDelayed(RAtz, 200);
			if(nodata==40){
				nodata=0;}
			}
			else{		
			datetimeclose = sDateFormat.format(new java.util.Date());
			try {
				// Both stamps are formatted and then parsed back with the same millisecond
				// pattern, so their difference is in whole milliseconds.
				dt1 = dateFormat.parse(datetimeopen);
				dt2 = dateFormat.parse(datetimeclose);
				} catch (ParseException e) {
				e.printStackTrace();}
				ut1 = dt1.getTime();
				ut2 = dt2.getTime();
				timeP = ut2-ut1;
				int k=Integer.parseInt(String.valueOf(timeP));
				// The next poll is timed from when the request was sent. With getload 185 and a 20
				// ms round trip the delay is 165 ms; with 60 ms it would be 125, so it is raised
				// to 150, and no poll follows sooner than 150 ms after a reply.
				int timeout=getload-(k);
				if(timeout<150){timeout=150;}
				// Removing before posting keeps at most one runOBD pending on hdOBD, so
				// overlapping tasks do not stack extra polls.
				hdOBD.removeCallbacks(runOBD);
				hdOBD.postDelayed(runOBD, timeout);
			}
		} catch (NullPointerException e) {
			disconnect();
		}
	}
	else{
		disconnect();
	}
return null;
}}

/**
 * Same cycle as GoodALV, deciding on ARTif.
 */
class GoodART extends AsyncTask < Void, Integer, String > {
	protected String doInBackground(Void...params) {
	SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	datetimeopen = sDateFormat.format(new java.util.Date());
	if(btOut!=null){
		synchronized (OBDv03.this) {	
			try {
			btOut.write(rpm.toString().getBytes());
			} catch (Exception e) {
			disconnect();
			}
			try {
			run3ART(btIn);
			}catch (Exception e) {
			disconnect();
			}
		}
		try {
			if (ARTif.indexOf("readclose")!= -1){ 
						disconnect();
						}				
						else if(ARTif.indexOf("BUS")!=-1 || nodata==40){
							error="3";
							hdatz.removeCallbacks(RAtz);
							hdatz.postDelayed(RAtz, 200);

						if(nodata==40){
							nodata=0;}
						}
						else{	
						datetimeclose = sDateFormat.format(new java.util.Date());	
						try {
							dt1 = dateFormat.parse(datetimeopen);
							dt2 = dateFormat.parse(datetimeclose);
							} catch (ParseException e) {
							e.printStackTrace();
							}
							ut1 = dt1.getTime();
							ut2 = dt2.getTime();
							timeP = ut2-ut1;
							int k=Integer.parseInt(String.valueOf(timeP));
							int timeout=getload-(k);
							if(timeout<150){timeout=150;}
							hdOBD.removeCallbacks(runOBD);
							hdOBD.postDelayed(runOBD, timeout);
							}
				
			} catch (NullPointerException e) {
			disconnect();
			}
	}
	else{
		disconnect();
	}
return null;
}}
/**
 * Same cycle as GoodALV, deciding on ATPBif.
 */
class GoodATPB extends AsyncTask < Void, Integer, String > {
	protected String doInBackground(Void...params) {
	SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	datetimeopen = sDateFormat.format(new java.util.Date());
	if(btOut!=null){
	synchronized (OBDv03.this) {			
		try {
			btOut.write(rpm.toString().getBytes());
			} catch (Exception e) {
				disconnect();
			}
			try {
				run3ATPB(btIn);
			}catch (Exception e) {
				disconnect();
			}
	}
			try {
				if (ATPBif.indexOf("readclose")!= -1){ 	
						disconnect();
						}				
						else if(ATPBif.indexOf("BUS")!=-1 || nodata==40){
								error="3";
								hdatz.removeCallbacks(RAtz);
								hdatz.postDelayed(RAtz, 200);
							if(nodata==40){
							nodata=0;
							}
						}
						else{			
						datetimeclose = sDateFormat.format(new java.util.Date());	
						try {
							dt1 = dateFormat.parse(datetimeopen);
							dt2 = dateFormat.parse(datetimeclose);
						} catch (ParseException e) {
							e.printStackTrace();}
						ut1 = dt1.getTime();
						ut2 = dt2.getTime();
						timeP = ut2-ut1;
						int k=Integer.parseInt(String.valueOf(timeP));
						int timeout=getload-(k);
						if(timeout<150){timeout=150;}
						hdOBD.removeCallbacks(runOBD);
						hdOBD.postDelayed(runOBD, timeout);
						}				
			} catch (NullPointerException e) {
				disconnect();
		}
	
	}
	else{
		disconnect();
	}
return null;
}}
/**
 * Same cycle as GoodALV, deciding on APPDif.
 */
class GoodAPPD extends AsyncTask < Void, Integer, String > {
	protected String doInBackground(Void...params) {
	SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	datetimeopen = sDateFormat.format(new java.util.Date());
	if(btOut!=null){
	synchronized (OBDv03.this) {
		try {
			btOut.write(rpm.toString().getBytes());
			} catch (Exception e) {
				disconnect();
			}
			try {
				run3APPD(btIn);
			} catch (Exception e) {
				disconnect();
			}
	}
				try {
					if (APPDif.indexOf("readclose")!= -1){ 		
						disconnect();
						}					
						else if(APPDif.indexOf("BUS")!=-1 || nodata==40){		
								error="3";
								hdatz.removeCallbacks(RAtz);
								hdatz.postDelayed(RAtz, 200);
							if(nodata==40){
					nodata=0;}
					}
				else{	
				datetimeclose = sDateFormat.format(new java.util.Date());	
				try {
					dt1 = dateFormat.parse(datetimeopen);
					dt2 = dateFormat.parse(datetimeclose);
				} catch (ParseException e) {
				e.printStackTrace();
				}
				ut1 = dt1.getTime();
				ut2 = dt2.getTime();
				timeP = ut2-ut1;
				int k=Integer.parseInt(String.valueOf(timeP));
				int timeout=getload-(k);
				if(timeout<150){timeout=150;}
				hdOBD.removeCallbacks(runOBD);
				hdOBD.postDelayed(runOBD, timeout);

					}				
		} catch (NullPointerException e) {
			disconnect();
		}
	}
	else{
		disconnect();
	}
return null;
}}
/**
 * Same cycle as GoodALV, deciding on APPEif.
 */
class GoodAPPE extends AsyncTask < Void, Integer, String > {
	protected String doInBackground(Void...params) {
	SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	datetimeopen = sDateFormat.format(new java.util.Date());
	if(btOut!=null){
	synchronized (OBDv03.this) {
		try {
			btOut.write(rpm.toString().getBytes());
			} catch (Exception e) {		
				disconnect();
			}
			try {
				run3APPE(btIn);
			}catch (Exception e) {
				disconnect();
			}
	}
					try {
						if (APPEif.indexOf("readclose")!= -1){ 	
						disconnect();
					}					
					else if(APPEif.indexOf("BUS")!=-1 || nodata==40){			
							error="3";
							hdatz.removeCallbacks(RAtz);
							hdatz.postDelayed(RAtz, 200);
						if(nodata==40){
							nodata=0;
						}
				}
				else{				
				datetimeclose = sDateFormat.format(new java.util.Date());	
				try {
				dt1 = dateFormat.parse(datetimeopen);
				dt2 = dateFormat.parse(datetimeclose);
				} catch (ParseException e) {
				e.printStackTrace();}
				ut1 = dt1.getTime();
				ut2 = dt2.getTime();
				timeP = ut2-ut1;
				int k=Integer.parseInt(String.valueOf(timeP));
				int timeout=getload-(k);
				if(timeout<150){timeout=150;}
				hdOBD.removeCallbacks(runOBD);
				hdOBD.postDelayed(runOBD, timeout);

				}				
		} catch (NullPointerException e) {
			disconnect();
		}
	}
	else{
		disconnect();
	}
return null;
}}
void run3at00(InputStream in) {
    			int by=0;
    			InputStream input=in;
    			if (input != null) {
    			byte[] data = new byte[1024];
    			StringBuilder sbd = new StringBuilder();
    			try{
    			length = input.read(data);
    			} catch (IOException e) {
    			disconnect();
    			}   
    			if (length > 0) {
    			for (int i = 0; i < data.length; i++) {
    			if (data[i] != 0) {
    			sbd.append(data[i]);
    			sbd.append(" ");
    			by++;
    			}
    			}
    			String atsp0 = new String(data, 0, by);
    			for (int i = 0; i < atsp0.length(); i++) {
    			sbd.append(data[i]);
    			}
    			System.out.println("atsp0 :"+atsp0);
    			atspauto=atsp0;
    			}		
    			else {
    				atspauto="readclose";
    			}
    			}
    }
class GoodAT00 extends AsyncTask < Void, Integer, String > {
	protected String doInBackground(Void...params) {
		// error is set to 3 before at00 is sent, whatever the reply turns out to be.
		error="3";
	if(btOut!=null){
	synchronized (OBDv03.this) {				
		try {
			btOut.write(at00.toString().getBytes());
		} catch (Exception e) {
			disconnect();
		}
		try {
			run3at00(btIn);
			}catch (Exception e) {
			disconnect();
		}
	}
					try {
						if (atspauto.indexOf("readclose")!= -1){ 	
						disconnect();
						}			
						else if(atspauto.indexOf("NO")!=-1 || atspauto.indexOf("BUS")!=-1 || atspauto.indexOf("STOP")!=-1){
								hdatz.removeCallbacks(RAtz);
								hdatz.postDelayed(RAtz, 200);
								}
						else{	
							// After the first good reply at00 is sent once more after 2000 ms.
							// After the second, at01 goes back to 0 and polling starts after 2000
							// ms.
							if(at01==0){
									at01++;
									hdat00.removeCallbacks(RAt00);
									hdat00.postDelayed(RAt00, 2000);}
									else{	
										at01=0;
										hdOBD.removeCallbacks(runOBD);
										hdOBD.postDelayed(runOBD, 2000);}	
						}
					} catch (NullPointerException e) {
						disconnect();
					}

	}
	else{
		disconnect();
	}
return null;
}}
class GodSppServer extends AsyncTask<Void, Integer, String> {
    @Override
    protected String doInBackground(Void... params) {
		if(sppServer!= null){
			sppServer=null;
		}
		// Each run starts a new listener thread and keeps only the newest one in sppServer.
		sppServer=new SppServer();
		sppServer.start();
		return null;
    }
}}
