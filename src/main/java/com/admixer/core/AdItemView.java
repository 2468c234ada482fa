package com.admixer.core;

import android.view.View;

import org.json.JSONObject;

/**
 * A view-backed ad item. Call setAdInfo before startLoad; results come back through
 * AdItemViewListener.
 */
public interface AdItemView {

	/**
	 * BannerAdView reports at most one of onAdLoaded or onAdLoadFailed per startLoad.
	 */
	public interface AdItemViewListener {
		/** 광고 로드가 성공한 경우 */
		void onAdLoaded(AdItemView wrapper);
		/** 광고를 로드할 수 없는 경우 */
		void onAdLoadFailed(AdItemView wrapper, int errorCode, String description);
		/** 광고를 User가 클릭하였을 때 */
		void onAdClicked(AdItemView wrapper);
		/** 광고와 연결된 url을 열기위해 필요한 경우 */
		void onNeedOpenUrl(AdItemView wrapper, String uri);
	}

	/** 광고 데이터를 설정한다. */
	void setAdInfo(JSONObject adConfig, JSONObject adInfo);
	/** 광고 로드를 시작한다. */
	void startLoad();
	/** 광고 로드를 멈춘다. */
	void stopLoad();
	/** 광고를 표시하기 위해서 광고플랫폼 wrapper가 뷰를 리턴한다. */
	View getView();
	/** Listener를 설정한다. */
	void setAdItemViewListener(AdItemViewListener listener);
	/** 광고 데이터를 반환한다. */
	JSONObject getAdInfo();
}
