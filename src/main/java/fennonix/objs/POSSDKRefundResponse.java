/*
 * Reads a refund reply as unconverted strings, taken by fixed keys from the inherited json object
 * through getString. The reply carries the requested RefundOrderAmount alongside
 * RealRefundOrderAmount, RealBankRefundAmount and RealWalletRefundAmount, plus bank and wallet
 * order numbers and dates. Nothing here relates these values to one another.
 */
package fennonix.objs;

import com.quarera.ezpayment.login.ApiResponse;

public class POSSDKRefundResponse extends ApiResponse {
	
	public String getBankCurrency() {
		return getString(json,"BankCurrency");
	}

	public String getBankRefundOrderDT() {
		return getString(json,"BankRefundOrderDT");
	}

	public String getBankRefundOrderNo() {
		return getString(json,"BankRefundOrderNo");
	}

	public String getBuyerWalletBalance() {
		return getString(json,"BuyerWalletBalance");
	}

	public String getBuyerWalletLoginID() {
		return getString(json,"BuyerWalletLoginID");
	}

	public String getBuyerWalletUserID() {
		return getString(json,"BuyerWalletUserID");
	}

	public String getOrderDT() {
		return getString(json,"OrderDT");
	}

	public String getOrderNo() {
		return getString(json,"OrderNo");
	}

	public String getRealBankRefundAmount() {
		// Each Real... amount is its own key; this class neither sums them nor compares them with
		// RefundOrderAmount.
		return getString(json,"RealBankRefundAmount");
	}

	public String getRealRefundOrderAmount() {
		return getString(json,"RealRefundOrderAmount");
	}

	public String getRealWalletRefundAmount() {
		return getString(json,"RealWalletRefundAmount");
	}

	public String getRefundOrderAmount() {
		return getString(json,"RefundOrderAmount");
	}

	public String getRefundOrderCurrency() {
		return getString(json,"RefundOrderCurrency");
	}

	public String getReqParam() {
		return getString(json,"ReqParam");
	}

	public String getStore2BankRefundExRate() {
		// Store2BankRefundExRate is text, so converting an amount with it requires parsing the
		// string first.
		return getString(json,"Store2BankRefundExRate");
	}

	public String getWalletCurrency() {
		return getString(json,"WalletCurrency");
	}

	public String getWalletOrderNo() {
		return getString(json,"WalletOrderNo");
	}

	public String getWalletRefundExAmount() {
		// WalletRefundExAmount is a key separate from RealWalletRefundAmount.
		return getString(json,"WalletRefundExAmount");
	}

	public String getWalletRefundOrderDT() {
		return getString(json,"WalletRefundOrderDT");
	}
	
	
}
