package elvorio.obd;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Handler;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Each PID command is sent as a request and its reply is parsed here, with no shared timing
 * between them. The parsers take their one- and two-byte readings from the reply text and can push
 * the raw bytes into a queue while a transfer is active.
 */
public class OBDv03 {
	protected OutputStream btOut;
	GodSppServer godSppServer;
	SppServer sppServer;
	protected String strOBD;

	/**
	 * Each buffer stays empty until the first bluetoothopen call, which fills it with its command
	 * followed by a carriage return.
	 */
	StringBuffer rpm = new StringBuffer();
	StringBuffer vss = new StringBuffer();
	StringBuffer maf = new StringBuffer();
	StringBuffer tpn = new StringBuffer();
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
	StringBuffer atp = new StringBuffer();
	StringBuffer atz = new StringBuffer();
	StringBuffer ate0 = new StringBuffer();
	StringBuffer atl0 = new StringBuffer();
	StringBuffer ats0 = new StringBuffer();
	StringBuffer atst = new StringBuffer();
	StringBuffer at00 = new StringBuffer();

	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so this object must
	 * be created on a thread that has one.
	 */
	Handler hdSK = new Handler();
	Handler hdOBD = new Handler();
	Handler hdtbon = new Handler();
	Handler hdvss = new Handler();
	Handler hdmaf = new Handler();
	Handler hdtpn = new Handler();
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
	Handler hdatsp = new Handler();
	Handler hdat00 = new Handler();
	Handler hdate0 = new Handler();

	protected BluetoothSocket btSocket = null;
	protected InputStream btIn = null;
	boolean sppConnected = false;
	protected String devAddr = null;
	protected String runobd = "con";

	/**
	 * These are mode 01 requests. A reply carries 0x40 added to the mode, so "010c" is answered
	 * with "410C" and the data bytes follow it.
	 */
	String VSSpid = "010d";
	String MAFpid = "0110";
	String TPNpid = "0111";
	String RPMpid = "010c";
	String ELVpid = "0104";
	String ECTpid = "0105";
	String STFT1pid = "0106";
	String LTFT1pid = "0107";
	String CTT2pid = "013E";
	String CMVpid = "0142";
	String TAApid = "010E";
	String IATpid = "010F";
	String ALVpid = "0143";
	String CERpid = "0144";
	String TESpid = "011F";
	String FRP_RTMVpid = "0122";
	String RTPpid = "0145";
	String ARTpid = "0146";
	String CEPpid = "012E";
	String ATPBpid = "0147";
	String APPDpid = "0149";
	String APPEpid = "014A";
	String CTApid = "014C";
	String BPPpid = "0133";
	String FITpid = "015D";
	String CTT1pid = "013C";

	String Atsp = "atsp0";
	String Atz = "atz";
	String Ate0 = "AT E0";
	String Atl0 = "AT L0";
	String Ats0 = "AT S0";
	String Atst = "atst 10";
	String At00 = "0100";

	String ELVif = "NO";

	/**
	 * rub makes the buffer fill in bluetoothopen happen once. A second fill would append each
	 * command again to the same buffer.
	 */
	int rub = 0;
	int rub1 = 0;
	int z = 0;

	Runnable blueopen = new Runnable() {
		@Override
		public void run() {
			// This reschedules itself every 10 seconds and turns the adapter back on if it is off.
			// Only end() stops it.
			if (btAdapt.isEnabled()) {
			} else
				btAdapt.enable();
			hdtbon.postDelayed(this, 10000L);
		}
	};

	/**
	 * This starts a fresh SppServer off the UI thread. It only drops the reference to the previous
	 * server.
	 */
	class GodSppServer extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... params) {
			if (sppServer != null) {
				sppServer = null;
			}
			sppServer = new SppServer();
			sppServer.start();
			return null;
		}
	}

	public void bluetoothopen() {
		if (rub == 0) {
			rub = 1;
			this.atz.append(this.Atz);
			this.atz.append("\r");
			this.atp.append(this.Atsp);
			this.atp.append("\r");
			this.at00.append(this.At00);
			this.at00.append("\r");

			this.ate0.append(this.Ate0);
			this.ate0.append("\r");
			this.atl0.append(this.Atl0);
			this.atl0.append("\r");
			this.ats0.append(this.Ats0);
			this.ats0.append("\r");
			this.atst.append(this.Atst);
			this.atst.append("\r");

			this.rpm.append(this.RPMpid);
			this.rpm.append("\r");
			this.vss.append(this.VSSpid);
			this.vss.append("\r");
			this.maf.append(this.MAFpid);
			this.maf.append("\r");
			this.tpn.append(this.TPNpid);
			this.tpn.append("\r");

			this.elv.append(this.ELVpid);
			this.elv.append("\r");
			this.ect.append(this.ECTpid);
			this.ect.append("\r");
			this.stft1.append(this.STFT1pid);
			this.stft1.append("\r");
			this.ltft1.append(this.LTFT1pid);
			this.ltft1.append("\r");
			this.ctt2.append(this.CTT2pid);
			this.ctt2.append("\r");
			this.cmv.append(this.CMVpid);
			this.cmv.append("\r");
			this.taa.append(this.TAApid);
			this.taa.append("\r");
			this.iat.append(this.IATpid);
			this.iat.append("\r");
			this.alv.append(this.ALVpid);
			this.alv.append("\r");
			this.cer.append(this.CERpid);
			this.cer.append("\r");
			this.tes.append(this.TESpid);
			this.tes.append("\r");
			this.frp_rtmv.append(this.FRP_RTMVpid);
			this.frp_rtmv.append("\r");
			this.rtp.append(this.RTPpid);
			this.rtp.append("\r");
			this.art.append(this.ARTpid);
			this.art.append("\r");
			this.cep.append(this.CEPpid);
			this.cep.append("\r");
			this.atpb.append(this.ATPBpid);
			this.atpb.append("\r");
			this.appd.append(this.APPDpid);
			this.appd.append("\r");
			this.appe.append(this.APPEpid);
			this.appe.append("\r");
			this.cta.append(this.CTApid);
			this.cta.append("\r");
			this.bpp.append(this.BPPpid);
			this.bpp.append("\r");
			this.fit.append(this.FITpid);
			this.fit.append("\r");
			this.ctt1.append(this.CTT1pid);
			this.ctt1.append("\r");
		}
		this.hdtbon.removeCallbacks(this.blueopen);
		this.hdtbon.postDelayed(this.blueopen, 0L);

		this.hdSK.removeCallbacks(this.SK);
		this.hdSK.postDelayed(this.SK, 2000L);

		// An AsyncTask instance can execute only once, so a new one is created whenever none
		// exists or the last one is cancelled or finished. A task that is still running is left
		// alone.
		if (this.godSppServer == null) {
			this.godSppServer = new GodSppServer();
			this.godSppServer.execute(new Void[0]);
		} else if ((this.godSppServer.isCancelled())
				|| (this.godSppServer.getStatus().equals(AsyncTask.Status.FINISHED))) {
			this.godSppServer = new GodSppServer();
			this.godSppServer.execute(new Void[0]);
		}
	}

	public void end() {
		this.rub1 = 0;
		this.sppServer = null;

		this.hdtbon.removeCallbacks(this.blueopen);
		this.hdOBD.removeCallbacks(this.runOBD);
		this.runobd = "dis";
		this.hdSK.removeCallbacks(this.SK);
		this.strOBD = "dis";
		this.btIn = null;
		this.btOut = null;
		this.devAddr = null;
		System.out.println("disconnect obd");
		try {
			if (this.btSocket != null)
				this.btSocket.close();
			this.btSocket = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * runOBD is always pushed one second out, and any pending run is cancelled first, so at most
	 * one run is queued. z only records that a first call happened.
	 */
	public void runBT() {
		if (this.z == 0) {
			this.z += 1;
			this.hdOBD.removeCallbacks(this.runOBD);
			this.hdOBD.postDelayed(this.runOBD, 1000L);
		} else {
			this.hdOBD.removeCallbacks(this.runOBD);
			this.hdOBD.postDelayed(this.runOBD, 1000L);
		}
	}

	public void conected() {
		this.strOBD = "con";
		this.runobd = "con";
		this.sppConnected = true;
		this.sppServer = null;
		System.out.println("conected");
	}

	/**
	 * Every call clears the readings: text fields become "NO", values become 0, raw bytes become
	 * -1, and error becomes "2". The teardown and reconnect below run only while runobd contains
	 * "con". That way, repeated failing reads reopen the link once, not once per failure.
	 */
	public void disconnect() {
		this.rub1 = 0;
		RPMd = "NO";
		VSSd = "NO";
		MAFd = "NO";
		TPNd = "NO";
		ELVif = "NO";
		ECTif = "NO";
		STFT1if = "NO";
		LTFT1if = "NO";
		CTT2if = "NO";
		CMVif = "NO";
		TAAif = "NO";
		IATif = "NO";
		ALVif = "NO";
		CERif = "NO";
		TESif = "NO";
		FRP_RTMVif = "NO";
		RTPif = "NO";
		ARTif = "NO";
		CEPif = "NO";
		ATPBif = "NO";
		APPDif = "NO";
		APPEif = "NO";
		CTAif = "NO";
		BPPif = "NO";
		FITif = "NO";
		CTT1if = "NO";
		this.error = "2";

		RPMif = 0.0D;
		VSSif = 0.0D;
		MAFif = 0.0D;
		TPNif = 0.0D;
		ELVd = 0.0D;
		ECTd = 0.0D;
		STFT1d = 0.0D;
		LTFT1d = 0.0D;
		CTT2d = 0.0D;
		CMVd = 0.0D;
		TAAd = 0.0D;
		IATd = 0.0D;
		ALVd = 0.0D;
		CERd = 0.0D;
		TESd = 0.0D;
		FRP_RTMVd = 0.0D;
		RTPd = 0.0D;
		ARTd = 0.0D;
		CEPd = 0.0D;
		ATPBd = 0.0D;
		APPDd = 0.0D;
		APPEd = 0.0D;
		CTAd = 0.0D;
		BPPd = 0.0D;
		FITd = 0.0D;
		CTT1d = 0.0D;
		ELVbyte = -1;
		ECTbyte = -1;
		STFT1byte = -1;
		LTFT1byte = -1;
		CTT2byte_1 = -1;
		CTT2byte_2 = -1;
		CMVbyte_1 = -1;
		CMVbyte_2 = -1;
		TAAbyte = -1;
		IATbyte = -1;
		ALVbyte_1 = -1;
		ALVbyte_2 = -1;
		CERbyte_1 = -1;
		CERbyte_2 = -1;
		TESbyte_1 = -1;
		TESbyte_2 = -1;
		FRP_RTMVbyte_1 = -1;
		FRP_RTMVbyte_2 = -1;
		RTPbyte = -1;
		ARTbyte = -1;
		CEPbyte = -1;
		ATPBbyte = -1;
		APPDbyte = -1;
		APPEbyte = -1;
		CTAbyte = -1;
		BPPbyte = -1;
		FITbyte_1 = -1;
		FITbyte_2 = -1;
		CTT1byte_1 = -1;
		CTT1byte_2 = -1;

		if (this.runobd.indexOf("con") != -1) {
			this.runobd = "dis";
			try {
				if (this.btSocket != null)
					this.btSocket.close();
				this.btSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}

			this.hdOBD.removeCallbacks(this.runOBD);
			this.hdvss.removeCallbacks(this.Rvss);
			this.hdmaf.removeCallbacks(this.Rmaf);
			this.hdtpn.removeCallbacks(this.Rtpn);

			this.hdelv.removeCallbacks(this.Relv);
			this.hdect.removeCallbacks(this.Rect);
			this.hdstft1.removeCallbacks(this.Rstft1);
			this.hdltft1.removeCallbacks(this.Rltft1);
			this.hdctt2.removeCallbacks(this.Rctt2);
			this.hdcmv.removeCallbacks(this.Rcmv);
			this.hdtaa.removeCallbacks(this.Rtaa);
			this.hdiat.removeCallbacks(this.Riat);
			this.hdalv.removeCallbacks(this.Ralv);
			this.hdcer.removeCallbacks(this.Rcer);
			this.hdtes.removeCallbacks(this.Rtes);
			this.hdfrp_rtmv.removeCallbacks(this.Rfrp_rtmv);

			this.hdrtp.removeCallbacks(this.Rrtp);
			this.hdart.removeCallbacks(this.Rart);
			this.hdcep.removeCallbacks(this.Rcep);
			this.hdatpb.removeCallbacks(this.Ratpb);
			this.hdappd.removeCallbacks(this.Rappd);
			this.hdappe.removeCallbacks(this.Rappe);
			this.hdcta.removeCallbacks(this.Rcta);
			this.hdbpp.removeCallbacks(this.Rbpp);
			this.hdfit.removeCallbacks(this.Rfit);
			this.hdctt1.removeCallbacks(this.Rctt1);

			this.hdate0.removeCallbacks(this.RAte0);
			this.hdatl0.removeCallbacks(this.RAtl0);
			this.hdatst.removeCallbacks(this.RAtst);
			this.hdats0.removeCallbacks(this.RAts0);
			this.hdatsp.removeCallbacks(this.RAtsp);

			this.hdat00.removeCallbacks(this.RAt00);

			// Setting n to 0 stops the parsers from queueing bytes until a new transfer sets it
			// again.
			this.y = 0;
			this.n = 0;
			this.rp = 2000;
			this.hdSK.removeCallbacks(this.SK);
			this.sppServer = null;
			this.strOBD = "dis";
			this.sppConnected = false;
			this.btIn = null;
			this.btOut = null;
			this.devAddr = null;
			System.out.println("disconnect obd");
			// Reconnecting restarts the adapter watchdog, SK and the server task. The command
			// buffers are not refilled because rub is already 1.
			bluetoothopen();
		}
	}

	void run3PRM(InputStream in) {
		int count = 0;
		byte RPMbyte1 = 0;
		byte RPMbyte2 = 0;

		if (in != null) {
			byte[] data = new byte[1024];
			int total = 0;
			StringBuilder sbd = new StringBuilder();
			try {
				// If the read throws, disconnect() runs and total stays 0, so the reply is treated
				// as "readclose". An end-of-stream result of -1 lands there too.
				total = in.read(data);
			} catch (IOException e1) {
				e1.printStackTrace();
				disconnect();
			}
			if (total > 0) {
				for (int i = 0; i < data.length; i++) {
					if (data[i] != 0) {
						sbd.append(Byte.valueOf(data[i]));
						sbd.append(" ");
						count += 1;
					}
				}
				// The text is the first count bytes of the buffer. This matches the reply only
				// while every non-zero byte sits at the start of the fresh zeroed buffer.
				String sData = new String(data, 0, count);
				this.RPMd = sData;

				for (int i = 0; i < sData.length(); i++) {
					sbd.append(Byte.valueOf(data[i]));
					sbd.append(" ");
				}

				System.out.println("RPM: " + sData);

				// The match is case-sensitive. At least four hex digits must follow the header,
				// because the substring and parse calls up to 474 are not inside a try.
				int RPMLocation = sData.indexOf("410C");

				if (RPMLocation != -1) {
					int RPM_x1 = RPMLocation + 4;
					int RPM_y1 = RPMLocation + 6;
					int RPM_x2 = RPMLocation + 6;
					int RPM_y2 = RPMLocation + 8;

					String RPM_4 = new String(sData.substring(RPM_x1, RPM_y1));
					String RPM_5 = new String(sData.substring(RPM_x2, RPM_y2));
					String RPM_6 = String.valueOf(RPM_4) + RPM_5;
					// The two data bytes are joined before parsing, so the raw value is stored.
					// For example, "410C1AF8" gives "1AF8" = 6904, with no scaling applied.
					this.RPMif = Double.parseDouble(Integer.toString(Integer.parseInt(RPM_6, 16)));

					// This single-pass loop acts as a block. Each continue skips the byte
					// assignment, so a bad hex pair leaves both queued bytes at 0.
					for (int loop = 0; loop < 1; loop++) {
						int RPMdata1 = 0;
						int RPMdata2 = 0;
						try {
							RPMdata1 = Integer.parseInt(RPM_4, 16);
						} catch (Exception e) {
							continue;
						}
						try {
							RPMdata2 = Integer.parseInt(RPM_5, 16);
						} catch (Exception e) {
							continue;
						}
						try {
							System.out.println("RPM: " + RPMdata1 + " "
									+ RPMdata2);
						} catch (Exception e) {
							continue;
						}
						RPMbyte1 = (byte) RPMdata1;
						RPMbyte2 = (byte) RPMdata2;
					}
				} else {
					// Without a "410C" header, 65535 marks the reading as missing, and the bytes
					// queue as 0xFF 0xFF, which becomes (byte) -1.
					this.RPMif = 65535.0D;
					int RPMdata1 = 255;
					int RPMdata2 = 255;
					System.out
							.println("RPM: " + RPMdata1 + " " + RPMdata2);
					RPMbyte1 = (byte) RPMdata1;
					RPMbyte2 = (byte) RPMdata2;
				}

				// queue the raw bytes while a transfer is running and below its limit
				if (this.n != 0 && this.y <= this.u) {
					synchronized (lock) {
						this.q.offer(Byte.valueOf(RPMbyte1));
						this.q.offer(Byte.valueOf(RPMbyte2));
					}
					// y counts readings, not bytes, so this two-byte reading adds 1. With <=, u +
					// 1 readings get in before queueing stops.
					this.y += 1;
				}
			} else {
				this.RPMd = "readclose";
			}
		}
	}

	void run3VSS(InputStream in) {
		int count = 0;
		byte VSSbyte = 0;

		if (in != null) {
			byte[] data = new byte[1024];
			int total = 0;
			StringBuilder sbd = new StringBuilder();
			try {
				total = in.read(data);
			} catch (IOException e1) {
				e1.printStackTrace();
				disconnect();
			}
			if (total > 0) {
				for (int i = 0; i < data.length; i++) {
					if (data[i] != 0) {
						sbd.append(Byte.valueOf(data[i]));
						sbd.append(" ");
						count += 1;
					}
				}

				String sData = new String(data, 0, count);
				this.VSSd = sData;

				for (int i = 0; i < sData.length(); i++) {
					sbd.append(Byte.valueOf(data[i]));
					sbd.append(" ");
				}

				System.out.println("VSS: " + sData);

				// One data byte follows the header. For example, "410D3C" gives 0x3C = 60.
				int VSSLocation = sData.indexOf("410D");

				if (VSSLocation != -1) {
					int VSS_x1 = VSSLocation + 4;
					int VSS_y1 = VSSLocation + 6;

					String VSS_1 = new String(sData.substring(VSS_x1, VSS_y1));
					for (int loop = 0; loop < 1; loop++) {
						int VSSdata = 0;
						try {
							VSSdata = Integer.parseInt(VSS_1, 16);
						} catch (Exception e) {
							continue;
						}
						// VSSif is set only after a good parse. On a bad hex pair it keeps its
						// previous value, and 0 is queued.
						this.VSSif = VSSdata;
						try {
							System.out.println("VSS: " + VSSdata);
						} catch (Exception e) {
							continue;
						}
						VSSbyte = (byte) VSSdata;
					}
				} else {
					// Without a "410D" header, 255 marks the reading as missing, and 0xFF is
					// queued.
					this.VSSif = 255.0D;
					int VSSdata = 255;
					System.out.println("VSS: " + VSSdata);
					VSSbyte = (byte) VSSdata;
				}

				if (this.n != 0 && this.y <= this.u) {
					synchronized (lock) {
						this.q.offer(Byte.valueOf(VSSbyte));
					}
					this.y += 1;
				}
			} else {
				this.VSSd = "readclose";
			}
		}
	}

	void run3MAF(InputStream in) {
		int count = 0;
		byte MAFbyte1 = 0;
		byte MAFbyte2 = 0;

		if (in != null) {
			byte[] data = new byte[1024];
			int total = 0;
			StringBuilder sbd = new StringBuilder();
			try {
				total = in.read(data);
			} catch (IOException e1) {
				e1.printStackTrace();
				disconnect();
			}
			if (total > 0) {
				for (int i = 0; i < data.length; i++) {
					if (data[i] != 0) {
						sbd.append(Byte.valueOf(data[i]));
						sbd.append(" ");
						count += 1;
					}
				}
				String sData = new String(data, 0, count);
				this.MAFd = sData;

				System.out.println("MAF: " + sData);

				int MAFLocation = sData.indexOf("4110");

				if (MAFLocation != -1) {
					int MAF_x1 = MAFLocation + 4;
					int MAF_y1 = MAFLocation + 6;
					int MAF_x2 = MAFLocation + 6;
					int MAF_y2 = MAFLocation + 8;

					String MAF_4 = new String(sData.substring(MAF_x1, MAF_y1));
					String MAF_5 = new String(sData.substring(MAF_x2, MAF_y2));
					String MAF_6 = String.valueOf(MAF_4) + MAF_5;
					// The raw two-byte value is kept unscaled. For example, "41100190" gives
					// 0x0190 = 400.
					this.MAFif = Double.parseDouble(Integer.toString(Integer.parseInt(MAF_6, 16)));

					for (int loop = 0; loop < 1; loop++) {
						int MAFdata1 = 0;
						int MAFdata2 = 0;
						try {
							MAFdata1 = Integer.parseInt(MAF_4, 16);
						} catch (Exception e) {
							continue;
						}
						try {
							MAFdata2 = Integer.parseInt(MAF_5, 16);
						} catch (Exception e) {
							continue;
						}
						try {
							System.out.println("MAF: " + MAFdata1 + " "
									+ MAFdata2);
						} catch (Exception e) {
							continue;
						}
						MAFbyte1 = (byte) MAFdata1;
						MAFbyte2 = (byte) MAFdata2;
					}
				} else {
					// Without a "4110" header, 65535 marks the reading as missing, and 0xFF 0xFF
					// is queued, just as for RPM.
					this.MAFif = 65535.0D;
					int MAFdata1 = 255;
					int MAFdata2 = 255;
					System.out
							.println("MAF: " + MAFdata1 + " " + MAFdata2);
					MAFbyte1 = (byte) MAFdata1;
					MAFbyte2 = (byte) MAFdata2;
				}

				if (this.n != 0 && this.y <= this.u) {
					synchronized (lock) {
						this.q.offer(Byte.valueOf(MAFbyte1));
						this.q.offer(Byte.valueOf(MAFbyte2));
					}
					this.y += 1;
				}
			} else {
				this.MAFd = "readclose";
			}
		}
	}
}
