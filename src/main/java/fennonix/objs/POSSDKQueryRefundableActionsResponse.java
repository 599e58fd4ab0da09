/*
 * Reads the refundable-actions reply from the inherited json object as strings, including the two
 * Is...Enable flags and the RefundMin and RefundMax bounds.
 */
package fennonix.objs;

import com.quarera.ezpayment.login.ApiResponse;

public class POSSDKQueryRefundableActionsResponse extends ApiResponse {

	public String getIsCancelActionEnable() {
		// The flag comes back as text, so callers must compare the string rather than test a
		// boolean.
		return getString(json,"IsCancelActionEnable");
	}

	public String getIsRefundActionEnable() {
		return getString(json,"IsRefundActionEnable");
	}

	public String getOrderDT() {
		return getString(json,"OrderDT");
	}

	public String getOrderNo() {
		return getString(json,"OrderNo");
	}

	public String getRefundMax() {
		return getString(json,"RefundMax");
	}

	public String getRefundMin() {
		return getString(json,"RefundMin");
	}

	public String getReqParam() {
		return getString(json,"ReqParam");
	}

	public String getSessionID() {
		return getString(json,"SessionID");
	}

	
}
