/*
 * Wraps the platform's Base64 so encoding gives one unbroken line, and decoding turns the
 * platform's unchecked error into a checked IOException that callers must handle; decodeBytes
 * simply forwards to decode.
 */
package com.quarera.ezpayment.login;

import java.io.IOException;

import android.util.Base64;

/**
 * Base64 of the SDK, on the platform's android.util.Base64 (one line, no wrapping).
 */
final class Base64Codec {

    static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    static byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Only the message of the IllegalArgumentException carries over, not its stack trace.
            throw new IOException(e.getMessage());
        }
    }

    static byte[] decodeBytes(String text) throws IOException {
        return decode(text);
    }
}
