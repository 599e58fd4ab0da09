/*
 * Downloads the SDK configuration from configPath for the helper and, only if that succeeds, logs
 * in with the helper's context, app ID, app password and callback; a false result ends the task
 * quietly.
 */
package com.quarera.ezpayment.login;

import com.ixtemex.helper.EZPaymentLoginHelper;

public final class ConfigLoginTask implements Runnable {
    private EZPaymentLoginHelper helper;
    private final String configPath;

    public ConfigLoginTask(EZPaymentLoginHelper helper, String configPath) {
        this.helper = helper;
        this.configPath = configPath;
    }

    @Override
    public final void run() {
        try {
            EZPaymentLoginHelper.logMessage("try download config...");
            if (EZPaymentLoginHelper.requestSdkConfig(helper, configPath)) {
                EZPaymentLoginHelper.logMessage("do login...");
                EZPaymentLoginHelper.loginInternal(helper, EZPaymentLoginHelper.getContext(helper),
                        EZPaymentLoginHelper.getAppId(helper), EZPaymentLoginHelper.getAppPassword(helper),
                        helper.loginCallback);
            }
        } catch (Exception e) {
        	// Any exception from the download or the login is logged, then reported through
        	// reportDataError with a fixed message.
        	EZPaymentLoginHelper.logMessage("exception:" + e.toString());
        	EZPaymentLoginHelper.reportDataError(helper, EZPaymentLoginHelper.getEZPayment(), "驗證碼錯誤");
        }
    }
}
