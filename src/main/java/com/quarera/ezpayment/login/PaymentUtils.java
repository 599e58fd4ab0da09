/*
 * Static helpers over a payment object: the getters read terminal, store, account, serial and
 * password values from its account settings, sendJson passes a JSON to its authenticate method,
 * and encodeParam and decodeParam wrap and unwrap a parameter string with the codec keyed by the
 * session id.
 */
package com.quarera.ezpayment.login;

import com.quarera.ezpayment.core.EZPayment;
import com.quarera.ezpayment.core.EZPaymentExceptions.EZPExceptionConfigError;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public final class PaymentUtils extends ConfigHelper {
    public static JsonObject sendJson(EZPayment payment, JsonObject json, String aes) {
        return payment.authenticate(json, aes);
    }

    /**
     * 获取终端号
     */
    public static String getTerminalId(EZPayment payment) throws EZPExceptionConfigError {
        // The terminal id takes no account index, unlike the other getters, which all read index
        // 0.
        return payment.accounts.getTerminalId();
    }

    public static String encodeParam(String sessionID, String jsonStr) {
        String urlEncoded;

        try {
            // If encoding fails, the raw JSON text goes on to padding and encryption.
            urlEncoded = URLEncoder.encode(jsonStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Should not happen for UTF-8 but handle anyway
            urlEncoded = jsonStr;
        }

        // Padding comes before encryption; decodeParam undoes the two steps in reverse order.
        String padded = padToBlock(urlEncoded);
        String encrypted = SecureCodec.encrypt(padded, sessionID);

        return encrypted;
    }

    public static String getSerialNo(EZPayment payment) throws EZPExceptionConfigError {
        return payment.accounts.getUserValue(0, "SDKUserSerialNo");
    }

    public static String decodeParam(String sessionID, String jsonStr) {
        String decrypted;

        decrypted = SecureCodec.decrypt(jsonStr, sessionID);
        String urlDecode;

        try {
            // Malformed escapes, or a null from decrypt, land in the catch, so the decrypted value
            // comes back as it is, null included.
            urlDecode = URLDecoder.decode(decrypted, "UTF-8");
        } catch (Exception e) {
            // Fallback: if URL decoding fails, use raw result
            urlDecode = decrypted;
        }

        return urlDecode;
    }

    /**
     * 获取门店号 (账号索引 0)
     */
    public static String getStoreId(EZPayment payment) throws EZPExceptionConfigError {
        return payment.accounts.getStoreId(0);
    }

    /**
     * 获取账号 (账号索引 0)
     */
    public static String getAccount(EZPayment payment) throws EZPExceptionConfigError {
        return payment.accounts.getUserValue(0,"account");
    }

    /**
     * 获取密钥 (账号索引 0)
     */
    public static String getSecretKey(EZPayment payment) throws EZPExceptionConfigError {
        return payment.accounts.getPassword(0);
    }
}
