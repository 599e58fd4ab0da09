/*
 * Builds a payment request whose PayApproaches field is one string of barcode@catalog entries
 * joined by "|", extended by one entry per call.
 */
package taldanor.objs;

import com.quarera.ezpayment.core.EZPaymentExceptions;

import fennonix.objs.POSSDKPayApproach;
import fennonix.objs._POSSDKPaymentRequest;

public class POSSDKPaymentRequest extends _POSSDKPaymentRequest {
/**
 * Appends the approach as "barcode@catalog" to the
 * "|"-separated PayApproaches value.
 * @param payapp_new
 * @throws EZPExceptionDataPrepareFailed
 */
	public void addPayApproache(POSSDKPayApproach payapp_new)
    throws EZPaymentExceptions.EZPExceptionDataPrepareFailed {
	try {
		String payapps = getString(this.json,"PayApproaches");
		payapps = (payapps == null) ? (""): payapps;
		// A "|" is added only when the prior value is longer than one character, so "" gives "X@Y"
		// and "A@B" gives "A@B|X@Y".
		payapps = (payapps.length() > 1 ) ? (payapps +"|"): payapps;
		
		String payapp_item = payapp_new.getBarCode() + "@" + payapp_new.getCatalog();
		payapp_item = payapps + payapp_item;
		
		this.json.put("PayApproaches",payapp_item);
		
	}catch(Exception e){
		// Any failure here, such as a null approach, is reported as this exception.
		throw new EZPaymentExceptions.EZPExceptionDataPrepareFailed("PayApproches failed");
	}
	}

}
