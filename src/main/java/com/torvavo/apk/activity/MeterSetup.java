/*
 * Lets the user edit day and night fare settings and stores them in MeterConfig.txt on external
 * storage. onCreate first calls LoadValues, which replaces the default field values with any keys
 * found in the file, and then copies those values into the eight text boxes. The confirm button
 * runs SaveValues, which parses the boxes back into the fields and rewrites the whole file in the
 * key=value format the loader reads; cancel just closes the screen. Averagelen has no text box, so
 * it goes from file to field and back to file unchanged on every save.
 */
package com.torvavo.apk.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.obj.ByteArrayBufferObj;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MeterSetup extends BaseActivity{
	
	//Declare UI
	EditText txtMoney = null;
	EditText txtEveryKM = null;
	EditText txtEverySecs = null;
	EditText txtFreeKM = null;
	
	EditText txtMoney_Night = null;
	EditText txtEveryKM_Night = null;
	EditText txtEverySecs_Night = null;
	EditText txtFreeKM_Night = null;
	
	Button btnMeterEnter = null;
	Button btnMeterCancel = null;
	
	//Declare parameter
	
	public double OriginalMoney = 80;
	public double EveryKM = 0.25;
	public double EverySecs = 120;
	public double FreeKM = 1.25;
	
	public double OriginalMoney_Night = 80;
	public double EveryKM_Night = 0.25;
	public double EverySecs_Night =120;
	public double FreeKM_Night = 1.25;
	
	
	/**
	 * Not editable here; SaveValues writes back whatever LoadValues read, or 1 if nothing was
	 * read.
	 */
	public int Averagelen = 1;

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meterlayout);
		// Must run before the setText calls below, or the boxes would show the defaults instead of
		// the stored values.
		LoadValues(this);
		
		//Initial UI
		txtMoney =(EditText)findViewById(R.id.txtMoney);
		txtEveryKM =(EditText)findViewById(R.id.txtEveryKM);
		txtEverySecs =(EditText)findViewById(R.id.txtEverySecs);
		txtFreeKM =(EditText)findViewById(R.id.txtFreeKM);
		txtMoney.setText(String.valueOf(OriginalMoney));
		txtEveryKM.setText(String.valueOf(EveryKM));
		txtEverySecs.setText(String.valueOf(EverySecs));
		txtFreeKM.setText(String.valueOf(FreeKM));
		
		txtMoney_Night =(EditText)findViewById(R.id.txtMoney_Night);
		txtEveryKM_Night =(EditText)findViewById(R.id.txtEveryKM_Night);
		txtEverySecs_Night =(EditText)findViewById(R.id.txtEverySecs_Night);
		txtFreeKM_Night =(EditText)findViewById(R.id.txtFreeKM_Night);
		txtMoney_Night.setText(String.valueOf(OriginalMoney_Night));
		txtEveryKM_Night.setText(String.valueOf(EveryKM_Night));
		txtEverySecs_Night.setText(String.valueOf(EverySecs_Night));
		txtFreeKM_Night.setText(String.valueOf(FreeKM_Night));

		//Initial BTN
		btnMeterEnter = (Button)findViewById(R.id.btnMeterEnter);
		btnMeterCancel = (Button)findViewById(R.id.btnMeterCancel);
		
		btnMeterEnter.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				// finish runs after SaveValues returns even if it showed an error toast, so the
				// screen closes either way.
				SaveValues(baseActivity);
				finish();
			}
		});
		btnMeterCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				finish();
			}
		});
	}
	
	//Load parameter at first time
	private void LoadValues(Context context)
	{
		// Without mounted external storage nothing is read and every field keeps its default.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File SDCardpath = Environment.getExternalStorageDirectory();
	        File MeterConfig = new File(SDCardpath.getAbsolutePath() + Tcpservice.SDPath + "/MeterConfig.txt");
	        ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);
	        
		    if(MeterConfig.exists())
		    {
		    	// A read or parse exception silently ends loading; keys assigned before it keep
		    	// their loaded values and the rest keep their defaults.
		    	try {
					FileInputStream input = new FileInputStream(MeterConfig);
					byte[] readByte;
					
					// Reads 1024-byte chunks, appending only the iRead bytes actually filled,
					// until read returns -1 at end of file.
					while (true) {
						readByte = new byte[1024];
						int iRead =  input.read(readByte);
						if (iRead == -1) break;
						byteArray.append(readByte, 0, iRead);
					}
					
					input.close();
		            String strRead = new String(byteArray.toByteArray()).trim();

		            // Lines are split on CRLF, matching what SaveValues writes; the "#" marker
		            // lines contain no "=" and are skipped by the check below.
		            String[] strArray = strRead.split("\r\n");
		            
		            for(int j = 0; j<strArray.length; j++)
		            {
		            	if(strArray[j].indexOf("=") != -1)
		            	{
			            	String[] strValueArray = strArray[j].split("=");
			            	// Exactly two parts are required, so "EveryKM=0.3" is used while
			            	// "EveryKM=" (split drops the trailing empty part) and "a=b=c" are
			            	// ignored, as are unknown keys.
			            	if(strValueArray.length == 2)
			            	{
				            	String strKey = strValueArray[0];
				            	String strValue = strValueArray[1];
				            	
				            	if(strKey.equals("OriginalMoney"))
				            	{
				            		OriginalMoney = Double.parseDouble(strValue);
				            	}
				            	else if(strKey.equals("EveryKM"))
				            	{
				            		EveryKM = Double.parseDouble(strValue);
				            	}
				            	else if(strKey.equals("EverySecs"))
				            	{
				            		EverySecs = Double.parseDouble(strValue);
				            	}
				            	else if(strKey.equals("FreeKM"))
				            	{
				            		FreeKM = Double.parseDouble(strValue);
				            	}
				            	
				            	else if(strKey.equals("OriginalMoney_Night"))
				            	{
				            		OriginalMoney_Night = Double.parseDouble(strValue);
				            	}
				            	else if(strKey.equals("EveryKM_Night"))
				            	{
				            		EveryKM_Night = Double.parseDouble(strValue);
				            	}
				            	else if(strKey.equals("EverySecs_Night"))
				            	{
				            		EverySecs_Night = Double.parseDouble(strValue);
				            	}
				            	else if(strKey.equals("FreeKM_Night"))
				            	{
				            		FreeKM_Night = Double.parseDouble(strValue);
				            	}
		
				            	else if(strKey.equals("Averagelen"))
				            	{
				            		Averagelen = Integer.parseInt(strValue);
				            	}
			            	}
		            	}
		            }
		            
				} catch (Exception e) {
				}
		    }
		    byteArray.clear();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		System.gc();
		super.onDestroy();
	}
	
	private void SaveValues(Context context) //Save the parameter
	{
		try
		{
			// All eight boxes are parsed before anything is written; on the first failure the
			// toast shows and the file is left unchanged, though fields parsed before the failing
			// box already hold their new values.
			OriginalMoney = Double.parseDouble(txtMoney.getText().toString());
        	EveryKM = Double.parseDouble(txtEveryKM.getText().toString());
        	EverySecs = Double.parseDouble(txtEverySecs.getText().toString());
        	FreeKM = Double.parseDouble(txtFreeKM.getText().toString());
        	
        	OriginalMoney_Night = Double.parseDouble(txtMoney_Night.getText().toString());
        	EveryKM_Night = Double.parseDouble(txtEveryKM_Night.getText().toString());
        	EverySecs_Night = Double.parseDouble(txtEverySecs_Night.getText().toString());
        	FreeKM_Night = Double.parseDouble(txtFreeKM_Night.getText().toString());
        	
		}
		catch(Exception e)
		{			
			Toast.makeText(baseActivity, "輸入資料有誤!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The body is a "#" line, one key=value line per setting with CRLF endings, and a closing
		// "#". Doubles print through Double.toString, so a box holding 80 is written as
		// OriginalMoney=80.0, which LoadValues parses back to 80.
		String strSave = "#\r\n";
		strSave += "OriginalMoney=" + OriginalMoney + "\r\n";
		strSave += "EveryKM=" + EveryKM + "\r\n";
		strSave += "EverySecs=" + EverySecs + "\r\n";
		strSave += "FreeKM=" + FreeKM + "\r\n";
		
		strSave += "OriginalMoney_Night=" + OriginalMoney_Night + "\r\n";
		strSave += "EveryKM_Night=" + EveryKM_Night + "\r\n";
		strSave += "EverySecs_Night=" + EverySecs_Night + "\r\n";
		strSave += "FreeKM_Night=" + FreeKM_Night + "\r\n";
		
		strSave += "Averagelen=" + Averagelen + "\r\n";
		
		strSave += "#\r\n";
		
		// When storage is not mounted, the save is skipped with no message.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			
			File SDCardpath = Environment.getExternalStorageDirectory();
			File myDataPath = new File(SDCardpath.getAbsolutePath() + Tcpservice.SDPath + "/");
			try
	    	{
				// Creates the data folder on first save so the FileOutputStream below can create
				// the file.
				if(!myDataPath.exists())
				{
					myDataPath.mkdirs();
				}
				// The whole file is replaced on each save, and an IOException shows a toast.
				FileOutputStream output = new FileOutputStream(SDCardpath.getAbsolutePath() + Tcpservice.SDPath + "/MeterConfig.txt");
				try
				{
					output.write(strSave.getBytes());
					
					output.flush();
				}
				finally
				{
					output.close();
				}
	    	}
	    	catch(IOException e)
	    	{
				Toast.makeText(baseActivity, "儲存失敗!", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
