/*
 * Stand-in for the WebView engine: Robolectric's WebView loads nothing, so this shadow has each
 * loadDataWithBaseURL finish its page on the main looper (onPageStarted, onPageFinished), as a
 * device would.
 */
package com.admixer.stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageLoadingWebViewShadow extends ShadowWebView {

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Robolectric posts the client callbacks of every later load once this is set.
        performSuccessfulPageLoadClientCallbacks();
        // Unlike a device WebView, no page content runs, and every load counts as succeeded.
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
