/*
 * Shows full-screen HTML taken from the JSON field full_screen_text inside a WebView, wrapped in a
 * page sized to the device with zero body margins. setAdInfo builds the page and startLoad loads
 * it, so they must be called in that order. The isEventFired flag lets only the first loaded or
 * failed outcome reach the listener. Link clicks are handed to the listener, and stopLoad blanks
 * the page and then detaches everything.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.admixer.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RichAdView extends WebView implements AdItemView {
	AdItemViewListener listener;
	boolean isEventFired;
	String htmlText;
	JSONObject adInfo;
	
	public RichAdView(Context context) {
		super(context);
	}
	
	@Override
	public void setAdInfo(JSONObject config, JSONObject adInfo) {
		this.adInfo = adInfo;
		try {
			// On a JSON error the load is reported failed, and the page that startLoad loads
			// reports nothing more.
			String adhtml = adInfo.getString("full_screen_text");
		
			// The viewport fixes both width and height to the device, and the margins are zeroed
			// so the ad content fills the whole view.
			this.htmlText =
					"<!DOCTYPE html>" +
					"<html><head>" +
					"<meta name=\"HandheldFriendly\" content=\"true\"/>" +
					"<meta name=\"viewport\" content=\"width=device-width, height=device-height, user-scalable=no\"/>" +
					"<style type=\"text/css\"> body { margin-left: 0px; margin-top: 0px; margin-right: 0px; margin-bottom: 0px; } </style>" +
					"</head><body>" +
					adhtml +
					"</body></html>";
		} catch (JSONException e) {
			e.printStackTrace();
			isEventFired = true;
			if (listener != null)
				listener.onAdLoadFailed(this, -1, "Invalid Protocol");
		}
	}
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void startLoad() {
		Logger.writeLog(Logger.LogLevel.Debug, "Initial House Ad Contents");

		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setLoadWithOverviewMode(true);
		// With the wide viewport off, the page follows the device-width viewport set in the page
		// instead of a desktop-width layout.
		this.getSettings().setUseWideViewPort(false);
		this.getSettings().setDomStorageEnabled(true);
		
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		this.getSettings().setBuiltInZoomControls(false);
		this.getSettings().setSupportZoom(false);
		this.getSettings().setSupportMultipleWindows(true);
		this.getSettings().setPluginState(WebSettings.PluginState.ON);
		this.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.getSettings().setAppCacheEnabled(false);

		this.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				// Whichever comes first, the page finishing or an error, sets the flag, and later
				// callbacks are ignored.
				if (isEventFired)
					return;
				isEventFired = true;
				
				if (listener == null)
					return;
				listener.onAdLoaded(RichAdView.this);
			}
		
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (isEventFired)
					return;
				isEventFired = true;
				
				if (listener == null)
					return;
				listener.onAdLoadFailed(RichAdView.this, errorCode, description);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (listener != null) {
					listener.onNeedOpenUrl(RichAdView.this, url);
				}
				
				// Returning true keeps every navigation out of this view; the listener decides how
				// a URL is opened.
				return true;
			}
		});
		
		// The built page is loaded with localhost as its base URL, which is used to resolve
		// relative links.
		loadDataWithBaseURL("http://localhost", htmlText, "text/html", "utf-8", null);
	}

	@Override
	public void stopLoad() {
		// Loading a blank page first clears the ad's content before loading stops and the client
		// and listener are removed.
		loadUrl("about:blank");
		stopLoading();
		this.setWebViewClient(null);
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
		return this.adInfo;
    }
}
