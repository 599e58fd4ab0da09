/*
 * Builds a refundable-actions query that names an order by OrderNo and OrderDT, together with
 * StoreID, TermID and Timeout, writing each as a string entry in the inherited json object.
 */
package fennonix.objs;

import com.quarera.ezpayment.login.ApiResponse;

public class POSSDKQueryRefundableActionsRequest extends ApiResponse {
	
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
