/*
 * Records the moment of construction and formats it as fourteen digits whenever asked.
 */
package com.admixer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The time of creation as yyyyMMddHHmmss, so its first 8 characters are the day.
 */
public class DLTime
{
	final Date time = new Date();

	@Override
	public String toString() {
		// A new formatter per call, with Locale.US for ASCII digits, in the device's default time
		// zone.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(time);
	}
}
