/*
 * Starts a login as a Runnable. It creates the shared EZPaymentLoginHelper with the given context
 * if none exists yet, calls clearAuthCodeRequired on it, then passes the context, username,
 * password and callback to loginInternal. An existing instance is reused as it is.
 */
package com.quarera.ezpayment.login;

import android.content.Context;

import com.ixtemex.helper.EZPaymentLoginHelper;

public final class LoginStartTask implements Runnable {
    private final Context context;
    private final String username;
    private final String password;
    private final EZPaymentLoginHelper.EZPHelperLoginCallback callback;

    public LoginStartTask(Context context, String username, String password,
            EZPaymentLoginHelper.EZPHelperLoginCallback callback) {
        this.context = context;
        this.username = username;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (EZPaymentLoginHelper.getInstance() == null) {
            EZPaymentLoginHelper.setInstance(new EZPaymentLoginHelper(context, (byte) 0));
        }
        EZPaymentLoginHelper.clearAuthCodeRequired(EZPaymentLoginHelper.getInstance());
        EZPaymentLoginHelper.loginInternal(EZPaymentLoginHelper.getInstance(), context, username, password, callback);
    }
}
