/*
 * Every message goes through writeLog, which compares ordinals with one global threshold, Warn by
 * default.
 */
package com.admixer;

import android.util.Log;

/**
 * Writes to android.util.Log the messages at or above the level set. LogLevel ordinals travel in
 * JSON settings, so the order of the values stays.
 */
public class Logger
{
	public enum LogLevel {
		Verbose,
		Debug,
		Warn
	}

	static final String TAG = "AdMixer";
	static LogLevel logLevel = LogLevel.Warn;

	public static LogLevel getLogLevel() {
		return logLevel;
	}

	public static void setLogLevel(LogLevel level) {
		logLevel = level;
	}

	public static void writeLog(LogLevel level, String msg) {
		// With the default Warn, Debug (ordinal 1) is below Warn (ordinal 2) and dropped; Verbose
		// lets everything through.
		if (level.ordinal() < logLevel.ordinal())
			return;
		switch (level) {
		case Verbose:
			Log.v(TAG, msg);
			break;
		case Debug:
			Log.d(TAG, msg);
			break;
		default:
			Log.w(TAG, msg);
		}
	}
}
