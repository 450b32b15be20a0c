/*
 * Tells the push server that a device registration id was added or dropped. It posts to an
 * endpoint named after the action, with the id URL-encoded as regId, and mirrors the outcome in
 * GCMRegistrar's registered-on-server flag.
 */
package com.talmelix.fingerprint.scanner;

import android.content.Context;
import android.net.Uri;

import com.google.android.gcm.GCMRegistrar;

public class ServerRegistrar {
	static String serverUrl = "http://push.example/api/";

	/**
	 * 在推送服务器上登记设备
	 */
	public static boolean register(Context context, String regId) {
		String result = post("register", regId);
		// Any non-empty reply counts as success. HttpPoster gives "" on an HTTP 500 and null when
		// the server is unreachable, and both leave the flag as it was.
		boolean registered = result != null && result.length() > 0;
		if (registered) {
			GCMRegistrar.setRegisteredOnServer(context, true);
		}
		return registered;
	}

	/**
	 * 从推送服务器上注销设备
	 */
	public static void unregister(Context context, String regId) {
		post("unregister", regId);
		// Unregistering clears the flag whatever the post returned.
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

	private static String post(String action, String regId) {
		return new HttpPoster(serverUrl + action + ".php?regId=" + Uri.encode(regId))
				.postRequest();
	}
}
