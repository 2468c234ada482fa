/*
 * Hosts one banner ad that a caller drives through integer command codes in sendCommand. The
 * caller sets a listener and the parent rect, then sends a JSON parameter object. loadAd turns
 * that object into an APAdInfo, creates a single APAdLoader, registers itself for the loader's
 * events and starts the request. The loader reports back through handleSingleEvent. A completed
 * load sizes and positions web view 0 and tells the listener by reflection. stop() releases the
 * loader, the listener and the child views, so loadAd can run again afterwards.
 */
package com.admixer.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.admixer.Common;
import com.admixer.DisplayUtil;
import com.admixer.Logger;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class APAdView extends RelativeLayout implements APSingleEventListener {
	/**
	 * Command codes for sendCommand. Only the data and request-time commands return a value; every
	 * other command returns null.
	 */
	static final int
			AP_CMD_SET_LISTENER = 1,
			AP_CMD_SET_PARENT_RECT = 2,
			AP_CMD_SET_LOAD_AD = 3,
			AP_CMD_STOP = 4,
			AP_CMD_GET_AD_DATA = 5,
			AP_CMD_GET_AD_REQUEST_TIME = 6;

	Object listener;
	APAdLoader adLoader = null;
	Rect rtParent;
	APAdInfo adInfo;

	public Object sendCommand(int commandCode, Object argument1, Object argument2) {
		switch (commandCode) {
			case AP_CMD_SET_LISTENER:
				setListener(argument1);
				break;
			case AP_CMD_SET_PARENT_RECT:
				setParentRect((Rect) argument1);
				break;
			case AP_CMD_SET_LOAD_AD:
				loadAd((JSONObject) argument1);
				break;
			case AP_CMD_STOP:
				stop();
				break;
			case AP_CMD_GET_AD_DATA:
				if (adLoader != null) {
					return adLoader.getResultData();
				}
				break;
			case AP_CMD_GET_AD_REQUEST_TIME:
				if (adInfo != null){
					// A request that has started but not finished reports "-1". Otherwise the
					// elapsed time is reported, so a start of 1500 and an end of 1800 give "300".
					if(adInfo.adRequestStartTime > 0 && adInfo.adRequestEndTime == 0){
						return Long.toString(-1);
					}
					return Long.toString(adInfo.adRequestEndTime - adInfo.adRequestStartTime);
				}
				break;
		}

		return null;
	}

	public APAdView(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
	}

	void setListener(Object listener) {
		this.listener = listener;
	}

	void setParentRect(Rect rt) {
		rtParent = rt;
	}

	void loadAd(JSONObject jsonParameters) {
		APAdInfo adInfo = new APAdInfo();
		adInfo.isBanner = true;
		adInfo.adShape = Common.AD_SHAPE_ID_BANNER;

		// getString and getInt throw on missing keys, so a missing app_code skips every later
		// field. Loading still goes ahead with the defaults.
		try {
			adInfo.appCode = jsonParameters.getString("app_code");
			adInfo.imageMode = jsonParameters.getInt("image_mode");

			if (jsonParameters.has("rtb_type")) {
				adInfo.rtbType = jsonParameters.getInt("rtb_type");
			}

			if (jsonParameters.has("log_level")) {
				int logLevelInt = jsonParameters.getInt("log_level");
				// log_level is read as a position among the Logger.LogLevel constants.
				Logger.LogLevel logLevel = Logger.LogLevel.values()[logLevelInt];
				Logger.setLogLevel(logLevel);
			}

			if (jsonParameters.has("banner_height")) {
				adInfo.bannerHeight = jsonParameters.getString("banner_height");
				// proportion is read only when banner_height is "proportional".
				if (adInfo.bannerHeight.equals("proportional")){
					if(jsonParameters.has("proportion")){						
						adInfo.proportion = jsonParameters.getInt("proportion");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		loadAd(adInfo);
	}

	void loadAd(APAdInfo adInfo) {
		// Only one loader runs at a time, and further calls are ignored until stop() clears it.
		if (adLoader != null) {
			Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Already Started");
			return;
		}

		// Set again here because this overload can also be called directly with an APAdInfo.
		adInfo.isBanner = true;
		adInfo.adShape = Common.AD_SHAPE_ID_BANNER;

		Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Starting");
		this.adInfo = adInfo;

		adLoader = new APAdLoader(getContext(), adInfo);
		adLoader.setSingleEventListener(this);
		// The rect comes from setParentRect, so that command must come before loading for the
		// loader to receive it.
		adLoader.setAdRect(rtParent);
		adLoader.startRequest();

		Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Started");
	}

	void stop() {
		if (adLoader == null) return;

		Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Stopping");

		adLoader.stopRequest();
		adLoader = null;
		// Clearing the listener means fireEvent sends nothing once the banner is stopped.
		listener = null;
		removeAllViews();

		Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Stopped");
	}

	/**
	 * Looks up a public method handleAdPackBannerEvent(Object, String, Integer, Object) on the
	 * listener's class, boxing errorCode to Integer. Any failure, including a missing method, is
	 * printed and swallowed.
	 */
	void fireEvent(String eventName, int errorCode, Object param) {
		if (listener == null) return;

		try {
			Method handleEventMethod = listener.getClass().getMethod("handleAdPackBannerEvent", Object.class, String.class, Integer.class, Object.class);
			handleEventMethod.invoke(listener, this, eventName, errorCode, param);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleSingleEvent(int eventId, int errorCode, int tag, Object param) {
		switch (eventId) {
			case SEVT_ID_LOAD_COMPLETED:
				handleLoadCompleted(errorCode, (String) param);
				break;
			case SEVT_ID_OPEN_URL:
				String clickUrl = (String) param;
				// onClickedAd is fired only when openUrl reports that an activity was started.
				if (APConfig.openUrl(getContext(), clickUrl)) {
					fireEvent("onClickedAd", 0, null);
				}
				break;
		}
	}

	void handleLoadCompleted(int errorCode, String errorMsg) {
		int imageWidth;
		int imageHeight;

		if (errorCode == APConfig.ERR_SUCCESS) {
			Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Loaded");

			try {
				// ext_color is read as six hex digits, RRGGBB, so "FF8000" gives r 255, g 128, b
				// 0. A missing key or a parse error leaves the background transparent.
				String extColor = adLoader.resultData.getString("ext_color");
				if (extColor != null && extColor.length() > 0) {
					int r = Integer.parseInt(extColor.substring(0, 2), 16);
					int g = Integer.parseInt(extColor.substring(2, 4), 16);
					int b = Integer.parseInt(extColor.substring(4, 6), 16);

					int iColor = Color.rgb(r, g, b);
					setBackgroundColor(iColor);
				}
			} catch (Throwable e) {
				// ignore
			}

			// The adpacker and adspoon networks use the loader's width and height when the height
			// is proportional. Otherwise they use the loader's width at 50dp high. Every other
			// network gets 320x50dp.
			if ((adLoader.sspAdNet.toLowerCase().equals("adpacker") || adLoader.sspAdNet.toLowerCase().equals("adspoon")) && adLoader.adInfo.bannerHeight.equals("proportional")) {
				imageWidth = adLoader.getWidth();
				imageHeight = adLoader.getHeight();
			} else {
				if (adLoader.sspAdNet.toLowerCase().equals("adpacker") || adLoader.sspAdNet.toLowerCase().equals("adspoon")) {
					imageWidth = adLoader.getWidth();
				} else {
					imageWidth = DisplayUtil.PixelFromDP(getContext(), 320);
				}
				imageHeight = DisplayUtil.PixelFromDP(getContext(), 50);
			}

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
			// imageMode 0 aligns to the top, 1 centers and 2 aligns to the bottom. Any other value
			// adds no rule.
			switch (adInfo.imageMode) {
				case 1:
					params.addRule(CENTER_IN_PARENT);
					break;
				case 0:
					params.addRule(ALIGN_PARENT_TOP);
					params.addRule(CENTER_HORIZONTAL);
					break;
				case 2:
					params.addRule(ALIGN_PARENT_BOTTOM);
					params.addRule(CENTER_HORIZONTAL);
					break;
			}
			addView(adLoader.getWebView(0, true), params);

			fireEvent("onReceivedAd", 0, null);
		} else {
			Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Load Failed : errorCode - " + errorCode + ", errorMsg : " + errorMsg);
			fireEvent("onFailedToReceiveAd", errorCode, errorMsg);
		}
	}
}
