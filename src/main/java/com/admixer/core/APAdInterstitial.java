/*
 * Loads and shows a full-screen interstitial ad inside a translucent Dialog, driven by integer
 * commands through sendCommand. SET_LOAD_AD builds an APAdInfo from JSON options and starts an
 * APAdLoader request. The loader reports back through handleSingleEvent, which sets hasAd and
 * tells the reflected listener whether an ad arrived. DISPLAY_AD then forces portrait, builds the
 * dialog with a pager and either the basic or the popup control layout, and sends beacons for the
 * visible pages. Every close path runs through closeDialog, which fires onClosedAd once per
 * display and then calls stop to restore orientation and release the loader, dialog and listener.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.admixer.Command;
import com.admixer.Common;
import com.admixer.DelayedCommand;
import com.admixer.DisplayUtil;
import com.admixer.Logger;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

//(Front Full interstitial impl)
public class APAdInterstitial implements APSingleEventListener, DialogInterface.OnDismissListener,
        DialogInterface.OnCancelListener, Command.OnCommandCompletedListener {

    // Call Types
    final static int AP_CMD_SET_LISTENER = 1;
    /**
     * Command codes for sendCommand's first argument; SET_LISTENER takes the listener in arg1, and
     * SET_LOAD_AD takes the Activity in arg1 and the JSONObject options in arg2.
     */
    final static int AP_CMD_SET_LOAD_AD = 2;
    final static int AP_CMD_STOP = 3;
    final static int AP_CMD_DISPLAY_AD = 4;
    final static int AP_CMD_GET_AD_DATA = 5;
    final static int AP_CMD_GET_AD_REQUEST_TIME = 6;

    // Command Ids
    final static int CID_SHOW_CLOSE = 1;

    /**
     * Fixed ad rectangle handed to the loader in loadAd, whatever the real screen size; the actual
     * visible area travels separately in displayFrame.
     */
    final static int DEFAULT_WIDTH = 640;
    final static int DEFAULT_HEIGHT = 960;

    /**
     * Non-null from loadAd until stop's UI-thread runnable clears it; while set, any further
     * loadAd call is ignored.
     */
    APAdLoader adLoader;
    APAdInfo adInfo;

    /**
     * Set only by a successful load and cleared by displayAd, so each loaded ad can be shown at
     * most once.
     */
    boolean hasAd;

    /**
     * Any object; fireEvent finds its handleAdPackInterstitialEvent method by reflection, so the
     * listener needs no shared interface.
     */
    Object listener;

    Activity activity;

    Dialog dialog;

    APAdPager adPager;

    /**
     * -100 is the "nothing saved" marker; stop restores the orientation only after displayAd has
     * replaced it with a saved value.
     */
    int lastOrientation = -100;
    /**
     * Starts true so that a close before any display fires no onClosedAd; displayAd arms it by
     * setting it false after the dialog shows.
     */
    boolean closeFired = true;

    /**
     * Assigned only by the basic front-full layout; the popup layout never creates it, so the
     * delayed close reveal is skipped there.
     */
    ImageButton closeButton;

    /**
     * The next button whose visibility checkControlState switches according to whether the pager
     * can advance.
     */
    View nextView;

    /**
     * Pending reveal of the close button; stop cancels it, and onCommandCompleted clears it once
     * it has run.
     */
    DelayedCommand showCloseCommand;

    APAdInterstitialPopupOption popupAdOption;

    /**
     * Visible window area of the activity captured in loadAd; the same Rect is shared by the
     * loader and, later, the pager.
     */
    Rect displayFrame;

    /**
     * Points at the instance between loadAd and stop, and is cleared by stop.
     */
    static APAdInterstitial currentInterstitial;

    /**
     * Only GET_AD_DATA, DISPLAY_AD (a Boolean) and GET_AD_REQUEST_TIME return a value; every other
     * case, and any unknown command, returns null.
     */
    public Object sendCommand(int command, Object arg1, Object arg2) {
        switch (command) {
        case AP_CMD_SET_LISTENER:
            setListener(arg1);

            break;
        case AP_CMD_GET_AD_DATA:
            if (adLoader != null) {
                return adLoader.getResultData();
            }

            break;
        case AP_CMD_SET_LOAD_AD:
            loadAd((Activity) arg1, (JSONObject) arg2);

            break;
        case AP_CMD_DISPLAY_AD:
            return displayAd();
        case AP_CMD_STOP:
            stop();

            break;
        case AP_CMD_GET_AD_REQUEST_TIME:
            if(adInfo != null) {
                // A request that has started but not finished reports "-1"; otherwise the
                // difference is returned, so start 1000 and end 1350 give "350", and a request
                // never started gives "0".
                if(adInfo.adRequestStartTime > 0 && adInfo.adRequestEndTime == 0) {
                    return Long.toString(-1);
                }

                return Long.toString(adInfo.adRequestEndTime - adInfo.adRequestStartTime);
            }

            break;
        }

        return null;
    }

    void setListener(Object listener) {
        this.listener = listener;
    }

    void fireEvent(String eventName, int errorCode, Object errorMsg) {
        if (listener == null) {
            return;
        }

        try {
            // getMethod needs a public method whose parameter types are exactly Object, String,
            // Integer, Object; errorCode is autoboxed to Integer. A missing method or an exception
            // thrown by the handler is caught and printed, so listener failures never reach the
            // caller.
            Method method = listener.getClass().getMethod("handleAdPackInterstitialEvent", Object.class, String.class,
                    Integer.class, Object.class);

            method.invoke(listener, this, eventName, errorCode, errorMsg);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    void loadAd(Activity activity, JSONObject option) {
        APAdInfo adInfo = new APAdInfo();

        adInfo.isBanner = false;
        adInfo.adShape = Common.AD_SHAPE_ID_INTERSTITIAL; // only Front Full

        // A JSONException, for example from a missing app_code, stops parsing at that point, but
        // loadAd below still runs with whatever fields were already set.
        try {
            adInfo.appCode = option.getString("app_code");

            // closeDelay defaults to 0, which means the close button shows at once.
            adInfo.closeDelay = 0;
            if (option.has("rtb_type")) {
                adInfo.rtbType = option.getInt("rtb_type");
            }

            if (option.has("close_delay")) {
                adInfo.closeDelay = option.getInt("close_delay");
            }

            if (option.has("log_level")) {
                // log_level and interstitial_ad_type are enum ordinals indexed straight into
                // values(); a value outside the range throws ArrayIndexOutOfBoundsException, which
                // the JSONException handler does not catch.
                Logger.LogLevel logLevel = Logger.LogLevel.values()[option.getInt("log_level")];
                Logger.setLogLevel(logLevel);
            }

            if (option.has("use_background_alpha")) {
                adInfo.isSetBackgroundAlpha = option.getBoolean("use_background_alpha");
            }

            if (option.has("interstitial_ad_type")) {
                APAdInfo.InterstitialAdType adType = APAdInfo.InterstitialAdType.values()[option.getInt("interstitial_ad_type")];
                if (adType != null) {
                   adInfo.setInterstitialAdType(adType);
                }

                // Only the Popup type reads popup_option; when that key is absent, null is passed
                // to setInterstitialPopupOption.
                if (adInfo.interstitialAdType.equals(APAdInfo.InterstitialAdType.Popup)) {
                    JSONObject popupOption = null;

                    if (option.has("popup_option")) {
                        popupOption = option.getJSONObject("popup_option");
                    }
                    adInfo.setInterstitialPopupOption(popupOption);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        loadAd(activity, adInfo);
    }

    void loadAd(Activity activity, APAdInfo adInfo) {
        if (adLoader != null) {
            Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial Already Loaded (2)");
            return;
        }

        this.adInfo = adInfo;

        // Forces non-banner and interstitial shape again, so an APAdInfo supplied directly gets
        // the same settings as one built from JSON.
        adInfo.isBanner = false;
        adInfo.adShape = Common.AD_SHAPE_ID_INTERSTITIAL; // only Front Full

        this.activity = activity;

        // The loader receives the application context rather than the activity, and reports back
        // through handleSingleEvent.
        adLoader = new APAdLoader(activity.getApplicationContext(), adInfo);
        adLoader.setSingleEventListener(this);

        currentInterstitial = this;

        displayFrame = new Rect();

        Window window = activity.getWindow();
        View view = window.getDecorView();

        // Fills displayFrame with the part of the window not covered by system decorations; it has
        // to run before setDisplayFrame, and before createAdDialog hands the same Rect to the
        // pager.
        view.getWindowVisibleDisplayFrame(displayFrame);

        Rect rt = new Rect(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);

        adLoader.setAdRect(rt);
        adLoader.setDisplayFrame(displayFrame);
        // Completion arrives later as SEVT_ID_LOAD_COMPLETED in handleSingleEvent, which sets
        // hasAd on success.
        adLoader.startRequest();
    }

    @SuppressLint("InlinedApi")
	boolean displayAd() {
        Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial try to display");

        // Without a successful load this returns false and changes nothing, so the caller can poll
        // DISPLAY_AD safely.
        if(hasAd == false) {
            Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial has no ad");
            return false;
        }

        // Cleared before the dialog is built, so a second DISPLAY_AD for the same load returns
        // false instead of opening a second dialog.
        hasAd = false;

        // Saved so that stop can put back the orientation the activity requested before the forced
        // portrait.
        lastOrientation = activity.getRequestedOrientation();

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // createAdDialog already stores the dialog in the field itself; it also wires the cancel
        // and dismiss listeners and any delayed close reveal.
        dialog = createAdDialog(adLoader);

        if (adInfo.isSetBackgroundAlpha) {
            ColorDrawable drawable = new ColorDrawable(Color.BLACK);
            // Alpha 150 of 255 gives a semi-transparent black scrim behind the ad.
            drawable.setAlpha(150);

            dialog.getWindow().setBackgroundDrawable(drawable);
        }

        // hardware acceleration for the dialog window
        if (Build.VERSION.SDK_INT > 10) {
            // FLAG_HARDWARE_ACCELERATED exists from API 11, which is why the check is SDK_INT >
            // 10.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        if (adLoader.adInfo.interstitialAdType.equals(APAdInfo.InterstitialAdType.Popup)) {
            if (adLoader.adInfo.adPopupOption != null) {
                Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial DisableBackKey : "
                        + String.valueOf(adLoader.adInfo.adPopupOption.isDisableBackKey));

                // When isDisableBackKey is true the dialog is not cancelable, so the back key
                // cannot trigger onCancel; this applies only to the Popup type with a non-null
                // option.
                dialog.setCancelable(!adLoader.adInfo.adPopupOption.isDisableBackKey);
            }
        }

        dialog.show();

        // Armed only after show, so closeDialog fires onClosedAd for this display.
        closeFired = false;

        fireEvent("onDisplayedAd", 0, null);

        // Beacons go to the first getPageSize pages, capped by the number of web views; with page
        // size 3 and 2 web views, indexes 0 and 1 are sent and the loop breaks at 2.
        int totalCount = adLoader.getWebViewCount();
        int count = adLoader.getPageSize();

        for (int i = 0; i < count; ++i) {
            if (i == totalCount) {
                break;
            }

            WebView webView = adLoader.webViewItems.get(i).webView;

            sendBeacon(webView);
        }

        Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial displayed");

        return true;
    }

    void sendBeacon(WebView webView) {
        // Becomes a no-op once stop has released the loader.
        if (adLoader == null) {
            return;
        }

        adLoader.sendBeacon(webView);
    }

    void sendClose() {
        if (adLoader == null) {
            return;
        }

        int totalCount = adLoader.getWebViewCount();
        int count = adLoader.getPageSize();

        for (int i = 0; i < count; ++i) {
            if (i == totalCount) {
                break;
            }
        }
    }

    void stop() {
        if (adLoader == null) {
            return;
        }

        // The orientation is only restored when displayAd saved a value; a failure in
        // setRequestedOrientation is swallowed so the teardown continues.
        if (activity != null && lastOrientation != -100) {
            try {
                activity.setRequestedOrientation(lastOrientation);
            } catch (Throwable e) {
            }
        }

        Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial stopped");

        if(activity != null) {
            // Loader teardown is posted to the UI thread; runOnUiThread runs it immediately when
            // already on that thread, otherwise adLoader and activity remain set until the
            // runnable executes.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adLoader.stopRequest();
                    adLoader = null;
                    activity = null;
                }
            });
        }

        adInfo = null;

        hasAd = false;

        if (dialog != null) {
            // The listeners are removed before dismiss so that dismissing does not re-enter
            // onDismiss, then closeDialog, then stop.
            dialog.setOnCancelListener(null);
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }

        if (showCloseCommand != null) {
            // Cancelled so that no reveal of the close button stays pending after the teardown.
            showCloseCommand.cancel();
            showCloseCommand = null;
        }

        // The listener is dropped here, so any event meant for it, such as onClosedAd in
        // closeDialog, has to be fired before stop.
        listener = null;
        currentInterstitial = null;
    }

    @Override
    public void handleSingleEvent(int eventId, int errorCode, int argParam, Object errorMsg) {
        switch (eventId) {
        // The load event carries the error message as a String; a nonzero error code means no ad.
        case SEVT_ID_LOAD_COMPLETED:
            handleLoadCompleted(errorCode, (String) errorMsg);

            break;
        case SEVT_ID_OPEN_URL:
            // For this event errorMsg carries the URL, which is opened from the activity before
            // onClickedAd is reported.
            APConfig.openUrl(activity, (String) errorMsg);
            fireEvent("onClickedAd", 0, null);

            break;
        case SEVT_ID_STOP_INTERSTITIAL:
            // A loader-initiated stop goes through the same path as a user close, including the
            // single onClosedAd.
            closeDialog();

            break;
        }
    }

    void handleLoadCompleted(int errorCode, String argString) {
        // With no listener the result is dropped and hasAd stays false, so a load that completes
        // before setListener can never be displayed.
        if (listener == null) {
            return;
        }

        if (errorCode == APConfig.ERR_SUCCESS) {
            Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial received ad");
            hasAd = true;

            // Listeners must match these event names exactly as spelled here, because fireEvent
            // passes them through as plain strings.
            fireEvent("onReceviedAd", 0, null);
        } else {
            Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial failed to receive ad");
            fireEvent("onFailedToReceiveAd", errorCode, argString);
        }
    }

    public void onCancel(DialogInterface arg0) {
        Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial dialog canceled");

        // closeFired keeps onClosedAd to one delivery even when both the cancel and the dismiss
        // callbacks arrive.
        closeDialog();
    }

    /**
     * Reached from cancel, dismiss, the close and popup buttons, and the loader's stop event.
     * closeFired limits onClosedAd to one delivery per display, while stop runs every time.
     */
    void closeDialog() {
        if (!closeFired) {
            closeFired = true;

            fireEvent("onClosedAd", 0, null);
        }

        stop();
    }

    public void onDismiss(DialogInterface dialog) {
        Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial dialog dismissed");

        closeDialog();
    }

    Dialog createAdDialog(APAdLoader loader) {
        // A translucent, title-less theme keeps the activity visible behind anything the layout
        // does not cover; the dialog is stored in the field before the layouts are built.
        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

        Context context = activity.getApplicationContext();

        dialog.setOnDismissListener(this);
        dialog.setOnCancelListener(this);

        // The pager is sized from the same displayFrame captured in loadAd, and it pages through
        // the loader's web views.
        adPager = new APAdPager(context, displayFrame);

        adPager.setAdLoader(loader);

        APAdLoader.ImpType impType = adLoader.getImpType();
        RelativeLayout relativeLayout = createControlLayout(impType, adPager);

        if (Build.VERSION.SDK_INT > 7) {
            dialog.setContentView(relativeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            dialog.setContentView(relativeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
        }

        // The close button starts hidden and the DelayedCommand later calls onCommandCompleted
        // with tag CID_SHOW_CLOSE, which reveals it; this needs a nonzero closeDelay and a basic
        // layout that created closeButton.
        if (adInfo.closeDelay != 0 && closeButton != null) {
            closeButton.setVisibility(View.INVISIBLE);

            showCloseCommand = new DelayedCommand(adInfo.closeDelay);
            showCloseCommand.setTag(CID_SHOW_CLOSE);
            showCloseCommand.setOnCommandResult(this);
            showCloseCommand.execute();
        }

        // Run last so that the next button starts with the right visibility for the pager's first
        // page.
        checkControlState();

        return dialog;
    }

    /**
     * FrontFull and Band impression types get the front-full layout; any other type returns null.
     */
    RelativeLayout createControlLayout(APAdLoader.ImpType impType, APAdPager adPager) {
        Context context = activity.getApplicationContext();

        RelativeLayout parentLayout = new RelativeLayout(context);

        // Basic gets the layout with a corner close button and a next button; every other
        // interstitial type, such as Popup, gets the layout with a bottom bar of colored buttons.
        boolean isBasicType =  adPager.adLoader.adInfo.interstitialAdType.equals(APAdInfo.InterstitialAdType.Basic);

        switch(impType)
        {
            case Band:
            case FrontFull:
                if(isBasicType) {
                    makeFrontFullControlLayout(parentLayout, adPager);
                }
                else {
                    makeFrontFullPopupControlLayout(parentLayout, adPager);
                }
                return parentLayout;
        }
        return null;
    }

    /**
     * Each of the title helpers wraps an ImageResource bitmap in an ImageView stretched with
     * FIT_XY.
     */
    ImageView createTitleLogo() {
        ImageView titleLogoButton = new ImageView(activity.getApplicationContext());

        titleLogoButton.setImageBitmap(ImageResource.getTitleLogoButtonImage());
        titleLogoButton.setScaleType(ImageView.ScaleType.FIT_XY);

        return titleLogoButton;
    }

    ImageView createTitleLeftFrame() {
        ImageView titleLogoButton = new ImageView(activity.getApplicationContext());

        titleLogoButton.setImageBitmap(ImageResource.getTitleLeftButtonImage());
        titleLogoButton.setScaleType(ImageView.ScaleType.FIT_XY);

        return titleLogoButton;
    }

    ImageView createTitleCenterFrame() {
        ImageView titleLogoButton = new ImageView(activity.getApplicationContext());

        titleLogoButton.setImageBitmap(ImageResource.getTitleCenterButtonImage());
        titleLogoButton.setScaleType(ImageView.ScaleType.FIT_XY);

        return titleLogoButton;
    }

    ImageView createTitleRightFrame() {
        ImageView titleLogoButton = new ImageView(activity.getApplicationContext());

        titleLogoButton.setImageBitmap(ImageResource.getTitleRightButtonImage());
        titleLogoButton.setScaleType(ImageView.ScaleType.FIT_XY);

        return titleLogoButton;
    }

    /**
     * isHalfPage picks the half-size image; the API > 4 branch uses the constructor that takes
     * Resources so the bitmap gets the display density.
     */
    ImageButton createCloseButton(boolean isHalfPage) {
        ImageButton closeButton = new ImageButton(activity.getApplicationContext());
        BitmapDrawable dr;

        if (Build.VERSION.SDK_INT > 4) {
            dr = new BitmapDrawable(activity.getApplicationContext().getResources(),
                    isHalfPage ? ImageResource.getHalfCloseButtonImage() : ImageResource.getCloseButtonImage());
        } else {
            dr = new BitmapDrawable(
                    isHalfPage ? ImageResource.getHalfCloseButtonImage() : ImageResource.getCloseButtonImage());
        }

        // SRC_IN keeps the bitmap's alpha shape and replaces its colors with the gray, so the icon
        // shows as a flat gray silhouette.
        dr.setColorFilter(Color.parseColor("#a4a4a4"), PorterDuff.Mode.SRC_IN);

        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setImageDrawable(dr);
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeDialog();
            }
        });

        return closeButton;
    }

    @SuppressLint("NewApi")
	Button createNextButton(boolean isHalfPage) {
        // The image is set as the background, so it stretches to whatever size the caller's layout
        // params give the button.
        Button nextButton = new Button(activity.getApplicationContext());
        BitmapDrawable dr;

        if (Build.VERSION.SDK_INT > 4) {
            dr = new BitmapDrawable(activity.getApplicationContext().getResources(),
                    isHalfPage ? ImageResource.getHalfNextButtonImage() : ImageResource.getNextButtonImage());
        } else {
            dr = new BitmapDrawable(
                    isHalfPage ? ImageResource.getHalfNextButtonImage() : ImageResource.getNextButtonImage());
        }

        if (Build.VERSION.SDK_INT > 15) {
            nextButton.setBackground(dr);
        } else {
            nextButton.setBackgroundDrawable(dr);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                next();
            }
        });

        return nextButton;
    }

    void next() {
        // Visibility is checked again after every step so that the next button hides when the
        // pager reaches its last page.
        adPager.next();

        checkControlState();
    }

    void checkControlState() {
        // nextView is null until a control layout has been built, and then nothing is changed.
        if (nextView != null) {
            if (adPager.canNext()) {
                nextView.setVisibility(View.VISIBLE);
            } else {
                nextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    void makeFrontFullControlLayout(RelativeLayout layout, APAdPager adPager) {
        // The control area is the ad's goods size scaled to the screen; goodsWidth 640 with
        // scaleRatio 0.5 gives a 320-pixel-wide box centered in the dialog.
        float scaleRatio = adPager.getScaleRatio(adPager.adLoader.getImpType());
        int controlWidth = (int) (adPager.goodsWidth * scaleRatio);
        int controlHeight = (int) (adPager.goodsHeight * scaleRatio);

        Context context = layout.getContext();

        RelativeLayout innerLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(controlWidth, controlHeight);

        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(innerLayout, lp);

        // Controls are scaled 1.5x on large screens and 2x on extra-large ones.
        int layoutType = context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // layoutType greater than LARGE covers the XLARGE screen size.
        float sizeRatio = 1.0f;

        if (layoutType == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            sizeRatio = 1.5f;
        } else if (layoutType > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            sizeRatio = 2.0f;
        }

        if(Build.VERSION.SDK_INT > 7) {
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        } else {
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        }

        innerLayout.addView(adPager, lp);

        // The close icon is 20dp times sizeRatio, and the uneven padding enlarges its touch area
        // toward the ad; at sizeRatio 1 the button is 20+15+5 = 40dp wide and 20+5+15 = 40dp high.
        int leftPadding = DisplayUtil.PixelFromDP(context, (int) (sizeRatio * 15));
        int rightPadding = DisplayUtil.PixelFromDP(context, (int) (sizeRatio * 5));
        int topPadding = DisplayUtil.PixelFromDP(context, (int) (sizeRatio * 5));
        int bottomPadding = DisplayUtil.PixelFromDP(context, (int) (sizeRatio * 15));

        int width = DisplayUtil.PixelFromDP(context, (int) (sizeRatio * 20)) + leftPadding + rightPadding;
        int height = DisplayUtil.PixelFromDP(context, (int) (sizeRatio * 20)) + topPadding + bottomPadding;

        lp = new RelativeLayout.LayoutParams(width, height);
        // With no vertical rule the close button sits at the top-right corner of the ad box.
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        closeButton = createCloseButton(false);
        closeButton.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

        innerLayout.addView(closeButton, lp);

        Button nextButton = createNextButton(false);

        // The next button is 126 by 126 scaled pixels, centered at the bottom with a
        // 62-scaled-pixel margin; scaleRatio 0.5 gives 63 pixels with a 31-pixel margin.
        lp = new RelativeLayout.LayoutParams((int) (126 * scaleRatio), (int) (126 * scaleRatio));
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.setMargins(0, 0, 0, (int) (124 * scaleRatio / 2));

        innerLayout.addView(nextButton, lp);

        nextView = nextButton;
    }

    void makeFrontFullPopupControlLayout(RelativeLayout layout, APAdPager adPager) {
        // Builds a box that is the scaled ad height plus a colored button bar below it, holding
        // one or two buttons that each fire a click event and close the ad.
        float scaleRatio = 0.0f;

        Logger.writeLog(Logger.LogLevel.Debug,"AdPack Interstitial Full Popup");

        Context context = layout.getContext();

        scaleRatio = adPager.getScaleRatio(adPager.adLoader.getImpType());

        int controlWidth = (int) (adPager.goodsWidth * scaleRatio);
        int controlHeight = (int) (adPager.goodsHeight * scaleRatio);
        // The bar is 12 percent of the control height but at least 55dp times sizeRatio;
        // controlHeight 800 gives 96px, which at density 2 is 48dp, so it is raised to 110px.
        int buttonFrameHeight = (int) (controlHeight * 0.12);

        int layoutType = context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        float sizeRatio = 1.0f;

        if (layoutType == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            sizeRatio = 1.5f;
        } else if (layoutType > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            sizeRatio = 2.0f;
        }

        if (DisplayUtil.DPFromPixel(context, buttonFrameHeight) < (55 * sizeRatio)) {
            buttonFrameHeight = DisplayUtil.PixelFromDP(context, 55 * sizeRatio);
        }

        RelativeLayout innerLayout = new RelativeLayout(context); // parent layer
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(controlWidth, controlHeight + buttonFrameHeight);

        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(innerLayout, lp);

        RelativeLayout baseLayer = new RelativeLayout(context);
        baseLayer.setBackgroundColor(Color.argb(204, 0, 0, 0)); // 80% 불투명 검정색

        LinearLayout.LayoutParams lpV = null;

        if (Build.VERSION.SDK_INT > 7) {
            lpV = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        } else {
            lpV = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        }

        lpV.weight = 1.0f;
        lpV.setMargins(0, 0, 0, 0);

        innerLayout.addView(baseLayer, lpV);

        // The pager fills only the top controlHeight pixels of baseLayer, leaving the bottom strip
        // for the button bar.
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, controlHeight);

        // baseLayer 넣기
        baseLayer.addView(adPager, lp);

        Button nextButton = createNextButton(false);

        lp = new RelativeLayout.LayoutParams((int) (126 * scaleRatio), (int) (126 * scaleRatio));
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // The bottom margin includes buttonFrameHeight, so the next button sits above the button
        // bar and not on top of it.
        lp.setMargins(0, 0, 0, (int) ((buttonFrameHeight) + (124 * scaleRatio / 2)));

        baseLayer.addView(nextButton, lp);

        nextView = nextButton;

        RelativeLayout bottomButtonLayer = new RelativeLayout(context); // parent layer

        // The popup layout dereferences adPopupOption throughout, so a Popup interstitial needs a
        // non-null option when it is displayed.
        bottomButtonLayer.setBackgroundColor(adPager.adLoader.adInfo.adPopupOption.getButtonFrameColor());

        lp = new RelativeLayout.LayoutParams(controlWidth, buttonFrameHeight);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.setMargins(0, 0, 0, 0);

        baseLayer.addView(bottomButtonLayer, lp);

        int buttonLayerLeftMargin;

        if (adPager.adLoader.adInfo.adPopupOption.isUseRightButton) {
            buttonLayerLeftMargin = (int) (20 * scaleRatio);
        } else {
            // For a single button the same value is used as the layer's left padding and the
            // button's right margin, which centers it; width 640 gives 175 on each side and a
            // 290-pixel button.
            buttonLayerLeftMargin = ((controlWidth + 60) / 4);
        }

        LinearLayout buttonLayer = new LinearLayout(context);

        buttonLayer.setOrientation(LinearLayout.HORIZONTAL);
        // The 20-pixel vertical padding is raw pixels and is not scaled.
        buttonLayer.setPadding(buttonLayerLeftMargin, 20, 0, 20);

        // 버튼 생성
        bottomButtonLayer.addView(buttonLayer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        Button leftButton = createColorButton(context, scaleRatio, scaleRatio, adPager.adLoader.adInfo.adPopupOption.getLeftbuttonText(), adPager.adLoader.adInfo.adPopupOption.getLeftButtonColor(),
                false);

        leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The click event is fired before closeDialog, because stop then clears the
                // listener.
                fireEvent("onLeftButtonClicked", 0, null);
                closeDialog();
            }
        });

        // Width 0 with weight 1 makes the left and right buttons split the remaining width
        // equally.
        lpV = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        lpV.weight = 1.0f;
        lpV.setMargins(0, 0, buttonLayerLeftMargin, 0);

        buttonLayer.addView(leftButton, lpV);

        if (adPager.adLoader.adInfo.adPopupOption.isUseRightButton) {
            Button rightButton = createColorButton(context, scaleRatio, scaleRatio, adPager.adLoader.adInfo.adPopupOption.getRightbuttonText(),
                    adPager.adLoader.adInfo.adPopupOption.getRightButtonColor(), false);

            rightButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    fireEvent("onRightButtonClicked", 0, null);
                    closeDialog();
                }
            });

            buttonLayer.addView(rightButton, lpV);
        }
    }

    @SuppressLint("NewApi")
	Button createColorButton(Context context, float scaleRatio, float sizeRatio, String buttonName, int buttonColor,
            boolean isMinimumBounds) {
        // The border, the gradient ends and the pressed state are all derived from the one base
        // color; isMinimumBounds forces the border to black.
        int brighter_color = DisplayUtil.setColorBrightness(buttonColor, 1.36f);
        int darker_color = DisplayUtil.setColorBrightness(buttonColor, 0.88f);
        int inactivate_color = DisplayUtil.setColorBrightness(buttonColor, 0.67f);

        if (isMinimumBounds) {
            inactivate_color = Color.BLACK;
        }

        // Normal
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { brighter_color, darker_color });

        background.setStroke((int) (3 * scaleRatio), inactivate_color);
        background.setCornerRadius(6 * scaleRatio);

        // Pressed
        GradientDrawable background_pressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { darker_color, brighter_color });

        background_pressed.setStroke((int) (3 * scaleRatio), inactivate_color);
        background_pressed.setCornerRadius(6 * scaleRatio);

        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first matching state, so the pressed entry has to come before
        // the wildcard, which matches everything.
        states.addState(new int[] { android.R.attr.state_pressed }, background_pressed);
        states.addState(StateSet.WILD_CARD, background);

        Button button = new Button(context);

        button.setText(buttonName);

        // Bright colors, with brightness above 0.5, get black text and darker ones get white text,
        // so the label stays readable.
        if (DisplayUtil.getColorBrightness(buttonColor) > 0.5f) {
            button.setTextColor(Color.BLACK);
        } else {
            button.setTextColor(Color.WHITE);
        }

        button.setPadding(0, 0, 0, 0);

        int layoutType = context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        float button_size = 1.0f;

        if (layoutType == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            button_size = 1.5f;
        } else if (layoutType > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            button_size = 2.0f;
        }

        // The text is 15dp, scaled 1.5x on large screens and 2x on extra-large ones, just like the
        // control sizes.
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 * button_size);

        button.setTypeface(Typeface.DEFAULT_BOLD);

        if (Build.VERSION.SDK_INT > 15) {
            button.setBackground(states);
        } else {
            button.setBackgroundDrawable(states);
        }

        return button;
    }

    @Override
    public void onCommandCompleted(Command command) {
        switch (command.getTag()) {
        case CID_SHOW_CLOSE:
            // This runs when the close delay expires; clearing the field afterwards keeps stop
            // from cancelling a command that has already finished.
            closeButton.setVisibility(View.VISIBLE);

            showCloseCommand = null;

            break;
        }
    }
}
