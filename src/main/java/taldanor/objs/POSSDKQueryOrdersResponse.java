/*
 * Turns the Orders JSON array into POSSDKQueryResponse objects, kept in the public array field
 * after the first call.
 */
package taldanor.objs;

import com.quarera.ezpayment.login.JsonArray;

import fennonix.objs.POSSDKQueryResponse;
import fennonix.objs.__POSSDKQueryOrdersResponse;

import java.util.ArrayList;

public class POSSDKQueryOrdersResponse extends __POSSDKQueryOrdersResponse {
	public ArrayList array = new ArrayList();

	public ArrayList getOrders() {
	// Parsing runs only while the list is empty, so later changes to json are not seen.
	if( array.size() <= 0){
		JsonArray orders = json.getArray("Orders");
	    for (int i = 0; i < orders.items.size(); i++) {
	    	POSSDKQueryResponse pr = new POSSDKQueryResponse();
	    	pr.json = orders.getObject(i);
	    	array.add(pr);
	    }		
	}
	    return array;
	}
}
