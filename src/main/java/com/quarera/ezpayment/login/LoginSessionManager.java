package com.quarera.ezpayment.login;

import com.quarera.ezpayment.core.EZPayment;
import com.quarera.ezpayment.core.EZPaymentExceptions;

import fennonix.objs.POSSDKLoginRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Key;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages per-baseId SDK sessions: AES-key material and the HTTP login flow,
 * logging in again when the session has expired.
 *
 * One {@link BaseSession} instance per baseId is retained inside a HashMap.
 */
public final class LoginSessionManager extends ConfigHelper {

    ConfigManager config;
    private HashMap cache = new HashMap();
    EZPayment payment;

    public LoginSessionManager(EZPayment payment, ConfigManager config) {
        this.config = config;
        this.payment = payment;
    }

    public final BaseSession getSession(int baseId) throws EZPaymentExceptions.EZPExceptionConfigError {
        String cacheKey = "BASE_" + baseId;
        BaseSession session = (BaseSession) this.cache.get(cacheKey);
        if (session == null) {
            session = new BaseSession(baseId);
            this.cache.put(cacheKey, session);
        }
        return session;
    }

    /**
     * Resets the session for the given baseId with fresh random tokens,
     * a zero expiry time and a newly generated key map.
     */
    public final void initSession(int baseId) {
        try {
            BaseSession s = getSession(baseId);
            s.aesKey   = SecureCodec.randomToken();
            s.sessionId = SecureCodec.randomToken();
            s.expireTime = 0L;
            try {
                s.keys = HttpRequester.generateRsaKeys();
            } catch (Exception e) {
                // key generation failure is tolerated here
            }
        } catch (EZPaymentExceptions.EZPExceptionConfigError e) {
        }
    }

    public final String getAesKey(int baseId) throws EZPaymentExceptions.EZPExceptionConfigError {
        return getSession(baseId).aesKey;
    }

    public final String getSessionId(int baseId) throws EZPaymentExceptions.EZPExceptionConfigError {
        return getSession(baseId).sessionId;
    }

    public final boolean isSessionValid(int baseId) throws EZPaymentExceptions.EZPExceptionConfigError,
                                                            EZPaymentExceptions.EZPExceptionDataPrepareFailed,
                                                            EZPaymentExceptions.EZPExceptionNetworkTimeout {
        BaseSession session = getSession(baseId);
        boolean valid = session.expireTime >= System.currentTimeMillis();
        if (valid) {
            return true;
        }
        return session.login();
    }

    /**
     * Represents an active SDK session for a specific baseId.
     * Fields: aesKey, sessionId, expireTime (AESKeyExpireDT in ms).
     */
    public final class BaseSession {

        private int baseId = -1;
        private ConfigManager.BankKeyStore configEntry;
        private String account;
        public String bankKeyVersion;

        String aesKey;
        String sessionId;
        long expireTime = 0;
        Map keys;

        BaseSession(int baseId) throws EZPaymentExceptions.EZPExceptionConfigError {
            this.baseId = baseId;
            this.configEntry = LoginSessionManager.this.config.loadBankKey(this.baseId);
            this.account  = LoginSessionManager.this.config.getUserValue(this.baseId, "account");
            LoginSessionManager.this.config.getUserValue(this.baseId, "name");
        }

        /**
         * Parses the wrapper JSON response that came back from the POS SDK login endpoint,
         * decrypts the SecureData field (another layer of AES+RSA), and returns the
         * inner JSON.  Returns null on any parse or verification error.
         */
        private JsonObject parseResponse(JsonObject response) {
            // Verify Status == "" (empty string = success)
            String rc = LoginSessionManager.getString(response, "Status");
            if (rc == null) {
                LoginSessionManager.this.payment.setErrorCode(965004);
                return null;
            }

            // Record the server-side error code before the status check
            String ec = LoginSessionManager.getString(response, "ErrorCode");
            LoginSessionManager.this.payment.setErrorRawCode(ec);

            String ed = LoginSessionManager.getString(response, "ErrorDesc");
            if (!rc.equals("")) {
                LoginSessionManager.this.payment.setErrorReason(ed);
                return null;
            }

            // Read the encrypted SecureData and integrity HashDigest
            String secureData = LoginSessionManager.getString(response, "SecureData");
            if (secureData == null) {
                if (ed == null) {
                    LoginSessionManager.this.payment.setErrorCode(965004);
                }
                return null;
            }

            // Verify HashDigest over SecureData + ErrorDesc_or_empty
            if ("null".equals(ed)) {
                ed = null;
            }
            if (!HttpRequester.sha256Hex(new StringBuilder(String.valueOf(secureData))
                    .append(ed == null ? "" : ed).toString())
                    .equals(response.getString("HashDigest"))) {
                LoginSessionManager.this.payment.setErrorCode(965004);
                return null;
            }

            // Decrypt SecureData using RSA private key
            try {
                String[] parts = secureData.split(";", 2);
                if (parts.length != 2) {
                    LoginSessionManager.this.payment.setErrorCode(965004);
                    return null;
                }
                String rsaPrivateKeyB64 = RsaCrypto.toBase64(((Key)this.keys.get("RSAPrivateKey")).getEncoded());
                String decrypted = SecureCodec.decrypt(
                        parts[1], PayloadCrypto.decryptPayload(parts[0], rsaPrivateKeyB64));
                try {
                    decrypted = URLDecoder.decode(decrypted, "UTF-8");
                } catch (Exception e) { }
                return new JsonObject(decrypted);
            } catch (EZPaymentExceptions.EZPExceptionDataPrepareFailed de) {
                LoginSessionManager.this.payment.setErrorCode(965002);
            } catch (Exception e) {
                LoginSessionManager.this.payment.setErrorCode(965004);
            }
            return null;
        }

        /**
         * Builds the inner POS SDK login request JSON, populated with user credentials
         * and a grouped-and-newline Base64 RSA public key.
         */
        private String buildLoginRequest() throws EZPaymentExceptions.EZPExceptionConfigError,
                                                  EZPaymentExceptions.EZPExceptionDataPrepareFailed {
            try {
                this.keys = HttpRequester.generateRsaKeys();
            } catch (Exception e) {
                throw new EZPaymentExceptions.EZPExceptionDataPrepareFailed("");
            }
            if (this.keys == null) {
                throw new EZPaymentExceptions.EZPExceptionDataPrepareFailed("");
            }

            POSSDKLoginRequest req = new POSSDKLoginRequest();
            req.setSDKUser(this.account);
            req.setSDKPWD(LoginSessionManager.this.config.getPassword(this.baseId));
            req.setStoreID(LoginSessionManager.this.config.getStoreId(this.baseId));
            req.setTermID(LoginSessionManager.this.config.getTerminalId());

            // Encode the RSA public key in PEM (grouped 64-char lines)
            try {
                String b64Key = RsaCrypto.toBase64(((Key)this.keys.get("RSAPublicKey")).getEncoded());
                String pemBody = "";
                int offset = 0;
                for (int lineNum = 0; lineNum < b64Key.length() / 64 + 1; lineNum++) {
                    int remaining = b64Key.length() - offset;
                    int lineLen = remaining > 64 ? 64 : remaining;
                    if (lineLen <= 0) break;
                    pemBody += b64Key.substring(offset, offset + lineLen) + "\n";
                    offset += lineLen;
                }
                pemBody += "-----END PUBLIC KEY-----\n";
                req.setSDKPKey(pemBody);
            } catch (Exception e) {
                throw new EZPaymentExceptions.EZPExceptionDataPrepareFailed("");
            }

            return req.json.toString();
        }

        /**
         * Processes the HTTP reply for a login call: parses the inner JSON,
         * captures SessionID, the AES key and AESKeyExpireDT into session state,
         * and optionally detects a server-announced bank-key version update.
         */
        private boolean handleLoginResponse(String body) {
            try {
                String decodedBody = URLDecoder.decode(body, "UTF-8");
                JsonObject inner = parseResponse(new JsonObject(decodedBody));
                if (inner == null) {
                    return false;
                }

                // Extract session-id  -> sessionId
                String sessionIdVal = LoginSessionManager.getString(inner, "SessionID");
                boolean validSessionId = true;
                if (sessionIdVal == null) {
                    LoginSessionManager.this.payment.setErrorCode(965005);
                    validSessionId = false;
                }

                // Extract AES key  -> aesKey
                String aesKeyVal = null;
                if (validSessionId) {
                    aesKeyVal = LoginSessionManager.getString(inner, "");
                    if (aesKeyVal == null) {
                        LoginSessionManager.this.payment.setErrorCode(965005);
                        validSessionId = false;
                    }
                }

                // Extract expire timestamp  -> expireTime
                long expiry = 0L;
                if (validSessionId) {
                    expiry = LoginSessionManager.getLong(inner, "AESKeyExpireDT") * 1000L;
                    if (System.currentTimeMillis() > expiry) {
                        LoginSessionManager.this.payment.setErrorCode(965005);
                        validSessionId = false;
                    }
                }

                if (validSessionId) {
                    this.sessionId = sessionIdVal;
                    this.aesKey    = aesKeyVal;
                    this.expireTime = expiry;

                    // Check for a server-announced bank-key update
                    this.bankKeyVersion = LoginSessionManager.getString(inner, "CurrentBankPKeyVersion");
                    if (this.bankKeyVersion != null
                            && !this.configEntry.version.equals(this.bankKeyVersion)) {
                        fetchBankKey(this.bankKeyVersion);
                    }
                    return true;
                }
            } catch (Exception ex) {
                LoginSessionManager.this.payment.setErrorCode(965004);
            }
            return false;
        }

        /**
         * Receives the raw JSON string from GetBankPKey and persists the new bank key.
         * Decrypts the SecureData wrapper, then hands the inner payload to
         * ConfigManager.setBankKey().
         */
        private boolean applyConfig(String rawResponse) throws EZPaymentExceptions.EZPExceptionConfigError {
            try {
                rawResponse = URLDecoder.decode(rawResponse, "UTF-8");
            } catch (UnsupportedEncodingException e1) { }

            // Extract and decrypt the SecureData wrapper
            JsonObject wrapper = new JsonObject(rawResponse);
            String encData   = wrapper.getString("SecureData");
            String aesKey    = LoginSessionManager.this.getAesKey(this.baseId);
            String innerPlain = SecureCodec.decrypt(encData, aesKey);
            try {
                innerPlain = URLDecoder.decode(innerPlain, "UTF-8");
            } catch (UnsupportedEncodingException e2) { }

            // Parse the inner JSON and store it as the new bank key
            try {
                JsonObject inner = new JsonObject(innerPlain);
                LoginSessionManager.this.config.setBankKey(this.baseId, inner);
                return true;
            } catch (Exception e3) { }
            return false;
        }

        /**
         * Performs the application-level login handshake:
         *   1. Build the plaintext request.
         *   2. Encrypt it with a fresh random key.
         *   3. RSA-encrypt that key with the server's bank public key.
         *   4. POST both blobs + a hash digest to Login.ashx.
         *   5. Decrypt and record the session state on success.
         */
        final boolean login() throws EZPaymentExceptions.EZPExceptionConfigError,
                                     EZPaymentExceptions.EZPExceptionDataPrepareFailed,
                                     EZPaymentExceptions.EZPExceptionNetworkTimeout {
            // Build the plaintext login payload (JSON string)
            String plainPayload = buildLoginRequest();
            if (plainPayload == null) return false;

            // Generate a fresh AES session key for this login exchange
            String loginAesKey = SecureCodec.randomToken();

            // Resolve the target endpoint
            String baseUrl  = HttpRequester.getServerAddress(
                    LoginSessionManager.this.config, this.baseId);
            String loginUrl = new StringBuilder(String.valueOf(baseUrl))
                    .append("/API/V1/Login.ashx").toString();

            // Assemble and encrypt the SecureData wrapper.
            String bankVersion   = this.configEntry.version;
            String bankPublicKey = this.configEntry.publicKey;

            String encodedPayload = LoginSessionManager.urlEncode(plainPayload);
            String encryptedRequest = SecureCodec.encrypt(
                    LoginSessionManager.padToBlock(encodedPayload), loginAesKey);
            String cryptData = PayloadCrypto.encryptPayload(loginAesKey, bankPublicKey);
            String secureField = new StringBuilder(String.valueOf(cryptData)).append(";")
                    .append(encryptedRequest).toString();

            // POST to Login.ashx
            HttpRequester requester = new HttpRequester(loginUrl);
            try {
                JsonObject body = new JsonObject();
                body.put("SecureData", secureField);
                body.put("HashDigest", HttpRequester.sha256Hex(
                        new StringBuilder(String.valueOf(secureField)).append(bankVersion).toString()));
                body.put("BankPKeyVersion", bankVersion);
                requester.addParam("data", body.toString());
            } catch (Exception e) { }

            requester.timeoutSeconds = LoginSessionManager.this.config.getTimeout();
            String response = requester.send();
            if ("https_helper_timeout".equals(response)) {
                throw new EZPaymentExceptions.EZPExceptionNetworkTimeout("");
            }
            if (response == null) {
                LoginSessionManager.this.payment.setErrorCode(965003);
                return false;
            }
            return handleLoginResponse(response);
        }

        /**
         * Calls GetBankPKey.ashx to retrieve and persist the latest bank public key.
         */
        public final boolean fetchBankKey(String targetVersion) throws EZPaymentExceptions.EZPExceptionConfigError {
            String baseUrl    = HttpRequester.getServerAddress(
                    LoginSessionManager.this.config, this.baseId);
            String bankKeyUrl = new StringBuilder(String.valueOf(baseUrl))
                    .append("/API/V1/GetBankPKey.ashx").toString();

            // Build and sign the encrypted request inner payload
            JsonObject reqPayload = new JsonObject();
            reqPayload.put("BankPKeyVersion", targetVersion);
            String plainPayload = reqPayload.toString();
            try {
                plainPayload = URLEncoder.encode(plainPayload, "UTF-8");
            } catch (UnsupportedEncodingException e1) { }

            String aesKey     = LoginSessionManager.this.payment.sessions.getAesKey(this.baseId);
            String encData    = SecureCodec.encrypt(LoginSessionManager.padToBlock(plainPayload), aesKey);
            String sessionId  = LoginSessionManager.this.payment.sessions.getSessionId(this.baseId);

            JsonObject outerJson = new JsonObject();
            outerJson.put("SecureData", encData);
            outerJson.put("HashDigest", HttpRequester.sha256Hex(
                    new StringBuilder(String.valueOf(encData)).append(sessionId).toString()));
            outerJson.put("SessionID", sessionId);

            // POST to GetBankPKey.ashx
            HttpRequester requester = new HttpRequester(bankKeyUrl);
            requester.addParam("data", outerJson.toString());
            requester.timeoutSeconds = LoginSessionManager.this.config.getTimeout();
            String response = requester.send();
            return applyConfig(response);
        }
    }

}
