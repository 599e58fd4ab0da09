/*
 * Builds an order list query by writing string entries into the inherited json object under fixed
 * keys: a BeginDT to EndDT range, PageSize and RowIndex, plus StoreID, TermID and Timeout.
 */
package taldanor.objs;

import com.quarera.ezpayment.login.ApiResponse;

public class POSSDKQueryOrdersRequest extends ApiResponse {
	
	public void setBeginDT(String sBeginDT) {
		try{
			json.put("BeginDT",sBeginDT);
		}catch(Exception e) {}
	}

	public void setEndDT(String sEndDT) {
		try{
			json.put("EndDT",sEndDT);
		}catch(Exception e)  {}
	}

	public void setPageSize(String sPageSize) {
		// PageSize and RowIndex are stored as text without bounds checks.
		try{
			json.put("PageSize",sPageSize);
		}catch(Exception e)  {}
	}

	public void setRowIndex(String sRowIndex) {
		try{
			json.put("RowIndex",sRowIndex);
		}catch(Exception e)  {}
	}

	public void setStoreID(String sStoreID) {
		try{
			json.put("StoreID",sStoreID);
		}catch(Exception e) {}
	}

	public void setTermID(String sTermID) {
		try{
			json.put("TermID",sTermID);
		}catch(Exception e)  {}
	}
	
	public void setTimeout(String sTimeout) {
		try{
			json.put("Timeout",sTimeout);
		}catch(Exception e)  {}
	}
}
