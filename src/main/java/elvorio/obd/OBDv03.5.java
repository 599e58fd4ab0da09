package elvorio.obd;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Holds the latest decoded value for each reading polled from the device. Each run3 method does
 * one blocking read, looks for a four-character hex header in the reply text and decodes the hex
 * digits that follow it.
 */
public class OBDv03
{	
	/**
	 * It is static, so every instance shares it. It guards offers to q, and any reader of q must
	 * hold it too for the guard to hold.
	 */
	public static Object lock = new Object(); 
	       
	/**
	 * Raw reply text of the last reading. It stays "NO" until a reply arrives and becomes
	 * "readclose" when a read yields no bytes. TPNd plays this role for TPN.
	 */
	String ELVif   = "NO";
	String ECTif   = "NO";
	String STFT1if = "NO";
	String LTFT1if = "NO";
	String CTT2if  = "NO";
	String CMVif   = "NO";
	String TAAif   = "NO";
	String IATif   = "NO";
	String ALVif   = "NO";
	String CERif   = "NO";
	String TPNd    = "NO";
	
	/**
	 * Decoded numbers. A reply without its header sets 255, or 65535 for the two-byte readings.
	 * TPNif plays this role for TPN.
	 */
	double TPNif   = 0;
	double ELVd    = 0;
	double ECTd    = 0;
	double STFT1d  = 0;
	double LTFT1d  = 0;
	double CTT2d   = 0;
	double CMVd    = 0;
	double TAAd	   = 0;
	double IATd	   = 0;
	double ALVd    = 0;
	double CERd    = 0;
	
	/**
	 * Written by every run3 method except run3TPN, which uses a local of the same name.
	 */
	int length = 0;
	/**
	 * n counts run3TPN replies that had data. y counts bytes put in q and u caps it, so at most
	 * 200 bytes (y from 0 to 199) are queued.
	 */
	int n = 0;
	int y = 0;
	int z = 0;
	int u = 199;
	
	/**
	 * These hold the wire bytes of the last reading. -1 is the same bit pattern as the 255
	 * fallback cast to byte, so "no header" and "never read" look alike here. Two-byte readings
	 * keep the high byte in _1 and the low byte in _2.
	 */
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
	
	/**
	 * Raw Queue whose elements are boxed Byte values from run3TPN.
	 */
	Queue q = new LinkedList<>(); // Queue for bytes from frames 
	
	/**
	 * Get and process TPN value
	 * @param in read from device
	 */
	private void run3TPN(InputStream in)
	{
		// Reads one reply and decodes the byte after "4111". Unlike the other readings, the result
		// also goes into q, except for the first reply with data.
		byte gwby = 0;
		int by = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			// This local shadows the field, so a read that throws always leaves 0 here and ends in
			// "readclose".
			int length = 0;
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 e.printStackTrace();
                 disconnect();
            }

            if (length > 0)
            {
            	// The buffer is new on each call, so bytes past the read are zero and by ends as
            	// the number of nonzero bytes read. The text is taken from the first by bytes, so
            	// a zero byte inside the reply drops characters from the end.
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	// Decoded with the platform default charset.
            	String TPN = new String(data,0,by);
            	// Here the raw text goes to TPNd and the number to TPNif, the reverse of the other
            	// readings.
            	TPNd = TPN;
            	
            	for (int i = 0; i < TPN.length(); i++)
            	{
            		sbd.append(data[i]);
            		sbd.append(" ");
            	}
            			
                System.out.println("TPN: "+TPN);
                
                // "41" plus the PID is the OBD-II mode 01 reply header. The value's hex digits
                // must follow it directly with no spaces, or they are not found.
                int TPNLocation = TPN.indexOf("4111");
                if(TPNLocation!=-1)
                {                                                          
                	int TPN_x = TPNLocation +4;
        			int TPN_y = TPNLocation +6;                    	
        			
        			// Example: the reply "41117B" gives "7B", which is 123. If fewer than two
        			// characters follow the header, substring throws
        			// StringIndexOutOfBoundsException, which leaves the method.
        			String TPN_1 = new String(TPN.substring(TPN_x, TPN_y));
        			
        			int z=0;
        			// Runs exactly once. A non-hex pair is swallowed, which leaves TPNif unchanged
        			// and gwby at 0.
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw = Integer.parseInt(TPN_1,16);
        					TPNif = gw;
        					
        					System.out.println("TPN: "+gw);
        					// Values above 127 wrap, so 200 becomes -56.
        					gwby = (byte) gw;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	// With no header the value is 255, which casts to byte -1.
                	TPNif = 255;
                	int gw = 255;
                	System.out.println("TPN: "+gw);
                	gwby = (byte) gw;
                }
                
                // The first reply with data is never queued. After that, each reply is queued
                // until 200 have been.
                if(n!=0)
                {
        	     	if (y <= u)
        	     	{		
        	     		synchronized (lock)
        	     		{
        	     			q.offer(gwby);
        	     		}
        	     		y++;
        	     	}
                }
                n++;
                return;
            }
            else
            {
            	// Reached when read returned -1 at end of stream, returned 0, or threw, since
            	// length then stays 0.
            	TPNd = "readclose";
            }
        }
	}
	
	
	
	/**
	 * Get and process ELV value
	 * @param in read from device
	 */
	void run3ELV(InputStream in)
	{
		// Same read-and-decode steps as run3TPN for header "4104", but the result is kept in ELVd,
		// ELVif and ELVbyte instead of being queued.
		byte gwby = 0;
		int by = 0;
		// Reset so that a read that throws falls through to "readclose" instead of reusing an
		// earlier count.
		length = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 // length stays 0 here, so the method ends in "readclose".
                 disconnect();
            }

            if (length > 0)
            {
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	String ELV = new String(data,0,by);
            				
            	for (int i = 0; i < ELV.length(); i++)
            	{
            		sbd.append(data[i]);
            	}
            			
                System.out.println("ELV :"+ELV);
                
                int Location = ELV.indexOf("4104");
                String s;
				String ELV_1;
                if(Location!=-1)
                {
                	int x = Location + 4;
        			// This local y shadows the field that run3TPN uses as the queue count.
        			int y = Location + 6;
        			
        			s = ELV.substring(x, y);
        			ELV_1 = new String(s);
        			int z=0;
        			// Runs once. A parse failure leaves ELVd as it was and sets ELVbyte to 0.
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw = Integer.parseInt(ELV_1,16);
        					ELVd = gw;
        					
        					System.out.println("ELV: "+gw);
        					gwby = (byte) gw;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	ELVd = 255;
                	int gw = 255;
                	System.out.println("ELV: "+gw);
                	gwby = (byte) gw;
                }
                // The raw text is stored whether or not the header was found.
                ELVif = ELV;
                ELVbyte = gwby;
                return;
            }
            else
            {
            	ELVif = "readclose";
            }
        }
	}
	
	
	
	
	/**
	 * Get and process ECT value
	 * @param in read from device
	 */
	void run3ECT(InputStream in)
	{
		// Same steps as run3ELV with header "4105".
		byte gwby = 0;
		int by = 0;
		length = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 disconnect();
            }

            if (length > 0)
            {
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	String ECT = new String(data,0,by);
            				
            	for (int i = 0; i < ECT.length(); i++)
            	{
            		sbd.append(data[i]);
            	}
            			
                System.out.println("ECT :"+ECT);
                
                int Location = ECT.indexOf("4105");
                String s;
				String ECT_1;
                if(Location!=-1)
                {
                	int x = Location + 4;
        			int y = Location + 6;
        			
        			s = ECT.substring(x, y);
        			ECT_1 = new String(s);
        			int z=0;
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw = Integer.parseInt(ECT_1,16);
        					ECTd = gw;
        					
        					System.out.println("ECT: "+gw);
        					gwby = (byte) gw;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	ECTd = 255;
                	int gw = 255;
                	System.out.println("ECT: "+gw);
                	gwby = (byte) gw;
                }
                ECTif = ECT;
                ECTbyte = gwby;
                return;
            }
            else
            {
            	ECTif = "readclose";
            }
        }
	}
	
	
	
	
	/**
	 * Get and process STFT1 value
	 * @param in read from device
	 */
	void run3STFT1(InputStream in)
	{
		// Same steps as run3ELV with header "4106".
		byte gwby = 0;
		int by = 0;
		length = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 disconnect();
            }

            if (length > 0)
            {
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	String STFT1 = new String(data,0,by);
            				
            	for (int i = 0; i < STFT1.length(); i++)
            	{
            		sbd.append(data[i]);
            	}
            			
                System.out.println("STFT1 :"+STFT1);
                
                int Location = STFT1.indexOf("4106");
                String s;
				String STFT1_1;
                if(Location!=-1)
                {
                	int x = Location + 4;
        			int y = Location + 6;
        			
        			s = STFT1.substring(x, y);
        			STFT1_1 = new String(s);
        			int z=0;
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw = Integer.parseInt(STFT1_1,16);
        					STFT1d = gw;
        					
        					System.out.println("STFT1: "+gw);
        					gwby = (byte) gw;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	STFT1d = 255;
                	int gw = 255;
                	System.out.println("STFT1: "+gw);
                	gwby = (byte) gw;
                }
                STFT1if = STFT1;
                STFT1byte = gwby;
                return;
            }
            else
            {
            	STFT1if = "readclose";
            }
        }
	}
	
	
	
	
	/**
	 * Get and process LTFT1 value
	 * @param in read from device
	 */
	void run3LTFT1(InputStream in)
	{
		// Same steps as run3ELV with header "4107".
		byte gwby = 0;
		int by = 0;
		length = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 disconnect();
            }

            if (length > 0)
            {
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	String LTFT1 = new String(data,0,by);
            				
            	for (int i = 0; i < LTFT1.length(); i++)
            	{
            		sbd.append(data[i]);
            	}
            			
                System.out.println("LTFT1 :"+LTFT1);
                
                int Location = LTFT1.indexOf("4107");
                String s;
				String LTFT1_1;
                if(Location!=-1)
                {
                	int x = Location + 4;
        			int y = Location + 6;
        			
        			s = LTFT1.substring(x, y);
        			LTFT1_1 = new String(s);
        			int z=0;
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw = Integer.parseInt(LTFT1_1,16);
        					LTFT1d = gw;
        					
        					System.out.println("LTFT1: "+gw);
        					gwby = (byte) gw;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	LTFT1d = 255;
                	int gw = 255;
                	System.out.println("LTFT1: "+gw);
                	gwby = (byte) gw;
                }
                LTFT1if = LTFT1;
                LTFT1byte = gwby;
                return;
            }
            else
            {
            	LTFT1if = "readclose";
            }
        }
	}
	
	
	
	
	/**
	 * Get and process CTT2 value
	 * @param in read from device
	 */
	void run3CTT2(InputStream in)
	{
		// Two-byte reading after "413E". The four hex digits after the header are decoded together
		// into CTT2d, and separately into CTT2byte_1 (high byte) and CTT2byte_2 (low byte).
		byte gwby = 0;
		byte gwby2 = 0;
		int by = 0;
		length = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 disconnect();
            }

            if (length > 0)
            {
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	String CTT2 = new String(data,0,by);
            				
            	for (int i = 0; i < CTT2.length(); i++)
            	{
            		sbd.append(data[i]);
            	}
            			
                System.out.println("CTT2 :"+CTT2);
                
                int Location = CTT2.indexOf("413E");
                String s;
				String CTT2_1;
				String s1;
				String CTT2_2;
				String CTT2_3;
                if(Location!=-1)
                {
                	int x  = Location + 4;
        			int y  = Location + 6;
        			int x1 = Location + 6;
        			int y1 = Location + 8;
        			
        			s = CTT2.substring(x, y);
        			CTT2_1 = new String(s);
        			
        			s1 = CTT2.substring(x1, y1);
        			CTT2_2 = new String(s1);
        			
        			CTT2_3 = CTT2_1 + CTT2_2; 
        			// Example: "413E1234" gives "12" + "34" = "1234", which decodes to 4660 = 0x12
        			// * 256 + 0x34. This parse is outside the try below, so non-hex digits throw
        			// NumberFormatException out of the method before any field is set.
        			CTT2d = Integer.parseInt(CTT2_3,16);
        			
        			int z=0;
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw   = Integer.parseInt(CTT2_1,16);
        					int gw2  = Integer.parseInt(CTT2_2,16);
        					System.out.println("CTT2: " + gw + " " + gw2);
        					// Casting wraps values above 127, so 0xC8 becomes -56.
        					gwby = (byte) gw;
        					gwby2 = (byte) gw2;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	// With no header the double becomes 65535 and both bytes become -1.
                	CTT2d = 65535;
                	int gw  = 255;
                	int gw2 = 255;
                	System.out.println("CTT2: "+gw+" "+gw2);
                	gwby = (byte) gw;
                	gwby2 = (byte) gw2;
                }
                CTT2if = CTT2;
                CTT2byte_1 = gwby;
                CTT2byte_2 = gwby2;
                return;
            }
            else
            {
            	CTT2if = "readclose";
            }
        }
	}

	
	
	
	/**
	 * Get and process CMV value
	 * @param in read from device
	 */
	void run3CMV(InputStream in)
	{
		// Same steps as run3CTT2 with header "4142".
		byte gwby = 0;
		byte gwby2 = 0;
		int by = 0;
		length = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 disconnect();
            }

            if (length > 0)
            {
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	String CMV = new String(data,0,by);
            				
            	for (int i = 0; i < CMV.length(); i++)
            	{
            		sbd.append(data[i]);
            	}
            			
                System.out.println("CMV :"+CMV);
                
                int Location = CMV.indexOf("4142");
                String s;
				String CMV_1;
				String s1;
				String CMV_2;
				String CMV_3;
                if(Location!=-1)
                {
                	int x  = Location + 4;
        			int y  = Location + 6;
        			int x1 = Location + 6;
        			int y1 = Location + 8;
        			
        			s = CMV.substring(x, y);
        			CMV_1 = new String(s);
        			
        			s1 = CMV.substring(x1, y1);
        			CMV_2 = new String(s1);
        			
        			CMV_3 = CMV_1 + CMV_2; 
        			CMVd = Integer.parseInt(CMV_3,16);
        			
        			int z=0;
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw   = Integer.parseInt(CMV_1,16);
        					int gw2  = Integer.parseInt(CMV_2,16);
        					System.out.println("CMV: " + gw + " " + gw2);
        					gwby = (byte) gw;
        					gwby2 = (byte) gw2;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	CMVd = 65535;
                	int gw  = 255;
                	int gw2 = 255;
                	System.out.println("CMV: "+gw+" "+gw2);
                	gwby = (byte) gw;
                	gwby2 = (byte) gw2;
                }
                CMVif = CMV;
                CMVbyte_1 = gwby;
                CMVbyte_2 = gwby2;
                return;
            }
            else
            {
            	CMVif = "readclose";
            }
        }
	}
	
	
	
	
	
	
	/**
	 * Get and process TAA value
	 * @param in read from device
	 */
	void run3TAA(InputStream in)
	{
		// Same steps as run3ELV with header "410E". It does not reset length first, so a read that
		// throws reuses the count left by the last other run3 method that wrote the field.
		byte gwby = 0;
		int by = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 disconnect();
            }

            if (length > 0)
            {
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	String TAA = new String(data,0,by);
            				
            	for (int i = 0; i < TAA.length(); i++)
            	{
            		sbd.append(data[i]);
            	}
            			
                System.out.println("TAA :"+TAA);
                
                int Location = TAA.indexOf("410E");
                String s;
				String TAA_1;
                if(Location!=-1)
                {
                	int x = Location + 4;
        			int y = Location + 6;
        			
        			s = TAA.substring(x, y);
        			TAA_1 = new String(s);
        			int z=0;
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw = Integer.parseInt(TAA_1,16);
        					TAAd = gw;
        					
        					System.out.println("TAA: "+gw);
        					gwby = (byte) gw;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	TAAd = 255;
                	int gw = 255;
                	System.out.println("TAA: "+gw);
                	gwby = (byte) gw;
                }
                TAAif = TAA;
                TAAbyte = gwby;
                return;
            }
            else
            {
            	TAAif = "readclose";
            }
        }
	}
	
	
	
	
	/**
	 * Get and process IAT value
	 * @param in read from device
	 */
	void run3IAT(InputStream in)
	{
		// Same steps as run3ELV with header "410F".
		byte gwby = 0;
		int by = 0;
		length = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 disconnect();
            }

            if (length > 0)
            {
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	String IAT = new String(data,0,by);
            				
            	for (int i = 0; i < IAT.length(); i++)
            	{
            		sbd.append(data[i]);
            	}
            			
                System.out.println("IAT :"+IAT);
                
                int Location = IAT.indexOf("410F");
                String s;
				String IAT_1;
                if(Location!=-1)
                {
                	int x = Location + 4;
        			int y = Location + 6;
        			
        			s = IAT.substring(x, y);
        			IAT_1 = new String(s);
        			int z=0;
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw = Integer.parseInt(IAT_1,16);
        					IATd = gw;
        					
        					System.out.println("IAT: "+gw);
        					gwby = (byte) gw;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	IATd = 255;
                	int gw = 255;
                	System.out.println("IAT: "+gw);
                	gwby = (byte) gw;
                }
                IATif = IAT;
                IATbyte = gwby;
                return;
            }
            else
            {
            	IATif = "readclose";
            }
        }
	}
	
	
	
	/**
	 * Get and process ALV value
	 * @param in read from device
	 */
	void run3ALV(InputStream in)
	{
		// Same steps as run3CTT2 with header "4143".
		byte gwby = 0;
		byte gwby2 = 0;
		int by = 0;
		length = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 disconnect();
            }

            if (length > 0)
            {
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	String ALV = new String(data,0,by);
            				
            	for (int i = 0; i < ALV.length(); i++)
            	{
            		sbd.append(data[i]);
            	}
            			
                System.out.println("ALV :"+ALV);
                
                int Location = ALV.indexOf("4143");
                String s;
				String ALV_1;
				String s1;
				String ALV_2;
				String ALV_3;
                if(Location!=-1)
                {
                	int x  = Location + 4;
        			int y  = Location + 6;
        			int x1 = Location + 6;
        			int y1 = Location + 8;
        			
        			s = ALV.substring(x, y);
        			ALV_1 = new String(s);
        			
        			s1 = ALV.substring(x1, y1);
        			ALV_2 = new String(s1);
        			
        			ALV_3 = ALV_1 + ALV_2; 
        			ALVd = Integer.parseInt(ALV_3,16);
        			
        			int z=0;
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw   = Integer.parseInt(ALV_1,16);
        					int gw2  = Integer.parseInt(ALV_2,16);
        					System.out.println("ALV: " + gw + " " + gw2);
        					gwby = (byte) gw;
        					gwby2 = (byte) gw2;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	ALVd = 65535;
                	int gw  = 255;
                	int gw2 = 255;
                	System.out.println("ALV: "+gw+" "+gw2);
                	gwby = (byte) gw;
                	gwby2 = (byte) gw2;
                }
                ALVif = ALV;
                ALVbyte_1 = gwby;
                ALVbyte_2 = gwby2;
                return;
            }
            else
            {
            	ALVif = "readclose";
            }
        }
	}
	
	
	
	
	
	
	/**
	 * Get and process CER value
	 * @param in read from device
	 */
	void run3CER(InputStream in)
	{
		// Same steps as run3CTT2 with header "4144".
		byte gwby = 0;
		byte gwby2 = 0;
		int by = 0;
		length = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 disconnect();
            }

            if (length > 0)
            {
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	String CER = new String(data,0,by);
            				
            	for (int i = 0; i < CER.length(); i++)
            	{
            		sbd.append(data[i]);
            	}
            			
                System.out.println("CER :"+CER);
                
                int Location = CER.indexOf("4144");
                String s;
				String CER_1;
				String s1;
				String CER_2;
				String CER_3;
                if(Location!=-1)
                {
                	int x  = Location + 4;
        			int y  = Location + 6;
        			int x1 = Location + 6;
        			int y1 = Location + 8;
        			
        			s = CER.substring(x, y);
        			CER_1 = new String(s);
        			
        			s1 = CER.substring(x1, y1);
        			CER_2 = new String(s1);
        			
        			CER_3 = CER_1 + CER_2; 
        			CERd = Integer.parseInt(CER_3,16);
        			
        			int z=0;
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw   = Integer.parseInt(CER_1,16);
        					int gw2  = Integer.parseInt(CER_2,16);
        					System.out.println("CER: " + gw + " " + gw2);
        					gwby = (byte) gw;
        					gwby2 = (byte) gw2;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	CERd = 65535;
                	int gw  = 255;
                	int gw2 = 255;
                	System.out.println("CER: "+gw+" "+gw2);
                	gwby = (byte) gw;
                	gwby2 = (byte) gw2;
                }
                CERif = CER;
                CERbyte_1 = gwby;
                CERbyte_2 = gwby2;
                return;
            }
            else
            {
            	CERif = "readclose";
            }
        }
	}
}
