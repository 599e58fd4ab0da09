/*
 * Sends one form POST per instance. Callers add fields with addParam, then send builds a client
 * with the configured timeouts, posts the fields URL-encoded as UTF-8 and returns the trimmed
 * response body. send returns the text "https_helper_timeout" on a socket timeout and null on
 * other failures, so callers get three kinds of result. Static helpers pick an account index by
 * name or card pattern, read an account's server address, hash strings to hex with MD5 or SHA-256
 * and generate a 2048-bit RSA key pair.
 */
package com.quarera.ezpayment.login;

import com.quarera.ezpayment.core.EZPaymentExceptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpRequester {
    /**
     * Holds the raw bytes of the last response read by readEntity.
     */
    private ByteArrayOutputStream responseBuffer;
    private List params;
    private List headers;
    /**
     * In seconds, 30 by default; buildParams uses it for the connect timeout and adds 3 for the
     * read timeout.
     */
    public int timeoutSeconds;
    private String url;

    public HttpRequester(String url) {
        this.params = new ArrayList();
        this.headers = new ArrayList();
        this.timeoutSeconds = 30;
        this.url = url;
    }

    public static int findAccountIndex(ConfigManager accounts, String name, String card)
            throws EZPaymentExceptions.EZPExceptionConfigError {
        // Resolves the index in two passes: an exact match of name against each user's "name",
        // then the first user with a rule pattern found in card. If neither pass matches, index 0
        // is returned, so an unknown account falls back to the first configured one. A null or
        // empty name skips the first pass.
        if ((name != null) && (!"".equals(name))) {
            for (int i = 0; i < accounts.userConfigs.size(); ++i) {
                String tmp = accounts.getUserValue(i, "name");
                if (tmp.equals(name))
                    return i;
            }
        }
        if (card != null) {
            for (int i = 0; i < accounts.userConfigs.size(); ++i) {
                JsonArray allRules = accounts.getRules(i);
                for (int j = 0; j < allRules.items.size(); ++j) {
                    Object rule = allRules.rawGet(j);
                    if (!(rule instanceof String)) {
                        // A rule that is not a string aborts the whole lookup with an unchecked
                        // exception rather than being skipped.
                        throw new WrappedRuntimeException("JSONArray[" + j + "] not a string.");
                    }
                    String patterValue = (String) rule;
                    // Rules are regular expressions, and find accepts a match at any position.
                    // Example: rule "^4" against card "4123" matches at the start. Users are tried
                    // in order, and each user's rules in order, so the first hit wins.
                    Pattern pattern = Pattern.compile(patterValue);
                    Matcher m = pattern.matcher(card);
                    boolean found = m.find();
                    if (found)
                        return i;
                }
            }
        }
        return 0;
    }

    // sets a config error code and throws when the account has no server entry.
    public static String getServerAddress(ConfigManager config, int accountIndex)
            throws EZPaymentExceptions.EZPExceptionConfigError {
        try {
            // The config error is replaced by a new one with an empty message after 965001 is
            // recorded, unless the payment object already holds a code.
            return config.getUserValue(accountIndex, "server");
        } catch (EZPaymentExceptions.EZPExceptionConfigError x) {
            config.payment.setErrorCodeIfIsEmpty(965001);
            throw new EZPaymentExceptions.EZPExceptionConfigError("");
        }
    }

    public static String md5Hex(String s) {
        try {
            // A null input is hashed as the empty string. getBytes uses the platform default
            // charset, so non-ASCII text can hash differently where that default differs.
            if (s == null)
                s = "";
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.reset();
            m.update(s.getBytes());
            byte[] digest = m.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; ++i) {
                // Rebuilds the unsigned byte value. For byte -1 the low seven bits give 127, and
                // adding 128 gives 255, printed "ff". Values under 16 get a leading zero, so 5
                // becomes "05" and every byte takes two characters.
                int v = digest[i] & 0x7F;
                if (digest[i] < 0) {
                    v += 128;
                }
                hexString.append(v < 16 ? "0" : "");
                hexString.append(Integer.toHexString(v));
            }
            // Upper-cased here, whereas sha256Hex returns lower case.
            return hexString.toString().toUpperCase();
        } catch (NoSuchAlgorithmException a) {
            a.printStackTrace();
        }

        // Reached only when the MD5 algorithm is unavailable.
        return null;
    }

    private String readEntity(HttpEntity entity) throws IllegalStateException, IOException {
        // Reads the whole body in 1024-byte chunks, decodes it as UTF-8 and trims surrounding
        // whitespace; an entity without a content stream yields null.
        InputStream inputStream = entity.getContent();
        String resString = null;
        if (inputStream != null) {
            this.responseBuffer = new ByteArrayOutputStream();
            byte[] tmpBuf = new byte[1024];
            int count = 0;
            while ((count = inputStream.read(tmpBuf)) != -1) {
                this.responseBuffer.write(tmpBuf, 0, count);
            }
            inputStream.close();
            this.responseBuffer.close();
            byte[] buffer = this.responseBuffer.toByteArray();
            resString = new String(buffer, "UTF-8");
            resString = resString.trim();
        }

        return resString;
    }

    private void applyHeaders(HttpPost httpRequest) {
        // Adds each stored header in list order.
        for (int i = 0; i < this.headers.size(); ++i) {
            NameValuePair nvp = (NameValuePair) headers.get(i);
            httpRequest.addHeader(nvp.name, nvp.value);
        }
    }

    // full bytes, no sign, hex representation
    public static String sha256Hex(String s) {
        // Uses the same byte-to-hex conversion as md5Hex, giving 64 lower-case hex characters for
        // the 32-byte digest; a null input hashes as "".
        try {
            if (s == null)
                s = "";
            MessageDigest m = MessageDigest.getInstance("SHA-256");
            m.reset();
            m.update(s.getBytes());
            byte[] digest = m.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; ++i) {
                int v = digest[i] & 0x7F;
                if (digest[i] < 0) {
                    v += 128;
                }
                hexString.append(v < 16 ? "0" : "");
                hexString.append(Integer.toHexString(v));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException a) {
            a.printStackTrace();
        }
        return null;
    }

    public static java.util.Map generateRsaKeys() throws Exception {
        // Generates a 2048-bit key pair with the algorithm named by RsaCrypto and returns it in a
        // map under "RSAPublicKey" and "RSAPrivateKey"; the casts require that algorithm to
        // produce RSA keys.
        String algorithm = RsaCrypto.getKeyAlgorithm();
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(algorithm);
        keyPairGen.initialize(2048);
        KeyPair keyPair = keyPairGen.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        Map keyMap = new HashMap(2);
        keyMap.put("RSAPublicKey", publicKey);
        keyMap.put("RSAPrivateKey", privateKey);
        return keyMap;
    }

    private void applyParams(HttpPost httpRequest) throws UnsupportedEncodingException {
        // Copies the stored fields, in insertion order, into a UTF-8 URL-encoded form body.
        List nvps = new ArrayList(2);
        for (int i = 0; i < this.params.size(); ++i) {
            NameValuePair nvp = (NameValuePair) this.params.get(i);
            String value = nvp.value;
            BasicNameValuePair bnvp = new BasicNameValuePair(nvp.name, value);
            nvps.add(bnvp);
        }
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
        httpRequest.setEntity(entity);
    }

    private HttpParams buildParams() {
        HttpParams httpParameters = new BasicHttpParams();
        // Example: the default 30 seconds gives a 30000 ms connect timeout and a 33000 ms socket
        // read timeout.
        HttpConnectionParams.setConnectionTimeout(httpParameters, this.timeoutSeconds * 1000);
        HttpConnectionParams.setSoTimeout(httpParameters, (this.timeoutSeconds + 3) * 1000);
        return httpParameters;
    }

    public final String send() {
        DefaultHttpClient localDefaultHttpClient;
        if (this.url.indexOf("https") == 0) {
            X509HostnameVerifier noCheckLocationHostname = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
            DefaultHttpClient localDefaultHttpClientNormal = new DefaultHttpClient(buildParams());
            SchemeRegistry registry = new SchemeRegistry();

            SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
            // Strict hostname checking is set on the shared default socket factory, and port 443
            // is registered for the https scheme.
            sslFactory.setHostnameVerifier(noCheckLocationHostname);
            registry.register(new Scheme("https", sslFactory, 443));

            SingleClientConnManager mgr = new SingleClientConnManager(localDefaultHttpClientNormal.getParams(),
                    registry);
            localDefaultHttpClient = new DefaultHttpClient(mgr, localDefaultHttpClientNormal
                    .getParams());
            // Replaces the parameters taken from the first client with a fresh set carrying the
            // same timeouts.
            localDefaultHttpClient.setParams(buildParams());

            // Also sets the process-wide default hostname verifier for HttpsURLConnection, which
            // affects connections made outside this class.
            HttpsURLConnection.setDefaultHostnameVerifier((javax.net.ssl.HostnameVerifier) noCheckLocationHostname);
        } else {
            localDefaultHttpClient = new DefaultHttpClient(buildParams());
        }
        HttpPost req = new HttpPost(this.url);
        try {
            applyHeaders(req);
            applyParams(req);

            HttpResponse resp=null;

            try {
                resp = localDefaultHttpClient.execute(req);
                HttpEntity respEntity = resp.getEntity();
                // the status code is read but not checked
                resp.getStatusLine().getStatusCode();
                String str = readEntity(respEntity);
                return str;
            } catch (SocketTimeoutException x) {
                // A read timeout returns this sentinel text instead of null, so callers can report
                // a timeout distinctly.
                return "https_helper_timeout";
            }
        } catch (UnsupportedEncodingException allE) {
            allE.printStackTrace();
        } catch (ClientProtocolException localClientProtocolException) {
            localClientProtocolException.printStackTrace();
        } catch (IOException localIOException) {
            localIOException.printStackTrace();
        } catch (Exception any) {
            any.printStackTrace();
        } finally {
            // Runs on every path, including the returns above; a new client is built for each
            // send.
            localDefaultHttpClient.getConnectionManager().shutdown();
        }
        // Any other failure is printed and ends as null.
        return null;
    }
    
    public final void addParam( String key, String value ) {
        // Fields keep their call order, and a repeated key is sent as a repeated field.
        NameValuePair nvp = new NameValuePair(key, value);
        params.add(nvp);
    }
}
