/*
 * Exposes the fields of a cancel reply as strings, each getter reading one fixed key from the
 * inherited json object through the inherited getString helper. No getter converts a value, so
 * dates and order numbers arrive as the raw text held under these keys.
 */
package fennonix.objs;

import com.quarera.ezpayment.login.ApiResponse;

public class POSSDKCancelResponse extends ApiResponse {

	public String getBankCancelOrderDT() {
		return getString(json, "BankCancelOrderDT");
	}

	public String getBankCancelOrderNo() {
		return getString(json, "BankCancelOrderNo");
	}

	public String getBankOrderNo() {
		return getString(json, "BankOrderNo");
	}

	public String getOrderDT() {
		return getString(json, "OrderDT");
	}

	public String getOrderNo() {
		return getString(json, "OrderNo");
	}

	public String getReqParam() {
		return getString(json, "ReqParam");
	}

	public String getWalletCancelOrderDT() {
		return getString(json, "WalletCancelOrderDT");
	}

	public String getWalletCancelOrderNo() {
		return getString(json, "WalletCancelOrderNo");
	}

	public String getWalletOrderNo() {
		return getString(json, "WalletOrderNo");
	}
	
}
