/*
 * Gathers local files chosen by Type and a Date string on its own thread, zips them and stores the
 * zip over FTP in a per-device folder. Type C takes up to two configuration files, and Type D
 * takes order history files whose names contain the date. Type L takes log files whose names
 * contain a shortened date; records in the app's own logs are decrypted into temporary copies
 * first. The files are copied into a cleared Upload folder, zipped under Type plus a MMddHHmmss
 * stamp, and stored under DeviceName_Driver, then CallNo, an underscore and IMEI without its first
 * character. While Tcpservice.Connected is true, status lines go to sendToServer: code 52 with A
 * after login, 52 with B after the upload step, and 53 with B on any exception.
 */
package com.torvavo.thread;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;
import com.torvavo.obj.AESHelper;
import com.torvavo.obj.ByteArrayBufferObj;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;

 /**
 * @Type Care 參數設定  = C
 * @Type Log  Log 檔案  = L
 * @Type Data  交易資料  = D
* */

public class FTPUpload extends Thread {
	/**
	 * Control characters for parsing the app's log files: EOT separates records, and a record
	 * starting with STX holds encrypted text after that first character.
	 */
	String STX = Character.toString((char) 2);
	String EOT = Character.toString((char) 4);
  
	/**
	 * Set by the constructor and read by run. Type picks the branch (C, L or D); any other value
	 * gathers nothing and ends in the empty-list exception. Key ends every status line.
	 */
	Activity context = null;		 
	String IP = "";
	String USER = "";
	String Password = "";
	String Key = "";
	String Type = "";
	String Date = "";
	
	/**
	 * Only stores the arguments and logs Type and Date; the work starts when start() executes run
	 * on the new thread.
	 */
	public FTPUpload(Activity context, String IP,String USER, String Password,String Type,String Date,String Key )
	{
	   super();
	   this.context = context;		
	   this.IP = IP;
	   this.USER = USER;
	   this.Password = Password;	
	   this.Type = Type;
	   this.Date = Date;
	   this.Key = Key;
	   
	   Log.e("type",this.Type);
	   Log.e("date",this.Date);
	}
	
	public void run()
	{
	   Log.e("Upload","Start.");
	   
	   FTPClient ftpClient = new FTPClient();
	   
	   try 
	   {
		 //連線
		 ftpClient.connect(InetAddress.getByName(this.IP), Tcpservice.FTPPort);
		 
		 //登入
		 boolean blnLogin = ftpClient.login(this.USER,this.Password);
		 
		 Log.e("isLogin", String.valueOf(blnLogin));
		 
		 // A refused login throws here, so it is reported through the catch block with code 53.
		 if (blnLogin)
		 {
		   // Notice sent right after login, before any files are collected: code 52, letter A.
		   if (Tcpservice.Connected)
		   {
			   Date dateNow = new Date();	
			   //檔案上傳
			   String sendstring = Tcpservice.IMEI;
			   sendstring += "@";
			   sendstring += Tcpservice.GPSvalid;				
			   sendstring += new SimpleDateFormat("ddMMyy").format(dateNow);
				sendstring += new SimpleDateFormat("HHmmss").format(dateNow);
			   sendstring += Tcpservice.Lat;
			   sendstring += Tcpservice.Lon;
			   sendstring += Tcpservice.GPSHorn;
			   sendstring += Tcpservice.GPSSpeed;
			   String rcode = new SimpleDateFormat("ss").format(dateNow).substring(1);
			   sendstring += rcode;
			   sendstring += Tcpservice.TaxiNow;
			   sendstring += rcode;
			   sendstring += "52";
			   sendstring += rcode;
			   sendstring += "A";
			   sendstring += this.Key;
			   sendstring += "\r\n";
			   Tcpservice.sendToServer(sendstring);
			} 
		   
		   String strSDPath;				
 		   
 		   // The whole collect, zip and upload sequence and the closing 52 B notice sit inside
 		   // this check. With storage not mounted, the thread ends without uploading, without a
 		   // closing notice and without reaching the catch block.
 		   if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
 		   {	
 			 File SDCardpath = Environment.getExternalStorageDirectory();
 			 strSDPath = SDCardpath.getAbsolutePath();
 			 
 			 if (!Tcpservice.strExternalFilesDir.equals(""))
 				 strSDPath = Tcpservice.strExternalFilesDir;
 			 
 			 // Config.txt and the app's LogFiles folder are read from the app's external files
 			 // directory rather than from strSDPath.
 			 final File appDir = context.getExternalFilesDir(null);
				
			 List<String> list = new ArrayList<String>();
			    			
			 // Each config file is added only if it exists, so the list may hold zero, one or two
			 // paths.
			 if (Type.equals("C"))
			 {				 
				 File configFile = new File(strSDPath + Tcpservice.SDPath + "/TaxiValues.txt");
				 
				 if (configFile.exists())
					 list.add(configFile.getAbsolutePath());
				 
				 configFile = new File(appDir.getAbsolutePath() + "/Config.txt");
				 
				 if (configFile.exists())
				   list.add(configFile.getAbsolutePath());				 
			 }
			 else
			 {
					 // strDate starts as the whole Date value. The L branch shortens it below; the
					 // D branch matches on it unchanged.
					 String strDate = Date.substring(0);
				 
				 if (Type.equals("L"))
				 {
					 //Get Log Files
					 File LogFiles = new File(strSDPath + Tcpservice.SDPath + "/LogFiles/");   
					 
				     // Creating the folder makes listFiles return an array, possibly empty, rather
				     // than null for a missing directory.
				     if(!LogFiles.exists())
					 {
					   LogFiles.mkdirs();			    
					 }
				     
				     final File[] logArray = LogFiles.listFiles();
				     
				     //match file names without the first two date characters
				     strDate = strDate.substring(2);
				     
				     // A match can be anywhere in the name. With Date "XY1234", any log file whose
				     // name contains "1234" is taken.
				     for(File file : logArray)
					 {
				    	 String strFileName = file.getName();
				    	 
				    	 if (strFileName.indexOf(strDate) != -1)
				    	 {		    		 
				    		 Log.e("Log",strFileName);
							 list.add(file.getAbsolutePath());
				    	 }
					 }	 	
				     
				     //Decrypt matching files of the app LogFiles folder into LogFilesTemp
				     final File LinkLogFiles = new File(appDir.getAbsolutePath() + "/LogFiles/");
				     
				     // The app's LogFiles folder is optional; without it no decrypted copies are
				     // made.
				     if (LinkLogFiles.exists())
					 {
				        final File[] linkLogArray = LinkLogFiles.listFiles();
				    
				        for(File logFile : linkLogArray)
						{
				    	   String strAESFileName = logFile.getName();
				    	 
				    	   if (strAESFileName.indexOf(strDate) != -1)
				    	   {		    		 
						    File inputLogFile = new File(appDir.getAbsolutePath() + "/LogFiles/" + strAESFileName);	
						    
						    // The whole file is read into memory in 1024-byte chunks before
						    // parsing.
						    ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);
		    	            FileInputStream fInput = new FileInputStream(inputLogFile);
		    	            
		    	            int iRead = 0;
		    	            
		    	            while (true)
		    	            {
		    	              byte[] readByte = new byte[1024];
		    	              iRead = fInput.read(readByte);
		    	              if (iRead == -1) break;
		    	              byteArray.append(readByte, 0, iRead);		    	              
		    	            }
		    	            
		    	            fInput.close();
		    	            
		    	            // The bytes are decoded with the platform default charset and split on
		    	            // EOT. String.split drops trailing empty pieces, and the loop skips
		    	            // any empty ones left.
		    	            String strRead = new String(byteArray.toByteArray());		    	            
		    	            String[] strArry = strRead.split(EOT);		    	            
		    	            String strWrite = "";
		    	            
		    	            for(String str : strArry) 
					        {				    	    	   
				    	        if (!str.equals("")){
				    	        	if (!strWrite.equals(""))
				    	        	  strWrite += "\r\n"; 
				    	        	
							    	// Example: content STX "abc" EOT "plain" EOT splits into STX
							    	// "abc" and "plain". The result is AESHelper.Decrypt("abc",
							    	// null), then CRLF, then "plain".
							    	if (str.startsWith(STX))
							    	{		
							    		 String strEncrypt= str.substring(1);
							    		 String strDecrypt =  AESHelper.Decrypt(strEncrypt,null);
					                   	 //解密完的字串 
				    					 strWrite += strDecrypt;
				    					 Tcpservice.LogE("Decrypt",strDecrypt);
				    				}
				    				else
				    				  strWrite += str;
							  	    } 
				    	   	    } 
				    	        
         						byte [] bytes = strWrite.getBytes();
            					
				    	        //儲存到暫存路徑下
				                File TempDir = new File(appDir.getAbsolutePath() + "/LogFilesTemp/");
				                
				                if (!TempDir.exists())
				                	TempDir.mkdirs();
				                
				                //輸出到檔案
				                File TempFile = new File(TempDir.getAbsolutePath() + "/" + strAESFileName);
				                
				                if (TempFile.exists())
				                	TempFile.delete();
				                
				      			FileOutputStream fOutput = new FileOutputStream(TempFile, false);
				      			fOutput.write(bytes);
				      			fOutput.flush();
				      			fOutput.close();
				      				  
				      			list.add(TempFile.getAbsolutePath());
				    	   } 
						}				 
					}				     
     
				     //try get checkout directory  LogFiles_Checkout directory
					 File LogFiles_Checkout = new File(strSDPath + Tcpservice.SDPath + "/LogFiles_Checkout/");   
					 
				     // The checkout folder is read only if present and is filtered with the same
				     // shortened date.
				     if(LogFiles_Checkout.exists())
					 {
						 final File[] checkoutlogArray = LogFiles_Checkout.listFiles();
	    			     
	    			     for(File file : checkoutlogArray)
						 {
	    			    	 String strFileName = file.getName();
	    			    	 
	    			    	 if (strFileName.indexOf(strDate) != -1)
	    			    	 {		    		 
								 list.add(file.getAbsolutePath());
	    			    	 }
						} 
					 }				
				 }		
				 else
		  		 if (Type.equals("D"))
	  			 {
	  			    //Get Order Files
	  				File Order_Files = new File(strSDPath + Tcpservice.SDPath + Tcpservice.History_Order_Dir);
	    	   
	  			    // Order files are matched against the full Date value, unlike log files.
	  			    if(!Order_Files.exists())
	  				{
	  			      Order_Files.mkdirs();			    
	  				} 			    
	    	   
	  			    final File[] orderArray = Order_Files.listFiles();
	    	   
	  			  	for (File file : orderArray) 
	  			  	{
	  			  		String strFileName = file.getName();
	    	    	 
	  			  		if (strFileName.indexOf(strDate) != -1)
	  			  		{	  			  			 
	  			  			Log.e("order",strFileName);
	  			  			list.add(file.getAbsolutePath());
	  			  		}
	  			    }		    			    
	  		     } 		
			 }
			 //end of try to create files
			        
			 if  (list.size()<=0)
			        throw new Exception("Not find any file.");	
			        	
			 //建立壓縮路徑
			 File ZipFloder = new File(strSDPath + Tcpservice.SDPath + "/Upload/");
	    
			 // Clearing and recreating Upload means the zip holds only this run's files.
			 if(ZipFloder.exists())
			 {
				 //Clear Folder
				 Helper.deleteDirectory(ZipFloder);
			 }
			 
			 //Creat Folder
			 ZipFloder.mkdirs();

			 //複製檔案到Upload資料夾
			 for(String strFileName : list)
				{
					// Each file is copied into Upload under its bare name. If two sources share a
					// name, only the one later in the list remains.
					File FolderFile = new File(strFileName);
			    
					 if(FolderFile.exists())
					 {
						 FileInputStream fInput = new FileInputStream(FolderFile);
						 FileOutputStream fOutput = new FileOutputStream(strSDPath + Tcpservice.SDPath + "/Upload/" + FolderFile.getName());
				    
						 //複製檔案到ZipFloder
				         Helper.copyFile(fInput, fOutput);
					 }
				}
			 
			 //clear the LogFilesTemp folder
			 File ConfigTempFile = new File(appDir.getAbsolutePath() + "/LogFilesTemp/");   
			 
			 // The decrypted copies are removed once they have been copied into Upload.
			 Helper.deleteDirectory(ConfigTempFile);
			 
			 //讀取上傳資料夾檔案
			 File[] uploadArray = ZipFloder.listFiles();
			 
			 // If nothing was copied, the FTP step is skipped, but the Upload folder is still
			 // removed and the 52 B notice is still sent.
			 int intLen = uploadArray.length;
			 
			 //有抓到檔案才做
			 if (intLen>0)
			 {
				// For example, Type L at 10:15:07 gives "L", four MMdd digits, "101507" and
				// ".zip". The zip sits beside the Upload folder, not inside it, and uploadArray
				// was listed before it exists.
				File ZIPFile = new File(strSDPath + Tcpservice.SDPath + "/" + Type  + new SimpleDateFormat("MMddHHmmss").format(new Date()) + ".zip");
			     
				if (ZIPFile.exists())
				     ZIPFile.delete();
				 
				 //產生壓縮檔案
				 Helper.zip(uploadArray, ZIPFile.getAbsolutePath());
				     
				 try{
					 // makeDirectory is wrapped so changeWorkingDirectory runs even if it throws;
					 // any exception still propagates after the change. A false result, such as
					 // for an existing folder, does not stop the change.
					 ftpClient.makeDirectory(Tcpservice.DeviceName + "_Driver//");
				 }
				 finally{
					 ftpClient.changeWorkingDirectory(Tcpservice.DeviceName + "_Driver//");
				 }
				 
				 try
				 {
					// Second folder level: CallNo, an underscore and IMEI without its first
					// character. With the level above, the zip is stored two folders below the
					// login directory.
					ftpClient.makeDirectory(Tcpservice.CallNo + "_" + Tcpservice.IMEI.substring(1));
				 }
				 finally
				 {
					ftpClient.changeWorkingDirectory(Tcpservice.CallNo + "_" + Tcpservice.IMEI.substring(1));
				 }
				 
				 if (ZIPFile.exists())
				 {
					 //設定檔案型態為2進制
					 ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE); 
					 //傳送到FTPServer
					 //store file use BufferedInputStream
					 FileInputStream ftpinput = new FileInputStream(ZIPFile);
					 BufferedInputStream buffIn= new BufferedInputStream(ftpinput);
				     // Passive mode is set just before storeFile so the upload's data connection
				     // uses it. The input stream is closed whether or not storeFile throws.
				     ftpClient.enterLocalPassiveMode();
					 boolean blnStored;
					 try
					 {
					     blnStored = ftpClient.storeFile(ZIPFile.getName(), buffIn);
					 }
					 finally
					 {
					     buffIn.close();
					 }
					 // A false result from storeFile becomes an exception, so the local zip is
					 // kept and code 53 is sent.
					 if (!blnStored)
					     throw new Exception("Store failed.");
				     
				     //休眠2秒
				     Thread.sleep(2000);				     
				     // The local zip is deleted only after a successful store and a two-second
				     // wait.
				     ZIPFile.delete();														 					 				
				 }
				 
				 ftpClient.logout();
				 ftpClient.disconnect();
			}
				      
			//刪除現有上傳檔案
			if (ZipFloder.exists())
				Helper.deleteDirectory(ZipFloder);
			 
			// Closing notice with code 52 and letter B, also sent when nothing was uploaded
			// because Upload was empty.
			if (Tcpservice.Connected)
			{
			  Date dateNow = new Date();	
			  //檔案上傳
			  String sendstring = Tcpservice.IMEI;
			  sendstring += "@";
			  sendstring += Tcpservice.GPSvalid;				
			  sendstring += new SimpleDateFormat("ddMMyy").format(dateNow);
		      sendstring += new SimpleDateFormat("HHmmss").format(dateNow);
			  sendstring += Tcpservice.Lat;
			  sendstring += Tcpservice.Lon;
			  sendstring += Tcpservice.GPSHorn;
			  sendstring += Tcpservice.GPSSpeed;
			  String rcode = new SimpleDateFormat("ss").format(dateNow).substring(1);
			  sendstring += rcode;
			  sendstring += Tcpservice.TaxiNow;
			  sendstring += rcode;
			  sendstring += "52";
			  sendstring += rcode;
			  sendstring += "B";
			  sendstring += this.Key;
			  sendstring += "\r\n";
			  Tcpservice.sendToServer(sendstring);
			}
		 }
		 }
		 else
		 {
			 throw new Exception("Login failed.");
		 }
	 
	   }  
	   catch(Exception ex){
	         //上傳失敗					 
			 
			 if (Tcpservice.Connected)
			 {
			   // Any exception from connect onward lands here. It sends code 53 with letter B,
			   // adding the line break at the send call, and logs the message.
			   Date dateNow = new Date();	
			   //檔案上傳
			   String sendstring = Tcpservice.IMEI;
			   sendstring += "@";
			   sendstring += Tcpservice.GPSvalid;				
			   sendstring += new SimpleDateFormat("ddMMyy").format(dateNow);
				sendstring += new SimpleDateFormat("HHmmss").format(dateNow);
			   sendstring += Tcpservice.Lat;
			   sendstring += Tcpservice.Lon;
			   sendstring += Tcpservice.GPSHorn;
			   sendstring += Tcpservice.GPSSpeed;
			   String rcode = new SimpleDateFormat("ss").format(dateNow).substring(1);
			   sendstring += rcode;
			   sendstring += Tcpservice.TaxiNow;
			   sendstring += rcode;
			   sendstring += "53";
			   sendstring += rcode;
			   sendstring += "B";
			   sendstring += this.Key;
			   Tcpservice.sendToServer(sendstring + "\r\n");
			 }
			 			 
			 Log.e("ex",ex.getMessage());
	   }
	   finally
	   {
			 // Closes the connection if an exception left it open; a disconnect error is only
			 // logged.
			 if (ftpClient.isConnected())
			 {
			   try
			   {
				 ftpClient.disconnect();
			   }
			   catch (Exception e)
			   {
				 Log.e("ex", String.valueOf(e.getMessage()));
			   }
			 }
	   }
	   		  
	   Log.e("Upload","Done.");
	}

}
