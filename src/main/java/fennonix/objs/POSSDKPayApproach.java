/*
 * Gives read-only access to one pay approach as thirteen string fields held in the inherited json
 * object. Every getter passes a fixed key to getString and returns the result unconverted, so
 * Discount and ExpireDT, for example, must be parsed by the caller.
 */
package fennonix.objs;

import com.quarera.ezpayment.login.ApiResponse;

public class POSSDKPayApproach extends ApiResponse {
	
	public String getBarCode() {
		return getString(json,"BarCode");
	}

	public String getCatalog() {
		return getString(json,"Catalog");
	}

	public String getDiscount() {
		// Returned as text; how the value is meant depends on DiscountType, which is read
		// separately.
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
