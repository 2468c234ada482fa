/*
 * Loads the bitmaps that the RTB ad controls draw: each getter names a PNG, and load decodes it
 * again on every call, with no caching. Any failure, a missing resource included, is printed, and
 * load then returns null, so callers must expect null.
 */
package com.admixer.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * The RTB ad controls' images, each a PNG beside this class in the library jar.
 */
class ImageResource {

	static Bitmap load(String name) {
		try {
			// A relative name resolves against this class's package, so the PNGs must sit in
			// com/admixer/core on the class path.
			InputStream in = ImageResource.class.getResourceAsStream(name);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	static Bitmap getCloseButtonImage() {
		return load("close.png");
	}

	static Bitmap getHalfCloseButtonImage() {
		return load("half_close.png");
	}

	static Bitmap getNextButtonImage() {
		return load("next.png");
	}

	static Bitmap getHalfNextButtonImage() {
		return load("half_next.png");
	}

	static Bitmap getTitleLogoButtonImage() {
		return load("title_logo.png");
	}

	static Bitmap getTitleLeftButtonImage() {
		return load("title_left.png");
	}

	static Bitmap getTitleCenterButtonImage() {
		return load("title_center.png");
	}

	static Bitmap getTitleRightButtonImage() {
		return load("title_right.png");
	}
}
