/*
 * Runs one ad request cycle for a view that hosts ad item views. internalStart stores the handler
 * that receives events and calls sendAdRequest, which cancels any request in flight, builds a
 * query URL and runs a JSONCommand. When it completes, handleAdRequest reads the response, picks a
 * banner, rich or HTML item view by ad_shape and code_type, and starts loading it; the item view
 * then reports back through the listener callbacks. A loaded ad is pushed at once unless load_only
 * was configured, in which case displayAd shows it later. Clicks are routed to a browser, an
 * installed app or a store listing, then reported to a click URL.
 */
package com.admixer.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.admixer.Command;
import com.admixer.Common;
import com.admixer.DisplayUtil;
import com.admixer.HttpCommand;
import com.admixer.JSONCommand;
import com.admixer.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens both to its own JSON request, through onCommandCompleted, and to the item view it is
 * loading, through the AdItemViewListener callbacks; subclasses supply the ad shape, stop handling
 * and how an item view is placed on screen.
 */
public abstract class BaseAdView extends RelativeLayout implements Command.OnCommandCompletedListener,
		AdItemView.AdItemViewListener {
	
	// for Ad
    protected final int CID_AD_REQUEST = 1;
	/**
	 * Kept whole and handed to each new item view through setAdInfo.
	 */
	protected JSONObject adConfig;
	protected String apiKey;
	/**
	 * The request in flight; onCommandCompleted reads the body from this field rather than from
	 * the command it is passed.
	 */
	protected JSONCommand adRequest;
	/**
	 * Set only in internalStart; every fire method posts to it, so events can only be sent after
	 * internalStart has run.
	 */
	protected Handler eventHandler;
	/**
	 * Taken from the last ad response and sent back in the click report.
	 */
	protected String ad_cd;
	
	// interstitial
	boolean isInterstitial;

	// child view
	AdItemView oldAdView;
	AdItemView currentAdView;
	/**
	 * Item view that is loading, or loaded but not yet shown; cancelRequest stops it and clears
	 * it.
	 */
	AdItemView loadingAdView;

	/**
	 * Reset to transparent on each response, then set from ext_color when that field parses.
	 */
	int bgColor;
	String adapterName;
	JSONObject adData;
	
	/**
	 * When true, onAdLoaded only posts the received event and displayAd must be called to show the
	 * ad.
	 */
	boolean loadOnly = false;
	/**
	 * Set by fireAdReceived, cleared by cancelRequest and, for interstitials, by fireAdDisplayed.
	 */
	boolean hasDisplableAd = false;
	
	/**
	 * Expected to be one of the RTB_V_ALIGN constants; any other value falls to centring in
	 * getRTBLayoutParams.
	 */
	int rtbVAlign = RTB_V_ALIGN_CENTER;

	/**
	 * Set when an HTML item view is created; makes onAdLoaded resize the loaded view.
	 */
	boolean isRTB = false;

	public BaseAdView(Context context) {
		super(context);
	}
	
	protected void internalStart(Handler handler) {
		this.eventHandler = handler;
		
		sendAdRequest();
	}
	
	/**
	 * Must run before the request, since apiKey goes into the URL. A JSONException stops parsing
	 * at the failing key, so later fields keep their old values; for example, a missing name
	 * leaves adData, loadOnly and rtbVAlign untouched.
	 */
	public void setAdConfig(JSONObject config) {
		adConfig = config;

		try {
			apiKey = adConfig.getString("app_code");
			if (adConfig.has("log_level")) {
	        	int nLevel = adConfig.getInt("log_level");
	        	// The level is an index into the enum's values, so 0 picks the first level; an
	        	// out-of-range index throws ArrayIndexOutOfBoundsException, which the
	        	// JSONException catch below does not handle.
	        	Logger.LogLevel logLevel = Logger.LogLevel.values()[nLevel];
	        	Logger.setLogLevel(logLevel);
			}
			adapterName = adConfig.getString("name");
			
			if (adConfig.has("adData")) {
				adData = adConfig.getJSONObject("adData");
			}
			
			if (adConfig.has("load_only")) {
				loadOnly = adConfig.getBoolean("load_only");
			}

			if (adConfig.has("rtbVAlign")) {
				rtbVAlign = adConfig.getInt("rtbVAlign");
			}
		} catch (JSONException ex) {
		}
	}

	/**
	 * Returns true only when a received ad is waiting in loadingAdView; the displayed event is
	 * posted only for interstitials.
	 */
	public Boolean displayAd() {
	
		if (hasDisplableAd && loadingAdView != null) {
			pushAdView(loadingAdView);
			
			fireAdDisplayed();

			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		stop();		
		super.onDetachedFromWindow();
	}

    @Override  
    protected void onAttachedToWindow() {  
        super.onAttachedToWindow();  
    } 
    
	public abstract void stop();

	/**
	 * Called first by sendAdRequest, so a new request always drops the previous request and any
	 * view still loading.
	 */
	void cancelRequest() {
		if (adRequest != null) {
			adRequest.cancel();
			adRequest = null;
		}
		
		if (loadingAdView != null) {
			loadingAdView.stopLoad();
			loadingAdView = null;
		}
		hasDisplableAd = false;
	}

	protected abstract String getAdShape();
	
	void sendAdRequest() {
		cancelRequest();
				
		String baseUrl = Common.HOUSE_AD_IMPRESS_URL;
		
		StringBuilder builder = new StringBuilder(baseUrl);
		builder.append("?ax_key=" + apiKey);
		builder.append("&response_type=json");
		builder.append("&device_model=" + Common.getDeviceModel());
		
		builder.append("&sdk_version=" + Common.SDK_VERSION);
		builder.append("&module_version=" + Common.MODULE_VERSION);
		builder.append("&os_version=" + Common.getOSVersion());
		builder.append("&platform=" + Common.PLATFORM);

		String udid = Common.getAndroidAdId(getContext());
		// udid is omitted when no advertising ID is available, while udid_use is always sent: 0
		// when getAdIdLimited is true, otherwise 1.
		if (udid != null) {
			builder.append("&udid=" + udid);
		}
		if (Common.getAdIdLimited()) {
			builder.append("&udid_use=0");
		} else {
			builder.append("&udid_use=1");
		}

		builder.append("&network=" + Common.getNetworkType(getContext()));
		builder.append("&ad_shape=" + getAdShape());
		builder.append("&lang=" + Locale.getDefault().getLanguage());
		
		// Only non-interstitial requests carry the fixed 320 by 50 size.
		if (!isInterstitial) {
			builder.append("&width=320");
			builder.append("&height=50");
		}

		String urlStr = builder.toString();
		adRequest = new JSONCommand(getContext(), urlStr);
		adRequest.setOnCommandResult(this);
		// The tag lets onCommandCompleted tell this request apart; no other tag is handled.
		adRequest.setTag(CID_AD_REQUEST);
		adRequest.execute();
	}

	@Override
	public void onCommandCompleted(Command command) {
		switch(command.getTag()) {
			case CID_AD_REQUEST:
				handleAdRequest(adRequest.getBody());
				break;
		}
	}
	
	/**
	 * Chooses the interstitial variant of the event; the handler gets errcode in arg1 and errmsg
	 * as the message object.
	 */
	void fireAdReceiveFailed(int errcode, String errmsg) {
		Logger.writeLog(Logger.LogLevel.Debug, errmsg);
		
		int what = AdEvent.EVT_AD_RECEIVE_FAILED;
		if (isInterstitial) {
			what = AdEvent.EVT_AD_INTERSTITIAL_AD_RECEIVE_FAILED;
		}

		// eventHandler must already be set by internalStart.
		Message msg = eventHandler.obtainMessage(what, errcode, 0, errmsg);
		eventHandler.sendMessage(msg);
	}
	
	void fireAdReceived() {
		// Without a loading view nothing is posted and hasDisplableAd stays unchanged.
		if (loadingAdView == null) return;
		
		int what = AdEvent.EVT_AD_RECEIVED;
		if (isInterstitial) {
			what = AdEvent.EVT_AD_INTERSTITIAL_AD_RECEIVED;
		}
		Message msg = eventHandler.obtainMessage(what);
		eventHandler.sendMessage(msg);
		
		hasDisplableAd = true;
	}
	
	/**
	 * Only interstitials post the displayed event, and only once per received ad, because the flag
	 * is cleared here.
	 */
	void fireAdDisplayed() {
		if (isInterstitial) {
			if (!hasDisplableAd) return;
			
			hasDisplableAd = false;
			
			Message msg = eventHandler.obtainMessage(AdEvent.EVT_AD_DISPLAYED);
			eventHandler.sendMessage(msg);
		}
	}

	void fireAdClicked() {
		Message msg = eventHandler.obtainMessage(AdEvent.EVT_AD_CLICKED);
		eventHandler.sendMessage(msg);		
	}
	
	/**
	 * The parameter is replaced by adRequest.getBody(), so the value passed in is not used.
	 */
	void handleAdRequest(JSONObject adItem) {
		if (adRequest.getErrorCode() != Command.ERR_SUCCESS) {
			fireAdReceiveFailed(adRequest.getErrorCode(), adRequest.getErrorMsg());
			return;
		}
				
		adItem = adRequest.getBody();
		bgColor = Color.TRANSPARENT;
		String ad_shape = null;
		try {
			// Both ad_shape and ad_cd are required; a missing one reports code -1 with "Invalid
			// Protocol" and creates no view.
			ad_shape = adItem.getString("ad_shape");
			ad_cd = adItem.getString("ad_cd");
			
			try {
				// background color as "RRGGBB" hex
				String extColor = adItem.getString("ext_color");
				if (extColor != null && extColor.length() > 0) {

					// For example, "FF8000" gives red 255, green 128 and blue 0. A string shorter
					// than six characters or with non-hex digits throws into the inner catch,
					// leaving bgColor transparent and skipping the iserial copy below.
					String rs = extColor.substring(0, 2);
					int nRed = Integer.parseInt(rs, 16);
	
					String gs = extColor.substring(2, 4);
					int nGreen = Integer.parseInt(gs, 16);
	
					String bs = extColor.substring(4, 6);
					int nBlue = Integer.parseInt(bs, 16);

					bgColor = Color.rgb(nRed, nGreen, nBlue);
				}
				
				// pass iserial on to adData
				if (adData != null) {
					if (adItem.has("iserial")) {
						// adData is the object held inside adConfig, so the item view that
						// receives adConfig sees this value.
						adData.put("iserial", adItem.getString("iserial"));
					}
				}
			} catch (Throwable ex) {			
			}
		} catch (JSONException e) {
			e.printStackTrace();
			fireAdReceiveFailed(-1, "Invalid Protocol");
			return;
		}

		// The interstitial shape always gets a rich view, whatever code_type says. An unknown
		// code_type creates no view and posts neither a received nor a failed message.
		if (Common.AD_SHAPE_ID_INTERSTITIAL.equals(ad_shape)) {
			loadingAdView = createRichAdView();

		} else {
			// A response without code_type is treated as a general banner.
			String code_type = "general";
			try {
				code_type = adItem.getString("code_type");
			} catch(JSONException e) {
			}
			
			if ("general".equals(code_type)) {
				loadingAdView = createBannerAdView();
				
			} else if ("html".equals(code_type)) {
				loadingAdView = createRTBAdView();
				
			} else {
				loadingAdView = null;
			}
		}
		
		if (loadingAdView != null) {

			// The listener is attached before startLoad so that load callbacks reach this view.
			loadingAdView.setAdItemViewListener(this);
			loadingAdView.setAdInfo(adConfig, adItem);
			loadingAdView.startLoad();
		}
	}
	
	AdItemView createBannerAdView() {
		AdItemView adView = new BannerAdView(getContext());
		return adView;
	}

	AdItemView createRichAdView() {
		RichAdView adView = new RichAdView(getContext());
		return adView;
	}

	AdItemView createRTBAdView() {
		isRTB = true;
		RTBAdView adView = new RTBAdView(getContext());
		// Starts at 50 dp high; onAdLoaded may set the height again once the ad network is known.
		adView.setLayoutParams(getRTBLayoutParams(50));
		return adView;
	}

	static final int RTB_V_ALIGN_TOP = 0;
	static final int RTB_V_ALIGN_CENTER = 1;
	static final int RTB_V_ALIGN_BOTTOM = 2;

	RelativeLayout.LayoutParams getRTBLayoutParams(int nHeight) {
		// Width is always 320 dp; both sizes are converted to pixels by DisplayUtil.PixelFromDP
		// before building the params.
		int nWidth = DisplayUtil.PixelFromDP(getContext(), 320.0F);
		nHeight = DisplayUtil.PixelFromDP(getContext(), nHeight);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(nWidth, nHeight);
		switch (rtbVAlign) {
			case RTB_V_ALIGN_TOP :
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				break;
			case RTB_V_ALIGN_BOTTOM :
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				break;
			default :
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		return params;
	}

	protected abstract void pushAdView(final AdItemView adItemView);

	// AdItemViewListener methods

	@Override
	public void onAdLoaded(AdItemView adItemView) {
		// Height is 48 dp for one named network and 50 dp otherwise; a missing rtb_adnetwork
		// throws into the catch and keeps the layout set at creation.
		if (isRTB) {
			try {
				String adNetwork = (String) adItemView.getAdInfo().get("rtb_adnetwork");
				int nHeight = 50;
				if (adNetwork.equals("Cauly")) 	{
					nHeight = 48;
				}
				adItemView.getView().setLayoutParams(getRTBLayoutParams(nHeight));
			} catch (JSONException e) {
			}
		}

		if (!loadOnly) {
			// Received must be fired before fireAdDisplayed, because the interstitial displayed
			// event needs hasDisplableAd to be true.
			fireAdReceived();
			pushAdView(adItemView);
			
			fireAdDisplayed();
		} else {
			fireAdReceived();
		}
	}

	@Override
	public void onAdLoadFailed(AdItemView adItemView, int errcode, String errmsg) {
		// Load failures are passed on unchanged as a receive failure.
		fireAdReceiveFailed(errcode, errmsg);
	}
	
	@Override
	public void onAdClicked(AdItemView adItemView) {
		// landing_url is required and landing_type defaults to web; a JSON error returns without
		// reporting the click.
		JSONObject adInfo = adItemView.getAdInfo();
		String landing_url = null;
		String landing_type = "web";
        try {
			landing_url = adInfo.getString("landing_url");
	        if (adInfo.has("landing_type")) {
	        	landing_type = adInfo.getString("landing_type");
	        }

		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		if (landing_url == null || landing_url.length() == 0) {
			Logger.writeLog(Logger.LogLevel.Debug, "Landing url is empty");
			return;
		}

		if (landing_type.equals("web")) {
			openUrl(landing_url);

		} else if (landing_type.equals("market")) {
			// A market value with a scheme is opened directly; otherwise it is treated as a
			// package name, launched if installed, else looked up in the store.
			if (landing_url.startsWith("market://") || landing_url.startsWith("http://") || landing_url.startsWith("https://")) {
				openUrl(landing_url);
			} else if ( executeApp(landing_url) == false )	{
				gotoMarket(landing_url);
			}

		} else if (landing_type.equals("tstore")) {
			String target_url = landing_url;
			if (!landing_url.startsWith("tstore://") && !landing_url.startsWith("http://")) {
				// A bare product id is wrapped into a product-view URL; values with either prefix
				// are opened as they are. An unknown landing_type opens nothing but still reports
				// the click.
				target_url = String.format("tstore://PRODUCT_VIEW/%s/0", landing_url);
			}
			openUrl(target_url);
		}

		// Report Ad clicked
		reportAdClicked(adInfo);
		
		fireAdClicked();
	}
	
	@Override
	public void onNeedOpenUrl(AdItemView adItemView, String url) {
		// Reports only when openUrl succeeds, and posts no click event.
		if (openUrl(url)) {
			// Report Ad clicked
			reportAdClicked(adItemView.getAdInfo());
		}
	}

	boolean openUrl(String url) {
		Logger.writeLog(Logger.LogLevel.Debug, "Opening Url : " + url);
		
		if (!url.contains(":")) {
			url = "http://" + url;
		}
		
		try {			
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// open with the first activity that resolves the intent
			List<ResolveInfo> res = getContext().getPackageManager().queryIntentActivities(i, 0);
			if (!res.isEmpty()) {
				i.setClassName(res.get(0).activityInfo.packageName, res.get(0).activityInfo.name);
				Logger.writeLog(Logger.LogLevel.Debug, "Opening packageName :" + res.get(0).activityInfo.packageName);
				getContext().startActivity(i);
			} else {
				getContext().startActivity(i);
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	void reportAdClicked(JSONObject adInfo) {
		// Clicks are not reported for this one adapter name.
		if("admixerrtb".equals(adapterName)) return;
		
		StringBuilder builder = new StringBuilder(Common.HOUSE_AD_CLICK_URL);
		builder.append("?ax_key=" + apiKey);
		builder.append("&ad_cd=" + this.ad_cd);
		builder.append("&response_type=json");
		builder.append("&device_model=" + Common.getDeviceModel());
		builder.append("&sdk_version=" + Common.SDK_VERSION);
		builder.append("&module_version=" + Common.MODULE_VERSION);
		builder.append("&os_version=" + Common.getOSVersion());
		builder.append("&platform=" + Common.PLATFORM);

		String udid = Common.getAndroidAdId(getContext());
		if (udid != null) {
			builder.append("&udid=" + udid);
		}
		
		builder.append("&network=" + Common.getNetworkType(getContext()));
		
		builder.append("&lang=" + Locale.getDefault().getLanguage());
		String urlStr = builder.toString();

		// Fire-and-forget: no result listener is set, so a failed report goes unnoticed here.
		HttpCommand reportClick = new HttpCommand();
		reportClick.setUrl(urlStr);
		reportClick.execute();
	}	
	

	/**
	 * Scans every launcher activity for the package; any exception returns false, which sends the
	 * caller to the store instead.
	 */
	boolean executeApp( String packageName)	{
		try	
		{
			PackageManager packageManager = getContext().getPackageManager();

			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			List<ResolveInfo> appList = packageManager.queryIntentActivities(mainIntent, 0);
			// Sorting by display name decides which launcher activity is started when a package
			// has several.
			Collections.sort(appList, new ResolveInfo.DisplayNameComparator(packageManager));

			boolean bPackage = false;
			int	j = 0;
			for ( int i = 0 ; i < appList.size( ) ; i++ )
			{

				if ( appList.get(i).activityInfo.applicationInfo.packageName.toString().equals(packageName)) {
					bPackage = true;
					j = i;
					break;
				}
			}

			if( bPackage == true ) {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				i.setComponent(new ComponentName(appList.get(j).activityInfo.applicationInfo.packageName, appList.get(j).activityInfo.name));
				getContext().startActivity(i);

				return true;
			} else {
				return false;
			}
		}
		catch(Throwable e)	{
			return false;
		}
	}

	boolean gotoMarket(String packageName) {

		String url = "market://details?id=" + packageName;

		packageName = String.format(url);

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// pick the first installed app that handles the market link
		String marketPackageName = "";
		PackageManager p = getContext().getPackageManager();
		// The intent is pinned to the first resolving package whose ApplicationInfo can be read;
		// if none qualifies, the system picks the handler.
		List<ResolveInfo> list = p.queryIntentActivities(i, 0);

		for (int listNum = 0, listSize = list.size(); listNum < listSize; listNum++) {
			ResolveInfo info = list.get(listNum);
			marketPackageName = info.activityInfo.applicationInfo.packageName;

			try {
				p.getApplicationInfo(marketPackageName,
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				marketPackageName = "";
			}

			if (marketPackageName.length() > 0) {
				break;
			}
		}
		if (marketPackageName != null && marketPackageName.length() > 0) {
			i.setPackage(marketPackageName);
		}
		Logger.writeLog(Logger.LogLevel.Debug, "Opening packageName : " +  marketPackageName);

		try {
			// Started from the application context, which the NEW_TASK flag allows; a start
			// failure returns false.
			getContext().getApplicationContext().startActivity(i);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
