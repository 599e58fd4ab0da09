/*
 * Carries a login failure to the helper's callback: run calls onFailed with the stored payment
 * object, code and reason, so the report can be handed off as a Runnable.
 */
package com.quarera.ezpayment.login;

import com.ixtemex.helper.EZPaymentLoginHelper;
import com.quarera.ezpayment.core.EZPayment;

public final class FailureNotifier implements Runnable {
    private EZPaymentLoginHelper helper;
    private final int code;
    private final EZPayment payment;
    private final String reason;

    public FailureNotifier(EZPaymentLoginHelper paramEZPaymentLoginHelper, EZPayment paramEZPayment2, int code,
            String reason) {
        this.helper = paramEZPaymentLoginHelper;
        this.payment = paramEZPayment2;
        this.code = code;
        this.reason = reason;
    }

    @Override
    public final void run() {
        this.helper.loginCallback.onFailed(this.payment, this.code, this.reason);
    }
}
