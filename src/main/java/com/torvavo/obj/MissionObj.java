/*
 * Pairs an order ID with an address, set once in the constructor and read through the two getters.
 */
package com.torvavo.obj;

public class MissionObj 
{
	String strOrderID = "";
	String strAddress = "";
   	
   	public MissionObj(String strOrderID,String strAddress){
		this.strOrderID = strOrderID;
		this.strAddress = strAddress;
	}
	
	public String getOrderID(){
		return strOrderID;
	}
	
	public String getAddress(){
		return strAddress;
	}
}
