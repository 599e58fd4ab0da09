/*
 * Reads the login reply fields, among them AESKey, AESKeyExpireDT and SessionID, as unconverted
 * strings from the inherited json object, each getter passing one fixed key to getString.
 */
package fennonix.objs;

import com.quarera.ezpayment.login.ApiResponse;

public class POSSDKLoginResponse extends ApiResponse {

	public String getAESKey() {
		return getString(json, "AESKey");
	}

	public String getAESKeyExpireDT() {
		return getString(json, "AESKeyExpireDT");
	}

	public String getCurrentBankPKeyVersion() {
		return getString(json, "CurrentBankPKeyVersion");
	}

	public String getReqBankPKeyVersion() {
		return getString(json, "ReqBankPKeyVersion");
	}

	public String getSessionID() {
		return getString(json, "SessionID");
	}
}
