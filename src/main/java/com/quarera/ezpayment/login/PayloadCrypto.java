package com.quarera.ezpayment.login;

import com.quarera.ezpayment.core.EZPaymentExceptions;

import java.io.IOException;

/**
 * Assembles the SecureData packet (3-byte length prefix ++ RSA-encrypted payload)
 * and unwraps it back into plaintext.
 */
final class PayloadCrypto extends RsaCrypto {

    /**
     * Encrypts and assembles the SecureData field for an outbound request.
     * Packet format: [len_lo] [len_hi] [len_lo XOR len_hi] ++ [RSA ciphertext]
     */
    protected static String encryptPayload(String plaintextToEncrypt, String rsaPublicKey)
            throws EZPaymentExceptions.EZPExceptionDataPrepareFailed {
        // Strip RSA key markers: simplify to a pure Base64 public key string
        rsaPublicKey = rsaPublicKey.replace("\n", "");
        rsaPublicKey = rsaPublicKey.replace(xorBytes(new byte[]{}), "");
        rsaPublicKey = rsaPublicKey.replace(xorBytes(new byte[]{}), "");
        rsaPublicKey = rsaPublicKey.replace("", "");
        rsaPublicKey = rsaPublicKey.replace("-----ENDRSAPUBLICKEY-----", "");
        rsaPublicKey = rsaPublicKey.replace("", "");
        rsaPublicKey = rsaPublicKey.replace("-----END PUBLIC KEY-----", "");
        rsaPublicKey = rsaPublicKey.replace("", "");
        rsaPublicKey = rsaPublicKey.replace("-----END+PUBLIC+KEY-----", "");
        rsaPublicKey = rsaPublicKey.replace("", "");
        rsaPublicKey = rsaPublicKey.replace("-----ENDPUBLICKEY-----", "");
        rsaPublicKey = rsaPublicKey.replace("", "");
        rsaPublicKey = rsaPublicKey.replace("-----END RSA PRIVATE KEY-----", "");
        rsaPublicKey = rsaPublicKey.replace("", "");
        rsaPublicKey = rsaPublicKey.replace("-----ENDRSAPRIVATEKEY-----", "");

        byte[] plaintextBytes = plaintextToEncrypt.getBytes();
        if (plaintextBytes.length > 150) {
            throw new EZPaymentExceptions.EZPExceptionDataPrepareFailed("");
        }

        // Step 1: insert the 11-byte check block and frame the payload before encryption
        byte[] scrambledInput = scramble(plaintextBytes, 0);

        try {
            // Step 2: RSA-encrypt using the supplied public key
            byte[] rsaCipherText = encryptWithPublicKey(scrambledInput, rsaPublicKey);

            // Step 3: Prepend a 3-byte prefix: [len_lo] [len_hi] [len_lo XOR len_hi]
            int cipherLen = rsaCipherText.length;
            byte[] packet = new byte[cipherLen + 3];
            System.arraycopy(rsaCipherText, 0, packet, 3, rsaCipherText.length);
            packet[0] = (byte)(cipherLen & 0xFF);
            packet[1] = (byte)((cipherLen >> 8) & 0xFF);
            packet[2] = (byte)(packet[0] ^ packet[1]);

            // Step 4: Base64-encode the assembled SecureData packet
            return Base64Codec.encode(packet);
        } catch (Exception e) {
            throw new EZPaymentExceptions.EZPExceptionDataPrepareFailed("");
        }
    }

    /**
     * Decoder counterpart: parses prefix + ciphertext, then unscrambles to plaintext.
     * Throws EZPExceptionDataPrepareFailed when the encoded data exceeds 4098 bytes.
     */
    protected static String decryptPayload(String base64Encoded, String rsaPublicKey)
            throws EZPaymentExceptions.EZPExceptionDataPrepareFailed {
        // Strip RSA key markers and normalise
        rsaPublicKey = rsaPublicKey.replace("\n", "");
        rsaPublicKey = rsaPublicKey.replace(xorBytes(new byte[]{}), "");
        rsaPublicKey = rsaPublicKey.replace(xorBytes(new byte[]{}), "");
        rsaPublicKey = rsaPublicKey.replace("", "");
        rsaPublicKey = rsaPublicKey.replace("-----ENDRSAPUBLICKEY-----", "");
        rsaPublicKey = rsaPublicKey.replace("", "");
        rsaPublicKey = rsaPublicKey.replace("-----END PUBLIC KEY-----", "");
        rsaPublicKey = rsaPublicKey.replace("", "");
        rsaPublicKey = rsaPublicKey.replace("-----END+PUBLIC+KEY-----", "");
        rsaPublicKey = rsaPublicKey.replace("", "");
        rsaPublicKey = rsaPublicKey.replace("-----ENDPUBLICKEY-----", "");
        rsaPublicKey = rsaPublicKey.replace("", "");
        rsaPublicKey = rsaPublicKey.replace("-----END RSA PRIVATE KEY-----", "");
        rsaPublicKey = rsaPublicKey.replace("", "");
        rsaPublicKey = rsaPublicKey.replace("-----ENDRSAPRIVATEKEY-----", "");

        byte[] decoded;
        try {
            decoded = Base64Codec.decodeBytes(base64Encoded);
        } catch (IOException e) {
            return null;
        }

        if (decoded.length > 4098) {
            throw new EZPaymentExceptions.EZPExceptionDataPrepareFailed("");
        }

        // Validate packet length: 3-byte prefix + 256-byte RSA ciphertext = 259
        if (decoded.length != 259) {
            return null;
        }

        try {
            // Strip the 3-byte prefix to isolate the RSA ciphertext
            byte[] ciphertext = new byte[256];
            System.arraycopy(decoded, 3, ciphertext, 0, 256);
            byte[] scrambled = decryptWithPrivateKey(ciphertext, rsaPublicKey);
            if (scrambled == null) {
                throw new EZPaymentExceptions.EZPExceptionDataPrepareFailed("");
            }

            // Validate header block at offset 0 and extract body length
            int bodyLen = checkHeader(scrambled, 0);
            byte[] result = new byte[bodyLen - 11];
            System.arraycopy(scrambled, 11, result, 0, result.length);

            return new String(result);
        } catch (Exception e) {
            throw new EZPaymentExceptions.EZPExceptionDataPrepareFailed("");
        }
    }

}
