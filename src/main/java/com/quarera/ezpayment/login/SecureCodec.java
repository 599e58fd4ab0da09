/*
 * Converts text to and from the wire format for one session id. encrypt and decrypt turn the id
 * into key bytes and a derived IV, then pass them to encryptBytes or decryptBytes, which build the
 * cipher and key spec the same way. Failures come back as null rather than as exceptions.
 * randomToken stands apart and uses only the hash helper.
 */
package com.quarera.ezpayment.login;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密解密帮助类
 *
 * 加密方案 (客户端<->服务器):
 * 1. 派生值: deriveKey(sessionID)
 *    - key[i] = ((sessionID[i+2] + i) XOR (sessionID[i] + sessionID[i*2])) & 0xFF, i = 0..14
 *    - key[15] = 0
 * 2. 密钥 = sessionID 的字节, IV = deriveKey(sessionID)
 * 3. 加密: 明文前加 20 字节随机数据 -> scramble -> 加密
 * 4. 加密结果: 3 字节头 (长度低16位 + 校验字节) + 密文 -> Base64Codec 编码
 *
 * 服务器响应解密流程:
 * 1. 按 ";" 分段
 * 2. 每段: decodeBase64 -> 校验头 -> 解密 -> 取出正文
 */
final class SecureCodec extends PacketCodec {
    /**
     * The bytes as they stand, read as UTF-8 (no decoding of the hidden strings).
     */
    static String decodeString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * 生成随机串
     *
     * 算法:
     * 1. 拼接两段内置串、一个随机 UUID 与当前时间
     * 2. 求 sha256Hex
     * 3. 从哈希字符串中随机取 32 个字符
     *
     * @return 32字符随机串
     */
    public static String randomToken() {
        // Joins the two built-in strings, a random UUID and the current time, hashes them, then
        // draws 32 characters from random positions in the digest; positions can repeat, so
        // characters can too.
        String prefix = decodeString(new byte[]{});
        String combined = new StringBuilder(String.valueOf(prefix))
                .append(decodeString(new byte[]{}))
                .toString();
        String hash = HttpRequester.sha256Hex(combined + UUID.randomUUID() + System.currentTimeMillis());

        // 随机取32字符
        SecureRandom random = new SecureRandom();
        String result = "";
        char[] hashChars = hash.toCharArray();
        for (int i = 0; i < 32; i++) {
            result += hashChars[random.nextInt(hashChars.length)];
        }

        return result;
    }

    /**
     * 加密
     *
     * 流程:
     * 1. deriveKey(sessionID) -> 16字节 IV
     * 2. sessionID 字节作为密钥
     * 3. 加密并编码 -> 返回
     *
     * @param plainData 原始明文数据
     * @param sessionID 会话ID，用于密钥派生
     * @return 加密后的编码字符串
     */
    public static String encrypt(String plainData, String sessionID) {
        // getBytes uses the platform default charset, so for non-ASCII ids both key and IV depend
        // on it.
        byte[] sessionBytes = sessionID.getBytes();
        byte[] derivedKey = deriveKey(sessionID);

        return encryptBytes(plainData, sessionBytes, derivedKey);
    }

    protected static String encryptBytes(String plainData, byte[] sessionBytes, byte[] derivedKey) {
        byte[] plainKey = plainData.getBytes();
        byte[] header = new byte[20];
        byte[] mixedKey = new byte[header.length + plainKey.length];
        // The whole buffer is filled with values from 0 to 254, then plaintext overwrites
        // everything from index 20, so exactly the first 20 bytes stay random.
        for (int i = 0; i < mixedKey.length; i++) {
            mixedKey[i] = (byte) (Math.random() * 255.0);
        }

        System.arraycopy(plainKey, 0, mixedKey, header.length, plainKey.length);

        try {

            byte[] bytes = scramble(mixedKey, header.length);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(derivedKey);
            // The session id's bytes become the key unchanged; a length the cipher rejects makes
            // init throw, which ends in a null result.
            SecretKeySpec sessionKeySpec = new SecretKeySpec(sessionBytes, decodeString(new byte[]{}));

            // 创建密码器
            Cipher mixedKeyCipher = Cipher.getInstance(decodeString(
                    new byte[]{65, 77, 67, 55, 99, 106, 115, 23, 14, 39, 0, 57, 4, 12, 25, 22, -25}));
            mixedKeyCipher.init(Cipher.ENCRYPT_MODE, sessionKeySpec, ivParameterSpec);
            byte[] encrypted = mixedKeyCipher.doFinal(bytes);

            // Add header of buffer length and check byte.
            byte[] needDecryptBytes = new byte[3 + encrypted.length];
            System.arraycopy(encrypted, 0, needDecryptBytes, 3, encrypted.length);
            // lower 16bit for buffer length, check byte = byte0 ^ byte1 ^ 0xC0
            needDecryptBytes[0] = (byte) (mixedKey.length & 255);
            needDecryptBytes[1] = (byte) ((mixedKey.length >> 8) & 255);
            needDecryptBytes[2] = (byte) ((needDecryptBytes[0] ^ needDecryptBytes[1]) ^ 192);
            String result = Base64Codec.encode(needDecryptBytes);

            return result;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        // Any cipher setup or encryption failure prints its stack trace and returns null.
        return null;
    }

    /**
     * 密钥派生
     *
     * 算法:
     * for i = 0 to 14:
     *   key[i] = ((sessionID[i+2] + i) ^ (sessionID[i] + sessionID[i*2])) & 0xFF
     * key[15] = 0
     *
     * @param sessionID 会话ID
     * @return 16字节派生值
     */
    protected static byte[] deriveKey(String sessionID) {
        // Indexes up to 28 are read (2i for i = 14), so the id must encode to at least 29 bytes or
        // this throws. key[15] is never written and stays 0.
        byte[] key = new byte[16];
        byte[] sessionBytes = sessionID.getBytes();

        for (int i = 0; i < 15; i++) {
            // Bytes are signed and summed before masking: with every byte 0x41, key[0] = 0x41 ^
            // 0x82 = 0xC3.
            key[i] = (byte) (((sessionBytes[i + 2] + i) ^ (sessionBytes[i] + sessionBytes[(i * 2)])) & 255);
        }

        return key;
    }

    /**
     * 解密
     *
     * 解密流程:
     * 1. 检测分隔符 ;（分段处理）
     * 2. 每段: decodeBase64 -> 校验头 -> 解密 -> 取出正文
     * 3. 拼接各段结果
     *
     * @param hexData 编码后的加密数据
     * @param sessionID 会话ID，用于密钥派生
     * @return 解密后的字符串
     */
    public static String decrypt(String hexData, String sessionID) {
        byte[] sessionBytes = sessionID.getBytes();
        byte[] derivedKey = deriveKey(sessionID);
        return decryptBytes(hexData, sessionBytes, derivedKey);
    }

    protected static String decryptBytes(String hexData, byte[] sessionBytes, byte[] derivedKey) {
        long semicolonPos = hexData.indexOf(";");
        String decrypted;

        if (semicolonPos == -1) {
            decrypted = decryptSegment(hexData, sessionBytes, derivedKey);
            return decrypted;
        }

        decrypted = "";
        // A last segment without a trailing ";" runs to the end of the data.
        while (hexData.length() > 0) {
            if (semicolonPos == -1) {
                semicolonPos = hexData.length();
            }
            String segment = decryptSegment(hexData.substring(0, (int) semicolonPos), sessionBytes,
                    derivedKey);
            // One failed segment makes the whole result null, discarding segments already joined.
            if (segment == null) {
                return null;
            }

            decrypted = new StringBuilder().append(decrypted).append(segment).toString();
            // Skips past the separator; "A;B" yields "A", then "B" runs to the end, leaving empty
            // text that ends the loop.
            hexData = hexData.substring((int) Math.min(semicolonPos + 1, hexData.length()));
            semicolonPos = hexData.indexOf(";");
        }

        return decrypted;
    }

    private static String decryptSegment(String segment, byte[] sessionBytes, byte[] derivedKey) {
        String result;
        try {
            // Null, input shorter than three bytes, or any later failure returns null, the latter
            // through the catch.
            byte[] bytes = decodeBase64(segment);
            if (bytes == null) {
                return null;
            }

            // Only the XOR relation is tested, matching encryptBytes: 0x78, 0x00, 0xB8 passes; the
            // length itself never sizes the output.
            if ((byte) (bytes[2] ^ bytes[1] ^ bytes[0]) != -64) {
                return null;
            }

            byte[] innerBytes = new byte[bytes.length - 3];
            System.arraycopy(bytes, 3, innerBytes, 0, innerBytes.length);

            // 补齐到16字节的整数倍
            byte[] dest = new byte[innerBytes.length + (16 - innerBytes.length % 16)];
            // Zero-pads to the next multiple of 16, adding a full block when already aligned: 30
            // bytes become 32, 32 become 48.
            System.arraycopy(innerBytes, 0, dest, 0, innerBytes.length);

            IvParameterSpec ivParameterSpec = new IvParameterSpec(derivedKey);
            SecretKeySpec secretKeySpec = new SecretKeySpec(sessionBytes, decodeString(new byte[]{}));
            Cipher cipher = Cipher.getInstance(decodeString(
                    new byte[]{65, 77, 67, 55, 99, 106, 115, 23, 14, 39, 0, 57, 4, 12, 25, 22, -25}));
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

            byte[] cipherResult = cipher.doFinal(dest);

            int headerLength = 20;
            // A nonzero checkHeader result is the end offset with a 31-byte header; zero keeps 20
            // and starts the scan.
            int offset = checkHeader(cipherResult, 20);
            if (offset == 0) {
                // 查找长度标记并累加长度
                for (int k = 0; k < cipherResult.length - 6; k++) {
                    // The XOR of sign-extended bytes is -1 exactly when the three bytes XOR to
                    // 0xFF.
                    if ((cipherResult[k] ^ cipherResult[k + 1] ^ cipherResult[k + 2]) == -1) {
                        int low = toUnsigned(cipherResult[k]);
                        int high = toUnsigned(cipherResult[k + 2]);
                        int check = toUnsigned((byte) (cipherResult[k + 4] ^ cipherResult[k + 3]));
                        if (check == toUnsigned(cipherResult[k + 5])
                                && check == (toUnsigned(cipherResult[k + 6]) ^ low)) {
                            // Matches accumulate: bytes 0x10, 0xEF, 0x00, 0x05, 0x00, 0x05, 0x15
                            // pass both checks and add 0x10 ^ 0x05 = 21.
                            offset = offset + ((high ^ toUnsigned(cipherResult[k + 4])) << 8)
                                    + (low ^ toUnsigned(cipherResult[k + 3]));
                        }
                    }
                }
            } else {
                headerLength = 31;
            }

            // Offset 21 with the 20-byte header gives one byte of text; zero or less returns null.
            int jsonLength = offset - headerLength;
            if (jsonLength <= 0) {
                return null;
            }

            byte[] output = new byte[jsonLength];
            System.arraycopy(cipherResult, headerLength, output, 0, jsonLength);
            result = new String(output);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }
}
