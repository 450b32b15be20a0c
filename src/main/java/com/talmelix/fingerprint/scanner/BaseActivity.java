/*
 * Template activity: setup() calls initViews, then bindListeners, then initResources, each
 * supplied by a subclass.
 */
package com.talmelix.fingerprint.scanner;

import android.app.Activity;

public abstract class BaseActivity extends Activity {
	public void setup() {
		initViews();
		bindListeners();
		initResources();
	}

	public abstract void initViews();

	public abstract void bindListeners();

	public abstract void initResources();
}
