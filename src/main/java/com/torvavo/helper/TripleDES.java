package com.torvavo.helper;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DESede/ECB/PKCS5Padding for the mPOS exchange. The working key is text (local key + KSN +
 * the device ID's last five characters); its bytes make the 24-byte key, cut or padded with zeros.
 */
public class TripleDES {

	private static Cipher getCipher(int mode, String strKey) throws Exception {
		byte[] key = Arrays.copyOf(strKey.getBytes("UTF-8"), 24);
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "DESede"));
		return cipher;
	}

	public static byte[] encrypt(String strKey, String strText) throws Exception {
		return getCipher(Cipher.ENCRYPT_MODE, strKey).doFinal(strText.getBytes("UTF-8"));
	}

	/** strCipherText is hex, as bytesToHex writes it. */
	public static String decrypt(String strKey, String strCipherText) throws Exception {
		byte[] bytes = new byte[strCipherText.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(strCipherText.substring(i * 2, i * 2 + 2), 16);
		return new String(getCipher(Cipher.DECRYPT_MODE, strKey).doFinal(bytes), "UTF-8");
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}
}
