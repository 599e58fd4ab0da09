/*
 * Gives read access to the same thirteen keys as POSSDKPayApproach, from BarCode to UseCondition.
 * Each getter fetches one string from the inherited json object through getString, with no
 * conversion.
 */
package fennonix.objs;

import com.quarera.ezpayment.login.ApiResponse;

public class POSSDKPayApproache extends ApiResponse {
	
	public String getBarCode() {
		return getString(json,"BarCode");
	}

	public String getCatalog() {
		return getString(json,"Catalog");
	}

	public String getDiscount() {
		return getString(json,"Discount");
	}

	public String getDiscountType() {
		return getString(json,"DiscountType");
	}

	public String getExpireDT() {
		return getString(json,"ExpireDT");
	}

	public String getGroupID() {
		return getString(json,"GroupID");
	}

	public String getIcon() {
		return getString(json,"Icon");
	}

	public String getInfo() {
		return getString(json,"Info");
	}

	public String getMultiUse() {
		// MultiUse and MultiUseInOneGroup are separate keys and come back as strings, not
		// booleans.
		return getString(json,"MultiUse");
	}

	public String getMultiUseInOneGroup() {
		return getString(json,"MultiUseInOneGroup");
	}

	public String getPublisher() {
		return getString(json,"Publisher");
	}

	public String getTitle() {
		return getString(json,"Title");
	}

	public String getUseCondition() {
		return getString(json,"UseCondition");
	}
}
