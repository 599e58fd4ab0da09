/*
 * Plain JUnit checks of two Helper conversions.
 */
package com.torvavo.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;

import org.junit.Test;

/** The packed address of the settings and the centre's hex text. */
public class HelperWireTest {
	@Test
	public void packedAddressIsTwelveDigitsOfIPv4AndFiveOfPort() {
		// The first twelve digits are four three-digit octets with their leading zeros dropped,
		// and the last five are the port, so 05106 becomes 5106.
		InetSocketAddress address = Helper.getIPAddress("20300011300105106");
		assertEquals("203.0.113.1", address.getAddress().getHostAddress());
		assertEquals(5106, address.getPort());
		assertNull(Helper.getIPAddress("2030001130010510"));   // a digit short
		assertNull(Helper.getIPAddress("20300011325605106"));  // an octet over 255
		assertNull(Helper.getIPAddress("2030001130a105106"));  // not a number
		assertNull(Helper.getIPAddress(""));
	}

	@Test
	public void centreHexTextIsReadBackWithCrLf() {
		// Each hex token is one byte and the bytes are decoded as UTF-8. So d and a give CR and
		// LF, and the three bytes e6 b8 ac give one character. A bad token or a value over ff
		// empties the whole result.
		assertEquals("0\r\n", Helper.Int16toString("30 d a"));
		assertEquals("%0L1\r\n", Helper.Int16toString("25 30 4c 31 d a "));
		assertEquals("測\r\n", Helper.Int16toString("e6 b8 ac d a"));
		assertEquals("", Helper.Int16toString("25 zz d a"));
		assertEquals("", Helper.Int16toString("25 100 d a"));
	}
}
