// Stand-in for the promo SDK, which no registry serves: it loads no promotion, and on back it ends the
// activity as the SDK's exit does.
package com.promo.sdk;

import android.app.Activity;

public class PromoManager {
	private final Activity activity;

	public PromoManager(Activity activity, String url) {
		this.activity = activity;
	}

	public void load() {
	}

	public void handleBackPressed() {
		activity.finish();
	}
}
