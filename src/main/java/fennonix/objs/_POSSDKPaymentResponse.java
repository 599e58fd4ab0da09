/*
 * Reads a payment reply: every getter returns the raw string stored under one fixed key in the
 * inherited json object, via getString. The reply repeats order fields such as OrderNo,
 * OrderAmount and Coupons and adds bank, wallet and session values. No field is parsed, so
 * amounts, rates and dates reach the caller as text.
 */
package fennonix.objs;

import com.quarera.ezpayment.login.ApiResponse;

public class _POSSDKPaymentResponse extends ApiResponse {
	
	public String getBankCurrency() {
		return getString(json,"BankCurrency");
	}

	public String getBankOrderDT() {
		return getString(json,"BankOrderDT");
	}

	public String getBankOrderNo() {
		return getString(json,"BankOrderNo");
	}

	public String getBuyerID() {
		return getString(json,"BuyerID");
	}

	public String getBuyerWallet() {
		return getString(json,"BuyerWallet");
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

	public String getCoupons() {
		return getString(json,"Coupons");
	}

	public String getMemo() {
		return getString(json,"Memo");
	}

	public String getOrderAmount() {
		return getString(json,"OrderAmount");
	}

	public String getOrderCurrency() {
		return getString(json,"OrderCurrency");
	}

	public String getOrderDT() {
		return getString(json,"OrderDT");
	}

	public String getOrderExtraInfo() {
		return getString(json,"OrderExtraInfo");
	}

	public String getOrderNo() {
		return getString(json,"OrderNo");
	}

	public String getRealOrderAmount() {
		// RealOrderAmount and RealWalletAmount are keys separate from OrderAmount; no relation
		// between them is computed here.
		return getString(json,"RealOrderAmount");
	}

	public String getRealWalletAmount() {
		return getString(json,"RealWalletAmount");
	}

	public String getReceiptDesc() {
		return getString(json,"ReceiptDesc");
	}

	public String getReqParam() {
		return getString(json,"ReqParam");
	}

	public String getSessionID() {
		// SessionID is read from this reply alone; nothing in this class links it to the SessionID
		// of POSSDKLoginResponse.
		return getString(json,"SessionID");
	}

	public String getStore2BankExRate() {
		return getString(json,"Store2BankExRate");
	}

	public String getWalletCurrency() {
		return getString(json,"WalletCurrency");
	}

	public String getWalletOrderDT() {
		return getString(json,"WalletOrderDT");
	}

	public String getWalletOrderNo() {
		return getString(json,"WalletOrderNo");
	}
}
