/*
 * Reads a payment response: each element of the PayApproaches JSON array becomes a
 * POSSDKPayApproach, and the payment counts as two-step only when the status is "C".
 */
package taldanor.objs;

import com.quarera.ezpayment.login.JsonArray;
import com.quarera.ezpayment.login.JsonObject;

import fennonix.objs.POSSDKPayApproach;
import fennonix.objs._POSSDKPaymentResponse;

import java.util.ArrayList;

public class POSSDKPaymentResponse extends _POSSDKPaymentResponse {
	/**
	 * A new list is built on each call.
	 */
	public  ArrayList getPayApproaches(){
		ArrayList array = new ArrayList();
		try {
		JsonArray paya = this.json.getArray("PayApproaches");
		for(int i = 0; i < paya.items.size(); i++ ){
				JsonObject jsonObj = paya.getObject(i);	
				POSSDKPayApproach pa = new POSSDKPayApproach();
				pa.json = jsonObj;
				array.add(pa);
			}			
		}catch(Exception e){
			// missing or malformed PayApproaches yields what was read so far
		}
		return array;
	}
	public boolean isTwoStep(){
		String status = this.getStatus();
		if( status == null ) return false;
		// Any other status, including a lowercase "c", gives false.
		if( "C".equals(status) )
			return true;
		return false;
	}

}
