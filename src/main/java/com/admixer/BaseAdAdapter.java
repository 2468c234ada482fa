/*
 * Holds the state every ad adapter shares: context, ad info, parameter JSON, app code, load-only
 * flag and listener. Callers run initAdapter first, then setAdapterListener and setLoadOnly, then
 * a load; subclasses implement the loads, show and the capability checks. Events go out through
 * the fire methods, which add getAdapterName() and do nothing while no listener is set, so events
 * before setAdapterListener are lost. Optional features default to off: no half ad, no popup, no
 * request time.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONObject;

/**
 * What an ad adapter offers the mediation code that drives it. The caller hands in the listener
 * and the parameter JSON ("name", "app_code", ...); the loads refuse without an app code.
 */
public abstract class BaseAdAdapter
{
	/**
	 * The events an adapter reports, each with the adapter's name.
	 */
	public interface AdAdapterListener {
		void onAdReceived(String adapterName);
		void onAdReceiveAdFailed(String adapterName, int errorCode, String errorMsg);
		void onInterstitialAdShown(String adapterName);
		void onInterstitialAdClicked(String adapterName);
		void onInterstitialAdClosed(String adapterName);
		void onLeftClicked(String adapterName);
		void onRightClicked(String adapterName);
		void onHalfAdShown(String adapterName);
		void onHalfAdClicked(String adapterName);
		void onHalfAdClosed(String adapterName);
		void onHalfAdLeftClicked(String adapterName);
		void onHalfAdRightClicked(String adapterName);
	}

	protected Context context;
	protected AdInfo adInfo;
	protected JSONObject adConfig;
	/**
	 * Null when the parameters have no app_code; only initAdapter sets it.
	 */
	protected String appCode;
	/**
	 * Only stored here; what load-only does is left to each subclass, together with canLoadOnly
	 * and show().
	 */
	protected boolean loadOnly;
	protected AdAdapterListener listener;

	/**
	 * parameters must not be null; the same object is kept as adConfig, so later reads see any
	 * change the caller makes to it.
	 */
	public void initAdapter(Context context, JSONObject parameters, AdInfo adInfo) {
		this.context = context;
		this.adInfo = adInfo;
		this.adConfig = parameters;
		appCode = parameters.optString("app_code", null);
	}

	public void closeAdapter() {
	}

	public void setAdapterListener(AdAdapterListener listener) {
		this.listener = listener;
	}

	public void setLoadOnly(boolean loadOnly) {
		this.loadOnly = loadOnly;
	}

	public abstract String getAdapterName();
	public abstract boolean loadAd(Activity activity, RelativeLayout parentAdView);
	public abstract boolean loadInterstitialAd(Activity activity, RelativeLayout parentAdView);
	public abstract boolean show();
	public abstract View getView();
	public abstract JSONObject getAdData();
	public abstract boolean canLoadOnly(boolean isBanner);
	public abstract boolean isSupportInterstitialClose();

	/**
	 * Adapters without a half ad keep these defaults: the half load reports false, and canHalfAd
	 * and canPopupAd answer false.
	 */
	public boolean loadHalfAd(Activity activity, RelativeLayout parentAdView) {
		return false;
	}

	public String getAdRequestTime() {
		return null;
	}

	public boolean canPopupAd(boolean isBanner) {
		return false;
	}

	public boolean canHalfAd() {
		return false;
	}

	/**
	 * Each fire method checks listener at call time, so setAdapterListener(null) silences every
	 * later event.
	 */
	protected void fireOnAdReceived() {
		if (listener != null) listener.onAdReceived(getAdapterName());
	}

	protected void fireOnAdReceiveAdFailed(int errorCode, String errorMsg) {
		if (listener != null) listener.onAdReceiveAdFailed(getAdapterName(), errorCode, errorMsg);
	}

	protected void fireOnInterstitialAdShown() {
		if (listener != null) listener.onInterstitialAdShown(getAdapterName());
	}

	protected void fireOnInterstitialAdClick() {
		if (listener != null) listener.onInterstitialAdClicked(getAdapterName());
	}

	protected void fireOnInterstitialAdClosed() {
		if (listener != null) listener.onInterstitialAdClosed(getAdapterName());
	}

	protected void fireOnLeftClicked() {
		if (listener != null) listener.onLeftClicked(getAdapterName());
	}

	protected void fireOnRightClicked() {
		if (listener != null) listener.onRightClicked(getAdapterName());
	}

	protected void fireOnHalfAdShown() {
		if (listener != null) listener.onHalfAdShown(getAdapterName());
	}

	protected void fireOnHalfAdClick() {
		if (listener != null) listener.onHalfAdClicked(getAdapterName());
	}

	protected void fireOnHalfAdClosed() {
		if (listener != null) listener.onHalfAdClosed(getAdapterName());
	}

	protected void fireOnHalfAdLeftClicked() {
		if (listener != null) listener.onHalfAdLeftClicked(getAdapterName());
	}

	protected void fireOnHalfAdRightClicked() {
		if (listener != null) listener.onHalfAdRightClicked(getAdapterName());
	}
}
