// Stand-in for the StartApp ad SDK's initialiser, which no registry serves: it only lets the app's code run.
package com.startapp.android.publish;

import android.app.Activity;

public class StartAppSDK {
	public static void init(Activity activity, String appId, boolean returnAds) {
	}
}
