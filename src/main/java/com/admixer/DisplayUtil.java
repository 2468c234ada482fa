/*
 * Static helpers that read the current DisplayMetrics to convert between dp and pixels, and that
 * measure or scale a colour's brightness.
 */
package com.admixer;

import android.content.Context;
import android.graphics.Color;

/**
 * Display sizes and density conversions, and colour brightness as perceived luminance.
 */
public class DisplayUtil
{
	public static int PixelFromDP(Context context, float dp) {
		// Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.75 is 27.5 + 0.5,
		// so 28 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int DPFromPixel(Context context, int px) {
		// Same rounding the other way: 100 px at density 3 is 33.3 + 0.5, so 33 dp.
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * 0 for black to 1 for white, weighting red, green and blue by how light they look.
	 */
	public static float getColorBrightness(int color) {
		// The weights add up to 1, so white gives 1.0 and pure red 0.299.
		return (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255f;
	}

	/**
	 * Scales each channel by factor, clamped to 255, and keeps the alpha.
	 */
	public static int setColorBrightness(int color, float factor) {
		return Color.argb(Color.alpha(color), scale(Color.red(color), factor),
				scale(Color.green(color), factor), scale(Color.blue(color), factor));
	}

	static int scale(int channel, float factor) {
		// A factor above 1 can push a channel past 255: 200 times 1.5 is 300, clamped to 255.
		return Math.min(255, (int) (channel * factor));
	}
}
