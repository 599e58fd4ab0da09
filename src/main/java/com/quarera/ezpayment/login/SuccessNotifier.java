/*
 * Defers a success report: run calls onSuccess on the helper's login callback with the stored
 * payment object, so the call can be handed off as a Runnable.
 */
package com.quarera.ezpayment.login;

import com.ixtemex.helper.EZPaymentLoginHelper;
import com.quarera.ezpayment.core.EZPayment;

public final class SuccessNotifier implements Runnable {
    private EZPaymentLoginHelper helper;
    private final EZPayment payment;

    public SuccessNotifier(EZPaymentLoginHelper helper, EZPayment payment) {
        this.helper = helper;
        this.payment = payment;
    }

    @Override
    public final void run() {
        helper.loginCallback.onSuccess(payment);
    }
}
