package com.ixtemex.helper;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.quarera.ezpayment.login.EmptyCgmCallback;

public class EZPaymentGCMHelper {
	// Google project id
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private static EZPaymentLoginHelper.EZPaymentCGMCallback callback = new EmptyCgmCallback();

	public static void onError(Context context, String errorId) {
	}

	public static void onMessage(Context context, Intent intent) {
		String msg = intent.getExtras().getString("message");
		callback.onGetMessage(context, msg);
	}

	public static void onRegistered(Context context, String registrationId) {
		EZPaymentLoginHelper.resumePendingLogin(context, registrationId);
	}

	public static void onUnregistered(Context context, String registrationId) {
	}

	public static void registerGCM(Context context, EZPaymentLoginHelper.EZPaymentCGMCallback callback) {
		EZPaymentGCMHelper.callback = callback;
		try {
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(context);

			// Make sure the manifest permissions was properly set
			GCMRegistrar.checkManifest(context);
			// Get GCM registration id
			String regId = GCMRegistrar.getRegistrationId(context);
			// Check if regid already presents
			if (regId.equals("")) {
				// Registration is not present, register now with GCM
				GCMRegistrar.register(context, SENDER_ID);
			} else {
				EZPaymentLoginHelper.resumePendingLogin(context, regId);
			}

		} catch (Exception e) {
		}
	}

}
