/*
 * Provides a do-nothing EZPaymentCGMCallback that ignores every incoming message.
 */
package com.quarera.ezpayment.login;

import android.content.Context;

import com.ixtemex.helper.EZPaymentLoginHelper;

public final class EmptyCgmCallback implements EZPaymentLoginHelper.EZPaymentCGMCallback {

	@Override
	public final void onGetMessage(Context context, String data) {
		
	}
}
