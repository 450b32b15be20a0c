// Stand-in for the usage statistics SDK, which no registry serves: it records nothing.
package com.stats.sdk;

import android.content.Context;

public class StatsAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
