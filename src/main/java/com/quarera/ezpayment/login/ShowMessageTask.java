/*
 * Hands its stored message to EZPaymentLoginHelper.registerNotificationUri when run; the context
 * and helper it is built with take no part in run.
 */
package com.quarera.ezpayment.login;

import android.content.Context;

import com.ixtemex.helper.EZPaymentLoginHelper;

public final class ShowMessageTask implements Runnable {
    private final Context context;
    private final String message;
    private final EZPaymentLoginHelper helper;

    public ShowMessageTask(Context context, String data, EZPaymentLoginHelper helper) {
        this.context = context;
        this.message = data;
        this.helper = helper;
    }

    @Override
    public final void run() {
        EZPaymentLoginHelper.registerNotificationUri(message);
    }
}
