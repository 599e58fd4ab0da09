/*
 * Parses a comma-separated string with an integer distance first, then up to seven integer minute
 * values kept as strings. Absent values stay empty, and non-numeric fields throw.
 */
package com.torvavo.obj;

public class DistanceCall {
	
	public double dDistance = -1;
    public String strMinsArray[] = {"","","","","","",""};
    
    public DistanceCall(String str) {    	
		
    	String[] strArray = str.split(",");
    	
    	if(strArray.length > 0)
    	{
	    	dDistance = Integer.parseInt(strArray[0]);
	    	
	    	for(int i=0; i<strMinsArray.length; i++)
	    	{
	    		if(strArray.length > i+1)
	    		{
	    			int intMins = Integer.parseInt(strArray[i+1]);
	    			// Parsing and reformatting normalises each value; for example, "07" is stored
	    			// as "7".
	    			strMinsArray[i] = String.valueOf(intMins);
	    		}
	    	}	    	
    	}
	}
}
