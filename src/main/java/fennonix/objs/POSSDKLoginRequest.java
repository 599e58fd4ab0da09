/*
 * Gathers the SDKUser, SDKPWD, SDKPKey, StoreID and TermID login fields as string entries in the
 * inherited json object, one fixed key per setter.
 */
package fennonix.objs;

import com.quarera.ezpayment.login.ApiResponse;

public class POSSDKLoginRequest extends ApiResponse {
	
	public void setSDKPKey(String sSDKPKey) {
		// Any exception raised by put is caught and dropped, so the caller is never told that a
		// write failed.
		try{
			json.put("SDKPKey",sSDKPKey);
		}catch(Exception e) {}
	}
	
	public void setSDKPWD(String sSDKPWD) {
		try{
			json.put("SDKPWD",sSDKPWD);
		}catch(Exception e) {}
	}
	
	public void setSDKUser(String sSDKUser) {
		try{
			json.put("SDKUser",sSDKUser);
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
}
