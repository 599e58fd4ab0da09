/*
 * Wraps a File so that lists of files can be sorted by name or by a date read from the file's
 * text. Mode 0 orders by file name, ascending. Modes 1 and 2 read both files and parse a month/day
 * and time from fields separated by full-width spaces. Mode 1 puts the oldest first and mode 2 the
 * newest first. Read or parse failures, empty content and unparseable dates all make compareTo
 * return 0.
 */
package com.torvavo.obj;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FileSort implements Comparable<Object>
{
	File file = null;
	int intMode = 0;	

	public FileSort(File file)
	{
		this.file = file;
	}
	
	public FileSort(File file,int intMode)
	{
		this.file = file;
		this.intMode = intMode;
	}
	
	public File getFile()
	{
		return file;
	}

	@Override
	public int compareTo(Object another) 
	{
		// Modes outside -2..2 fall back to name order and overwrite the field; -1 and -2 read the
		// files but never return a non-zero result.
		if(Math.abs(intMode) > 2)
			intMode = 0;
		
		try 
		{
			FileSort fileSort = (FileSort)another; 
			File compareFile = fileSort.file;						
			
			if(intMode != 0)
			{
				String strReadCompareFile = "";
				String strReadFile = "";
				
				if(compareFile != null && compareFile.exists())
				{
					// Reads the whole other file in 1 KB chunks and trims it; a missing file
					// leaves its text empty, which ends the comparison below.
					ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);		 			
	 			 	FileInputStream input = new FileInputStream(compareFile);
	 			 				 			
	 			 	while(true)
	 			 	{
	 			 		byte[] readByte = new byte[1024];
			 		 	int iRead = input.read(readByte);
			 		 	if(iRead == -1)
			 		 	{
			 		 		break;
			 		 	}
	 			 		byteArray.append(readByte, 0, iRead);
	 			 	}
	 			 	input.close();
	 			 	strReadCompareFile = new String(byteArray.toByteArray()).trim();
				}

	 			if(file != null && file.exists())
	 			{	 				
	 				ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);		 			
		 			FileInputStream input = new FileInputStream(file);
		 			
		 			while(true)
		 			{
		 				byte[] readByte = new byte[1024];
		 				int iRead = input.read(readByte);
		 				if(iRead == -1)
		 				{
		 					break;
		 				}
		 				byteArray.append(readByte, 0, iRead);
		        	}
		 			input.close();
		 			strReadFile = new String(byteArray.toByteArray()).trim();
	 			}

	 			
	 			//檔案內容為空則不比較
	 			if(strReadCompareFile.equals("") || strReadFile.equals("")){return 0;}
	 			
	 			//先用　全型空白分割
	 			String strOrderArray[] = strReadCompareFile.split("　");
		 		String strOrderArray2[] = strReadFile.split("　");

		 		// The entries carry no year, so the current year is assumed; the adjustment below
		 		// moves entries that fall shortly into the next year.
		 		String Year = new SimpleDateFormat("yyyy").format(new Date());

		 		Date date = null;
		 		Date date2 = null;
		 		
		 		//抓取時間sdf

		 		SimpleDateFormat sdf = new SimpleDateFormat();
    			sdf.applyPattern("yyyy/MM/dd HH:mm");
    			
    			String strTime = "";
    			try 
    			{
    				//先嘗試第二、三欄的日期時間	    				
					strTime = Year + "/" + strOrderArray[1] + " " + strOrderArray[2];   	                						
					date = sdf.parse(strTime); 
				} 
    			catch (Exception e) 
    			{
    				try 
  	                {
  						//再嘗試第三、四欄的日期時間  	                	
  						strTime = Year + "/" + strOrderArray[2] + " " + strOrderArray[3];   	                						
  						date = sdf.parse(strTime); 
  	                }
  	                catch (Exception e2) {}
				}
    			
    			try 
    			{
    				//先嘗試第二、三欄的日期時間	    				
					strTime = Year + "/" + strOrderArray2[1] + " " + strOrderArray2[2];  	                						
					date2 = sdf.parse(strTime); 
				} 
    			catch (Exception e) 
    			{
    				try 
  	                {
  						//再嘗試第三、四欄的日期時間  	                	
  						strTime = Year + "/" + strOrderArray2[2] + " " + strOrderArray2[3];  	                						
  						date2 = sdf.parse(strTime); 
  	                }
  	                catch (Exception e2) {}
				}
    			
    			// If either date could not be parsed, the two files compare as equal.
    			if(date != null && date2 != null)
    			{
					Calendar  calendar  = Calendar.getInstance();//今天
					Calendar month1 = Calendar.getInstance();//第一筆
					Calendar month2 = Calendar.getInstance();//第二筆
					
					month1.setTime(date);
					month2.setTime(date2);
					
					// A positive difference means that date already lies in the past.
					float f1 = calendar.getTimeInMillis()-month1.getTimeInMillis();
					float f2 = calendar.getTimeInMillis()-month2.getTimeInMillis();
					// 4.32E07 milliseconds is 12 hours.
					float fTemp = 4.32E07F;//12小時差距
					
					//是否跨年，需要預定年增加一年
					if(f1 > 0)
					{
						// Field constant 1 is Calendar.YEAR. A past date moves to next year only
						// if that puts it less than 12 hours ahead of now. For example, at 23:00
						// on the last day of the year, an entry "01/01 05:00" parses as this
						// year's first day, while next year's is 6 hours ahead, so it is used.
						Calendar calendarTemp = (Calendar)month1.clone();
						calendarTemp.add(1, 1);
						//12小時內才使用
						if(calendarTemp.getTimeInMillis() - calendar.getTimeInMillis() < fTemp)
						{
							month1 = calendarTemp;
						}
					}
					
					//是否跨年，需要預定年增加一年
					if(f2 > 0)
					{
						Calendar calendarTemp = (Calendar)month2.clone();
						calendarTemp.add(1, 1);
						if(calendarTemp.getTimeInMillis() - calendar.getTimeInMillis() < fTemp)
						{
							month2 = calendarTemp;
						}						
					}
					
					// month1 belongs to the other file and month2 to this one. In mode 1 an older
					// entry in this file sorts first; in mode 2 a newer one does. Equal times fall
					// through to 0.
					if(month1.getTimeInMillis() > month2.getTimeInMillis())
					{
						if(intMode == 1){
							return -1;
						}else if(intMode == 2){
							return 1;
						}
					}else if(month1.getTimeInMillis() < month2.getTimeInMillis()){
						if(intMode == 1){
							return 1;
						}else if(intMode == 2){
							return -1;
						}					
					}
    			}	
	 			
			}
			else
			{
				//檔案名稱比較
				String strCompareFileName = compareFile.getName();				
				String strFileName = file.getName();
				int intCompare = strCompareFileName.compareTo(strFileName);
				// A negative result when the other name sorts after this one makes name order
				// ascending.
				if(intCompare > 0){return -1;}
				else if(intCompare < 0){return 1;}
			}
			
		} 
		catch (Exception e) {}
				
		return 0;
	}
}
