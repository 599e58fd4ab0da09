/*
 * Stand-in for Google's GCM client library (com.google.android.gcm.GCMRegistrar), which is not
 * served. It registers nothing: the device has no registration id, and register() sends no request,
 * so no onRegistered callback ever comes.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return "";
    }

    public static void register(Context context, String senderId) {
    }
}
