/*
 * Packages a request for an authorization code as a Runnable: run calls onRequireAuthCode on the
 * first helper's login callback, passing the second helper and the payment object.
 */
package com.quarera.ezpayment.login;

import com.ixtemex.helper.EZPaymentLoginHelper;
import com.quarera.ezpayment.core.EZPayment;

public final class AuthCodeNotifier implements Runnable {
  private EZPaymentLoginHelper helper;
  private final EZPaymentLoginHelper helper2;
  private final EZPayment payment;
  
  public AuthCodeNotifier(EZPaymentLoginHelper paramEZPaymentLoginHelper1, EZPaymentLoginHelper paramEZPaymentLoginHelper2, EZPayment paramEZPayment2) {
    this.helper = paramEZPaymentLoginHelper1;
    this.helper2 = paramEZPaymentLoginHelper2;
    this.payment = paramEZPayment2;
  }
  
  @Override
  public final void run() {
    this.helper.loginCallback.onRequireAuthCode(this.helper2, this.payment);
  }
}
