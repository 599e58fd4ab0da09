package com.quarera.ezpayment.login;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encrypt/decrypt built on Java's {@link Cipher}.
 */
public abstract class RsaCrypto extends PacketCodec {

    private static final String keyAlgorithm = xorBytes(new byte[]{});
    private static final String fallbackCipherTransform = xorBytes(new byte[]{});
    private static final String cipherTransform = xorBytes(new byte[]{});

    public static String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    /**
     * RSA-decrypts a byte array using a Base64-encoded private key; returns null if the key cannot be Base64-decoded
     *
     * Tries these private-key formats in turn:
     *   1. PKCS#8 encoded
     *   2. X.509 encoded
     *   3. Raw layout: modulus[256] ++ reserved[2] ++ exponent[256]
     *      (reconstructed via RSAPrivateKeySpec)
     */
    protected static byte[] decryptWithPrivateKey(byte[] encryptedData, String base64Key) throws Exception {
        byte[] keyBytes = decodeBase64(base64Key);
        if (keyBytes == null) {
            return null;
        }

        KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm);

        PrivateKey rsaPrivateKey;
        try {
            // Try PKCS#8 first
            rsaPrivateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
        } catch (Exception e) {
            try {
                // Try X.509 encoding
                rsaPrivateKey = keyFactory.generatePrivate(new X509EncodedKeySpec(keyBytes));
            } catch (Exception e2) {
                // Fall back to raw layout: modulus[256] ++ reserved[2] ++ exponent[256]
                byte[] modulusBytes = new byte[256];
                System.arraycopy(keyBytes, 0, modulusBytes, 0, 256);
                byte[] exponentBytes = new byte[256];
                System.arraycopy(keyBytes, 258, exponentBytes, 0, 256);
                BigInteger modulus = new BigInteger(1, modulusBytes);
                BigInteger exponent = new BigInteger(1, exponentBytes);
                rsaPrivateKey = keyFactory.generatePrivate(new RSAPrivateKeySpec(modulus, exponent));
            }
        }

        Cipher rsaCipher;
        try {
            rsaCipher = Cipher.getInstance(cipherTransform);
        } catch (NoSuchAlgorithmException e) {
            rsaCipher = Cipher.getInstance(fallbackCipherTransform);
        }
        rsaCipher.init(Cipher.DECRYPT_MODE, rsaPrivateKey);
        return rsaCipher.doFinal(encryptedData);
    }

    /**
     * RSA-encrypt data using a Base64-encoded public key.
     * Tries X.509 format first, then a raw modulus with exponent 65537.
     */
    protected static byte[] encryptWithPublicKey(byte[] data, String base64Key) throws Exception {
        byte[] keyBytes = decodeBase64(base64Key);
        KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm);
        PublicKey publicKey;
        try {
            publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (Exception e) {
            // Attempt to parse as raw RSA public key components
            BigInteger modulus = new BigInteger(1, keyBytes);
            BigInteger exponent = new BigInteger("65537");
            publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
        }

        Cipher rsaCipher;
        try {
            rsaCipher = Cipher.getInstance(cipherTransform);
        } catch (NoSuchAlgorithmException e) {
            rsaCipher = Cipher.getInstance(fallbackCipherTransform);
        }
        rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return rsaCipher.doFinal(data);
    }

}
