/*
 * All values share the one private preferences file named by PREF_NAME.
 */
package com.admixer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the app's SharedPreferences.
 */
public class PrefUtil
{
	static final String PREF_NAME = "admixer";

	static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String getStrValue(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}

	public static void setStrValue(Context context, String key, String value) {
		// apply() updates memory at once and writes to disk in the background, so a get right
		// after sees the new value.
		getPrefs(context).edit().putString(key, value).apply();
	}

	/**
	 * defValue is returned only when the key is absent.
	 */
	public static int getIntValue(Context context, String key, int defValue) {
		return getPrefs(context).getInt(key, defValue);
	}

	public static void setIntValue(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).apply();
	}
}
