/*
 * Shows one ad item full screen in a translucent dialog with a drawn close button, holding the
 * activity in portrait while it is up. loadInterstitialAd must run first, because pushAdView
 * builds the wrapper, button and dialog from the stored activity. The button and any other
 * dismissal go through onDismiss, which fires the closed event and calls stop. stop cancels the
 * request, unbinds the ad view, detaches this view and restores the saved orientation. The dialog
 * field is cleared before each dismissal, so the closed event is sent at most once.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.admixer.ControlUtil;
import com.admixer.DisplayUtil;

public class InterstitialAdView extends BaseAdView implements DialogInterface.OnDismissListener, View.OnClickListener {
	Activity activity;
	Dialog dialog;
	boolean isStopped = false;
	/**
	 * The value -100 marks that nothing has been saved yet; pushAdView stores the activity's
	 * requested orientation here so that stop can restore it.
	 */
	int currentOrientation = -100;
	static final int ID_CLOSE = 100;
	static final int CLOSE_BUTTON_PADDING = 15;

	public InterstitialAdView(Context context) {
		super(context);
		this.isInterstitial = true;
	}

	public void loadInterstitialAd(Activity activity, Handler eventHandler) {
		this.activity = activity;
		internalStart(eventHandler);
	}

	protected void pushAdView(AdItemView item) {
		FrameLayout.LayoutParams params;
		// Both branches make the ad and its wrapper fill the parent; MATCH_PARENT exists only from
		// API level 8, so older systems use FILL_PARENT.
		if (Build.VERSION.SDK_INT > 7) {
			params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
		}

		RelativeLayout wrapper = new RelativeLayout(activity);
		wrapper.addView(item.getView(), params);

		Button closeButton = createCloseButton(activity, Color.BLACK);
		closeButton.setId(ID_CLOSE);
		closeButton.setOnClickListener(this);
		wrapper.addView(closeButton);

		currentOrientation = activity.getRequestedOrientation();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		this.dialog.addContentView(wrapper, params);
		this.dialog.setOnDismissListener(this);
		this.dialog.show();
	}

	void fireAdClosed() {
		Message msg = eventHandler.obtainMessage(AdEvent.EVT_AD_INTERSTITIAL_AD_CLOSED);
		eventHandler.sendMessage(msg);
	}

	protected String getAdShape() {
		return "interstitial";
	}

	public void stop() {
		if (this.isStopped)
			return;
		this.isStopped = true;

		cancelRequest();
		if (this.currentAdView != null)
			ControlUtil.unbindViewReferences(this.currentAdView.getView());

		if (this.dialog != null) {
			// The field is nulled before dismissing, so the onDismiss callback that follows sees
			// null and neither fires a second closed event nor re-enters stop.
			Dialog dlg = this.dialog;
			this.dialog = null;
			dlg.dismiss();
		}
		if (this.getParent() != null) {
			ViewGroup viewGroup = (ViewGroup) this.getParent();
			viewGroup.removeView(this);
		}
		if (this.currentOrientation != -100) {
			try {
				this.activity.setRequestedOrientation(this.currentOrientation);
			} catch (Throwable t) {}
			this.currentOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// A null field means stop already dismissed the dialog, so only a dismissal started
		// elsewhere, such as the close button, reports the ad closed.
		if (this.dialog != null) {
			this.dialog = null;
			fireAdClosed();

			stop();
		}
	}

	// Rounded square with a diagonal cross, used as the close button background
	class CloseShape extends Shape {
		int shapeColor;
		int crossColor;
		RectF myRect = new RectF(0, 0, 0, 0);
		RectF lineRect = new RectF(0, 0, 0, 0);
		float widthRatio;
		float heightRatio;
		boolean inverse;

		public CloseShape(int color, float widthRatio, float heightRatio,
				boolean inverse) {
			this.shapeColor = color;
			this.widthRatio = widthRatio;
			this.heightRatio = heightRatio;
			this.inverse = inverse;
			// The cross is black only when the fill's brightness is above 0.8, and white
			// otherwise.
			this.crossColor = DisplayUtil.getColorBrightness(color) > 0.8 ? Color.BLACK
					: Color.WHITE;
		}

		@Override
		public void draw(Canvas canvas, Paint paint) {
			paint.setColor(this.inverse ? this.crossColor : this.shapeColor);
			// The square is inset by the scaled padding on every side. With a ratio of 1.5 and a
			// 100 px button, left is 22.5 and right is 22.5 + 100 - 45 = 77.5.
			this.myRect.left = CLOSE_BUTTON_PADDING * this.widthRatio;
			this.myRect.top = CLOSE_BUTTON_PADDING * this.heightRatio;
			this.myRect.right = this.myRect.left + this.getWidth()
					- this.myRect.left * 2;
			this.myRect.bottom = this.myRect.top + this.getHeight()
					- this.myRect.top * 2;
			float roundSizeX = 8 * widthRatio;
			float roundSizeY = 8 * heightRatio;
			float lineRoundWidth = 3 * widthRatio;
			// Each bar leaves 7/37 of the square's width free at both ends and is 6 reference
			// pixels thick, centred vertically; a 55 px square gives end margins of about 10.4.
			float lineMargin = myRect.width() * 7 / 37;

			canvas.drawRoundRect(this.myRect, roundSizeX, roundSizeY, paint);
			lineRect.set(
					myRect.left + lineMargin,
					myRect.top + (myRect.height() / 2) - lineRoundWidth,
					myRect.right - lineMargin,
					myRect.top + (myRect.height() / 2) + lineRoundWidth);

			// The same horizontal bar is drawn at 45 degrees, then rotated back 90 degrees to draw
			// it at -45, which forms the cross.
			canvas.rotate(45, this.getWidth() / 2, this.getHeight() / 2);
			paint.setColor(this.inverse ? this.shapeColor : this.crossColor);
			canvas.drawRoundRect(lineRect, lineRoundWidth, lineRoundWidth, paint);

			canvas.rotate(-90, this.getWidth() / 2, this.getHeight() / 2);
			paint.setColor(this.inverse ? this.shapeColor : this.crossColor);
			canvas.drawRoundRect(lineRect, lineRoundWidth, lineRoundWidth, paint);
		}
	}

	@SuppressLint("NewApi")
    Button createCloseButton(Context context, int color) {
		// Sorting the sides compares the short side to 720 and the long side to 1280 in either
		// orientation; a 1080x1920 screen gives 1.5 for both ratios.
		int minWidth = DisplayUtil.getDisplayWidth(context);
		int maxWidth = DisplayUtil.getDisplayHeight(context);
		if (maxWidth < minWidth) {
			int t = minWidth;
			minWidth = maxWidth;
			maxWidth = t;
		}
		final float widthRatio = minWidth / 720.0f;
		final float heightRatio = maxWidth / 1280.0f;

		CloseShape shape = new CloseShape(color, widthRatio, heightRatio, true);
		StateListDrawable drawable = new StateListDrawable();
		// The pressed state must be added before the wildcard, because a StateListDrawable uses
		// the first state that matches.
		drawable.addState(new int[] { android.R.attr.state_pressed },
				new ShapeDrawable(shape));

		shape = new CloseShape(color, widthRatio, heightRatio, false);
		drawable.addState(StateSet.WILD_CARD, new ShapeDrawable(shape));

		Button button = new Button(context);
		if (Build.VERSION.SDK_INT > 15) {
			button.setBackground(drawable);
		} else {
			button.setBackgroundDrawable(drawable);
		}
		
		// The button is a 67 reference pixel square at the top right; at ratio 1.5 it is 100x100
		// px, with 22 px top and right margins after truncation.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (67 * widthRatio), (int) (67 * heightRatio));
		params.setMargins(0, (int) (CLOSE_BUTTON_PADDING * heightRatio),
				(int) (CLOSE_BUTTON_PADDING * widthRatio), 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		button.setLayoutParams(params);
		return button;
	}

	@Override
    public void onClick(View v) {
		switch (v.getId()) {
		// The dismissal reaches onDismiss, which sends the closed event and stops the view.
		case ID_CLOSE:
			if (this.dialog != null)
				this.dialog.dismiss();
			break;
		}
    }
}
