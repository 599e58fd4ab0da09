package elvorio.obd;
import java.io.IOException;
import java.io.InputStream;

/**
 * Each run3 method reads one reply from the given stream and looks for a fixed four-character hex
 * marker in it. It stores what follows the marker three ways: the raw reply text in the ...if
 * field, a number in the ...d field, and the raw byte or bytes in the ...byte fields.
 */
public class OBDv03 {
	/**
	 * These hold "NO" until the matching method runs. After that they hold the whole reply text,
	 * or "readclose" when the read returned no bytes.
	 */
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
	
	
	/**
	 * When the marker is missing, a method sets 65535 for a two-byte value and 255 for a one-byte
	 * value, so all bits set means the marker was not found.
	 */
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
	
	

	/**
	 * Every method shares this field and resets it to 0 first. A read that throws therefore leaves
	 * it at 0, and the method records "readclose".
	 */
	int length = 0;
	
	/**
	 * The methods declare local variables named y and z, so they never change these fields.
	 */
	int y = 0;
	int z = 0;
	
	/**
	 * These start at 0xFF, the same pattern the methods store when the marker is missing.
	 */
	byte TESbyte_1=(byte) 0xFF;
	byte TESbyte_2=(byte) 0xFF;
	byte FRP_RTMVbyte_1=(byte) 0xFF;
	byte FRP_RTMVbyte_2=(byte) 0xFF;
	byte RTPbyte=(byte) 0xFF;
	byte ARTbyte=(byte) 0xFF;
	byte CEPbyte=(byte) 0xFF;
	byte ATPBbyte=(byte) 0xFF;
	byte APPDbyte=(byte) 0xFF;
	byte APPEbyte=(byte) 0xFF;
	byte CTAbyte=(byte) 0xFF;
	byte BPPbyte=(byte) 0xFF;
	byte FITbyte_1=(byte) 0xFF;
	byte FITbyte_2=(byte) 0xFF;
	byte CTT1byte_1=(byte) 0xFF;
	byte CTT1byte_2=(byte) 0xFF;

	
	/**
	 * Two-byte value. For the reply "411F012C" the pairs after the marker are "01" and "2C", which
	 * gives TESd = 0x012C = 300, TESbyte_1 = 1 and TESbyte_2 = 44.
	 */
	void run3TES(InputStream in) {

		int by = 0;
		byte gwby = 0;
		byte gwby2 = 0;
		int gw;
		int gw2;
		length = 0;
		
		InputStream input=in;
		// A null stream returns without touching any field, so the earlier values stay.
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
			// This takes whatever a single read returns, at most 1024 bytes.
			length = input.read(data);
			
		} catch (IOException e) {
			// length is still 0 here, so the else branch below records "readclose".
			disconnect();
		}

		if (length > 0) {

			// Read buffer and process incoming data
			for (int i = 0; i < data.length; i++) {
				// by counts the non-zero bytes, and that count sets how much of data becomes text
				// below.
				if (data[i] != 0) {
					sbd.append(data[i]);
					sbd.append(" ");
					by++;
				}
			}
			// The bytes are decoded with the platform default charset.
			String TES = new String(data, 0, by);

			
			for (int i = 0; i < TES.length(); i++) {
				sbd.append(data[i]);
			}
			
			
			
			System.out.println("TES :" + TES);
			// Only the first occurrence of the marker is used.
			int Location = TES.indexOf("411F");
			String s;
			String s1;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;
				int x2 = Location + 6;
				int y2 = Location + 8;

				s = TES.substring(x, y);
				String TES_1 = new String(s);

				s1 = TES.substring(x2, y2);
				String TES_2 = new String(s1);
				
				String s2 = String.valueOf(TES_1);
				String TES_3 = new StringBuilder(s2).append(TES_2).toString();
				// The two pairs are joined before parsing, so the first pair is the high byte:
				// "01" + "2C" gives 300.
				TESd= Integer.parseInt(TES_3, 16);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(TES_1, 16);
						gw2 = Integer.parseInt(TES_2, 16);
						System.out.println("TES: " + gw + " " + gw2);
						// The cast keeps the low 8 bits, so 200 (0xC8) becomes -56. Use & 0xFF to
						// get 200 back.
						gwby = (byte) gw;
						gwby2 = (byte) gw2;
					} catch (Exception e1) {
					}
				}

			} else {
				// 65535 is 0xFFFF, which matches the two 0xFF bytes stored next.
				TESd = 65535;

				  gw = 255; gw2 = 255;
				System.out.println("TES: " + gw + " " + gw2);
				gwby = (byte) gw;
				gwby2 = (byte) gw2;

			}
			// The reply text is recorded even when the marker was not found.
			TESif = TES;
			TESbyte_1 = gwby;
			TESbyte_2 = gwby2;
			
		} else {
			TESif = "readclose";

		}
        }
	}

	/**
	 * Same steps as run3TES, using the marker "4122".
	 */
	void run3FRP_RTMV(InputStream in) {

		int by = 0;
		byte gwby = 0;
		byte gwby2 = 0;
		int gw;
		int gw2;
		length = 0;
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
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
			String FRP_RTMV = new String(data, 0, by);
			
			for (int i = 0; i < FRP_RTMV.length(); i++) {
				sbd.append(data[i]);
			}
			
			System.out.println("FRP_RTMV :" + FRP_RTMV);
			int Location = FRP_RTMV.indexOf("4122");
			String s,s1;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;
				int x2 = Location + 6;
				int y2 = Location + 8;

				s = FRP_RTMV.substring(x, y);
				String FRP_RTMV_1 = new String(s);

				s1 = FRP_RTMV.substring(x2, y2);
				String FRP_RTMV_2 = new String(s1);

				String s2 = String.valueOf(FRP_RTMV_1);
				String FRP_RTMV_3 = new StringBuilder(s2).append(FRP_RTMV_2).toString();
				FRP_RTMVd= Integer.parseInt(FRP_RTMV_3, 16);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(FRP_RTMV_1, 16);
						gw2 = Integer.parseInt(FRP_RTMV_2, 16);
						System.out.println("FRP_RTMV: " + gw + " " + gw2);
						gwby = (byte) gw;
						gwby2 = (byte) gw2;
					} catch (Exception e1) {
					}
				}

			} else {
				FRP_RTMVd = 65535;

				  gw = 255; gw2 = 255;
				System.out.println("FRP_RTMV: " + gw + " " + gw2);
				gwby = (byte) gw;
				gwby2 = (byte) gw2;

			}
			FRP_RTMVif = FRP_RTMV;
			FRP_RTMVbyte_1 = gwby;
			FRP_RTMVbyte_2 = gwby2;
			
		} else {
			FRP_RTMVif = "readclose";

		}
        }
	}

	/**
	 * One-byte value. For the reply "41457F", RTPd = 127 and RTPbyte = 127.
	 */
	void run3RTP(InputStream in) {

		int by = 0;
		byte gwby = 0;
		int gw;
		length = 0;
		
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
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
			String RTP = new String(data, 0, by);
			
			for (int i = 0; i < RTP.length(); i++) {
				sbd.append(data[i]);
			}
			
			System.out.println("RTP :" + RTP);
			int Location = RTP.indexOf("4145");
			String s;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;

				s = RTP.substring(x, y);
				String RTP_1 = new String(s);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(RTP_1, 16);
						// RTPd is set inside the try, so a non-hex pair leaves RTPd at its earlier
						// value while RTPbyte becomes 0.
						RTPd = gw;
						System.out.println("RTP: " + gw);
						gwby = (byte) gw;
					} catch (Exception e1) {
					}
				}

			} else {
				// 255 matches the 0xFF byte stored for a missing marker.
				RTPd = 255;

				  gw = 255;
				System.out.println("RTP: " + gw);
				gwby = (byte) gw;

			}
			RTPif = RTP;
			RTPbyte = gwby;
			
		} else {
			RTPif = "readclose";

		}
        }
	}

	/**
	 * Same steps as run3RTP, using the marker "4146".
	 */
	void run3ART(InputStream in) {

		int by = 0;
		byte gwby = 0;
		int gw;
		length = 0;
		
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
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
			String ART = new String(data, 0, by);
			
			for (int i = 0; i < ART.length(); i++) {
				sbd.append(data[i]);
			}
			
			
			System.out.println("ART :" + ART);
			int Location = ART.indexOf("4146");
			String s;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;

				s = ART.substring(x, y);
				String ART_1 = new String(s);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(ART_1, 16);
						// A non-hex pair leaves ARTd at its earlier value, and ARTbyte becomes 0.
						ARTd = gw;
						System.out.println("ART: " + gw);
						gwby = (byte) gw;
					} catch (Exception e1) {
					}
				}

			} else {
				ARTd = 255;

				  gw = 255;
				System.out.println("ART: " + gw);
				gwby = (byte) gw;

			}
			ARTif = ART;
			ARTbyte = gwby;
			
		} else {
			ARTif = "readclose";
		}
        }
	}

	/**
	 * Same steps as run3RTP, using the marker "412E".
	 */
	void run3CEP(InputStream in) {

		int by = 0;
		byte gwby = 0;
		int gw;
		length = 0;
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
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
			String CEP = new String(data, 0, by);
			
			for (int i = 0; i < CEP.length(); i++) {
				sbd.append(data[i]);
			}
			
			System.out.println("CEP :" + CEP);
			int Location = CEP.indexOf("412E");
			String s;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;

				s = CEP.substring(x, y);
				String CEP_1 = new String(s);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(CEP_1, 16);
						// A non-hex pair leaves CEPd at its earlier value, and CEPbyte becomes 0.
						CEPd = gw;
						System.out.println("CEP: " + gw);
						gwby = (byte) gw;
					} catch (Exception e1) {
					}
				}

			} else {
				CEPd = 255;

				  gw = 255;
				System.out.println("CEP: " + gw);
				gwby = (byte) gw;

			}
			CEPif = CEP;
			CEPbyte = gwby;
			
		} else {
			CEPif = "readclose";
		}
        }
	}
	
	/**
	 * Same steps as run3RTP, using the marker "4147".
	 */
	void run3ATPB(InputStream in) {

		int by = 0;
		byte gwby = 0;
		int gw;
		length = 0;
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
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
			String ATPB = new String(data, 0, by);
			
			for (int i = 0; i < ATPB.length(); i++) {
				sbd.append(data[i]);
			}
			
			
			System.out.println("ATPB :" + ATPB);
			int Location = ATPB.indexOf("4147");
			String s;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;

				s = ATPB.substring(x, y);
				String ATPB_1 = new String(s);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(ATPB_1, 16);
						// A non-hex pair leaves ATPBd at its earlier value, and ATPBbyte becomes
						// 0.
						ATPBd = gw;
						System.out.println("ATPB: " + gw);
						gwby = (byte) gw;
					} catch (Exception e1) {
					}
				}

			} else {
				ATPBd = 255;

				  gw = 255;
				System.out.println("ATPB: " + gw);
				gwby = (byte) gw;

			}
			ATPBif = ATPB;
			ATPBbyte = gwby;
			
		} else {
			ATPBif = "readclose";
		}
        }
	}
	
	/**
	 * Same steps as run3RTP, using the marker "4149".
	 */
	void run3APPD(InputStream in) {

		int by = 0;
		byte gwby = 0;
		int gw;
		length = 0;
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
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
			String APPD = new String(data, 0, by);
			
			for (int i = 0; i < APPD.length(); i++) {
				sbd.append(data[i]);
			}
			
			System.out.println("APPD :" + APPD);
			int Location = APPD.indexOf("4149");
			String s;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;

				s = APPD.substring(x, y);
				String APPD_1 = new String(s);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(APPD_1, 16);
						// A non-hex pair leaves APPDd at its earlier value, and APPDbyte becomes
						// 0.
						APPDd = gw;
						System.out.println("APPD: " + gw);
						gwby = (byte) gw;
					} catch (Exception e1) {
					}
				}

			} else {
				APPDd = 255;

				  gw = 255;
				System.out.println("APPD: " + gw);
				gwby = (byte) gw;

			}
			APPDif = APPD;
			APPDbyte = gwby;
			
		} else {
			APPDif = "readclose";
		}
        }
	}

	/**
	 * Same steps as run3RTP, using the marker "414A".
	 */
	void run3APPE(InputStream in) {

		int by = 0;
		byte gwby = 0;
		int gw;
		length = 0;
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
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
			String APPE = new String(data, 0, by);
			
			for (int i = 0; i < APPE.length(); i++) {
				sbd.append(data[i]);
			}
			
			System.out.println("APPE :" + APPE);
			int Location = APPE.indexOf("414A");
			String s;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;

				s = APPE.substring(x, y);
				String APPE_1 = new String(s);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(APPE_1, 16);
						// A non-hex pair leaves APPEd at its earlier value, and APPEbyte becomes
						// 0.
						APPEd = gw;
						System.out.println("APPE: " + gw);
						gwby = (byte) gw;
					} catch (Exception e1) {
					}
				}

			} else {
				APPEd = 255;

				  gw = 255;
				System.out.println("APPE: " + gw);
				gwby = (byte) gw;

			}
			APPEif = APPE;
			APPEbyte = gwby;
			
		} else {
			APPEif = "readclose";
		}
        }
	}

	/**
	 * Same steps as run3RTP, using the marker "414C".
	 */
	void run3CTA(InputStream in) {

		int by = 0;
		byte gwby = 0;
		int gw;
		length = 0;
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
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
			String CTA = new String(data, 0, by);
			
			for (int i = 0; i < CTA.length(); i++) {
				sbd.append(data[i]);
			}
			
			
			System.out.println("CTA :" + CTA);
			int Location = CTA.indexOf("414C");
			String s;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;

				s = CTA.substring(x, y);
				String CTA_1 = new String(s);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(CTA_1, 16);
						// A non-hex pair leaves CTAd at its earlier value, and CTAbyte becomes 0.
						CTAd = gw;
						System.out.println("CTA: " + gw);
						gwby = (byte) gw;
					} catch (Exception e1) {
					}
				}

			} else {
				CTAd = 255;

				  gw = 255;
				System.out.println("CTA: " + gw);
				gwby = (byte) gw;

			}
			CTAif = CTA;
			CTAbyte = gwby;
			
		} else {
			CTAif = "readclose";
		}
        }
	}

	/**
	 * Same steps as run3RTP, using the marker "4133".
	 */
	void run3BPP(InputStream in) {

		int by = 0;
		byte gwby = 0;
		int gw;
		length = 0;
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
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
			String BPP = new String(data, 0, by);

			
			for (int i = 0; i < BPP.length(); i++) {
				sbd.append(data[i]);
			}
			
			
			System.out.println("BPP :" + BPP);
			int Location = BPP.indexOf("4133");
			String s;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;

				s = BPP.substring(x, y);
				String BPP_1 = new String(s);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(BPP_1, 16);
						// A non-hex pair leaves BPPd at its earlier value, and BPPbyte becomes 0.
						BPPd = gw;
						System.out.println("BPP: " + gw);
						gwby = (byte) gw;
					} catch (Exception e1) {
					}
				}

			} else {
				BPPd = 255;

				  gw = 255;
				System.out.println("BPP: " + gw);
				gwby = (byte) gw;
			}
			BPPif = BPP;
			BPPbyte = gwby;
			
		} else {
			BPPif = "readclose";
		}
        }
	}

	/**
	 * Same steps as run3TES, using the marker "415D". For the reply "415D0A10", FITd = 0x0A10 =
	 * 2576.
	 */
	void run3FIT(InputStream in) {

		int by = 0;
		byte gwby = 0;
		byte gwby2 = 0;
		int gw;
		int gw2;
		length = 0;
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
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
			String FIT = new String(data, 0, by);

			for (int i = 0; i < FIT.length(); i++) {
				sbd.append(data[i]);
			}
			
			
			System.out.println("FIT :" + FIT);
			int Location = FIT.indexOf("415D");
			String s,s1;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;
				int x2 = Location + 6;
				int y2 = Location + 8;

				s = FIT.substring(x, y);
				String FIT_1 = new String(s);

				s1 = FIT.substring(x2, y2);
				String FIT_2 = new String(s1);

				String s2 = String.valueOf(FIT_1);
				String FIT_3 = new StringBuilder(s2).append(FIT_2).toString();
				// The first pair is the high byte, so "0A" + "10" gives 2576.
				FITd= Integer.parseInt(FIT_3, 16);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(FIT_1, 16);
						gw2 = Integer.parseInt(FIT_2, 16);
						System.out.println("FIT: " + gw + " " + gw2);
						gwby = (byte) gw;
						gwby2 = (byte) gw2;
					} catch (Exception e1) {
					}
				}

			} else {
				// 65535 is 0xFFFF, which matches the two 0xFF bytes stored next.
				FITd = 65535;

				  gw = 255; gw2 = 255;
				System.out.println("FIT: " + gw + " " + gw2);
				gwby = (byte) gw;
				gwby2 = (byte) gw2;

			}
			FITif = FIT;
			FITbyte_1 = gwby;
			FITbyte_2 = gwby2;
			
		} else {
			FITif = "readclose";
		}
        }
	}

	/**
	 * Same steps as run3TES, using the marker "413C". The printed label is "CTT", but the fields
	 * it sets are the CTT1 ones.
	 */
	void run3CTT1(InputStream in) {

		int by = 0;
		byte gwby = 0;
		byte gwby2 = 0;
		int gw;
		int gw2;
		length = 0;
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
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
			String CTT1 = new String(data, 0, by);
			
			for (int i = 0; i < CTT1.length(); i++) {
				sbd.append(data[i]);
			}
			
			System.out.println("CTT :" + CTT1);
			int Location = CTT1.indexOf("413C");
			String s,s1;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;
				int x2 = Location + 6;
				int y2 = Location + 8;

				s = CTT1.substring(x, y);
				String CTT1_1 = new String(s);

				s1 = CTT1.substring(x2, y2);
				String CTT1_2 = new String(s1);

				String s2 = String.valueOf(CTT1_1);
				String CTT1_3 = new StringBuilder(s2).append(CTT1_2).toString();
				// The first pair is the high byte, the same as in run3TES.
				CTT1d= Integer.parseInt(CTT1_3, 16);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(CTT1_1, 16);
						gw2 = Integer.parseInt(CTT1_2, 16);
						System.out.println("CTT1: " + gw + " " + gw2);
						gwby = (byte) gw;
						gwby2 = (byte) gw2;
					} catch (Exception e1) {
					}
				}

			} else {
				// 65535 is 0xFFFF, which matches the two 0xFF bytes stored next.
				CTT1d = 65535;

				  gw = 255; gw2 = 255;
				System.out.println("CTT1: " + gw + " " + gw2);
				gwby = (byte) gw;
				gwby2 = (byte) gw2;

			}
			CTT1if = CTT1;
			CTT1byte_1 = gwby;
			CTT1byte_2 = gwby2;
			
		} else {
			CTT1if = "readclose";

		}
        }
	}
}
