/*
 * Reads the forex reply fields ExchangeAmount, ExchangeRate and ReqParam, each as an unconverted
 * string from the inherited json object.
 */
package fennonix.objs;

import com.quarera.ezpayment.login.ApiResponse;

public class POSSDKQueryForexResponse extends ApiResponse {

	public String getExchangeAmount() {
		return getString(json, "ExchangeAmount");
	}

	public String getExchangeRate() {	
		return getString(json, "ExchangeRate");
	}

	public String getReqParam() {
		return getString(json, "ReqParam");
	}

	
}
