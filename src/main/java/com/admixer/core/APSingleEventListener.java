package com.admixer.core;

/**
 * Event ids that handlers switch on, so the values must stay distinct.
 */
interface APSingleEventListener {
	static final int		// void handleSingleEvent( int eventId, int errorCode, int tag, Object param )
			SEVT_ID_LOAD_COMPLETED = 1,			// errorCode( APConfig.ERR_SUCCESS / ERR_PACKET_ERROR / ERR_WEBVIEW_ERROR )
			SEVT_ID_OPEN_URL = 2,				// param : (String)landingUrl
			SEVT_ID_STOP_INTERSTITIAL = 3,
			SEVT_ID_STOP_HALF_AD = 4;

	public void handleSingleEvent(int eventId, int errorCode, int tag, Object param);
}
