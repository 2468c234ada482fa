/*
 * Shows an ad whose markup comes from the JSON field html.html_code, wrapped in a page with a
 * mobile viewport, inside a transparent WebView. setAdInfo must run before startLoad, which loads
 * the built page. The isEventFired flag makes sure the listener hears at most one of loaded or
 * failed. Link clicks are passed to the listener instead of being followed inside the view, and
 * stopLoad detaches the client and the listener.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.admixer.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RTBAdView extends WebView implements AdItemView {
	AdItemViewListener listener;
	boolean isEventFired;
	String htmlText;
	JSONObject adInfo;

	public RTBAdView(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void setAdInfo(JSONObject config, JSONObject adInfo) {
		// A parse failure is reported only if setAdItemViewListener was called before this method.
		this.adInfo = adInfo;
		try {
			// If the JSON lacks these fields, the load is reported failed, and the page that
			// startLoad loads reports nothing more.
			JSONObject html = adInfo.getJSONObject("html");
			String adhtml = html.getString("html_code");

			this.htmlText = "<!DOCTYPE html>"
					+ "<html><head>"
					+ "<meta name=\"HandheldFriendly\" content=\"true\"/>"
					+ "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\"/>"
					+ "</head><body>" + adhtml + "</body></html>";
			Logger.writeLog(Logger.LogLevel.Debug, htmlText);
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
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setLoadWithOverviewMode(true);
		this.getSettings().setUseWideViewPort(true);
		this.getSettings().setDomStorageEnabled(true);

		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		this.getSettings().setBuiltInZoomControls(false);
		this.getSettings().setSupportZoom(false);
		this.getSettings().setSupportMultipleWindows(true);
		this.getSettings().setPluginState(WebSettings.PluginState.ON);
		this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.getSettings().setAppCacheEnabled(false);

		this.setInitialScale(100);

		// Swallow move events so the ad cannot be scrolled
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				// Only move actions are consumed; taps and all other actions return false and
				// still reach the page.
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});

		this.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// The page finishing or an error, whichever comes first, sets the flag, so later
				// callbacks are ignored.
				if (isEventFired)
					return;
				isEventFired = true;

				if (listener == null)
					return;
				listener.onAdLoaded(RTBAdView.this);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				if (isEventFired)
					return;
				isEventFired = true;

				if (listener == null)
					return;
				listener.onAdLoadFailed(RTBAdView.this, errorCode, description);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (listener != null) {
					listener.onNeedOpenUrl(RTBAdView.this, url);
				}
				
				// Returning true stops the WebView from navigating itself, so with no listener a
				// clicked link does nothing.
				return true;
			}
		});

		// The page is loaded from the built string, with localhost as its base URL for resolving
		// relative links.
		loadDataWithBaseURL("http://localhost", this.htmlText, "text/html", "utf-8", null);
	}

	@Override
	public void stopLoad() {
		this.stopLoading();
		// Removing the client and the listener means no loaded, failed or open-URL callback is
		// delivered after a stop.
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
