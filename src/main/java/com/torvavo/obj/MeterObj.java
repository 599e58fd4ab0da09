/*
 * Formats one meter reading as display strings. Elapsed milliseconds become "mm:ss", with the hour
 * count and a line break in front once a full hour is reached. The distance text is padded to at
 * least two decimal places. Money is truncated to its integer part with a "$" prefix, and speed is
 * rounded to one decimal when asked for.
 */
package com.torvavo.obj;

import java.math.BigDecimal;

public class MeterObj 
{
	String strSecs = "";
	String strDistance = "";	
	String strMoney = "";
	double speed = 0;
   	
   	public MeterObj(
   			double dSecs,
   			String strDistance,   			
   			double dMoney,
   			double dSpeed)
   	{
   		//每分鐘秒數
   		int intSec = (int)(dSecs/1000 % 60);
   		//每小時分鐘數
   		int intMin = (int)(dSecs/1000/60 % 60);
   		//每天小時數
   		int intHour = (int)(dSecs/1000/60/60 % 24);
   		
   		// Up to one second, including exactly 1000, the time shows "00:00".
   		if(dSecs > 1000)
   		{
	           String strTime = "";
	           
	           if(intHour > 0)
	           {
	        	   strTime += String.valueOf(intHour) + "\r\n";
	           }
	                      
	           String strMins = String.valueOf(intMin);
	           while(strMins.length() < 2){
	        	   strMins = "0" + strMins;
	           }
	           strTime += strMins + ":";
	           
	           String strSecs = String.valueOf(intSec);
	           while(strSecs.length() < 2){
	        	   strSecs = "0" + strSecs;
	           }
	           strTime += strSecs;
	           
	           this.strSecs = strTime;   		
	           
   		}else{    			
   			this.strSecs = "00:00";
   		}
   		
   		 // "12.3" becomes "12.30" and "12" becomes "12.00"; longer fractions are kept unchanged.
   		 String[] strArray = String.valueOf(strDistance).split("\\.");   
	     String point = "00";
	     if(strArray.length >= 2)
	     {
	    	 point = strArray[1];
	     }	     
	     
	     while(point.length() < 2)
	     {
	    	 point += "0";
	     }
	     
	     this.strDistance = strArray[0] + "." + point;
   		
		// Drops the fraction without rounding; for example, 129.9 shows "$129".
		this.strMoney = "$" + String.valueOf(dMoney).split("\\.")[0];
		
		this.speed = dSpeed;
	}
	
	public String getTime(){
		return this.strSecs;
	}
	
	public String getDistance(){
		return this.strDistance;		
	}
	
	public String getMoney(){
		return this.strMoney;
	}
	
	public String getSpeed(){
		// Zero or negative speed returns "0" with no decimal; 42.35, for example, yields "42.4".
		if(speed > 0)
		{
			String str = String.valueOf(BigDecimal.valueOf(speed).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
			return str;
		}
		return "0";
		
	}
}
