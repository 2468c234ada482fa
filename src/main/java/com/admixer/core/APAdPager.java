/*
 * Shows an ad loader's web views as stacked pages inside a frame layout, with one page visible at
 * a time. setAdLoader copies the impression type and ad size from the loader and builds one page
 * per web view. Each page is scaled, tagged "page<i>" and added, and every page except the first
 * is hidden. next() hides the current page, moves forward with wraparound, shows the new page and
 * asks the loader to prepare the web views that follow it. setAdLoader must run before next() or
 * getScaleRatio, because both read the loader and the ad size it sets.
 */
package com.admixer.core;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

public class APAdPager extends FrameLayout {
	int pageCount;
	int currentPage;
	Rect displayFrame;
	int goodsWidth;
	int goodsHeight;
	APAdLoader.ImpType impType;
	APAdLoader adLoader;

	public APAdPager(Context context, Rect displayFrame) {
		super(context);
		this.displayFrame = displayFrame;
	}

	public void setAdLoader(APAdLoader adLoader) {
		this.adLoader = adLoader;
		impType = adLoader.getImpType();
		goodsWidth = adLoader.getWidth();
		goodsHeight = adLoader.getHeight();
		// Paging restarts at the first page every time a loader is attached.
		currentPage = 0;
		pageCount = getPageCount(impType);

		View pageView;
		for (int i = 0; i < pageCount; i++) {
			pageView = getPageView(impType, i);
			addView(pageView);
			if (i != 0) pageView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Fits the ad inside displayFrame while keeping its aspect ratio, scaling by whichever side is
	 * tighter. For example, a 320x50 ad in a 1080x1920 frame has an image ratio of 6.4, which is
	 * above 0.5625, so the ratio is 1080/320 = 3.375. A Popup ad shrinks that by 0.85 to 2.86875.
	 * Band and other types keep a ratio of 1.
	 */
	public float getScaleRatio(APAdLoader.ImpType impType) {
		float scaleRatio = 1;
		float imgRatio = 1;
		float displayRatio;

		switch (impType) {
			case Half:
			case FrontFull:
				imgRatio = 1.0f * goodsWidth / goodsHeight;
				displayRatio = 1.0f * displayFrame.width() / displayFrame.height();

				if (imgRatio > displayRatio)
					scaleRatio = 1.0f * displayFrame.width() / goodsWidth;
				else
					scaleRatio = 1.0f * displayFrame.height() / goodsHeight;

				if (impType.equals(APAdLoader.ImpType.FrontFull) && adLoader.adInfo.interstitialAdType.equals(APAdInfo.InterstitialAdType.Popup))
					scaleRatio *= 0.85;
				else if (impType.equals(APAdLoader.ImpType.Half) && adLoader.adInfo.halfAdType.equals(APAdInfo.HalfAdType.Popup))
					scaleRatio *= 0.85;

				break;
			default:
				scaleRatio = 1;
		}

		return scaleRatio;
	}

	public int getPageCount(APAdLoader.ImpType impType) {
		int pageCount = 0;

		switch (impType) {
			case Band:
				// Band and the two scaled types currently take the same count. Any other type
				// gives zero pages.
				pageCount = adLoader.getWebViewCount();
				break;
			case Half:
			case FrontFull:
				pageCount = adLoader.getWebViewCount();
				break;
		}

		return pageCount;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void next() {
		if (!canNext()) return;

		View view;
		view = findPageView(currentPage);
		// If the current page's view cannot be found, the method returns before currentPage
		// changes.
		if (view == null) return;

		view.setVisibility(View.INVISIBLE);
		currentPage += 1;
		// Wraps around: with 3 pages, moving on from page 2 returns to page 0.
		if (currentPage >= pageCount) currentPage = 0;

		view = findPageView(currentPage);
		if (view == null) return;
		view.setVisibility(View.VISIBLE);

		int totalWebViewCount = adLoader.getWebViewCount();
		int pageSize = adLoader.getPageSize();
		// Requests the new page's web view and the ones after it, pageSize in all. With pageSize 2
		// and currentPage 1 this is indexes 1 and 2, cut off at the total count.
		int first = currentPage;
		int count = 0;

		while (count < pageSize && first < totalWebViewCount) {
			adLoader.getWebView(first, true);
			count++;
			first++;
		}
	}

	public boolean canPrev() {
		if (currentPage > 0) return true;
		return false;
	}

	public boolean canNext() {
		// Paging needs at least two pages, so next() does nothing when there are zero or one.
		if (pageCount < 2) return false;
		return true;
	}

	View findPageView(int pageIndex) {
		// Matches the tag set in getPageView and returns null when no child has it.
		String tag = "page" + pageIndex;
		View v = findViewWithTag(tag);
		return v;
	}

	View getPageView(APAdLoader.ImpType impType, int pageIndex) {
		View v = null;

		int imageWidth = goodsWidth;
		int imageHeight = goodsHeight;

		float scaleRatio = getScaleRatio(impType);

		switch (impType) {
			case Band:
			case Half:
			case FrontFull:
				// Passes true only for page 0, the same flag next() passes for each page it makes
				// current.
				v = adLoader.getWebView(pageIndex, (pageIndex == 0));
				// The compound assignment casts the float result back to int, truncating it, so
				// 320 * 2.86875 becomes 918.
				imageWidth *= scaleRatio;
				imageHeight *= scaleRatio;
				v.setLayoutParams(new LayoutParams(imageWidth, imageHeight));
				v.setTag("page" + pageIndex);
				break;
		}

		return v;
	}
}
