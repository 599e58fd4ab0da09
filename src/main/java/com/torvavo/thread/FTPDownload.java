/*
 * Runs one FTP download on its own thread. It logs in, switches to a folder named after
 * Tcpservice.DeviceName, and fetches FileName in binary passive mode into a timestamped file under
 * the Download folder. It then hands that file to Helper.unzip, deletes it, and counts the
 * presence of Download/ReadMe.txt as success. When Tcpservice.Connected is true it sends status
 * lines through Tcpservice.sendToServer; each line is built from the same device and GPS fields
 * plus a code and a letter. The outcome is shown as a Toast posted to the UI thread of context,
 * and the three helper methods below work on an FTPClient passed in by the caller.
 */
package com.torvavo.thread;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ByteArrayBufferObj;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTPDownload extends Thread {
	  /**
	   * Connection data and the remote file name come from the constructor and are read by run.
	   * Key ends every status line and is also written into ReadMe.txt.
	   */
	  Activity context = null;		
	  String IP = "";
	  String USER = "";
	  String Password = "";
	  String Key = "";
	  String FileName = "";
 
	  /**
	   * Only stores the arguments; nothing connects until start() executes run on the new thread.
	   */
	  public FTPDownload(Activity context, String IP, String USER, String Password, String Key, String FileName)
	  {
		  super();
		  this.context = context;		
		  this.IP = IP;
	      this.USER = USER;
	      this.Password = Password;
	      this.Key = Key;
	      this.FileName = FileName;	      		  
	  }
		  	
	  public void run()
	  {  			  		  
		  Log.e("DownLoad","Start.");
		  			  
		  FTPClient ftpClient = new FTPClient();
			  
		  try 
		  {
			  //連線
			  ftpClient.connect(InetAddress.getByName(this.IP), Tcpservice.FTPPort);
			  //登入
			  final boolean blnLogin = ftpClient.login(this.USER,this.Password);					  
			  Log.e("islogin", String.valueOf(blnLogin));
				
			  // A false login does not throw. It takes the else branch, which sends code 51 with
			  // letter A and shows a login-failure Toast.
			  if(blnLogin)
			  {
				 //更換工作路徑為 // + DeviceName
				 final boolean blnFileinfo = ftpClient.changeWorkingDirectory("//" + Tcpservice.DeviceName +  "//");		
				 boolean blnReadme = false;
						
				 Log.e("isChangeWorkDir",String.valueOf(blnFileinfo));
							
				 // Throwing here goes to the catch block, which sends code 51 with letter B.
				 if (!blnFileinfo)
				 {
					 throw new Exception("Ftp change directory error.");
				 }
				  
				 if (Tcpservice.Connected)
					{
					  // Notice sent before the transfer, carrying code 50 and letter A; the
					  // closing notice uses the same layout with letter B.
					  Date dateNow = new Date();	
					  //檔案提醒
					  String sendstring = Tcpservice.IMEI;
					  sendstring += "@";
					  sendstring += Tcpservice.GPSvalid;				
					  sendstring += new SimpleDateFormat("ddMMyy").format(dateNow);
				      sendstring += new SimpleDateFormat("HHmmss").format(dateNow);
					  sendstring += Tcpservice.Lat;
					  sendstring += Tcpservice.Lon;
					  sendstring += Tcpservice.GPSHorn;
					  sendstring += Tcpservice.GPSSpeed;
					  // rcode is the last digit of the seconds field. At 12:00:37 the format gives
					  // "37" and substring(1) gives "7". The digit is inserted three times, around
					  // TaxiNow and around the code.
					  String rcode = new SimpleDateFormat("ss").format(dateNow).substring(1);
					  sendstring += rcode;
					  sendstring += Tcpservice.TaxiNow;
					  sendstring += rcode;
					  sendstring += "50";
					  sendstring += rcode;
					  sendstring += "A";
					  sendstring += this.Key;
					  sendstring += "\r\n";
					  Tcpservice.sendToServer(sendstring);
					}
				 
				  //休眠2秒
				 Thread.sleep(2000);
				 
				 //設定檔案型態為2進制
				 ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
				  
				 String strSDPath;
					
				 // If external storage is not mounted, nothing is downloaded. blnReadme then stays
				 // false, so the closing notice below reports 51.
				 if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				 {	
					 File SDCardpath = Environment.getExternalStorageDirectory();
					 strSDPath = SDCardpath.getAbsolutePath();
					 
					 // A non-empty Tcpservice.strExternalFilesDir replaces the storage root, so
					 // every path below, ReadMe.txt included, is built from it.
					 if (!Tcpservice.strExternalFilesDir.equals(""))
						 strSDPath = Tcpservice.strExternalFilesDir;
					 
					 //判斷是否有Download資料夾,沒有則建立
					 File dirDownload = new File(strSDPath + Tcpservice.SDPath + "/Download/");
			    
					 if(!dirDownload.exists())
					 {
						   dirDownload.mkdirs();			    
					 }
			    
					 String strDate = new SimpleDateFormat("MMddHHmmss").format(new Date());
					 // Only the last path segment of FileName is kept, prefixed with a MMddHHmmss
					 // stamp. For example, "pkg/update.zip" fetched at 10:15:07 becomes four stamp
					 // digits followed by "101507update.zip".
					 String LocalFileName = dirDownload.getAbsoluteFile() + "/" + strDate + new File(FileName).getName();
					 File localFile = new File(LocalFileName);
					 
					 // The canonical parent of the local file must be the Download folder itself.
					 // Otherwise this throws before any file is opened, and the catch block
					 // reports failure.
					 if (!localFile.getCanonicalFile().getParentFile().equals(dirDownload.getCanonicalFile()))
					 {
						 throw new Exception("Invalid file name.");
					 }
				  
					 // Removes a leftover file with the same stamped name before it is written
					 // again.
					 if (localFile.exists())
					 {
						 localFile.delete();
					 }
					 
					 final String localFilePath = localFile.getAbsolutePath();
					 final String dirDownloadPath = dirDownload.getAbsolutePath();
					 
					 OutputStream output  = new FileOutputStream(localFile);
					 
					 // Passive mode is set before retrieveFile so the data connection opened by
					 // that call uses it.
					 ftpClient.enterLocalPassiveMode();
					 try {
						 ftpClient.retrieveFile(this.FileName, output);
						 output.flush();
					 } finally {
						 // The output stream is closed even when retrieveFile throws; the
						 // exception still reaches the outer catch.
						 output.close();
					 }
					 
				     // The FTP session ends here, before the local unzip work. The finally block
				     // only disconnects again if this point was never reached.
				     ftpClient.logout();
					 ftpClient.disconnect();
					 
					 if (localFile.exists())
					 {
						//解壓縮localFilePath至dirDownload資料夾
						Helper.unzip(localFilePath,dirDownloadPath + "/");
					    
						// Waits two seconds after Helper.unzip returns, then removes the
						// downloaded archive so only what unzip wrote stays in the folder.
						Thread.sleep(2000);
						
						localFile.delete();
					 }
					 
					//確認是否有回傳檔案
					File readmeFile = new File(strSDPath + Tcpservice.SDPath + "/Download/ReadMe.txt");
					
					// Success is decided only by whether ReadMe.txt exists in the Download folder
					// at this point.
					blnReadme  = readmeFile.exists();
					
					if (blnReadme)
					{
					    //開啟ReadMe.txt
						FileOutputStream outFile = new FileOutputStream(readmeFile, true);
						// Appends rather than overwrites (second argument true): a line
						// "Key,<Key>" followed by a line holding "#".
						String strWrite = "\r\nKey," + this.Key + "\r\n" +  "#" + "\r\n";
						outFile.write(strWrite.getBytes());
						outFile.flush();
						outFile.close();
					}
					
					Tcpservice.LogE("isReadme",String.valueOf(blnReadme));
				 }
				  
				 // Closing notice with letter B: code 50 when ReadMe.txt was found, 51 otherwise.
				 if (Tcpservice.Connected)
					{
					  Date dateNow = new Date();	
					  //檔案提醒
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
					  if (blnReadme)
						  sendstring += "50";
					  else
						  sendstring += "51";
					  sendstring += rcode;
					  sendstring += "B";
					  sendstring += this.Key;
					  sendstring += "\r\n";
					  Tcpservice.sendToServer(sendstring);
					}
				 
				 // The anonymous Runnable can only capture effectively final locals, so blnReadme
				 // is copied before the Toast is posted to the UI thread.
				 final boolean _blnReadme = blnReadme;
				 context.runOnUiThread(new Runnable() { 
					    public void run() { 
						  if (_blnReadme)
						    Toast.makeText(context, "檔案下載成功", Toast.LENGTH_SHORT).show();
						  else
							Toast.makeText(context, "檔案下載失敗,缺檔",Toast.LENGTH_SHORT).show();						    
					    } 
					});
			  }
			  else
			  {
				  if (Tcpservice.Connected)
					{
					  Date dateNow = new Date();	
					  //檔案提醒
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
					  sendstring += "51";
					  sendstring += rcode;
					  sendstring += "A";
					  sendstring += this.Key;
					  sendstring += "\r\n";
					  Tcpservice.sendToServer(sendstring);
					}
				  
				  context.runOnUiThread(new Runnable() { 
					    public void run() { 							 
							Toast.makeText(context, "下載登入失敗",Toast.LENGTH_SHORT).show();						    
					    } 
					});							  
			  }
		  }
		  catch(Exception e)
		  {		  	 
			 // Any exception above ends here, including the two thrown on purpose. It sends code
			 // 51 with letter B, adding the line break in the sendToServer call instead of on
			 // sendstring.
			 if (Tcpservice.Connected)
			 {
			   Date dateNow = new Date();
			   //檔案提醒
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
			   sendstring += "51";
			   sendstring += rcode;
			   sendstring += "B";
			   sendstring += this.Key;
			   Tcpservice.sendToServer(sendstring + "\r\n");
			 }			 
			 			 
			 context.runOnUiThread(new Runnable() { 
					    public void run() { 	
					    //Toast提示訊息一定要放在UI內
						 Toast.makeText(context, "檔案下載失敗", Toast.LENGTH_SHORT).show();						    
					    } 
				});			 	 		 		  
		 }
		  
		  finally
		  {
			  // Disconnects only if a connection is still open, for example after an exception
			  // mid-transfer, and ignores errors from that call.
			  try { if (ftpClient.isConnected()) ftpClient.disconnect(); } catch (Exception ex) { }
		  }
		  Log.e("DownLoad","Done.");
	  }

	  /**
	 * @param ftpClient
	 * @param filePath
	 * @return File InputStream
	 * @throws Exception
	 */
	public InputStream retrieveFileStream(FTPClient ftpClient, String filePath) throws Exception {
		  // Opens a data stream for filePath and accepts it only with a 1xx or 2xx reply. A null
		  // stream or any other reply throws with the server's reply text.
		  InputStream is = ftpClient.retrieveFileStream(filePath);
	      int reply = ftpClient.getReplyCode();
	      if (is == null || (!FTPReply.isPositivePreliminary(reply) && !FTPReply.isPositiveCompletion(reply))) {
	    	      throw new Exception(ftpClient.getReplyString());
	      }
	      
	      return is;
	  }

	  /**
	 * @param is
	 * @param fileSize
	 * @throws Exception
	 * @return byte[]
	 */
	public byte [] downloadFile(InputStream is, long fileSize) throws Exception {
	      // Reads is in 1024-byte chunks into a growable buffer until end of stream, logging
	      // progress as a percentage of fileSize. With fileSize 0, the double division yields
	      // Infinity or NaN rather than throwing. The total must equal (int) fileSize or "Size
	      // error" is thrown; for example, 2048 bytes read against a fileSize of 3000 fails.
	      ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);
	      int iRead = 0;
	      
	      while (true)
	      {
	    	byte[] readByte = new byte[1024];
	        iRead = is.read(readByte);
	        if (iRead == -1) break;
	        
	        byteArray.append(readByte, 0, iRead);
	        
	        double dPercent = (double)byteArray.length() / (double)fileSize;
	        Tcpservice.LogE("Percent", String.valueOf(dPercent * 100) + " %");
	      }
	      
	      if (byteArray.length() != (int)fileSize)
	    	 throw new Exception("Size error");
	      
	      return byteArray.toByteArray();
	  }

	  /**
	 * @param ftpClient
	 * @param filePath
	 * @return file size
	 * @throws Exception
	 */
	public long getFileSize(FTPClient ftpClient, String filePath) throws Exception {
		  // Returns the size only when listing filePath gives exactly one entry and that entry is
		  // a regular file. Zero entries, several entries or one non-file entry all give 0.
		  long fileSize = 0;
	      FTPFile[] files = ftpClient.listFiles(filePath);
	      if (files.length == 1 && files[0].isFile()) {
	    	  fileSize = files[0].getSize();
	      }
	      return fileSize;
	  }	      

}
