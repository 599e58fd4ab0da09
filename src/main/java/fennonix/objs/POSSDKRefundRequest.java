/*
 * Builds a refund request by writing ten string entries into the inherited json object, one fixed
 * key per setter, so the setters may run in any order. The Order keys and the RefundOrder keys are
 * separate entries, and OrderTermID and SendDataTermID are two distinct keys.
 */
package fennonix.objs;

import com.quarera.ezpayment.login.ApiResponse;

public class POSSDKRefundRequest extends ApiResponse {
	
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

	public void setOrderTermID(String sOrderTermID) {
		try{
			json.put("OrderTermID",sOrderTermID);
		}catch(Exception e) {}
	}

	public void setRefundOrderAmount(String sRefundOrderAmount) {
		// The amount is stored as given text with no format or range check, and an exception from
		// put is swallowed.
		try{
			json.put("RefundOrderAmount",sRefundOrderAmount);
		}catch(Exception e) {}
	}

	public void setRefundOrderDT(String sRefundOrderDT) {
		try{
			json.put("RefundOrderDT",sRefundOrderDT);
		}catch(Exception e) {}
	}

	public void setRefundOrderNo(String sRefundOrderNo) {
		try{
			json.put("RefundOrderNo",sRefundOrderNo);
		}catch(Exception e) {}
	}

	public void setRefundReason(String sRefundReason) {
		try{
			json.put("RefundReason",sRefundReason);
		}catch(Exception e) {}
	}

	public void setSendDataTermID(String sSendDataTermID) {
		try{
			json.put("SendDataTermID",sSendDataTermID);
		}catch(Exception e) {}
	}

	public void setStoreID(String sStoreID) {
		try{
			json.put("StoreID",sStoreID);
		}catch(Exception e) {}
	}

	public void setTimeout(String sTimeout) {
		try{
			json.put("Timeout",sTimeout);
		}catch(Exception e) {}
	}
	
}
