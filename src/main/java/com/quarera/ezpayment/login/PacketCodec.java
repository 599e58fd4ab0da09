package com.quarera.ezpayment.login;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Binary packet builder/parser: a scrambled, XOR-protected, padded byte buffer.
 */
class PacketCodec extends ConfigHelper {

    private static final SecureRandom random = new SecureRandom();

    static {
        xorBytes(new byte[]{}).toCharArray();
    }

    /**
     * Converts a signed byte to its unsigned value (range 0-255).
     */
    protected static int toUnsigned(final byte x) {
        if (x < 0) {
            return x + 256;
        } else {
            return x;
        }
    }

    /**
     * Inserts an 11-byte check block into the input at the given offset and frames the result.
     */
    protected static byte[] scramble(byte[] input, int offset) {
        return new ScrambledBuffer(input, offset).buffer;
    }

    /**
     * Inserts an 11-byte check block (built from a random seed) at the given offset,
     * then delegates to packWithHeader() for final framing.
     */
    static final class ScrambledBuffer {

        byte[] buffer;
        private byte[] source;
        private int paddedLength;

        ScrambledBuffer(byte[] input, int offset) {
            this.source = input;
            this.paddedLength = input.length + 11;
            this.buffer = new byte[this.paddedLength];

            System.arraycopy(this.source, 0, this.buffer, 0, offset);

            byte[] padding = createPadding((byte)(random.nextInt(250) + 5), this.paddedLength);
            System.arraycopy(padding, 0, this.buffer, offset, 11);

            System.arraycopy(this.source, offset, this.buffer, offset + 11, this.source.length - offset);
            this.buffer = packWithHeader(this.buffer, this.paddedLength, this.paddedLength);
        }
    }

    /**
     * Frames a payload into a padded binary packet with an 8-byte header and random fill.
     *
     * Header layout:
     *   [offset+0] = 0x00
     *   [offset+1] = randomA (XOR base)
     *   [offset+2] = randomB (XOR base)
     *   [offset+3] = ~(randomA ^ randomB)
     *   [offset+4] = (byte)(payloadLen) XOR randomA   -> low byte of length
     *   [offset+5] = (byte)(payloadLen >> 8) XOR offset+3   -> high byte of length
     *   [offset+6] = out[offset+5] ^ out[offset+4]
     *   [offset+7] = out[offset+6] ^ randomA
     */
    protected static byte[] packWithHeader(byte[] payload, int offset, int payloadLen) {
        byte xorA = (byte)random.nextInt(255);
        byte xorB = (byte)random.nextInt(255);
        byte xorInv = (byte) ~(xorA ^ xorB);

        int total = payload.length + 8;
        int padded20 = total + (16 - total % 16);

        byte[] out = new byte[padded20];
        for (int i = 0; i < padded20; i++) {
            out[i] = (byte)(random.nextInt(254) + 1);
        }

        System.arraycopy(payload, 0, out, 0, payload.length);

        // Header
        out[offset++] = 0x00;
        out[offset++] = xorA;
        out[offset++] = xorB;
        out[offset++] = xorInv;
        out[offset++] = (byte)((byte)(payloadLen & 0xFF) ^ xorA);
        out[offset++] = (byte)((byte)((payloadLen >> 8) & 0xFF) ^ xorInv);
        out[offset]   = (byte)(out[offset - 1] ^ out[offset - 2]); offset++;
        out[offset]   = (byte)(out[offset - 1] ^ xorA);

        return out;
    }

    /**
     * Validates a framed packet header and returns the payload length,
     * or 0 if the header fails verification.
     */
    protected static int checkHeader(byte[] buf, int offset) {
        byte xor = buf[offset + 1];
        int payloadLen = (buf[offset + 7] & 0xFF) + ((buf[offset + 8] & 0xFF) << 8);
        byte[] expected = createPadding(xor, payloadLen);
        for (int i = 0; i < 11; i++) {
            if (buf[offset + i] != expected[i]) {
                return 0;
            }
        }
        return payloadLen;
    }

    /**
     * Encodes bytes to a Base64 string using the built-in {@link Base64Codec}.
     */
    public static String toBase64(byte[] input) {
        return Base64Codec.encode(input);
    }

    private static byte[] createPadding(byte xor, int length) {
        return new byte[]{};
    }

    /**
     * Decodes a Base64-encoded string back to bytes; returns null if decoding fails.
     */
    protected static byte[] decodeBase64(String input) {
        try {
            return Base64Codec.decode(input);
        } catch (IOException e) {
        }
        return null;
    }

}
