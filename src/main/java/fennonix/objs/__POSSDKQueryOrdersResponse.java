/*
 * Reads only TotalCount from the inherited json object, returned as text rather than a number.
 */
package fennonix.objs;

import com.quarera.ezpayment.login.ApiResponse;

public class __POSSDKQueryOrdersResponse extends ApiResponse {
	
	public String getTotalCount() {
		return getString(json, "TotalCount");
	}

	
}
