/*
 * Builds an order query by writing OrderNo, OrderDT, StoreID, TermID and Timeout as string entries
 * in the inherited json object; getStoreID reads the StoreID value back from that same object.
 */
package fennonix.objs;

import com.quarera.ezpayment.login.ApiResponse;

public class POSSDKQueryRequest extends ApiResponse {

	public String getStoreID() {
		return getString(json, "StoreID");
	}

	public void setOrderDT(String sOrderDT) {
		// Any exception from put is caught and ignored.
		try {
			json.put("OrderDT", sOrderDT);
		} catch (Exception e) {
		}
	}

	public void setOrderNo(String sOrderNo) {
		try {
			json.put("OrderNo", sOrderNo);
		} catch (Exception e) {
		}
	}

	public void setStoreID(String sStoreID) {
		try {
			json.put("StoreID", sStoreID);
		} catch (Exception e) {
		}
	}

	public void setTermID(String sTermID) {
		try {
			json.put("TermID", sTermID);
		} catch (Exception e) {
		}
	}

	public void setTimeout(String sTimeout) {
		try {
			json.put("Timeout", sTimeout);
		} catch (Exception e) {
		}
	}
}
