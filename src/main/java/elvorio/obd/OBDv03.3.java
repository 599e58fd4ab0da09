package elvorio.obd;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;

public class OBDv03 {
	public static Object lock = new Object();
	protected ArrayList<Byte> are;
	protected ArrayList<Byte> are2;
	ArrayList<Byte> are3;
	protected OutputStream btOut;
	Date dt3;
	Date dt4;
	String encodeString;
	GoodAT00 goodAT00;
	Long timeD;
	Long timeP;
	Long ut3;
	Long ut4;
	protected BluetoothSocket btSocket = null;
	protected InputStream btIn = null;
	boolean sppConnected = false;
	protected String runobd = "con";
	String ELVif = "NO";
	String ECTif = "NO";
	String STFT1if = "NO";
	String LTFT1if = "NO";
	String CTT2if = "NO";
	String CMVif = "NO";
	String TAAif = "NO";
	String IATif = "NO";
	String ALVif = "NO";
	String CERif = "NO";
	String TESif = "NO";
	String FRP_RTMVif = "NO";
	String RTPif = "NO";
	String ARTif = "NO";
	String CEPif = "NO";
	String ATPBif = "NO";
	String APPDif = "NO";
	String APPEif = "NO";
	String CTAif = "NO";
	String BPPif = "NO";
	String FITif = "NO";
	String CTT1if = "NO";
	String datetimeopen = null;
	String datetimeclose = null;
	String datetimegetdatain = null;
	String datetimegetdataout = null;
	SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	int timenumber = 0;
	String error = "0";
	String RPMd = "NO";
	String VSSd = "NO";
	String MAFd = "NO";
	String TPNd = "NO";
	String getatz = "NO";
	int sklive = 0;
	int sklive2 = 0;
	int nodata = 0;
	double k = 30.0;
	double RPMif = 0.0;
	double VSSif = 0.0;
	double MAFif = 0.0;
	double TPNif = 0.0;
	double ELVd = 0.0;
	double ECTd = 0.0;
	double STFT1d = 0.0;
	double LTFT1d = 0.0;
	double CTT2d = 0.0;
	double CMVd = 0.0;
	double TAAd = 0.0;
	double IATd = 0.0;
	double ALVd = 0.0;
	double CERd = 0.0;
	double TESd = 0.0;
	double FRP_RTMVd = 0.0;
	double RTPd = 0.0;
	double ARTd = 0.0;
	double CEPd = 0.0;
	double ATPBd = 0.0;
	double APPDd = 0.0;
	double APPEd = 0.0;
	double CTAd = 0.0;
	double BPPd = 0.0;
	double FITd = 0.0;
	double CTT1d = 0.0;
	int w = 0;
	int u = 199;
	int h = 0;
	int arrint = 1;
	int ardb = 0;
	int hda = 0;
	int restart = 0;
	int verint = 1;
	byte ELVbyte = -1;
	byte ECTbyte = -1;
	byte STFT1byte = -1;
	byte LTFT1byte = -1;
	byte CTT2byte_1 = -1;
	byte CTT2byte_2 = -1;
	byte CMVbyte_1 = -1;
	byte CMVbyte_2 = -1;
	byte TAAbyte = -1;
	byte IATbyte = -1;
	byte ALVbyte_1 = -1;
	byte ALVbyte_2 = -1;
	byte CERbyte_1 = -1;
	byte CERbyte_2 = -1;
	byte TESbyte_1 = -1;
	byte TESbyte_2 = -1;
	byte FRP_RTMVbyte_1 = -1;
	byte FRP_RTMVbyte_2 = -1;
	byte RTPbyte = -1;
	byte ARTbyte = -1;
	byte CEPbyte = -1;
	byte ATPBbyte = -1;
	byte APPDbyte = -1;
	byte APPEbyte = -1;
	byte CTAbyte = -1;
	byte BPPbyte = -1;
	byte FITbyte_1 = -1;
	byte FITbyte_2 = -1;
	byte CTT1byte_1 = -1;
	byte CTT1byte_2 = -1;
	String arrte2 = null;
	Queue q = new LinkedList<>();
	Object o = new Object();

	// Starts a new polling task while connected, unless one is still running
	private Runnable RAt00 = new Runnable() {
		@Override
		public void run() {
			if (runobd.indexOf("con") != -1) {
				// An AsyncTask can run only once, so a new one is created when the previous one is
				// cancelled or finished. A task that is still running is left alone.
				if (goodAT00 == null) {
					goodAT00 = new GoodAT00();
					goodAT00.execute(new Void[0]);
				} else if (goodAT00.isCancelled()
						|| goodAT00.getStatus().equals(AsyncTask.Status.FINISHED)) {
					goodAT00 = new GoodAT00();
					goodAT00.execute(new Void[0]);
				}
			}
		}
	};

	// Opens the socket streams once and reports the connection
	private Runnable SkOutput = new Runnable() {
		@Override
		public void run() {
			// The flag stops the streams from being reopened. If getOutputStream fails, btIn has
			// already been replaced and conected() is not called.
			synchronized (OBDv03.this) {
				if (sppConnected) {
					return;
				}
				try {
					btIn = btSocket.getInputStream();
					btOut = btSocket.getOutputStream();
					conected();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};


public String getStatus() {

	return error;
}

public String getTAZ() {

	return getatz;
}

public String gettimeopen() {

	return datetimeopen;

}

public String gettimeclose() {

	return datetimeclose;

}

public String REtimeP() {

	// A null timeP yields the text "null".
	String k = String.valueOf(timeP);
	return k;

}

/**
 * Converts the raw OBD-II readings into display strings.
 * 
 * @return 26 formatted values ("NO DATA" when missing) followed by their 26 status flags
 */
public String[] getobdiidata2 () { 

	// Formatting uses the default locale, so the decimal separator varies. Values keep at most 2
	// decimals, for example 800.25.
	NumberFormat nf = NumberFormat.getInstance();
	nf.setMaximumFractionDigits(2);
	// The array holds 26 values followed by 26 flags; the flag for value i is at i+26.
	String[] obd2 = new String[52];

	String obdRPM;
	if (RPMd.indexOf("NO") != -1) {
		obdRPM = "NO DATA";
	} else {
		// The raw value is in quarter revolutions: 3200 shows as 800. The sentinel check after
		// formatting overrides it.
		obdRPM = nf.format(RPMif / 4.0);
		if (RPMif == 65535.0) {
			obdRPM = "NO DATA";
		}
	}
	String obdVSS;
	if (VSSd.indexOf("NO") != -1) {
		obdVSS = "NO DATA";
	} else {
		obdVSS = nf.format(VSSif);
		if (VSSif == 255.0) {
			obdVSS = "NO DATA";
		}
	}
	String obdMAF;
	if (MAFd.indexOf("NO") != -1) {
		obdMAF = "NO DATA";
	} else {
		obdMAF = nf.format(MAFif / 100.0);
		if (MAFif == 65535.0) {
			obdMAF = "NO DATA";
		}
	}
	String obdTPN;
	if (TPNd.indexOf("NO") != -1) {
		obdTPN = "NO DATA";
	} else {
		// Percent of 255: a raw 128 shows as 50.2. A raw 255 is treated as no data.
		obdTPN = nf.format(TPNif / 255.0 * 100.0);
		if (TPNif == 255.0) {
			obdTPN = "NO DATA";
		}
	}
	String obdELV;
	if (ELVif.indexOf("NO") != -1) {
		obdELV = "NO DATA";
	} else {
		obdELV = nf.format(ELVd / 255.0 * 100.0);
		if (ELVd == 255.0) {
			obdELV = "NO DATA";
		}
	}
	String obdECT;
	if (ECTif.indexOf("NO") != -1) {
		obdECT = "NO DATA";
	} else {
		obdECT = nf.format(ECTd - 40.0);
		if (ECTd == 255.0) {
			obdECT = "NO DATA";
		}
	}
	String obdSTFT1;
	if (STFT1if.indexOf("NO") != -1) {
		obdSTFT1 = "NO DATA";
	} else {
		// 128 is the zero point: 0 gives -100, 128 gives 0, and 192 gives 50.
		obdSTFT1 = nf.format((STFT1d - 128.0) * 100.0 / 128.0);
		if (STFT1d == 255.0) {
			obdSTFT1 = "NO DATA";
		}
	}
	String obdLTFT1;
	if (LTFT1if.indexOf("NO") != -1) {
		obdLTFT1 = "NO DATA";
	} else {
		obdLTFT1 = nf.format((LTFT1d - 128.0) * 100.0 / 128.0);
		if (LTFT1d == 255.0) {
			obdLTFT1 = "NO DATA";
		}
	}
	String obdCTT2;
	if (CTT2if.indexOf("NO") != -1) {
		obdCTT2 = "NO DATA";
	} else {
		// A raw 650 shows as 25.
		obdCTT2 = nf.format(CTT2d / 10.0 - 40.0);
		if (CTT2d == 65535.0) {
			obdCTT2 = "NO DATA";
		}
	}
	String obdCMV;
	if (CMVif.indexOf("NO") != -1) {
		obdCMV = "NO DATA";
	} else {
		obdCMV = nf.format(CMVd / 1000.0);
		if (CMVd == 65535.0) {
			obdCMV = "NO DATA";
		}
	}
	String obdTAA;
	if (TAAif.indexOf("NO") != -1) {
		obdTAA = "NO DATA";
	} else {
		// A raw 148 shows as 10.
		obdTAA = nf.format((TAAd - 128.0) / 2.0);
		if (TAAd == 255.0) {
			obdTAA = "NO DATA";
		}
	}
	String obdIAT;
	if (IATif.indexOf("NO") != -1) {
		obdIAT = "NO DATA";
	} else {
		obdIAT = nf.format(IATd - 40.0);
		if (IATd == 255.0) {
			obdIAT = "NO DATA";
		}
	}
	String obdALV;
	if (ALVif.indexOf("NO") != -1) {
		obdALV = "NO DATA";
	} else {
		obdALV = nf.format(ALVd * 100.0 / 255.0);
		if (ALVd == 65535.0) {
			obdALV = "NO DATA";
		}
	}
	String obdCER;
	if (CERif.indexOf("NO") != -1) {
		obdCER = "NO DATA";
	} else {
		// A raw 32768 shows as 1.
		obdCER = nf.format(CERd / 32768.0);
		if (CERd == 65535.0) {
			obdCER = "NO DATA";
		}
	}
	String obdTES;
	if (TESif.indexOf("NO") != -1) {
		obdTES = "NO DATA";
	} else {
		obdTES = nf.format(TESd);
		if (TESd == 65535.0) {
			obdTES = "NO DATA";
		}
	}
	String obdFRP_RTMV;
	if (FRP_RTMVif.indexOf("NO") != -1) {
		obdFRP_RTMV = "NO DATA";
	} else {
		// A raw 1000 shows as 79.
		obdFRP_RTMV = nf.format(FRP_RTMVd * 0.079);
		if (FRP_RTMVd == 65535.0) {
			obdFRP_RTMV = "NO DATA";
		}
	}
	String obdRTP;
	if (RTPif.indexOf("NO") != -1) {
		obdRTP = "NO DATA";
	} else {
		obdRTP = nf.format(RTPd / 255.0 * 100.0);
		if (RTPd == 255.0) {
			obdRTP = "NO DATA";
		}
	}
	String obdART;
	if (ARTif.indexOf("NO") != -1) {
		obdART = "NO DATA";
	} else {
		obdART = nf.format(ARTd - 40.0);
		if (ARTd == 255.0) {
			obdART = "NO DATA";
		}
	}
	String obdCEP;
	if (CEPif.indexOf("NO") != -1) {
		obdCEP = "NO DATA";
	} else {
		obdCEP = nf.format(CEPd / 255.0 * 100.0);
		if (CEPd == 255.0) {
			obdCEP = "NO DATA";
		}
	}
	String obdATPB;
	if (ATPBif.indexOf("NO") != -1) {
		obdATPB = "NO DATA";
	} else {
		obdATPB = nf.format(ATPBd / 255.0 * 100.0);
		if (ATPBd == 255.0) {
			obdATPB = "NO DATA";
		}
	}
	String obdAPPD;
	if (APPDif.indexOf("NO") != -1) {
		obdAPPD = "NO DATA";
	} else {
		obdAPPD = nf.format(APPDd / 255.0 * 100.0);
		if (APPDd == 255.0) {
			obdAPPD = "NO DATA";
		}
	}
	String obdAPPE;
	if (APPEif.indexOf("NO") != -1) {
		obdAPPE = "NO DATA";
	} else {
		obdAPPE = nf.format(APPEd / 255.0 * 100.0);
		if (APPEd == 255.0) {
			obdAPPE = "NO DATA";
		}
	}
	String obdCTA;
	if (CTAif.indexOf("NO") != -1) {
		obdCTA = "NO DATA";
	} else {
		obdCTA = nf.format(CTAd / 255.0 * 100.0);
		if (CTAd == 255.0) {
			obdCTA = "NO DATA";
		}
	}
	String obdBPP;
	if (BPPif.indexOf("NO") != -1) {
		obdBPP = "NO DATA";
	} else {
		obdBPP = nf.format(BPPd);
		if (BPPd == 255.0) {
			obdBPP = "NO DATA";
		}
	}
	String obdFIT;
	if (FITif.indexOf("NO") != -1) {
		obdFIT = "NO DATA";
	} else {
		// A raw 26880 shows as 0, and 32768 shows as 46.
		obdFIT = nf.format((FITd - 26880.0) / 128.0);
		if (FITd == 65535.0) {
			obdFIT = "NO DATA";
		}
	}
	String obdCTT;
	if (CTT1if.indexOf("NO") != -1) {
		obdCTT = "NO DATA";
	} else {
		obdCTT = nf.format(CTT1d / 10.0 - 40.0);
		if (CTT1d == 65535.0) {
			obdCTT = "NO DATA";
		}
	}

	obd2[0] = obdRPM;
	obd2[1] = obdVSS;
	obd2[2] = obdMAF;
	obd2[3] = obdTPN;
	obd2[4] = obdELV;
	obd2[5] = obdECT;
	obd2[6] = obdSTFT1;
	obd2[7] = obdLTFT1;
	obd2[8] = obdCTT2;
	obd2[9] = obdCMV;
	obd2[10] = obdTAA;
	obd2[11] = obdIAT;
	obd2[12] = obdALV;
	obd2[13] = obdCER;
	obd2[14] = obdTES;
	obd2[15] = obdFRP_RTMV;
	obd2[16] = obdRTP;
	obd2[17] = obdART;
	obd2[18] = obdCEP;
	obd2[19] = obdATPB;
	obd2[20] = obdAPPD;
	obd2[21] = obdAPPE;
	obd2[22] = obdCTA;
	obd2[23] = obdBPP;
	obd2[24] = obdFIT;
	obd2[25] = obdCTT;
	obd2[26] = RPMd;
	obd2[27] = VSSd;
	obd2[28] = MAFd;
	obd2[29] = TPNd;
	obd2[30] = ELVif;
	obd2[31] = ECTif;
	obd2[32] = STFT1if;
	obd2[33] = LTFT1if;
	obd2[34] = CTT2if;
	obd2[35] = CMVif;
	obd2[36] = TAAif;
	obd2[37] = IATif;
	obd2[38] = ALVif;
	obd2[39] = CERif;
	obd2[40] = TESif;
	obd2[41] = FRP_RTMVif;
	obd2[42] = RTPif;
	obd2[43] = ARTif;
	obd2[44] = CEPif;
	obd2[45] = ATPBif;
	obd2[46] = APPDif;
	obd2[47] = APPEif;
	obd2[48] = CTAif;
	obd2[49] = BPPif;
	obd2[50] = FITif;
	obd2[51] = CTT1if;
	return obd2;
}


public String getData() {   

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	datetimegetdatain = sDateFormat.format(new Date());
	if(timenumber != 0) {
		try {
			dt3 = dateFormat.parse(datetimegetdatain);
			dt4 = dateFormat.parse(datetimegetdataout);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		ut3 = dt3.getTime();
		ut4 = dt4.getTime();
		timeD = ut3 - ut4;
		// k holds the milliseconds since the end of the previous packet. For example, 3001 builds
		// a packet, while exactly 3000 does not.
		k=Integer.parseInt(String.valueOf(timeD));
		System.out.println("timeD:"+timeD);
	}	

	// Build a new packet only when more than 3 seconds have passed since the last one
	if (k>3000||timenumber==0){

		are2 = new ArrayList<Byte>();

		// This must run before the lock block below, which reads are and hda.
		runData();

		String arrst = null;
		String ch = null;
		String ch2 = null;
		byte[] bytes = null;
		String s = null;
		String s1 = null;
		byte[] gz = null;

		synchronized (lock) {
			byte ver = (byte)verint;
			// The frame count is written as one signed byte, so it wraps. For example, 300 frames
			// are sent as 44.
			byte byteh = (byte)hda;
			// header: version, frame count, then the queued frames
			are2.add(ver);
			are2.add(byteh);
			are2.addAll(are);
			// This fixed tail of 30 bytes follows the frames, so the packet length is 2 + 6*hda +
			// 30. Its order is the packet layout. Fields never read stay at their initial -1, sent
			// as 0xff.
			are2.add(ELVbyte);
			are2.add(ECTbyte);
			are2.add(STFT1byte);
			are2.add(LTFT1byte);
			are2.add(CTT2byte_1);
			are2.add(CTT2byte_2);
			are2.add(CMVbyte_1);
			are2.add(CMVbyte_2);
			are2.add(TAAbyte);
			are2.add(IATbyte);
			are2.add(ALVbyte_1);
			are2.add(ALVbyte_2);
			are2.add(CERbyte_1);
			are2.add(CERbyte_2);
			are2.add(TESbyte_1);
			are2.add(TESbyte_2);
			are2.add(FRP_RTMVbyte_1);
			are2.add(FRP_RTMVbyte_2);
			are2.add(RTPbyte);
			are2.add(ARTbyte);
			are2.add(CEPbyte);
			are2.add(ATPBbyte);
			are2.add(APPDbyte);
			are2.add(APPEbyte);
			are2.add(CTAbyte);
			are2.add(BPPbyte);
			are2.add(FITbyte_1);
			are2.add(FITbyte_2);
			are2.add(CTT1byte_1);
			are2.add(CTT1byte_2);

			// These counters are reset under the same lock that guards the queue drain.
			u=119;
			h=0;
			arrint=1;
			w = 0;
			nodata =0;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		for (Byte element: are2 ) {
			try {
				out.write(element.byteValue());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			out.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		System.out.println("out:" + out);
		bytes = baos.toByteArray();
		System.out.println("bytes:"+ bytes);                 

		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		DataInputStream in = new DataInputStream(bais);

		try {
			while ( in.available() > 0 ) {
				int element = in.read();
				// two-digit hex string and decimal string of every byte
				ch=Integer.toHexString(element);
				// read() returns 0..255, so a byte of -1 becomes 255 and then "ff"; only values
				// below 16 need the padding.
				if (ch.length()==1){
					ch="0"+ ch;
				}
				ch2 = ch2 + ch;
				arrst = arrst + element;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			in.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// drop the leading "null" of the concatenation
		s = arrst.substring(4);

		s1 = ch2.substring(4);
		// This is the hex form of the whole packet, header included, and the checks below read it.
		arrte2 = new String(s1);
		System.out.println("arrte2:" + arrte2);

		try {
			ByteArrayOutputStream out1 = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out1);
			gzip.write(bytes);
			gzip.close();
			gz = out1.toByteArray();
			System.out.println("gz:"+gz);                 
			System.out.println("out1:" + out1);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Base64 base64 = new Base64(); 
		byte[] bs = base64.encode(gz);  
		encodeString = new String(bs);

		System.out.println("encodeString:" + encodeString);

		datetimegetdataout = sDateFormat.format(new Date());

	} else {
		// The fake hex "0100ff" makes the frame-count check below match, so a call within the
		// window returns the code "6" instead of a packet.
		error ="6";
		arrte2="0100"+"ff"; 
	}

	// With version byte 01 the hex string starts "01", so the first "00" sits at index 2 exactly
	// when the frame-count byte is 00. That means no whole frame was queued, or the call was
	// inside the 3-second window.
	if(arrte2.indexOf("00")==2){
		if(error.indexOf("1")==0){
			// Codes 1, 2, 3 and 6 are returned as they are. Any other code becomes "5", which
			// forces a reconnect below.
			encodeString = error;
		} else if (error.indexOf("2")==0){
			encodeString = error;
		} else if (error.indexOf("3")==0){
			encodeString = error;	
		} else if (error.indexOf("6")==0){
			encodeString = error;
		} else {
			error ="5";
			encodeString = error;
		}
	}

	// This matches when frames exist but a run of 29 'f' characters starts right after the two
	// header bytes. That is, the first frame's bytes read back as 0xff.
	if(arrte2.indexOf("00")!=2 && arrte2.indexOf("fffffffffffffffffffffffffffff")==4) {
		error ="4";
		encodeString = error;
	}
	if(error.indexOf("5")==0) {
		end();
		bluetoothopen();
	}
	// For codes 1 and 2, if sklive is set and sklive2 is clear, the link is only reopened on every
	// 60th such call. Otherwise it is reopened at once. sklive is cleared either way.
	if (error.indexOf("2")==0||error.indexOf("1")==0){
		if(sklive!=0&&sklive2==0) {
			System.out.println("SK OK");
			restart++;
			if(restart==60){
				end();
				bluetoothopen();		
				restart = 0;
			}
		} else {
			end();
			bluetoothopen();
		}
		sklive = 0;
	}
	// On the first call the timer restarts after the whole call, not after the packet build.
	if (timenumber==0){
		datetimegetdataout = sDateFormat.format(new Date());
	}
	timenumber = 1;
	return encodeString;

}

// Moves the queued bytes into are, whole six-byte frames only, counting them in hda
public void runData() {
	synchronized (lock) {
		ardb = 0;
		hda = 0;
		are = new ArrayList<Byte>();
		are3 = new ArrayList<Byte>();

		// Only whole six-byte frames reach are. Bytes of a trailing partial frame stay in are3,
		// which is replaced on the next call, so they are dropped. For example, 14 queued bytes
		// give hda=2 with 12 bytes kept. Every queued element must be a Byte, or the cast throws.
		while((o = q.poll()) != null){
			Byte s = (Byte) o;
			// arrint counts every polled byte, including dropped ones, until getData resets it.
			arrint++;
			ardb++;
			are3.add(s);
			if(ardb%6==0) {
				hda++;
				are.addAll(are3);
				are3 = new ArrayList<Byte>();
				ardb=0;
			}
		}
	}
}


}
