/*
 * Reads an order query reply: every getter returns one string from the inherited json object,
 * looked up by a fixed key through getString. The fields cover the order itself, the bank side,
 * the buyer's wallet and the StoreAppropration entries. None is parsed or checked here, so
 * amounts, rates and dates arrive as text for the caller to convert.
 */
package fennonix.objs;

import com.quarera.ezpayment.login.ApiResponse;

public class POSSDKQueryResponse extends ApiResponse{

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

	public String getBuyerPaymentType() {
		return getString(json,"BuyerPaymentType");
	}

	public String getBuyerTransferType() {
		return getString(json,"BuyerTransferType");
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

	public String getOrderAmount() {
		// OrderAmount, RealOrderAmount and RefundOrderAmount are three separate keys; this class
		// does no arithmetic between them.
		return getString(json,"OrderAmount");
	}

	public String getOrderCurrency() {
		return getString(json,"OrderCurrency");
	}

	public String getOrderDT() {
		return getString(json,"OrderDT");
	}

	public String getOrderDesc() {
		return getString(json,"OrderDesc");
	}

	public String getOrderFaileCode() {
		// Lookups match the key text exactly, so this reads OrderFaileCode, and OrderFaileDesc
		// below, as spelled.
		return getString(json,"OrderFaileCode");
	}

	public String getOrderFaileDesc() {
		return getString(json,"OrderFaileDesc");
	}

	public String getOrderNo() {
		return getString(json,"OrderNo");
	}

	public String getOrderStatus() {
		return getString(json,"OrderStatus");
	}

	public String getOrderTitle() {
		return getString(json,"OrderTitle");
	}

	public String getRealOrderAmount() {
		return getString(json,"RealOrderAmount");
	}

	public String getRealWalletAmount() {
		return getString(json,"RealWalletAmount");
	}

	public String getRefundOrderAmount() {
		return getString(json,"RefundOrderAmount");
	}

	public String getReqParam() {
		return getString(json,"ReqParam");
	}

	public String getStore2BankExRate() {
		// Store2BankExRate and Store2WalletExRate are separate keys and return text, so any rate
		// calculation needs parsing first.
		return getString(json,"Store2BankExRate");
	}

	public String getStore2WalletExRate() {
		return getString(json,"Store2WalletExRate");
	}

	public String getStoreApproprationDT() {
		return getString(json,"StoreApproprationDT");
	}

	public String getStoreApproprationNo() {
		return getString(json,"StoreApproprationNo");
	}

	public String getStoreApproprationStatus() {
		// This status comes back as a raw string, as OrderStatus does.
		return getString(json,"StoreApproprationStatus");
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

	public String getWalletWithdarwDT() {
		// Read under the key WalletWithdarwDT exactly as written.
		return getString(json,"WalletWithdarwDT");
	}	
}
