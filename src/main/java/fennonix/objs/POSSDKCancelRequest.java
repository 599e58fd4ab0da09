/*
 * Collects the fields of a cancel request as string entries in the json object inherited from
 * ApiResponse; each setter writes one fixed key, so the setters may be called in any order.
 */
package fennonix.objs;

import com.quarera.ezpayment.login.ApiResponse;

public class POSSDKCancelRequest extends ApiResponse {
	
	public String getStoreID() {
		// Reads back the same StoreID key that setStoreID writes.
		return getString(json,"StoreID");
	}

	public void setCancelOrderDT(String sCancelOrderDT) {
		try{
			json.put("CancelOrderDT",sCancelOrderDT);
		}catch(Exception e) {}
	}

	public void setOrderDT(String sOrderDT) {
		try{
			json.put("OrderDT",sOrderDT);
		}catch(Exception e) {}
	}

	public void setOrderNo(String sOrderNo) {
		try{
			json.put("OrderNo",sOrderNo);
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
