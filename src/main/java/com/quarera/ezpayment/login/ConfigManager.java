/*
 * Loads an encrypted global config file and a directory of encrypted per-user "cfg" files into
 * JSON objects. It also caches each user's bank public key, which is kept in an encrypted
 * "<name>.key" file in the same directory. Callers run initConfig first and then loadConfigDir.
 * Every per-user getter takes an index into userConfigs, in the order the files were accepted.
 * Encryption and decryption both key off state.text, which initConfig and readFile extend through
 * this.state.
 */
package com.quarera.ezpayment.login;

import com.quarera.ezpayment.core.EZPayment;
import com.quarera.ezpayment.core.EZPaymentExceptions.EZPExceptionConfigError;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public final class ConfigManager extends ConfigHelper {

	private JsonObject globalConfig;
	private InitState state = new InitState();

	public JsonObject accountConfig = new JsonObject();
	/**
	 * Holds JsonObject entries. A user number is a position in this list.
	 */
	public ArrayList userConfigs = new ArrayList();
	String configDir;
	/**
	 * Maps a user "name" value to its BankKeyStore, so key files are read at most once while a key
	 * stays loaded.
	 */
	private HashMap bankKeys = new HashMap();
	public EZPayment payment;

	/**
	 * Prefers the "jrule" string and falls back to "rule". getUserValue throws instead of
	 * returning null, so only the second lookup's error reaches the caller.
	 */
	private String getRule(int user) throws EZPExceptionConfigError {
		String rule;

		try {
			// First try jrule
			rule = this.getUserValue(user, "jrule");

			if (rule != null) {
				return rule;
			}

		} catch (EZPExceptionConfigError e) {
			// fallback on "rule" if error occurs
		}

		rule = this.getUserValue(user, "rule");

		return rule;

	}

	private synchronized String readFile(String filename) {
		BufferedReader reader;
		String line;
		String result = null;
		try {
			reader = new BufferedReader(new FileReader(filename));
			StringBuilder stringBuilder = new StringBuilder();
			// readLine drops line terminators, so the file arrives as one joined string.
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}
			reader.close();
			result = stringBuilder.toString();
			// This runs only after a full read, and its segment is appended only on the first
			// success.
			this.state.appendSegmentD();
		} catch (IOException e) {
			return null;
		}

		return result;
	}

	private synchronized String decryptContent(String content) {
		String key = this.state.text;

		// Both the IV and the key bytes come from the current state text, so encrypted files read
		// back only if state.text matches what it was when they were written.
		byte[] iv = SecureCodec.deriveKey(key);
		byte[] keyByte = key.getBytes();

		String raw = SecureCodec.decryptBytes(content, keyByte, iv);

		if (raw == null) {
			return null;
		}

		try {
			// This reverses the urlEncode step that encryptString applies before encrypting.
			raw = URLDecoder.decode(raw, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// shouldn't really happen
		}

		new InitState().appendSegmentC();

		return raw;
	}

	/**
	 * Get the timeout value specified by config, default to 30
	 */
	protected final int getTimeout() {
		int timeout = 30;
		try {
			// A missing key, a non-int value, or an unloaded globalConfig all leave the default of
			// 30.
			timeout = this.globalConfig.getInt("timeout");
		} catch (Exception e) {
			// ignore, use default value
		}
		return timeout;
	}

	final synchronized BankKeyStore loadBankKey(int user) throws EZPExceptionConfigError {
		BankKeyStore result = null;
		JsonObject uCfg = (JsonObject) this.userConfigs.get(user);

		if (uCfg == null) {
			throw new EZPExceptionConfigError("");
		}

		String userName = uCfg.getString("name");

		if (userName == null) {
			throw new EZPExceptionConfigError("");
		}

		result = (BankKeyStore) bankKeys.get(userName);

		// A cached store without a public key is reloaded from its file. A failed load returns
		// null and caches nothing.
		if (result == null || result.publicKey == null) {
			result = null;
			BankKeyStore bankKey = new BankKeyStore();

			if (bankKey.loadKey(userName)) {
				result = bankKey;
				bankKeys.put(userName, bankKey);
			}
		}

		return result;

	}

	/**
	 * Get a config values from user profile
	 */
	public final String getUserValue(int user, String key) throws EZPExceptionConfigError {
		JsonObject userData = null;

		try {
			// Any out-of-range index is reported as "user not found".
			userData = (JsonObject) this.userConfigs.get(user);
		} catch (Exception e) {
			userData = null;
		}

		if (userData == null) {
			throw new EZPExceptionConfigError("user not found");
		}

		String result = null;

		try {
			result = userData.getString(key);
		} catch (Exception e) {
			throw new EZPExceptionConfigError("config error");
		}

		if (result == null) {
			throw new EZPExceptionConfigError("config error");
		}

		return result;
	}

	final synchronized String encryptString(String raw) {
		String key = this.state.text;

		byte[] iv = SecureCodec.deriveKey(key);
		byte[] rawBytes = key.getBytes();

		String input = urlEncode(raw);
		// Encryption runs only on whole 16-byte blocks. padToBlock pads the URL-encoded text with
		// NULs to get there.
		input = padToBlock(input);

		String content = SecureCodec.encryptBytes(input, rawBytes, iv);

		if (content == null) {
			return null;
		}

		new InitState().appendSegmentC();

		return content;

	}

	final synchronized void setBankKey(int user, JsonObject data) throws EZPExceptionConfigError {
		BankKeyStore bankKey = new BankKeyStore();

		bankKey.version = data.getString("BankPKeyVersion");
		bankKey.publicKey = data.getString("BankPKey");

		JsonObject cfg = (JsonObject) this.userConfigs.get(user);

		if (cfg == null) {
			throw new EZPExceptionConfigError("");
		}

		if (bankKey.version != null && bankKey.publicKey != null) {
			String userName = cfg.getString("name");

			// The key is cached before it is saved. If saveKey fails, the method throws but the
			// new key stays in memory.
			bankKeys.put(userName, bankKey);

			if (!bankKey.saveKey(userName)) {
				throw new EZPExceptionConfigError("");
			}

		} else {
			throw new EZPExceptionConfigError("");
		}

	}

	final synchronized JsonObject loadConfig(String filename) {
		String encryptedConfig;
		String raw;
		try {
			encryptedConfig = this.readFile(filename);

			if (encryptedConfig == null) {
				return null;
			}

			raw = decryptContent(encryptedConfig);

			if (raw == null) {
				return null;
			}
		} catch (Exception e) {
			return null;
		}

		try {
			JsonObject result = new JsonObject(raw);
			return result;
		} catch (Exception e) {

			try {
				// discard the extra \n character
				String newRaw = raw.replace("\n", "");
				JsonObject result = new JsonObject(newRaw);
				return result;
			} catch (Exception e1) {
				return null;
			}
		}
	}

	protected final String getTerminalId() throws EZPExceptionConfigError {
		String result = null;

		try {
			// The account-level terminal id wins. The global "terminal_id" is used only when this
			// lookup throws.
			return this.accountConfig.getString("code_terminal_id");
		} catch (Exception e) {
			result = null;
		}

		try {
			result = this.globalConfig.getString("terminal_id");
		} catch (Exception e) {
			result = null;
		}

		if (result == null) {
			throw new EZPExceptionConfigError("");
		}

		return result;

	}

	protected final String getPassword(int user) throws EZPExceptionConfigError {
		String result;

		try {
			result = this.getUserValue(user, "password");

		} catch (Exception e) {
			// Any lookup failure, including an unknown user, is reported as "user data empty".
			throw new EZPExceptionConfigError("user data empty");
		}

		return result;

	}

	protected final String getStoreId(int user) throws EZPExceptionConfigError {
		String result;

		result = this.getUserValue(user, "store_id");

		return result;

	}

	public final synchronized boolean loadConfigDir(String dirPath) throws EZPExceptionConfigError {
		// Clearing first restarts user numbering at 0, so indexes from an earlier load no longer
		// apply.
		this.userConfigs.clear();

		this.configDir = dirPath;

		boolean success = false;
		new InitState().appendSegmentB();

		File dirFile = new File(dirPath);

		if (!dirFile.isDirectory()) {
			return false;
		}

		for (File f : dirFile.listFiles()) {
			// Any name ending in "cfg" is accepted. Files are taken in listFiles order.
			if (f.getName().endsWith("cfg")) {
				JsonObject userConfig = this.loadConfig(f.getAbsolutePath());

				// The size+1 < 32 test caps the list at 31 users. Files past the cap are skipped
				// silently.
				if (userConfig != null && this.userConfigs.size() + 1 < 32) {
					this.userConfigs.add(userConfig);
					// The config just added sits at size-1, which is the index its key lookup
					// needs.
					BankKeyStore bankKey = loadBankKey(this.userConfigs.size() - 1);
					if (bankKey != null) {
						// A single success bank key is sufficent to proceed
						success = true;
					}
				}
			}
		}

		return success;

	}

	public final JsonArray getRules(int user) throws EZPExceptionConfigError {
		final JsonObject userData;
		JsonArray ruleJson;

		try {
			// first try "rule"
			userData = (JsonObject) this.userConfigs.get(user);

			if (userData == null) {
				throw new EZPExceptionConfigError("user not found");
			}

			try {
				// Arrays are checked in the opposite order from getRule: "rule" first, then
				// "jrule".
				ruleJson = userData.getArray("rule");
			} catch (Exception e) {
				try {
					// Fall back to jrule
					ruleJson = userData.getArray("jrule");
				} catch (Exception e1) {
					throw new EZPExceptionConfigError("config error");
				}
			}

		} catch (EZPExceptionConfigError e) {
			// fall back to the rule given as a plain string
			String ruleString = this.getRule(user);

			final JsonArray result = new JsonArray();
			result
					.add(ruleString);

			return result;
		}

		return ruleJson;
	}

	public final synchronized boolean initConfig(String configFile) {
		// The segment goes in before loading, so decryption already has key text to work with.
		this.state.appendSegmentA();

		try {
			this.globalConfig = this.loadConfig(configFile);
		} catch (Exception e) {
			return false;
		}

		if (this.globalConfig == null) {
			return false;
		}

		return true;
	}

	/**
	 * Reads and writes one user's bank key as "<configDir>/<userName>.key", using the same
	 * encryption as the config files.
	 */
	final class BankKeyStore {
		private ConfigManager outer = ConfigManager.this;

		protected String publicKey = null;
		protected String version = "";

		protected final boolean loadKey(String userName) {
			try {
				String keyFile = outer.configDir + "/" + userName + ".key";
				JsonObject jsonContent = outer.loadConfig(keyFile);
				publicKey = jsonContent.getString("publicKey");
				publicKey = publicKey.replace("", "");
				// Rewrites the compact end marker into the standard PEM footer.
				publicKey = publicKey.replace("-----ENDPUBLICKEY-----", "-----END PUBLIC KEY-----");

				version = jsonContent.getString("version");

				// Any exception, such as a missing or unreadable file, skips this and returns
				// false.
				if (publicKey != null && version != null) {
					return true;
				}

			} catch (Exception e) {
				// fall through
			}

			return false;
		}

		public final boolean saveKey(String userName) {
			try {
				if (publicKey == null) {
					return false;
				}

				String keyFile = outer.configDir + "/" + userName + ".key";
				JsonObject bankKey = new JsonObject();
				bankKey.put("publicKey", publicKey);
				bankKey.put("version", version);

				String raw = bankKey.toString();
				// A null from encryptString makes write throw, which ends in false. Any existing
				// key file is overwritten.
				raw = outer.encryptString(raw);

				FileWriter fw = new FileWriter(keyFile);
				BufferedWriter writer = new BufferedWriter(fw);

				try {
					writer.write(raw);
				} finally {
					writer.close();
				}

				return true;
			} catch (Exception e) {
				return false;
			}

		}

	}

	/**
	 * Builds the key text from four segments. Flag bits 1, 2, 4 and 8 guard the segments, so each
	 * one is appended at most once however often its method runs.
	 */
	final class InitState {
		String text = "";

		private int flags = 0;

		/**
		 * The sense is inverted: true means the bit was already set. For example, flags=1 and
		 * pos=2 gives 1&2=0, so flags becomes 3 and the method returns false.
		 */
		private synchronized boolean trySetFlag(int pos) {
			if ((this.flags & pos) > 0) {
				// already set
				return true;
			}

			this.flags = (this.flags | pos);

			// success
			return false;
		}

		final synchronized void appendSegmentA() {
			if (trySetFlag(1)) {
				return;
			}

			final byte[] cipher = new byte[0];

			// Appends this segment's bytes after the xorBytes transform.
			this.text = this.text + xorBytes(cipher);
		}

		final synchronized void appendSegmentB() {
			if (trySetFlag(2)) {
				return;
			}

			final byte[] cipher = new byte[0];
			this.text = this.text + xorBytes(cipher);
		}

		final synchronized void appendSegmentC() {
			if (trySetFlag(4)) {
				return;
			}

			final byte[] cipher = new byte[0];

			this.text = this.text + xorBytes(cipher);
		}

		final synchronized void appendSegmentD() {
			if (trySetFlag(8)) {
				return;
			}

			final byte[] cipher = new byte[0];

			this.text = this.text + xorBytes(cipher);
		}
	}

}
