/*
 * Gives other code the app's versionCode from the package manager, with every exception caught.
 */
package com.admixer;

import android.content.Context;

public class AppUtil
{
	/**
	 * The app's versionCode, or 0 when the package cannot be read.
	 */
	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}
}
