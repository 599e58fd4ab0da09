/*
 * Static helpers for subclasses: lenient reads of JSON values, console logging, a position-keyed
 * XOR byte transform, URL encoding, and padding to 16-byte blocks. The getters never throw. They
 * fall back across value types and end in 0 or null, so callers cannot tell a missing key from a
 * stored zero.
 */
package com.quarera.ezpayment.login;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ConfigHelper {

	/**
	 * Tries a numeric read first, then parses a string value, so both 42 and "42" give 42. If both
	 * fail it returns 0.
	 */
	protected static int getInt(final JsonObject json, final String key) {
		int result = 0;
		try {
			result = json.getInt(key);
		} catch (Exception ignore) {
			try {
				String content = json.getString(key);

				result = Integer.parseInt(content);
			} catch (Exception ignore2) {
				// fall through
			}
		}

		return result;
	}

	protected static long getLong(final JsonObject json, final String key) {
		long result = 0;
		try {
			result = json.getLong(key);
		} catch (Exception ignore) {
			try {
				String content = json.getString(key);

				result = Long.parseLong(content);
			} catch (Exception ignore2) {
				// fall through
			}
		}

		return result;
	}

	public static void debug(String message) {
		System.out.println("[test]" + message);
	}

	public static void logError(String message) {
		System.err.println("[test.error]" + message);
	}

	protected static String xorBytes(byte[] data) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			byte x = data[i];

			// The mask is 8*i. Only the low 8 bits survive the byte cast, so the mask cycles every
			// 32 positions: i=2 gives 0x10, and i=32 gives 0x00 again.
			byte y = (byte) (x ^ (0x08 * i));
			result[i] = y;
		}

		// The bytes become a String in the platform default charset.
		return (new String(result));
	}

	/**
	 * Tries the types in order: string, double, int, then long. A whole double such as 3.0 is
	 * rendered as "3", while 2.5 stays "2.5". Null means no type fit.
	 */
	protected static String getString(final JsonObject json, final String key) {
		String result;

		try {
			result = json.getString(key);

		} catch (Exception ignore) {
			try {
				double d = json.getDouble(key);

				if (d == Math.floor(d) && !Double.isInfinite(d)) {
					result = Integer.toString((int) d);
				} else {
					result = Double.toString(d);
				}

			} catch (Exception ignore1) {
				try {
					int i = json.getInt(key);
					result = Integer.toString(i);

				} catch (Exception ignore2) {
					try {
						long l = json.getLong(key);
						result = Long.toString(l);

					} catch (Exception ignore3) {
						result = null;
					}
				}
			}

		}

		return result;

	}

	protected static String urlEncode(String input) {
		String result = input;

		try {
			result = URLEncoder.encode(input, "UTF-8");
		
			// encode spaces as "%20" instead of "+"
			result = result.replace("+", "%20");
		
		} catch (UnsupportedEncodingException e) {
			// shouldn't really happen
		}
		
		return result;
		
	}

	/**
	 * Pads the string with NUL characters up to the next multiple of 16 bytes.
	 */
	protected static String padToBlock(String input) {
		int size = input.getBytes().length;
		// This always adds at least one NUL. For example, 20 bytes gets 12 and ends at 32, and an
		// exact 16 gets a full 16 more and also ends at 32.
		int padSize = 16 - (size % 16);
		String result = input;

		for (int i = 0; i < padSize; i++) {
			result = result + '\0';
		}

		return result;
	}

}
