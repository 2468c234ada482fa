/*
 * A house banner shown as a WebView that implements AdItemView. setAdInfo reads the image URL,
 * image mode and landing URL. startLoad sizes the view, disables JavaScript and zoom, and loads
 * generated HTML that wraps the image in a link. Its WebViewClient reports exactly one of loaded
 * or failed per startLoad and sends link taps to onNeedOpenUrl instead of navigating. stopLoad
 * blanks the page and detaches both the client and the listener.
 */
package com.admixer.core;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.admixer.DisplayUtil;
import com.admixer.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerAdView extends WebView implements AdItemView {
	AdItemViewListener listener;

	JSONObject adInfo;
	String landingUrl;
	String imageUrl;
	int imageMode = 0;

	boolean isEventFired;

	public BannerAdView(Context context) {
		super(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setAdInfo(JSONObject adConfig, JSONObject adInfo) {
		this.adInfo = adInfo;
		try {
			imageUrl = adInfo.getString("ad_url");
			// optInt keeps the current value, 0 at first, when image_mode is absent.
			imageMode = adInfo.optInt("image_mode", imageMode);
			// A missing landing_url becomes an empty link. A missing ad_url throws earlier, so
			// image_mode and landing_url keep their previous values.
			try {
				landingUrl = adInfo.getString("landing_url");
			} catch (Exception e) {
				landingUrl = "";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void startLoad() {
		Logger.writeLog(Logger.LogLevel.Debug, "Initial House Ad Contents");

		int imageWidth;
		int imageHeight;
		
		isEventFired = false;
		
		
		// Mode 0 uses a fixed 320dp width, and any other mode fills the parent. The height is
		// always 50dp.
		if(imageMode == 0){
			imageWidth = DisplayUtil.PixelFromDP(getContext(), 320);
		}else{
			// FILL_PARENT was renamed MATCH_PARENT in API level 8; both have the same value.
			if(Build.VERSION.SDK_INT > 7){
				imageWidth = LayoutParams.MATCH_PARENT;
			}else{
				imageWidth = LayoutParams.FILL_PARENT;
			}
		}

		imageHeight = DisplayUtil.PixelFromDP(getContext(), 50);

		RelativeLayout.LayoutParams lpWebHouseView = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
		lpWebHouseView.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams(lpWebHouseView);

		setBackgroundColor(Color.TRANSPARENT);
		getSettings().setJavaScriptEnabled(false);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setUseWideViewPort(true);
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		getSettings().setAppCacheEnabled(false);
		getSettings().setDomStorageEnabled(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		getSettings().setBuiltInZoomControls(false);
		getSettings().setSupportZoom(false);

		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The first of onPageFinished or onReceivedError wins, and later callbacks in the
				// same load are ignored.
				if (isEventFired) return;
				isEventFired = true;

				if (listener == null) return;
				listener.onAdLoaded(BannerAdView.this);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (isEventFired) return;
				isEventFired = true;

				if (listener == null) return;
				listener.onAdLoadFailed(BannerAdView.this, errorCode, description);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String uri) {
				if (listener != null) listener.onNeedOpenUrl(BannerAdView.this, uri);
				// Returning true stops the WebView from navigating itself; the URL goes only to
				// the listener.
				return true;
			}
		});

		// landingUrl and imageUrl are inserted directly into the href and src attributes.
		String bannerData = "<!DOCTYPE html><html><head><meta name=\"HandheldFriendly\" content=\"true\"/><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"/><style type=\"text/css\"> body { margin:0;padding:0; } </style></head>" +
				"<body><div style=\"position:absolute;width:100%;height:50px;overflow:hidden;\"><a href=\"" + landingUrl + "\" target=\"_blank\"><img src=\"" + imageUrl + "\" style=\"width:100%;height:50px;margin:0;border:0;\" /></a></div></body></html>";
		loadDataWithBaseURL("http://localhost", bannerData, "text/html", "utf-8", null);
	}

	@Override
	public void stopLoad() {
		// Loading about:blank clears the displayed ad. Removing the client and then the listener
		// stops any late callback from reaching the old listener.
		loadUrl("about:blank");
		stopLoading();
		setWebViewClient(null);
		this.listener = null;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void setAdItemViewListener(AdItemViewListener listener) {
		this.listener = listener;
	}

	@Override
	public JSONObject getAdInfo() {
		return adInfo;
	}
}
