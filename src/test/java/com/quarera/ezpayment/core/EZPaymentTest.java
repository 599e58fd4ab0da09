/*
 * Robolectric test that builds PayApproaches on a payment request and reads them back from a
 * response, checking both the "barcode@catalog" joining and that the response reads only a JSON
 * array.
 */
package com.quarera.ezpayment.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.quarera.ezpayment.login.JsonObject;

import fennonix.objs.POSSDKPayApproach;
import taldanor.objs.POSSDKPaymentRequest;
import taldanor.objs.POSSDKPaymentResponse;

@RunWith(RobolectricTestRunner.class)
public class EZPaymentTest {

	private POSSDKPayApproach approach(String barCode, String catalog) {
		POSSDKPayApproach pa = new POSSDKPayApproach();
		// The approach's JSON is built from text, so barcode and catalog must not contain quotes.
		pa.json = new JsonObject("{\"BarCode\":\"" + barCode + "\",\"Catalog\":\"" + catalog + "\"}");
		return pa;
	}

	@Test
	public void payApproachesAreJoinedAndSplitItemByItem() throws Exception {
		POSSDKPaymentRequest req = new POSSDKPaymentRequest();
		req.addPayApproache(approach("A", "1"));
		req.addPayApproache(approach("B", "2"));
		assertEquals("A@1|B@2", req.json.getString("PayApproaches"));
		try {
			// A null approach must throw EZPExceptionDataPrepareFailed and leave the stored value
			// unchanged, since the failure comes before put.
			req.addPayApproache(null);
			fail("a null approach was added");
		} catch (EZPaymentExceptions.EZPExceptionDataPrepareFailed e) {
			assertEquals("A@1|B@2", req.json.getString("PayApproaches"));
		}

		POSSDKPaymentResponse resp = new POSSDKPaymentResponse();
		resp.json = new JsonObject("{\"PayApproaches\":[{\"BarCode\":\"A\",\"Catalog\":\"1\"},"
				+ "{\"BarCode\":\"B\",\"Catalog\":\"2\"}]}");
		ArrayList list = resp.getPayApproaches();
		assertEquals(2, list.size());
		assertEquals("A", ((POSSDKPayApproach) list.get(0)).getBarCode());
		assertEquals("2", ((POSSDKPayApproach) list.get(1)).getCatalog());
		// The request's "|"-joined string is not an array, so getArray fails and the list stays
		// empty.
		resp.json = new JsonObject("{\"PayApproaches\":\"A@1|B@2\"}");
		assertEquals(0, resp.getPayApproaches().size());
	}
}
