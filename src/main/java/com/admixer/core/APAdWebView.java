/*
 * A WebView for ad content with JavaScript enabled, no caching and a transparent background. It
 * also tracks whether the user tapped it recently. initOnTouchListener sets the click flag on each
 * finger release and starts a two-second DelayedCommand, and onCommandCompleted clears the flag
 * when that command finishes. Only one expiry is pending at a time, so a second tap inside the
 * window does not extend it. stopLoading cancels any pending expiry and removes the touch
 * listener.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.admixer.Command;
import com.admixer.DelayedCommand;

public class APAdWebView extends WebView implements Command.OnCommandCompletedListener{

	private boolean isClicked = false;

    static final int DELAY_EXPIRE_CLICK = 2000;//expire user click after 2s
    static final int CID_EXPIRE_CLICK = 1;

    DelayedCommand expireClickCommand;

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public APAdWebView(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		setInitialScale(1);

		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setUseWideViewPort(true);
		getSettings().setDomStorageEnabled(true);
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		getSettings().setAppCacheEnabled(false);

		// setMediaPlaybackRequiresUserGesture exists from API level 17, which is why the check is
		// above 16.
		if (Build.VERSION.SDK_INT > 16) {
			getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
	}

	@Override
	public void stopLoading() {
		super.stopLoading();
		if (expireClickCommand != null){
			expireClickCommand.cancel();
        	expireClickCommand = null;
		}
		setOnTouchListener(null);
	}

	@SuppressLint("ClickableViewAccessibility")
	public void initOnTouchListener() {
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case MotionEvent.ACTION_UP:
					setUserClick();
					// The window is measured from the first tap; later taps only set the flag
					// again.
					if (expireClickCommand == null){
						expireClickCommand = new DelayedCommand(DELAY_EXPIRE_CLICK);
						expireClickCommand.setTag(CID_EXPIRE_CLICK);
						expireClickCommand.setOnCommandResult(APAdWebView.this);
						expireClickCommand.execute();
					}
					break;
				}
				// Returning false lets the WebView handle the touch as usual.
				return false;
			}
		});
	}

	/** 클라이언트가 광고를 클릭했는지 여부 */
	private void setUserClick() {
		isClicked = true;
	}

	/** 광고를 클릭한 값을 초기화한다. */
	public void resetUserClick() {
		isClicked = false;
	}

	/** 클라이언트가 광고를 클릭했는지 여부를  반환한다. */
	public boolean wasClicked() {
		return isClicked;
	}

	@Override
	public void onCommandCompleted(Command command) {
		switch (command.getTag()){
		case CID_EXPIRE_CLICK:
			resetUserClick();
			expireClickCommand = null;
			break;
		}
	}
}
