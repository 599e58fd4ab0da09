/*
 * Logs a client app into a payment gateway and keeps one process-wide EZPayment core object ready
 * for use. A login starts on a background LoginStartTask thread. performLogin then initialises the
 * core from a per-app config directory, sends an encoded and hashed login request, checks the
 * reply in handleLoginResponse and finally checks the stored accounts. Every outcome reaches the
 * caller's EZPHelperLoginCallback through notifier runnables posted to a main-looper Handler. When
 * the server or a failed init asks for an auth code, onRequireAuthCode clears the stored user
 * files and posts AuthCodeNotifier, and setAuthCode then runs ConfigLoginTask. State shared across
 * calls includes the static core, the pending message, the registration flag and the static
 * instance, plus the per-request secureKey that must still match when the reply is decoded.
 */
package com.ixtemex.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quarera.ezpayment.core.EZPayment;
import com.quarera.ezpayment.core.EZPaymentExceptions;
import com.quarera.ezpayment.login.ShowMessageTask;
import com.quarera.ezpayment.login.ConfigLoginTask;
import com.quarera.ezpayment.login.LoginStartTask;
import com.quarera.ezpayment.login.SuccessNotifier;
import com.quarera.ezpayment.login.AuthCodeNotifier;
import com.quarera.ezpayment.login.FailureNotifier;
import com.quarera.ezpayment.login.HttpRequester;
import com.quarera.ezpayment.login.PaymentUtils;
import com.quarera.ezpayment.login.JsonObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.UUID;

/**
 * Most helpers are static and take the helper explicitly, so notifier and task classes can reach
 * its private state through them.
 */
public final class EZPaymentLoginHelper {

	/**
	 * Set by performLogin and read later by requestSdkConfig, so a login must have run on the
	 * helper before the config request.
	 */
	private String appId;
	private String appPassword;

	//per process same user 
	private static final EZPayment sharedPayment = new EZPayment();
	/**
	 * Lowercase MD5 hex derived afresh for each request; the same value encodes the outgoing
	 * SecureData and decodes the reply's SecureData, so a newer request overwrites the key an
	 * older reply needs.
	 */
	private String secureKey;
	private Context context;
	/**
	 * Bound to the main looper, so success, failure and auth-code notifications run on the main
	 * thread even though performLogin runs on a worker thread.
	 */
	private Handler handler;

	private EZPaymentLoginHelper(final Context context) 
	{
		this.context = context;
		this.handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * The byte argument is ignored; it only makes a public route to the private constructor.
	 */
	public EZPaymentLoginHelper(final Context context, final byte unused)
	{
		this(context);
	}

	public interface EZPaymentCGMCallback 
	{
		public void onGetMessage(Context context,String msg);
	}

	/**
	 * Each method is reached only through a runnable posted to the helper's Handler:
	 * AuthCodeNotifier, SuccessNotifier or FailureNotifier.
	 */
	public interface EZPHelperLoginCallback
	{
		public void onRequireAuthCode(EZPaymentLoginHelper helper,com.quarera.ezpayment.core.EZPayment ezPayment);

		public void onSuccess(com.quarera.ezpayment.core.EZPayment ezPayment);

		public void onFailed(EZPayment errEzPayment, int  errCode, String errMsg);
	}

	/**
	 * Negative codes mark failures found locally; server codes from ErrorCode or getErrorRawCode
	 * are passed through as they are, and 0 is used for an empty appId or a non-numeric raw code.
	 */
	public static final int ECODE_AUTH_CODE_FAILED = -196;
	public static final int ECODE_CONFIG_ERROR = -197;
	public static final int ECODE_DATA_ERROR = -198;
	public static final int ECODE_NETWORK_TIMEOUT = -199;
	public static final int ECODE_NETWORK_ERROR = -200;

	/**
	 * Message kept by resumePendingLogin and replayed by handleLoginResponse when a login result
	 * of 1 arrives.
	 */
	private static String pendingAuthCode = null;
	/**
	 * Makes onRequireAuthCode fail with ECODE_AUTH_CODE_FAILED on a second request until
	 * clearAuthCodeRequired resets it.
	 */
	private boolean authCodeRequired = false;
	/**
	 * Set on a successful login result and cleared only when notification registration answers
	 * Status "S"; while it is set, resumePendingLogin shows incoming messages.
	 */
	private static boolean needRegisterNotification = false;

	public EZPHelperLoginCallback loginCallback;

	/**
	 * Passed as the helper argument to onRequireAuthCode from handleLoginResponse, so it is null
	 * there unless setInstance was called.
	 */
	private static EZPaymentLoginHelper instance = null;
	private static String baseUrl = "https://ez.gateway.example/Gateway/";

	private static String getConfigDir(final Context context) 
	{
		return context.getFilesDir() + "/ezp_datas/";
	}

	/**
	 * Tries the value as a string first. If that fails it tries a double, and whole finite values
	 * become integer text, so 3.0 gives "3" while 2.5 gives "2.5". The int and long attempts run
	 * only if the double read threw. The result is null when every attempt fails.
	 */
	private static String readValueAsString(final JsonObject obj, final String key)
	{
		try
		{
			return obj.getString(key);
		}
		catch(Exception e)
		{

		}

		try 
		{
			final double value = obj.getDouble(key);

			if (value == Math.floor(value) && !Double.isInfinite(value)) 
			{
				return Integer.toString((int) value);
			}

			return Double.toString(value);
		} 
		catch (Exception e) 
		{
			try 
			{
				int value = obj.getInt(key);

				return Integer.toString(value);

			} 
			catch (Exception ex) 
			{

			}

			try 
			{

				long value = obj.getLong(key);

				return Long.toString(value);
			} 
			catch (Exception ex) 
			{
			}
		}

		return null;
	}

	/**
	 * Builds a fresh helper rather than using the static instance, and only stores the message
	 * unless a notification registration is still pending.
	 */
	protected static void resumePendingLogin(final Context context,final String cgm_msg)
	{
		final EZPaymentLoginHelper helper = new EZPaymentLoginHelper(context);
		pendingAuthCode = cgm_msg;
		if(needRegisterNotification)
		{
			(new Thread(new ShowMessageTask(context,cgm_msg, helper))).start(); 
		}


	}

	/**
	 * Synchronized on the instance, so two logins on one helper run one after another. Each early
	 * return has already posted a failure or auth-code notification, or, when no accounts are
	 * stored, posts nothing.
	 */
	private synchronized  void performLogin(final Context context, final String appId, final String appPassword, final EZPHelperLoginCallback cb) 
	{

		this.context = context;
		this.appId = appId;
		this.appPassword = appPassword;
		this.loginCallback = cb;


		final EZPayment ezPayment = this.getEZPayment();
		// An empty or null appId fails at once with code 0, before any directory or network work.
		if(appId == null || appId.length() <= 0)
		{
			reportFailure(ezPayment,0, "User account can't empty");
			return;

		}

		final String configDir = getConfigDir(context);
		Log.i("msg","path:"+configDir);
		File configFile = new File(configDir);
		// The config directory must exist before init reads from it.
		if (!configFile.isDirectory()) 
		{
			configFile.mkdirs();
		}


		// Init and config failures lead to the auth-code path rather than to onFailed.
		try {
			ezPayment.init(configDir);
		} 
		catch (EZPaymentExceptions.EZPExceptionInitFailed e) {
			Log.i("msg","EZPExceptionInitFailed:"+e.toString());
			onRequireAuthCode(this,ezPayment);
			return;
		} 
		catch (EZPaymentExceptions.EZPExceptionConfigError e)
		{
			Log.i("msg","EZPExceptionConfigError:"+e.toString());
			onRequireAuthCode(this,ezPayment);
			return;
		}
		try
		{
			// without stored accounts the login stops here
			if(ezPayment.getAccounts() <= 0)
			{
				return;
			}

			final PaymentUtils utils = new PaymentUtils();
			final String  reqUrl = baseUrl + "/API/V1/AppLogin.ashx";


			// The same random UUID goes into the plain outer object, the encoded inner object and
			// the key, so the receiving side has what it needs to derive the same key.
			String random = UUID.randomUUID().toString();
			final String termID = PaymentUtils.getTerminalId(ezPayment);
			final String sdkSerialNo = PaymentUtils.getSerialNo(ezPayment);				 


			// Key = MD5 of appId + password + terminal id + random, as lowercase hex.
			this.secureKey = this.appId + this.appPassword + termID + random;
			this.secureKey =  HttpRequester.md5Hex(this.secureKey).toLowerCase();

			String upperKey = this.secureKey.toLowerCase();
			secureKey = upperKey;

			// The outer object carries AppID, serial and Random in the clear; the credentials go
			// only in sObj, which is encoded into SecureData.
			final JsonObject obj = new JsonObject();
			obj.put("AppID", appId);
			obj.put("SDKUserSerialNo", sdkSerialNo);
			obj.put("Random", random);


			final JsonObject sObj = new JsonObject();
			sObj.put("Random", random);
			sObj.put("TermID", termID );
			sObj.put("StoreID", PaymentUtils.getStoreId( ezPayment ) );
			sObj.put("AppID", appId);
			sObj.put("AppPWD", appPassword );
			sObj.put("KeyPWD",PaymentUtils.getSecretKey(ezPayment) );
			sObj.put("KeyID",PaymentUtils.getAccount(ezPayment) );

			final String jsonValue = sObj.toString();


			final String encodedData = PaymentUtils.encodeParam(this.secureKey, jsonValue);

			obj.put("SecureData",encodedData);

			// HashDigest is SHA-256 hex of appId followed by the encoded data.
			final String checkSum = HttpRequester.sha256Hex((appId + encodedData));
			obj.put("HashDigest",checkSum);

			final HttpRequester rqs = new HttpRequester(reqUrl);

			rqs.addParam("data", obj.toString());
			rqs.timeoutSeconds = 60;

			String resp = rqs.send();
			// handleLoginResponse has already posted any failure or auth-code notice, so a false
			// return needs no further report here.
			if(!this.handleLoginResponse(resp))
			{
				return;
			}
		}
		catch(EZPaymentExceptions.EZPExceptionConfigError e)
		{
			Log.i("msg","EZPExceptionConfigError:"+e.toString());
			onRequireAuthCode(this,ezPayment);
			return;
		}


		try
		{
			// Account check after the server accepted the login. Error code 965003 is reported as
			// ECODE_NETWORK_ERROR; any other failure reports the parsed raw code, or 0 if it is
			// not numeric.
			if(!ezPayment.checkAccounts()) 
			{

				if(ezPayment.errorCode == 965003)
				{
					reportFailure(this.getEZPayment(),ECODE_NETWORK_ERROR, "network error");
					return;
				}

				int putErrorCode;
				try
				{
					putErrorCode = Integer.parseInt(ezPayment.getErrorRawCode());
				}	
				catch (Exception e1) {
					putErrorCode = 0;
				}

				reportFailure(ezPayment,putErrorCode,ezPayment.getErrorReason());
				return;

			}
		}
		catch(EZPaymentExceptions.EZPExceptionConfigError e)
		{
			reportFailure(ezPayment,ECODE_CONFIG_ERROR,"Config Error");
			return;
		}
		catch(EZPaymentExceptions.EZPExceptionDataPrepareFailed e)
		{
			reportFailure(ezPayment,ECODE_DATA_ERROR,"Login.Data Error");
			return;
		}
		catch(EZPaymentExceptions.EZPExceptionNetworkTimeout e)
		{
			reportFailure(ezPayment,ECODE_NETWORK_TIMEOUT,"Netwrok timeout");
			return;
		}

		// Reached only when init, the login response and the account check have all passed.
		handler.post(new SuccessNotifier(this, ezPayment));


	}

	public static void reportDataError(final EZPaymentLoginHelper helper, final EZPayment errEzPayment, final String errMsg)
	{
		helper.reportFailure(errEzPayment, ECODE_DATA_ERROR, errMsg);
	}

	/**
	 * Posts and returns at once, so the callback runs later on the main thread.
	 */
	private void reportFailure(final EZPayment errEzPayment,final int errCode,final String errMsg)
	{
		handler.post(new FailureNotifier(this, errEzPayment, errCode, errMsg));
	}

	/**
	 * Overwrites fileName with the string stored under key; the writer is closed even if the write
	 * throws.
	 */
	private static void  writeConfigFile(final JsonObject obj,final String key,final String fileName) throws IOException
	{
		final String configText = obj.getString(key);
		BufferedWriter bw2 = new BufferedWriter(new FileWriter(fileName));
		try
		{
			bw2.write(configText);
			Log.i("msg","write cotent size:"+configText.length());
		}
		finally
		{
			bw2.close();
		}

	}

	/**
	 * Sends DeviceType "1" with the given URI through the shared core; any status other than "S"
	 * leaves needRegisterNotification set.
	 */
	public static void registerNotificationUri(final String cgmId)
	{
		final JsonObject jsonData = new JsonObject();
		jsonData.put("DeviceType","1");
		jsonData.put("NotificationURI",cgmId);


		final PaymentUtils utils = new PaymentUtils();
		final  JsonObject obj = PaymentUtils.sendJson(sharedPayment, jsonData, baseUrl + "/API/V1/RegistNotificationURI.ashx");

		Log.i("msg","CGM REG RESP:"+obj.toString());


		if(obj.getString("Status").equals("S"))
		{
			needRegisterNotification = false;
		} 
	}

	/**
	 * Same envelope as the login request, but the key is derived from sdkSerialNo instead of the
	 * terminal id. The inner Random is a second UUID that differs from the outer one and from the
	 * one used in the key.
	 */
	public static boolean requestSdkConfig(final EZPaymentLoginHelper helper,final String sdkSerialNo) 
	{
		final PaymentUtils utils = new PaymentUtils();
		final String reqUrl = baseUrl + "/API/V1/GetSdkConfig.ashx";
		String random = UUID.randomUUID().toString();


		helper.secureKey = helper.appId + helper.appPassword + sdkSerialNo + random;
		helper.secureKey =  HttpRequester.md5Hex(helper.secureKey).toLowerCase();

		String upperKey = helper.secureKey.toLowerCase();
		helper.secureKey = upperKey;

		final JsonObject obj = new JsonObject();
		obj.put("AppID", helper.appId);
		obj.put("Random", random);


		final JsonObject sData = new JsonObject();
		sData.put("Random", UUID.randomUUID().toString());
		sData.put("AppID", helper.appId);
		final String jsonValue = sData.toString();

		final String encodeData = PaymentUtils.encodeParam(helper.secureKey, jsonValue);
		obj.put("SecureData",encodeData);

		final String checkSum = HttpRequester.sha256Hex( helper.appId + encodeData);
		obj.put("HashDigest", checkSum);

		final HttpRequester rqs = new HttpRequester(reqUrl);
		rqs.addParam("data", obj.toString());
		rqs.timeoutSeconds = 60;

		final String resp = rqs.send();
		return helper.handleConfigResponse(resp);
	}

	/**
	 * Digest covers data followed by substitute, with null treated as empty; callers pass
	 * ErrorDesc, so the reply's hash spans SecureData + ErrorDesc.
	 */
	private static boolean verifyHash(final String srcHash,final String data,String substitute)
	{
		if(substitute == null)
		{
			substitute = "";
		}
		final PaymentUtils utils = new PaymentUtils();
		final String checkSum = HttpRequester.sha256Hex(data + substitute );
		return srcHash.equals(checkSum);
	}



	/**
	 * A null reply means network error, and the "https_helper_timeout" marker means timeout. URL
	 * decoding is best effort. The status must be "S" and the hash must match. The payload is then
	 * decoded with secureKey and written to disk. Every false return has posted exactly one
	 * failure.
	 */
	private boolean handleConfigResponse(String response)
	{
		if(response == null)
		{
			reportFailure(this.getEZPayment(),ECODE_NETWORK_ERROR, "network error");
			return false;
		}

		if("https_helper_timeout".equals(response))
		{
			reportFailure(this.getEZPayment(),ECODE_NETWORK_TIMEOUT, "network timeout");
			return false;
		}

		try
		{
			response = URLDecoder.decode(response, "UTF-8");
		}
		catch(Exception e)
		{

		}

		String statusCode ="F";
		int errorCode = ECODE_DATA_ERROR;
		String errorDesc = "Download.Parser.Data Error";
		String needCheckHash = "";
		String needCheckHashDigest = "";

		try 
		{
			JsonObject obj = new JsonObject(response);

			statusCode = EZPaymentLoginHelper.readValueAsString(obj, "Status");
			String eCodeStr = EZPaymentLoginHelper.readValueAsString(obj, "ErrorCode");
			errorDesc = EZPaymentLoginHelper.readValueAsString(obj, "ErrorDesc");
			// A missing or non-numeric ErrorCode throws here and ends as the generic parser data
			// error.
			errorCode = Integer.parseInt(eCodeStr);

			if(!statusCode.equals("S"))
			{
				reportFailure(this.getEZPayment(),errorCode, errorDesc);
				return false;
			}

			needCheckHash = EZPaymentLoginHelper.readValueAsString(obj, "SecureData");
			needCheckHashDigest = EZPaymentLoginHelper.readValueAsString(obj, "HashDigest");


			boolean checkSum = EZPaymentLoginHelper.verifyHash(needCheckHashDigest, needCheckHash, errorDesc);
			if(!checkSum)
			{
				reportFailure(this.getEZPayment(),EZPaymentLoginHelper.ECODE_DATA_ERROR, "Download.CheckSum.Data Error");
				return false;
			}
			if(needCheckHash == null) throw new Exception();

			final PaymentUtils utils = new PaymentUtils();
			needCheckHash = PaymentUtils.decodeParam(this.secureKey, needCheckHash);
			if(needCheckHash == null) throw new Exception();

			Log.i("msg", "will save config file...");
			obj = new JsonObject(needCheckHash);

			String saveFile = EZPaymentLoginHelper.getConfigDir(context)+"config.cfg";
			EZPaymentLoginHelper.writeConfigFile(obj, "ConfigText", saveFile);

			saveFile = EZPaymentLoginHelper.getConfigDir(context)+"/users/";
			File usersDir = new File(saveFile);
			if (!usersDir.isDirectory()) 
			{
				usersDir.mkdirs();
			}
			//clear old
			EZPaymentLoginHelper.clearAllConfigFile(context);

			String userFileName = obj.getString("UsersFileName");
			// Rejects a server-given UsersFileName whose .cfg or .key path would resolve outside
			// the users directory, for example one containing "../".
			if(!EZPaymentLoginHelper.isInsideDir(usersDir, new File(saveFile + userFileName + ".cfg"))
					|| !EZPaymentLoginHelper.isInsideDir(usersDir, new File(saveFile + userFileName + ".key")))
			{
				throw new Exception();
			}
			userFileName = saveFile + userFileName;
			EZPaymentLoginHelper.writeConfigFile(obj,"UsersCfgText",userFileName+".cfg");
			EZPaymentLoginHelper.writeConfigFile(obj,"UsersKeyText",userFileName+".key");

			return true;
		}
		catch(Exception e)
		{
			Log.i("msg","Download.Parser.Data Error:"+e.toString());
		}
		reportFailure(this.getEZPayment(),ECODE_DATA_ERROR, "Download.Parser.Data Error");
		return false;

	}

	/**
	 * Canonical paths resolve ".." and links. The trailing separator stops a sibling such as
	 * "users2" from matching the prefix "users".
	 */
	private static boolean isInsideDir(final File dir, final File file) throws IOException
	{
		final String dirPath = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * Creates the users directory if absent, deletes only the plain files in it and leaves
	 * subdirectories, then clears every session on the shared core.
	 */
	public static void clearAllConfigFile(final Context context)
	{
		final String userCustomDir = EZPaymentLoginHelper.getConfigDir(context) + "/users/";
		final File cDir = new File(userCustomDir);
		if(!cDir.isDirectory())
		{
			cDir.mkdirs();
		}

		final File[] files = cDir.listFiles();
		for(final File f:files)
		{
			if(f.isFile())
			{
				f.delete();
			}
		}
		EZPaymentLoginHelper.sharedPayment.clearSessionAll();

	}

	public static void setInstance(final EZPaymentLoginHelper instance) {
		EZPaymentLoginHelper.instance = instance;
	}


	/**
	 * Same front checks as handleConfigResponse, but ErrorCode 9 goes to the auth-code path before
	 * Status is checked. The decoded payload's Result selects the outcome: 0 fails with the
	 * server's code and description, 1 succeeds, 2 asks for an auth code, and anything else is a
	 * data error. Exceptions are swallowed and end as the generic data error.
	 */
	private boolean handleLoginResponse(String response)
	{
		if(response == null)
		{
			reportFailure(this.getEZPayment(),ECODE_NETWORK_ERROR, "network error");
			return false;
		}

		if("https_helper_timeout".equals(response))
		{
			reportFailure(this.getEZPayment(),ECODE_NETWORK_TIMEOUT, "network timeout");
			return false;
		}
		try
		{
			response = URLDecoder.decode(response, "UTF-8");
		}
		catch(Exception e)
		{

		}

		String statusCode ="F";
		int errorCode = ECODE_DATA_ERROR;
		String errorDesc = "Download.Parser.Data Error";
		String needCheckHash = "";
		String needCheckHashDigest = "";

		try 
		{
			final JsonObject obj = new JsonObject(response);

			statusCode = EZPaymentLoginHelper.readValueAsString(obj, "Status");
			String eCodeStr = EZPaymentLoginHelper.readValueAsString(obj, "ErrorCode");
			errorDesc = EZPaymentLoginHelper.readValueAsString(obj, "ErrorDesc");
			errorCode = Integer.parseInt(eCodeStr);

			if(errorCode == 9)
			{
				this.onRequireAuthCode(EZPaymentLoginHelper.instance,this.getEZPayment());
				return false;
			}

			if(!statusCode.equals("S"))
			{
				reportFailure(this.getEZPayment(),errorCode, errorDesc);
				return false;
			}

			needCheckHash = EZPaymentLoginHelper.readValueAsString(obj, "SecureData");
			needCheckHashDigest = EZPaymentLoginHelper.readValueAsString(obj, "HashDigest");


			boolean checkSum = EZPaymentLoginHelper.verifyHash(needCheckHashDigest, needCheckHash, errorDesc);
			if(!checkSum)
			{
				reportFailure(this.getEZPayment(),EZPaymentLoginHelper.ECODE_DATA_ERROR, "Download.CheckSum.Data Error");
				return false;
			}
			if(needCheckHash == null) throw new Exception();

			final PaymentUtils utils = new PaymentUtils();
			needCheckHash = PaymentUtils.decodeParam(this.secureKey, needCheckHash);
			if(needCheckHash == null) throw new Exception();


			final JsonObject pObj = new JsonObject(needCheckHash);
			final int accFlag = pObj.getInt("Result");	
			switch(accFlag)
			{
			case 0:
				reportFailure(this.getEZPayment(),errorCode, errorDesc);
				return false;
			case 1:
				// Marks registration as pending before replaying a stored message, so
				// resumePendingLogin will start ShowMessageTask for it.
				needRegisterNotification = true;
				Context ctx = this.context;
				if(pendingAuthCode != null)
				{
					resumePendingLogin(ctx,pendingAuthCode);
				}
				return true;
			case 2://need verify code
				this.onRequireAuthCode(EZPaymentLoginHelper.instance,this.getEZPayment());
				return false;
			default:
				//unknown result
				reportFailure(this.getEZPayment(),EZPaymentLoginHelper.ECODE_DATA_ERROR, "Download.Parser.Data Error");
				return false;
			}
		}
		catch(Exception e)
		{

		}
		reportFailure(this.getEZPayment(),ECODE_DATA_ERROR, "Download.Parser.Data Error");
		return false;

	}

	public static void clearAuthCodeRequired(final EZPaymentLoginHelper helper)
	{
		helper.authCodeRequired = false;
	}

	/**
	 * Static synchronized, so it locks on the class, and every call returns the same shared core.
	 */
	public synchronized static EZPayment getEZPayment()
	{
		return sharedPayment;
	}

	/**
	 * Joins the core version, "M004" and a code chosen by the base URL prefix, or "Unknow" when
	 * neither prefix matches.
	 */
	public static String getVersion()
	{
		String coreVer = EZPayment.getVersion();

		final String suffix = "M004";

		String oem = "Unknow";
		if(baseUrl.startsWith("http://mpaymenttest.partner.example")){
			oem = "ES";
		}
		else if(baseUrl.startsWith("https://ez.gateway.example")){
			oem = "YK";
		}
		return coreVer+suffix+oem;
	}

	/**
	 * Starts the login on a new thread and returns at once; results arrive through the callback.
	 */
	public static void login(final Context context, final String appId, final String appPassword, final EZPHelperLoginCallback callback)
	{
		final LoginStartTask t = new LoginStartTask(context, appId, appPassword, callback);
		(new Thread(t)).start(); 
	}

	/**
	 * Runs performLogin on the given helper, on the calling thread.
	 */
	public static void loginInternal(final EZPaymentLoginHelper it,final Context context, final String appId, final String appPassword, final EZPHelperLoginCallback callback) 
	{

		it.performLogin(context, appId, appPassword, callback);
	}

	public static void registerGCM(final Context context,final EZPaymentCGMCallback cgmCallback)
	{
		EZPaymentGCMHelper.registerGCM(context, cgmCallback);
	}

	public static String getAppId(final EZPaymentLoginHelper helper) {
		return helper.appId;
	}


	public static String getAppPassword(final EZPaymentLoginHelper helper) {
		return helper.appPassword;
	}
	public static void logMessage(final String msg) {
		Log.i("msg",msg);
	}

	public static EZPaymentLoginHelper getInstance() {
		return EZPaymentLoginHelper.instance;
	}

	public static Context getContext(final EZPaymentLoginHelper helper) {
		return helper.context;
	}

	/**
	 * Starts ConfigLoginTask on a new thread; the lock covers only that start, not the task's
	 * work.
	 */
	public final synchronized void setAuthCode(final String code) {
		(new Thread(new ConfigLoginTask(this,code))).start(); 

	}

	/**
	 * On the first request this clears the stored user files, sets authCodeRequired and posts
	 * AuthCodeNotifier with both this helper and the given one. A further request before
	 * clearAuthCodeRequired reports ECODE_AUTH_CODE_FAILED instead.
	 */
	public final void onRequireAuthCode(final EZPaymentLoginHelper helper,final EZPayment ezPayment) 
	{
		if(this.authCodeRequired)//auth code set to invalid code
		{
			reportFailure(ezPayment,ECODE_AUTH_CODE_FAILED, "set auth code failed");
			return;
		}
		EZPaymentLoginHelper.clearAllConfigFile(context);
		this.authCodeRequired = true;
		this.handler.post(new AuthCodeNotifier(this, helper, ezPayment));

	}

}
