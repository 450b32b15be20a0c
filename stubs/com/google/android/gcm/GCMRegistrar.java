// Stand-in for the GCM client library's registrar, which no registry serves. Google's push service and
// the device's Google Services Framework are the host and are not rebuilt: this sends them the
// library's intents and keeps the registration id and the registered-on-server flag in the app's
// SharedPreferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class GCMRegistrar {
	static final String REG_ID = "regId";
	private static final String ON_SERVER = "onServer";

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	/** The stored registration id, "" when there is none. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(REG_ID, "");
	}

	/** Asks the framework to register the app for the given senders. */
	public static void register(Context context, String... senderIds) {
		context.startService(frameworkIntent("REGISTER").putExtra("sender",
				TextUtils.join(",", senderIds)));
	}

	/** Asks the framework to unregister the app. */
	public static void unregister(Context context) {
		context.startService(frameworkIntent("UNREGISTER"));
	}

	/** Whether the app's server has this device. */
	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(ON_SERVER, false);
	}

	/** Sets whether the app's server has this device. */
	public static void setRegisteredOnServer(Context context, boolean onServer) {
		prefs(context).edit().putBoolean(ON_SERVER, onServer).commit();
	}

	/** Called when the app's activity ends; this stand-in holds nothing to release. */
	public static void onDestroy(Context context) {
	}

	private static Intent frameworkIntent(String action) {
		return new Intent("com.google.android.c2dm.intent." + action)
				.setPackage("com.google.android.gsf");
	}
}
