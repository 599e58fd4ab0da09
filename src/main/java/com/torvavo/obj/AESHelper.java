/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding, requested from the "BC"
 * provider, and carries ciphertext as Base64 text. Both methods share the static iv and fall back
 * to the static aesKey when given a null key. The key string's bytes are used directly as the AES
 * key, so the key must be exactly 16 characters. Cipher failures return an empty string rather
 * than throwing, while Encrypt returns null for a wrong-length key.
 */
package com.torvavo.obj;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {
	 
    /**
     * The same 16-byte IV is used by every call, so Decrypt only recovers text that was encrypted
     * with this IV and the same key.
     */
    static byte[] iv = { 0x01, 0x02, 0x08, 0x07, 0x04, 0x03, 0x09, 0x00, 0x03, 0x05,
		       0x07, 0x07, 0x00, 0x04, 0x01, 0x08 };//AES向量
    
    static String aesKey = "YOUR_AES_KEY_16C";//預設金鑰 (16字元)
 
    /**
     * AES加密
     * @param psSrc 原文
     * @param psKey 金鑰
     * @return
     */
    public static String Encrypt(String psSrc, String psKey) 
    {
    	if(psKey == null)
    		psKey = aesKey;
    	
        try {         
             
        	if(psKey == null)
			{
        		System.out.print("Key = null");
				return null;
			}
        	
        	// 判断Key是否正确
			else if (psKey.length() != 16)
			{
				System.out.print("Key != 16");
				return null;
			}
 
			// The length check counted characters; a key of 16 single-byte characters gives the
			// 128-bit key that AES128 here expects.
			byte[] keybytes = psKey.getBytes();
			Key key = new javax.crypto.spec.SecretKeySpec(keybytes, "AES");  
 
 
			// 设置密码器对AES128进行加密
			Cipher in = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
			// CBC mode needs the IV both here and in Decrypt; a different IV would corrupt the
			// first decrypted block.
			in.init(Cipher.ENCRYPT_MODE, key, new javax.crypto.spec.IvParameterSpec(iv));				
			// The plaintext is encoded with the platform default charset, and Decrypt rebuilds the
			// string with the same default, so both sides need matching charsets.
			byte[] enc = in.doFinal(psSrc.getBytes());

			// Base64.DEFAULT inserts line breaks into longer output; Decrypt's DEFAULT decoding
			// accepts them.
			return new String(Base64.encodeToString(enc,Base64.DEFAULT));
				
        } 
        catch (Exception e) 
        {                
            // Any cipher or provider failure yields an empty string, unlike the null returned for
            // a bad key length.
            return "";
        }
    }
 
    /**
     * AES解密
     * @param psSrc  解密文字
     * @param psKey 金鑰
     * @return
     */
    public static String Decrypt(String psSrc, String psKey) 
    {
    	if(psKey == null)
    		psKey = aesKey;
    	
        // 判断Key是否正确
        try {
        	
        	if(psKey == null)
			{
        		System.out.print("Key = null");
				return "";
			}
        	
        	// 判断Key是否正确
			else if (psKey.length() != 16)
			{
				System.out.print("Key != 16");
				return "";
			}
 
			byte[] keybytes = psKey.getBytes();
			Key key = new javax.crypto.spec.SecretKeySpec(keybytes, "AES");  
			
			// The Base64 text is decoded first, so malformed input throws here and ends as an
			// empty result.
			byte[] serbyte = Base64.decode(psSrc.getBytes(), Base64.DEFAULT);
 
 
			// 设置密码器对AES128进行解密
			Cipher out = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
			out.init(Cipher.DECRYPT_MODE, key, new javax.crypto.spec.IvParameterSpec(iv));
			// A wrong key or IV usually fails the padding check here, which also produces an empty
			// string.
			byte[] dec = out.doFinal(serbyte);		
             
            return new String(dec);
                     
        } catch (Exception e) 
        {                
        	return "";
        }
    }
}
