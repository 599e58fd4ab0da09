/*
 * Builds a payment request: each setter writes its string under one fixed key in the inherited
 * json object, and getBuyerID, getOrderCurrency and getOrderNo read back the entries written by
 * the matching setters. The setters touch independent keys, so their order does not matter, and
 * any exception from put is caught and dropped.
 */
package fennonix.objs;

import com.quarera.ezpayment.login.ApiResponse;

public class _POSSDKPaymentRequest extends ApiResponse {
	
	public String getBuyerID() {
		// Returns whatever setBuyerID stored under BuyerID, read through getString.
		return getString(json,"BuyerID");
	}

	public String getOrderCurrency() {
		return getString(json,"OrderCurrency");
	}
	
	public String getOrderNo() {
		return getString(json,"OrderNo");
	}

	public void setBuyerID(String sBuyerID) {
		try{
			json.put("BuyerID",sBuyerID);
		}catch(Exception e) {}
	}

	public void setBuyerPaymentType(String sBuyerPaymentType) {
		try{
			json.put("BuyerPaymentType",sBuyerPaymentType);
		}catch(Exception e) {}
	}

	public void setBuyerTransferType(String sBuyerTransferType) {
		try{
			json.put("BuyerTransferType",sBuyerTransferType);
		}catch(Exception e) {}
	}

	public void setBuyerWallet(String sBuyerWallet) {
		try{
			json.put("BuyerWallet",sBuyerWallet);
		}catch(Exception e) {}
	}

	public void setCoupons(String sCoupons) {
		// Coupons is taken as one string; any structure inside it is up to the caller, since no
		// parsing or validation happens here.
		try{
			json.put("Coupons",sCoupons);
		}catch(Exception e) {}
	}

	public void setOrderAmount(String sOrderAmount) {
		try{
			json.put("OrderAmount",sOrderAmount);
		}catch(Exception e) {}
	}

	public void setOrderCurrency(String sOrderCurrency) {
		try{
			json.put("OrderCurrency",sOrderCurrency);
		}catch(Exception e) {}
	}

	public void setOrderDT(String sOrderDT) {
		try{
			json.put("OrderDT",sOrderDT);
		}catch(Exception e) {}
	}

	public void setOrderDesc(String sOrderDesc) {
		try{
			json.put("OrderDesc",sOrderDesc);
		}catch(Exception e) {}
	}

	public void setOrderExtraInfo(String sOrderExtraInfo) {
		try{
			json.put("OrderExtraInfo",sOrderExtraInfo);
		}catch(Exception e) {}
	}

	public void setOrderLatitude(String sOrderLatitude) {
		// Latitude and longitude are stored as text under separate keys, with no range check.
		try{
			json.put("OrderLatitude",sOrderLatitude);
		}catch(Exception e) {}
	}

	public void setOrderLongitude(String sOrderLongitude) {
		try{
			json.put("OrderLongitude",sOrderLongitude);
		}catch(Exception e) {}
	}

	public void setOrderNo(String sOrderNo) {
		try{
			json.put("OrderNo",sOrderNo);
		}catch(Exception e) {}
	}

	public void setOrderTitle(String sOrderTitle) {
		try{
			json.put("OrderTitle",sOrderTitle);
		}catch(Exception e) {}
	}

	public void setPayApproaches(String sPayApproaches) {
		// PayApproaches is stored as a single string, not as a list of POSSDKPayApproach objects.
		try{
			json.put("PayApproaches",sPayApproaches);
		}catch(Exception e) {}
	}

	public void setProductInfo(String sProductInfo) {
		try{
			json.put("ProductInfo",sProductInfo);
		}catch(Exception e) {}
	}

	public void setProductQuantity(String sProductQuantity) {
		// Quantity, like OrderAmount, is passed as text, so a value such as 3 must be given as the
		// string "3".
		try{
			json.put("ProductQuantity",sProductQuantity);
		}catch(Exception e) {}
	}
	
	public void setStoreID(String sStoreID) {
		try{
			json.put("StoreID",sStoreID);
		}catch(Exception e) {}
	}

	public void setTermID(String sTermID) {
		try{
			json.put("TermID",sTermID);
		}catch(Exception e) {}
	}

	public void setTimeout(String sTimeout) {
		try{
			json.put("Timeout",sTimeout);
		}catch(Exception e) {}
	}
}
