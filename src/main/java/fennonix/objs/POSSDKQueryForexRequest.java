/*
 * Builds a forex query by storing Amount, Currency, StoreID, TermID and Timeout as string entries
 * in the inherited json object.
 */
package fennonix.objs;

import com.quarera.ezpayment.login.ApiResponse;

public class POSSDKQueryForexRequest extends ApiResponse {
	
	public void setAmount(String sAmount) {
		// Amount is stored as given text, so the caller chooses its format; exceptions from put
		// are swallowed.
		try{
			json.put("Amount",sAmount);
		}catch(Exception e) {}
	}
	
	public void setCurrency(String sCurrency) {
		try{
			json.put("Currency",sCurrency);
		}catch(Exception e) {}
	}
	
	public void setStoreID(String sStoreID) {
		try{
			json.put("StoreID",sStoreID);
		}catch(Exception e) {}
	}
	
	public void setTermID(String sTermID) {
		try{
			json.put("TermID",sTermID);
		}catch(Exception e) {}
	}
	
	public void setTimeout(String sTimeout) {
		try{
			json.put("Timeout",sTimeout);
		}catch(Exception e) {}
	}
}
