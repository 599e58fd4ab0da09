/*
 * Serves as the entry point for payment, cancel, refund and query calls on a set of configured
 * accounts, and keeps the error state of the latest call. init loads config.cfg and the user files
 * into the accounts ConfigManager, and this must happen before any transaction. Each transaction
 * method first clears the error state. It then picks an account index with
 * HttpRequester.findAccountIndex and hands the request to the PosSdkClient, while
 * LoginSessionManager holds the login session of each account. Helpers that reach this object
 * through accounts, as HttpRequester.getServerAddress does, record failures with
 * setErrorCodeIfIsEmpty or setErrorReason, and callers read them afterwards with getErrorReason
 * and getErrorRawCode.
 */
package com.quarera.ezpayment.core;

import com.quarera.ezpayment.login.ConfigHelper;
import com.quarera.ezpayment.login.ConfigManager;
import com.quarera.ezpayment.login.HttpRequester;
import com.quarera.ezpayment.login.JsonObject;
import com.quarera.ezpayment.login.LoginSessionManager;
import com.quarera.ezpayment.login.PosSdkClient;
import com.quarera.ezpayment.login.SelfTester;

import fennonix.objs.POSSDKCancelRequest;
import fennonix.objs.POSSDKCancelResponse;
import fennonix.objs.POSSDKQueryForexRequest;
import fennonix.objs.POSSDKQueryForexResponse;
import fennonix.objs.POSSDKQueryRefundableActionsRequest;
import fennonix.objs.POSSDKQueryRefundableActionsResponse;
import fennonix.objs.POSSDKQueryRequest;
import fennonix.objs.POSSDKQueryResponse;
import fennonix.objs.POSSDKRefundRequest;
import fennonix.objs.POSSDKRefundResponse;

import taldanor.objs.POSSDKPaymentRequest;
import taldanor.objs.POSSDKPaymentResponse;
import taldanor.objs.POSSDKQueryOrdersRequest;
import taldanor.objs.POSSDKQueryOrdersResponse;

public class EZPayment extends ConfigHelper {
    /**
     * Directory given to init; config.cfg and the users subdirectory are read relative to it.
     */
    private String basePath;
    public final ConfigManager accounts = new ConfigManager();
    /**
     * -1 means no error is recorded, and setErrorCodeIfIsEmpty writes only while it holds -1. -2
     * marks that errorReason carries text, and the codes 965001 to 965006 map to fixed messages in
     * getErrorReason.
     */
    public int errorCode = -1;
    private String errorReason = null;
    private String errorRawCode = "0";
    private PosSdkClient requestSender;
    public LoginSessionManager sessions;

    public EZPayment() {
        // The back-reference is set before the client and session manager are built, so components
        // that reach this object through accounts (as getServerAddress does via config.payment)
        // find it in place.
        accounts.payment = this;
        requestSender = new PosSdkClient(this);
        sessions = new LoginSessionManager(this, accounts);
    }

    private void resetState() {
        // Restores the no-error state. Transactions start here so that a code or reason from an
        // earlier call cannot leak into the next one and block setErrorCodeIfIsEmpty or
        // setErrorReasonIfEmpty.
        errorCode = -1;
        errorRawCode = "0";
        errorReason = null;
    }

    
    public static String getVersion() {
        return "J20150924A";
    }

    public static boolean selfTest(String name, String card, int count) {
        // Static: builds a fresh SelfTester and returns its result without touching any instance
        // state.
        SelfTester tester = new SelfTester();
        return tester.runSelfTest(name, card, count);
    }

    
    public final void setErrorCode(int value) {
        // Overwrites the code unconditionally, unlike setErrorCodeIfIsEmpty, which keeps the first
        // code set since the last resetState.
        errorCode = value;
    }
    
    
    public final void setErrorRawCode(String value) {
      errorRawCode = value;
    }
    
    public final void setErrorReasonIfEmpty(String message) {
        // Keeps only the first message. The literal text "null" and a null argument are ignored,
        // and once a reason is stored, later calls do nothing. Storing a reason also sets the code
        // to -2 so that getErrorReason returns it verbatim.
        if ("null".equals(message)) return;
        if ((message != null) && (errorReason == null)) {
            errorCode = -2;
            errorReason = message;
        }
    }
    
    public final boolean verifyAccount(int accountIndex) {
        // Returns whatever the session's bank-key fetch reports; a configuration error while
        // looking up the session yields false instead of propagating.
        try {
            LoginSessionManager manager = sessions;
            LoginSessionManager.BaseSession session = manager.getSession(accountIndex);
            LoginSessionManager.BaseSession current = manager.getSession(accountIndex);
            // a placeholder version is passed when the session has none
            return session.fetchBankKey(
                    current.bankKeyVersion == null ? "X_X-X_X" : current.bankKeyVersion);
        } catch (EZPaymentExceptions.EZPExceptionConfigError ec) {
            return false;
        }
    }
    
    
    public final void setErrorReason(String value) {
        // Unlike setErrorReasonIfEmpty, this replaces any earlier reason. Only null is ignored,
        // and any other text, including "null", sets the code to -2.
        if (value != null) {
            errorCode = -2;
            errorReason = value;
        }
    }

    
    public POSSDKCancelResponse cancel(POSSDKCancelRequest param, String account, String provider)
            throws EZPaymentExceptions.EZPExceptionConfigError, EZPaymentExceptions.EZPExceptionNetworkTimeout {
        resetState();
        // The provider string is tested against each account's rule patterns when the account name
        // is empty or matches no account; with no match at all, index 0 is used.
        int index = (HttpRequester.findAccountIndex(accounts, account, provider));
        return requestSender.cancel(param, index);
    }

    /**
     * Checks whether the session of the given account is usable.
     */
    public boolean checkAccount(int account)
            throws EZPaymentExceptions.EZPExceptionConfigError, EZPaymentExceptions.EZPExceptionDataPrepareFailed,
            EZPaymentExceptions.EZPExceptionNetworkTimeout {
            // Unlike checkAccounts, this leaves the error state as it was before the call.
            return sessions.isSessionValid(account);
    }

    
    /**
     * check the status of every account.
     * @return true if at least one valid session exists.
     */
    public boolean checkAccounts() 
            throws EZPaymentExceptions.EZPExceptionConfigError, EZPaymentExceptions.EZPExceptionDataPrepareFailed,
            EZPaymentExceptions.EZPExceptionNetworkTimeout {
        resetState();
        boolean has_one = false;
        // Every account is checked even after a valid one is found, so each session gets its
        // validity check. With zero accounts the loop is skipped and false is returned.
        for (int i = 0; i < getAccounts(); ++i) {
            boolean passed = sessions.isSessionValid(i);
            if (passed) {
                has_one = true;
            }
        }
        return has_one;
    }

    /**
     * reset current session of account.
     */
    public void clearSession(int account) {
        sessions.initSession(account);
    }

    /**
     * 清除所以帳號的登入暫時資料。
     */
    public void clearSessionAll() {
        for (int i = 0; i < getAccounts(); ++i) {
            sessions.initSession(i);
        }
        // After every session is reset, the manager itself is replaced by a new one built on the
        // same accounts, so code still holding the previous sessions reference keeps the old
        // object.
        sessions = new LoginSessionManager(this, accounts);
    }

    public final JsonObject authenticate(JsonObject param, String uri) {
        // Forwards the JSON body and URI straight to the client without resetting the error state.
        return requestSender.process(param, uri);
    }
    
    
    public String getAccountName(int account) {
        // A config error from the lookup is swallowed and turns into a null result.
        try {
            return accounts.getUserValue(account, "name");
        }
        catch (EZPaymentExceptions.EZPExceptionConfigError x) {
        }
        return null;
    }

    public int getAccounts() {
        // Counts the loaded user entries; the per-account loops in this class run from 0 to this
        // value minus one.
        return accounts.userConfigs.size();
    }

    public String getErrorRawCode() {
        return errorRawCode;
    }

    public String getErrorReason() {
        String message;
        // The stored reason is returned only when the code is below -1, that is, after
        // setErrorReason or setErrorReasonIfEmpty set it to -2. Otherwise the code becomes "I:"
        // plus a fixed message. Example: 965006 gives "I:" followed by the timeout message, and an
        // untouched -1 gives "I:Unknow Error(-1)".
        if ((errorCode < -1) && (this.errorReason != null)) 
            return this.errorReason;
        StringBuilder sb = new StringBuilder("I:");
        switch (errorCode) {
        case 965001:
            message = "無法讀取設定檔";
            break;
        case 965002:
            message = "資料準備錯誤";
            break;
        case 965003:
            message = "網路發生錯誤或伺服器無回應";
            break;
        case 965004:
            message = "無法解析伺服器回應";
            break;
        case 965005:
            message = "無法取得正確的伺服器資料";
            break;
        case 965006:
            message = "網路連接逾時";
            break;
        default:
            message = "Unknow Error(" + errorCode + ")";
        }
        sb.append(message);
        return sb.toString();
    }

    /**
     * 初始化，讀取 config.cfg 與 users 目錄。
     */
    public void init(String path)
            throws EZPaymentExceptions.EZPExceptionInitFailed, EZPaymentExceptions.EZPExceptionConfigError {
        // Both failures below set 965001 before throwing, so getErrorReason afterwards reports the
        // config-read message.
        resetState();
        this.basePath = path;
        if (!accounts.initConfig(basePath + "/" + "config.cfg")) {
            errorCode = 965001;
            throw new EZPaymentExceptions.EZPExceptionInitFailed("Can't read config");
        }
        // The users directory is tried only after config.cfg has loaded.
        if (!accounts.loadConfigDir(basePath + "/" + "users" + "/")) {
            errorCode = 965001;
            throw new EZPaymentExceptions.EZPExceptionInitFailed("Can't read user files");
        }
    }

    public POSSDKPaymentResponse payment(POSSDKPaymentRequest param)
            throws EZPaymentExceptions.EZPExceptionConfigError, EZPaymentExceptions.EZPExceptionNetworkTimeout {
        // Writes the field into the caller's own request JSON, so the same object still carries it
        // after the call; from here the flow is that of paymentWithTwoStep.
        param.json.put("PayApproaches", "none");
        return paymentWithTwoStep(param);
    }

    
    public POSSDKPaymentResponse paymentWithTwoStep(POSSDKPaymentRequest param)
            throws EZPaymentExceptions.EZPExceptionConfigError, EZPaymentExceptions.EZPExceptionNetworkTimeout {
        resetState();
        String buyer = param.getBuyerID();
        // The name argument is empty, so the account is chosen only by matching the buyer ID
        // against the account rule patterns, falling back to index 0.
        int index = (HttpRequester.findAccountIndex(accounts,"", buyer));
        return requestSender.payment(param, index);
    }

  
    public POSSDKQueryResponse query(POSSDKQueryRequest param, String account, String refNo)
            throws EZPaymentExceptions.EZPExceptionConfigError, EZPaymentExceptions.EZPExceptionNetworkTimeout {
        resetState();
        // Resolves the account the same way as cancel: by account name first, then by refNo
        // against the rule patterns, else index 0. queryForex, queryOrders, queryRefundableActions
        // and refund below follow the same sequence.
        int index = (HttpRequester.findAccountIndex(accounts, account, refNo));
        return requestSender.query(param, index);
    }
    
    public POSSDKQueryForexResponse queryForex(POSSDKQueryForexRequest param, String account, String refNo)
            throws EZPaymentExceptions.EZPExceptionConfigError, EZPaymentExceptions.EZPExceptionNetworkTimeout {
        resetState();
        int index = (HttpRequester.findAccountIndex(accounts, account, refNo));
        return requestSender.queryForex(param, index);
    }
    
    
    public POSSDKQueryOrdersResponse queryOrders(POSSDKQueryOrdersRequest param, String account, String refNo)
            throws EZPaymentExceptions.EZPExceptionConfigError, EZPaymentExceptions.EZPExceptionNetworkTimeout {
        resetState();
        int index = (HttpRequester.findAccountIndex(accounts, account, refNo));
        return requestSender.queryOrders(param, index);
    }
    
    public POSSDKQueryRefundableActionsResponse queryRefundableActions(POSSDKQueryRefundableActionsRequest param, String account, String refNo)
            throws EZPaymentExceptions.EZPExceptionConfigError, EZPaymentExceptions.EZPExceptionNetworkTimeout {
        resetState();
        int index = (HttpRequester.findAccountIndex(accounts, account, refNo));
        return requestSender.queryRefundableActions(param, index);
    }
    
   
    public POSSDKRefundResponse refund(POSSDKRefundRequest param, String account, String refNo)
            throws EZPaymentExceptions.EZPExceptionConfigError, EZPaymentExceptions.EZPExceptionNetworkTimeout {
        resetState();
        int index = (HttpRequester.findAccountIndex(accounts, account, refNo));
        return requestSender.refund(param, index);
    }
  
    
    public final void setErrorCodeIfIsEmpty(int errorCode) {
        // Lets the first failure recorded during a call win: a later code cannot overwrite it
        // until resetState or setErrorCode runs.
        if (this.errorCode == -1) {
            this.errorCode = errorCode;
        }
    }
    
    /**
     * 設定 TermID，空值時不變更。
     * @param code_terminal_id Terminal_Id 編號
     */
    public void setTermID(String code_terminal_id) {
      // A null or empty ID leaves the stored terminal ID untouched.
      if ((code_terminal_id == null) || (code_terminal_id.equals("")))
        return; 
      this.accounts.accountConfig.put("code_terminal_id", code_terminal_id);
    }
    
    public void setUser(String value, String value2)
            throws EZPaymentExceptions.EZPExceptionInitFailed, EZPaymentExceptions.EZPExceptionConfigError {
        // Writes the same account and password into every loaded user entry; with no users,
        // nothing changes.
        for (int i = 0; i < this.accounts.userConfigs.size(); i++) {
            JsonObject value3 = null;
            try {
                // Any exception from the lookup is swallowed and leaves value3 null, which then
                // surfaces as the "user not found" config error. Entries before the failing index
                // have already been updated by then.
                value3 = (JsonObject) this.accounts.userConfigs
                        .get(i);
            } catch (Exception e) {
            }
            if (value3 == null) {
                throw new EZPaymentExceptions.EZPExceptionConfigError("user not found");
            }
            JsonObject value4 = value3;
            value4.put("account", value);
            value4.put("password", value2);
            // Stores the same, now modified object back at its index.
            this.accounts.userConfigs.set(i, value3);
        }
    }
}
