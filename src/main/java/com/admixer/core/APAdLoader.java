/*
 * Requests one ad from the server and turns the reply into preloaded web views, reporting results
 * through the inherited single-event listener. startRequest builds a GET URL from APAdInfo and
 * device data and runs a JSONCommand. onCommandCompleted hands off to handleRequestAd, which
 * stores the body, sizes the ad and creates one WebViewItem per html_code_N entry, loading only
 * the first pageSize of them. Each view's client tracks that view's status. Once no view is still
 * loading, one load-completed event fires; a load error or a tapped link sends its own event.
 * stopRequest cancels the command and destroys every view.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.admixer.Command;
import com.admixer.Common;
import com.admixer.DisplayUtil;
import com.admixer.JSONCommand;
import com.admixer.Logger;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
class APAdLoader extends APSingleEventHandler implements Command.OnCommandCompletedListener {

	/**
	 * Tag set on the request command so that onCommandCompleted can route its reply.
	 */
	static final int CID_REQUEST_AD = 1;

	/**
	 * Ad size in pixels. It is replaced by the reply's width and height when both are positive.
	 * getHeight, getWidth and loadHtmlWithWebView need it for non-banner ads.
	 */
	Rect adRect;
	/**
	 * Blocks a second startRequest while set. Only stopRequest clears it, not completion, so a
	 * loader issues one request until it is stopped.
	 */
	boolean isRequesting = false;
	JSONObject resultData;
	/**
	 * Set once the load-completed event is sent. After that, finished pages send beacons instead,
	 * and further errors are not reported.
	 */
	boolean isEventFired;

	APAdInfo adInfo;
	String title;
	String sspAdNet;

	Context context;
	JSONCommand jsonCommand = null;
	/**
	 * getScaleRatio reads this without a null check, so it must be set before a non-banner ad's
	 * HTML is loaded.
	 */
	Rect displayFrame;

	public APAdLoader(Context context, APAdInfo adInfo) {
		this.adInfo = adInfo;
		this.context = context;
	}


	/**
	 * The rect is copied so that later changes to the caller's object do not move the ad.
	 */
	public void setAdRect(Rect rect) {
		if(rect == null)
			adRect = null;
		else
			adRect = new Rect(rect);
	}

	public void setDisplayFrame(Rect rect) {
		if(rect == null)
			displayFrame = null;
		else
			displayFrame = new Rect(rect);
	}

	/**
	 * Any Throwable is caught, including a null resultData, so the fixed default title is returned
	 * whenever there is no string title.
	 */
	public String getTitle() {
		String title;
		try {
		 	title= resultData.getString("title");
		} catch(Throwable e) {
			title = "오늘의 추천";
		}
		return title;
	}

	/**
	 * For banners the height is proportion percent of the display height, at least 50 dp:
	 * proportion 10 on a 1920-pixel display gives 1920 * 0.10 = 192 pixels. Non-banner ads use
	 * adRect.
	 */
	public int getHeight() {
		int height = 0;
		if(adInfo.isBanner) {
			height = (int)(DisplayUtil.getDisplayHeight(context) * ((double)adInfo.proportion*0.01));

            int minHeight =DisplayUtil.PixelFromDP(context, 50);
            if(height<minHeight)
                height=minHeight;
		} else {
			height = adRect.height();
		}
		return height;
	}

	public int getWidth() {
		int width = 0;
		if(adInfo.isBanner) {
            width = DisplayUtil.getDisplayWidth(context);
		} else {
			width = adRect.width();
		}
		return width;
	}

	public void startRequest() {
		if(isRequesting)
			return;

		isRequesting = true;
		StringBuilder url = new StringBuilder(Common.AP_AD_REQUEST_URL);
		// The NCPI protocol swaps in its own base URL; the appended parameters are the same.
		if(adInfo.rtbType == APAdInfo.RTB_TYPE_NCPI) {
			url = new StringBuilder(Common.AP_AD_NCPI_REQUEST_URL);
		}

		url.append("?ax_key=" + adInfo.appCode);
		url.append("&platform=" + Common.PLATFORM);
		url.append("&sdk=" + Common.PLATFORM);
		// A shape other than the three known IDs adds no ad_shape parameter.
		if(adInfo.adShape.equals(Common.AD_SHAPE_ID_BANNER))
			url.append("&ad_shape=banner");
		else if(adInfo.adShape.equals(Common.AD_SHAPE_ID_INTERSTITIAL))
			url.append("&ad_shape=interstitial");
		else if(adInfo.adShape.equals(Common.AD_SHAPE_ID_HALF))
			url.append("&ad_shape=half");

		url.append("&device_model=" + Common.getDeviceModel());
		url.append("&os_version=" + Common.getOSVersion());
		url.append("&sdk_version=" + Common.SDK_VERSION);
		url.append("&module_version=" + Common.MODULE_VERSION);
		url.append("&network=" + Common.getNetworkType(context));
		url.append("&lang=" + Locale.getDefault().getLanguage());

		// Only interstitial and half requests carry their presentation type.
		if(adInfo.adShape.equals(Common.AD_SHAPE_ID_INTERSTITIAL) ) {
			url.append(adInfo.interstitialAdType.equals(APAdInfo.InterstitialAdType.Basic) ? "&interstitial_ad_type=basic" : "&interstitial_ad_type=popup");
		} else if(adInfo.adShape.equals(Common.AD_SHAPE_ID_HALF) ) {
			url.append(adInfo.halfAdType.equals(APAdInfo.HalfAdType.Basic) ? "&half_ad_type=basic" : "&half_ad_type=popup");
		}

		// Size is sent only for banners with a known adRect. Proportional banners send dp values
		// from getWidth and getHeight; others send a fixed 320 by 50.
		if(adRect != null) {
			if(adInfo.isBanner) {
				if(adInfo.bannerHeight.equals("proportional")) {
					url.append("&width=" + DisplayUtil.DPFromPixel(context, getWidth()));
					url.append("&height=" + DisplayUtil.DPFromPixel(context, getHeight()));
				}else {
					url.append("&width=320");
					url.append("&height=50");

				}
			}
		}

		// The udid is left out when unavailable. udid_use is sent either way, and is 0 when
		// Common.getAdIdLimited is true.
		String udid = Common.getAndroidAdId(context);
		if(udid != null) {
			url.append("&udid=" + udid);
		}

		if(Common.getAdIdLimited())
			url.append("&udid_use=0");
		else
			url.append("&udid_use=1");

		// add carrier, package name
		url.append("&carrier=" + Common.getCarrier(context));
		url.append("&pack_name=" + Common.getPacakageName(context));
		// The command reports back through onCommandCompleted. The start time is stamped just
		// before execute.
		jsonCommand = new JSONCommand(context, url.toString());
		jsonCommand.setOnCommandResult(this);
		jsonCommand.setTag(CID_REQUEST_AD);
		adInfo.setAdRequestStartTime();
		jsonCommand.execute();
	}

	/**
	 * Builds a fixed sample reply in the shape handleRequestAd reads: one html_code_1 entry, a 300
	 * by 250 size, and an imp_type taken from the shape ID.
	 */
	String getTestResult() {
		JSONObject res = new JSONObject();
		try {
			res.put("error_code", 0);
			res.put("error_msg", "OK");
			JSONObject body = new JSONObject();
			body.put("app_key", "YOUR_APP_KEY");
			if(adInfo.adShape.equals(Common.AD_SHAPE_ID_BANNER))
				body.put("ads_type", "banner");
			else if(adInfo.adShape.equals(Common.AD_SHAPE_ID_INTERSTITIAL))
				body.put("ads_type", "interstitial");
			else if(adInfo.adShape.equals(Common.AD_SHAPE_ID_HALF))
				body.put("ads_type", "half");
			body.put("ads_id", 1234);
			body.put("imp_id", "1234");
			body.put("ssp_adnet", "axxx");
			body.put("width", 300);
			body.put("height", 250);
			// Shape "1" maps to band, "2" to frontfull and "3" to half. A non-numeric shape throws
			// NumberFormatException, which the JSONException catch does not handle.
			int no = Integer.parseInt(adInfo.adShape) - 1;
	        switch(no) {
	        case 0:
				body.put("imp_type", "band"); // band, frontfull, half
	        	break;
	        case 1:
				body.put("imp_type", "frontfull"); // band, frontfull, half
	        	break;
	        case 2:
				body.put("imp_type", "half"); // band, frontfull, half
	        	break;
	        }

			JSONObject html = new JSONObject();
	        String html1 =  "<div style='width:100%;height:100px;background-color:white;'><a href='tscheme://thost?t=t'>딥링크 테스트</a></div>";

			html.put("html_code_1", html1);

			body.put("html", html);
			res.put("body", body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res.toString();
	}

	/**
	 * Returns at once if no request has been started since the last stop.
	 */
	public void stopRequest() {
		if(isRequesting == false)
			return;

		Logger.writeLog(Logger.LogLevel.Debug, "AdPack Stop Request");

		isRequesting = false;
		if(jsonCommand != null) {
			jsonCommand.cancel();
			jsonCommand = null;
		}

		// Each view is blanked, detached from its client and destroyed before it is dropped, so its
		// page callbacks no longer reach this loader.
		while(webViewItems.size() > 0) {
			WebViewItem item = webViewItems.get(0);
			webViewItems.remove(0);
			item.webView.loadUrl("about:blank");
			item.webView.stopLoading();
			item.webView.setWebViewClient(null);
			item.webView.destroy();
            item.webView = null;
		}

		Logger.writeLog(Logger.LogLevel.Debug, "Request Stopped");

		singleEventListener = null;
	}

	public JSONObject getResultData() {
		return resultData;
	}

	@SuppressLint("DefaultLocale")
	public ImpType getImpType() {
		try {
			String impType = resultData.getString("imp_type");
			impType = impType.toLowerCase();
			if("band".equals(impType)) {
				return ImpType.Band;
			}
			if("frontfull".equals(impType)) {
				return ImpType.FrontFull;
			}
			if("half".equals(impType)) {
				return ImpType.Half;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ImpType.FrontFull;
	}

	/**
	 * Every imp type gives 1, so handleRequestAd loads only html_code_1 up front.
	 */
	public int getPageSize() {
        int pageSize =1;

		ImpType impType = getImpType();
		switch(impType) {
		case Band:
            pageSize = 1;
			break;
		case FrontFull:
            pageSize = 1;
			break;
		case Half:
            pageSize = 1;
			break;
		}

		return pageSize;
	}

	public class VideoManager{
		@JavascriptInterface
		public void onReady(){}
		public void onPlay(){}
		public void onEnd(){}
		public void onPause(){}
		public void onMute(){}
		public void onReach(){}
		public void onClose(String str){}
	}

	/**
	 * Returns the view at a zero-based index. With createIfNotExists, a view still in Init first
	 * has its HTML loaded from the command body. An index beyond the list throws.
	 */
	public WebView getWebView(int index, boolean createIfNotExists) {
		WebViewItem item = webViewItems.get(index);
		if(createIfNotExists) {
			if(item.status == WebViewStatus.Init) {
				// Keys start at 1 while indexes start at 0, so index 1 reads html_code_2.
				int no = index + 1;
			    JSONObject html;
				resultData = jsonCommand.getBody();
				try {
					html = resultData.getJSONObject("html");
					String htmlText = html.getString("html_code_" + no);
					loadHtmlWithWebView(item, htmlText);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}

		return item.webView;
	}

	public int getWebViewCount() {
		return webViewItems.size();
	}

	public void onCommandCompleted(Command command) {
		switch(command.getTag()) {
		case CID_REQUEST_AD:
			// The end time is stamped before the reply is parsed, so it excludes view loading.
			adInfo.setAdRequestEndTime();
			handleRequestAd();
			break;
		}
	}

	void handleRequestAd() {
		int errorCode = jsonCommand.getErrorCode();
		if(errorCode == Command.ERR_SUCCESS) {
			resultData = jsonCommand.getBody();
			JSONObject html;
			String htmlText;
			try {
				// ssp_adnet, width, height and html are all required. A missing one jumps to the
				// catch, which reports a packet error only if no view was made.
				sspAdNet = resultData.getString("ssp_adnet");

				int width = resultData.getInt("width");
			    int height = resultData.getInt("height");
			    // A zero or negative size keeps the adRect the caller set.
			    if(width > 0 && height > 0) {
					adRect = new Rect(0, 0, width, height);
			    }

		        html = resultData.getJSONObject("html");
		        int no = 1;
		        int pageSize = getPageSize();

		        // creates a web view per html_code_N until the next key is missing
		        while(true) {
			        // The loop ends only when getString throws on the first missing key, and the
			        // catch below absorbs that. A reply without html_code_1 creates no view.
			        htmlText = html.getString("html_code_" + no);
	                Logger.writeLog(Logger.LogLevel.Debug, "Html" + no + " : " + htmlText);

			        WebViewItem item = createWebViewItem();
			        // Views past pageSize stay in Init until getWebView loads them. With pageSize
			        // 1 and three entries, html_code_1 loads now while html_code_2 and html_code_3
			        // wait.
			        if(no <= pageSize) {
		                Logger.writeLog(Logger.LogLevel.Debug, "Initial HTML Loading");
		                loadHtmlWithWebView(item, htmlText);
			        }
			        no++;
		        }
			} catch (Throwable e) {
				// With no view created, the reply lacked a field or html_code_1.
				if(webViewItems.size() == 0)
					sendSingleEvent(APSingleEventListener.SEVT_ID_LOAD_COMPLETED, APConfig.ERR_PACKET_ERROR, 0, "Packet Error");
			}
		} else {
			sendSingleEvent(APSingleEventListener.SEVT_ID_LOAD_COMPLETED, errorCode, 0, jsonCommand.getErrorMsg());
		}
	}

	/**
	 * Index i holds the view for html_code_(i+1), in key order.
	 */
	ArrayList<WebViewItem> webViewItems = new ArrayList<WebViewItem>();
	enum WebViewStatus {
		Init,
		Loading,
		Loaded
	}

	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	WebViewItem createWebViewItem() {
		WebViewItem item = new WebViewItem();
		// The item is listed before any HTML loads so that findWebViewItem can match its view in
		// the client callbacks.
		webViewItems.add(item);
		item.status = WebViewStatus.Init;

		APAdWebView webView = new APAdWebView(context);
		item.webView = webView;
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				WebViewItem item = findWebViewItem(view);
				// A repeated finish for a view that already finished or failed is ignored.
				if(item.status == WebViewStatus.Loaded)
					return;

				item.status = WebViewStatus.Loaded;
				item.webView.initOnTouchListener();

				// Before the ready event, each finish rechecks all views. After it, a non-banner
				// view that finishes, such as one loaded later through getWebView, runs the page's
				// beacon script.
				if(!isEventFired) {
					checkAllLoaded();
				} else if(adInfo.isBanner == false) {
		                sendBeacon(view);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				WebViewItem item = findWebViewItem(view);
				if(item.status == WebViewStatus.Loaded)
					return;

				// The failed view is marked done so it cannot block checkAllLoaded. Only the first
				// failure before the ready event is reported, as ERR_WEBVIEW_ERROR.
				item.status = WebViewStatus.Loaded;
				if(!isEventFired) {
					isEventFired = true;
					sendSingleEvent(APSingleEventListener.SEVT_ID_LOAD_COMPLETED, APConfig.ERR_WEBVIEW_ERROR, 0, "WebView Error");
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				APAdWebView webView = (APAdWebView)view;
				// Only navigation that follows a user tap is reported (SEVT_ID_OPEN_URL with the URL)
				// and blocked. Other navigation loads in the view.
				if(webView.wasClicked()) {

					// report the clicked url
					sendSingleEvent(APSingleEventListener.SEVT_ID_OPEN_URL, APConfig.ERR_SUCCESS, 0, url);
					webView.resetUserClick();
					return true;
				}

				return false;
			}
		});

		return item;
	}

	void sendBeacon(WebView webView) {
		// This works only if the loaded page defines Nas.setSendBeacon.
		webView.loadUrl("javascript:Nas.setSendBeacon()");
	}

	/**
	 * For non-banner ads, a script is prepended that sets Device.width and Device.height to the ad
	 * size in dp, scaled to fit the display frame. The HTML is then loaded against a fixed local
	 * base URL.
	 */
	void loadHtmlWithWebView(WebViewItem webViewItem, String html) {
		Logger.writeLog(Logger.LogLevel.Debug, html);

		if(!adInfo.isBanner) {
            int goodsWidth = adRect.width();
            int goodsHeight = adRect.height();
            float ratio = getScaleRatio(goodsWidth, goodsHeight);

			float goodsWidthDp = DisplayUtil.DPFromPixel(context, (int)(goodsWidth * ratio));
			float goodsHeightDp = DisplayUtil.DPFromPixel(context, (int)(goodsHeight * ratio));

            String script = "<script type=\"text/javascript\">"
                    + "Device = {}; Device.width = " + goodsWidthDp + ";"
                    + "Device.height = " + goodsHeightDp + ";"
                    + "</script>";

            html = script + html;
        }
        // Marked Loading before the load starts, so checkAllLoaded waits for this view's finish or
        // error.
        webViewItem.status = WebViewStatus.Loading;

        webViewItem.webView.loadDataWithBaseURL("http://localhost", html, "text/html", "utf-8", null);
	}

	/**
	 * Matches by identity and returns null for a view that is not in the list.
	 */
	WebViewItem findWebViewItem(WebView webView) {
		for(int i=0; i<webViewItems.size(); i++) {
			WebViewItem item = webViewItems.get(i);
			if(item.webView == webView)
				return item;
		}
		return null;
	}

	/**
	 * Only views in Loading block the event; Init views do not, so views past pageSize never delay
	 * it.
	 */
	void checkAllLoaded() {
		int count = webViewItems.size();
		for(int i=0; i<count; i++) {
			if(webViewItems.get(i).status == WebViewStatus.Loading)
				return;
		}

		isEventFired = true;
		sendSingleEvent(APSingleEventListener.SEVT_ID_LOAD_COMPLETED, APConfig.ERR_SUCCESS);
	}


	static class WebViewItem {
		APAdWebView webView;
		WebViewStatus status;
	}

	enum ImpType {
		Band,
		FrontFull,
		Half,
	}

	/**
	 * Fits the ad to the display frame on its tighter side. A 300 by 250 ad in a 1080 by 1920
	 * frame has an ad ratio of 1.2 against a screen ratio of 0.5625, so width governs: ratio =
	 * 1080 / 300 = 3.6.
	 */
	public float getScaleRatio(int width, int height) {
		float wRatio = 1.0f * width;
		float hRatio = 1.0f * height;

		float goodsRatio = wRatio / hRatio;
		float screenRatio = 1.0f * displayFrame.width() / displayFrame.height();

		float ratio;
		if(goodsRatio > screenRatio)
			ratio = displayFrame.width() / wRatio;
		else
			ratio = displayFrame.height() / hRatio;

		// The popup factor depends only on the interstitial type, whatever the ad shape: 3.6
		// becomes 3.06.
		if(adInfo.interstitialAdType.equals(APAdInfo.InterstitialAdType.Popup))
			ratio = (float) (ratio * 0.85);

		return ratio;
	}
}
