/*
 * Reports whether a package is installed: a successful getPackageInfo lookup means yes, and
 * NameNotFoundException means no.
 */
package com.talmelix.fingerprint.scanner;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageChecker {
	/**
	 * 检查应用是否已安装
	 */
	public boolean isInstalled(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
