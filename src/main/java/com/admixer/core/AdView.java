/*
 * Shows a house banner inside this layout: start hands the handler to the base class's request
 * logic, each loaded item arrives through pushAdView to replace the one before, and stop cancels
 * the request and empties the layout. The value from getAdShape travels in the ad request as
 * ad_shape.
 */
package com.admixer.core;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.admixer.ControlUtil;

/**
 * The house banner: requests an ad and shows the loaded item view inside this layout.
 */
public class AdView extends BaseAdView {

	public AdView(Context context) {
		super(context);
	}

	public void start(Handler handler) {
		internalStart(handler);
	}

	@Override
	protected String getAdShape() {
		return "banner";
	}

	@Override
	protected void pushAdView(AdItemView adItemView) {
		// The replaced item's view is removed and unbound, but an item pushed again keeps its view
		// in place.
		if (currentAdView != null && currentAdView != adItemView) {
			removeView(currentAdView.getView());
			ControlUtil.unbindViewReferences(currentAdView.getView());
		}
		currentAdView = adItemView;

		View view = adItemView.getView();
		// show() pushes the shown item again.
		if (view.getParent() == null) {
			addView(view);
		}
		setBackgroundColor(bgColor);
		setVisibility(View.VISIBLE);
	}

	@Override
	public void stop() {
		cancelRequest();
		if (currentAdView != null) {
			ControlUtil.unbindViewReferences(currentAdView.getView());
			currentAdView = null;
		}
		// This runs after the unbinding, so no child view stays attached once stop returns.
		removeAllViews();
	}
}
