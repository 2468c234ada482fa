/*
 * Shows a full-screen dialog ad in a Basic (half) or popup layout, driven by the integer commands
 * passed to sendCommand. loadAd builds an APAdInfo from JSON options and starts an APAdLoader
 * request, and the loader reports back through handleSingleEvent. A successful load sets hasAd, so
 * a later displayAd call can build the dialog, force portrait orientation and send beacons for the
 * loaded pages. Events reach the host listener by reflection. Every close path (button, back key,
 * dismiss, or a stop event from the loader) goes through closeDialog, which fires onClosedAd at
 * most once and then calls stop to reset this instance and restore the saved orientation.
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
import android.view.ViewGroup.LayoutParams;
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
import com.admixer.Logger.LogLevel;
import com.admixer.core.APAdInfo.HalfAdType;
import com.admixer.core.APAdLoader.ImpType;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class APAdHalf implements APSingleEventListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener, Command.OnCommandCompletedListener {
    /**
     * Command codes accepted by sendCommand; what param1 and param2 must hold depends on the code.
     */
    final static int AP_CMD_SET_LISTENER = 1;
    final static int AP_CMD_SET_LOAD_AD = 2;
    final static int AP_CMD_STOP = 3;
    final static int AP_CMD_DISPLAY_AD = 4;
    final static int AP_CMD_GET_AD_DATA = 5;
    final static int AP_CMD_GET_AD_REQUEST_TIME = 6;

    /**
     * Dispatches a command and returns its result, or null for commands without one, for unknown
     * codes, and for data or time queries made before loadAd. AP_CMD_DISPLAY_AD returns the
     * Boolean from displayAd.
     */
    public Object sendCommand(int cmd, Object param1, Object param2) {
        switch (cmd) {
            case AP_CMD_SET_LISTENER:
                setListener(param1);
                break;
            case AP_CMD_SET_LOAD_AD:
                // param1 must be an Activity and param2 a JSONObject, or the casts throw
                // ClassCastException.
                loadAd((Activity) param1, (JSONObject) param2);
                break;
            case AP_CMD_STOP:
                stop();
                break;
            case AP_CMD_DISPLAY_AD:
                return displayAd();
            case AP_CMD_GET_AD_DATA:
                if (adLoader != null)
                    return adLoader.getResultData();
                break;
            case AP_CMD_GET_AD_REQUEST_TIME:
                if (adInfo != null) {
                    // Returns "-1" while a request has started but not finished; otherwise end
                    // minus start as text. For example, start 1000 and end 1450 give "450", and a
                    // request that never started gives "0".
                    if (adInfo.adRequestStartTime > 0 && adInfo.adRequestEndTime == 0)
                        return Long.toString(-1);
                    else
                        return Long.toString(adInfo.adRequestEndTime - adInfo.adRequestStartTime);
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Non-null from loadAd until the runnable posted by stop runs; while it is set, further loadAd
     * calls are ignored.
     */
    APAdLoader adLoader;
    APAdInfo adInfo;
    Object listener;
    Activity activity;
    Dialog dialog;
    APAdPager adPager;
    View nextView;
    /**
     * Set by a successful load and cleared by displayAd, so one load can be shown at most once.
     */
    boolean hasAd;
    /**
     * Starts true so that closing before any display fires no onClosedAd; displayAd sets it to
     * false.
     */
    boolean closeFired = true;
    ImageButton closeButton;
    /**
     * Visible display area of the activity's window, captured at load and passed to both the
     * loader and the pager.
     */
    Rect displayFrame;

    APAdHalfPopupOption popupAdOption;

    final static int CID_SHOW_CLOSE = 1;
    /**
     * Pending delayed reveal of the close button; stop cancels it so it cannot fire after
     * teardown.
     */
    DelayedCommand showCloseCommand;

    /**
     * Size of the ad rectangle handed to the loader, 300 by 250.
     */
    final static int DEFAULT_WIDTH = 300;
    final static int DEFAULT_HEIGHT = 250;

    int lastOrientation = -100;

    /**
     * Set to the instance that last started loading and cleared by stop.
     */
    static APAdHalf currentHalfAd;

    void setListener(Object listener) {
        this.listener = listener;
    }

    /**
     * Looks up a public method handleAdPackHalfAdEvent(Object, String, Integer, Object) on the
     * listener's class and invokes it with this instance; arg1 is boxed to Integer. Any failure,
     * including a listener without that method, is caught and printed, so the event is dropped.
     */
    void fireEvent(String eventName, int arg1, Object arg2) {
        if (listener == null)
            return;
        try {
            Method m = listener.getClass().getMethod("handleAdPackHalfAdEvent", Object.class, String.class, Integer.class, Object.class);
            m.invoke(listener, this, eventName, arg1, arg2);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only app_code is required. If a JSONException occurs, the keys after it are skipped, but
     * loadAd still runs with the fields set so far. log_level and half_ad_type are ordinals into
     * their enums' values() arrays.
     */
    void loadAd(Activity activity, JSONObject param) {
        APAdInfo adInfo = new APAdInfo();

        adInfo.isBanner = false;
        adInfo.adShape = Common.AD_SHAPE_ID_HALF;
        try {
            adInfo.appCode = param.getString("app_code");
            // closeDelay defaults to 0, which means the close button is shown at once.
            adInfo.closeDelay = 0;

            if (param.has("rtb_type")) {
                adInfo.rtbType = param.getInt("rtb_type");
            }

            if (param.has("close_delay")) {
                adInfo.closeDelay = param.getInt("close_delay");
            }

            if (param.has("log_level")) {
                Logger.LogLevel logLevel = Logger.LogLevel.values()[param.getInt("log_level")];
                Logger.setLogLevel(logLevel);
            }

            if (param.has("use_background_alpha")) {
                adInfo.isSetBackgroundAlpha = param.getBoolean("use_background_alpha");
            }

            if (param.has("half_ad_type")) {
                HalfAdType halfAdType = HalfAdType.values()[param.getInt("half_ad_type")];

                if (halfAdType != null) {
                    adInfo.setHalfAdType(halfAdType);
                }

                // Popup options are read only when half_ad_type is given and selects Popup; a
                // missing popup_option passes null to setHalfAdPopupOption.
                if (adInfo.halfAdType.equals(HalfAdType.Popup)) {
                    JSONObject adPopOptionObj = null;
                    if(param.has("popup_option")){
                        adPopOptionObj = param.getJSONObject("popup_option");
                    }
                    adInfo.setHalfAdPopupOption(adPopOptionObj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loadAd(activity, adInfo);
    }

    /**
     * Forces isBanner and the half shape even if the caller set other values. The single-event
     * listener is registered before startRequest so that the completion event reaches
     * handleSingleEvent.
     */
    void loadAd(Activity activity, APAdInfo adInfo) {
        if (adLoader != null) {
            Logger.writeLog(LogLevel.Debug, "AdPack HalfAd Already Loaded (2)");
            return;
        }

        this.adInfo = adInfo;
        adInfo.isBanner = false;
        adInfo.adShape = Common.AD_SHAPE_ID_HALF;
        this.activity = activity;
        // The loader gets the application context, not the activity.
        adLoader = new APAdLoader(activity.getApplicationContext(), adInfo);
        adLoader.setSingleEventListener(this);
        currentHalfAd = this;

        displayFrame = new Rect();
        // Fills displayFrame with the visible display area of the activity's window; the rectangle
        // is read once here and reused when the dialog is built.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);

        Rect rt = new Rect(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
        adLoader.setAdRect(rt);
        adLoader.setDisplayFrame(displayFrame);
        adLoader.startRequest();
    }

    @SuppressLint("InlinedApi")
    boolean displayAd() {
        Logger.writeLog(LogLevel.Debug, "AdPack HalfAd try to display");

        if (!hasAd) {
            Logger.writeLog(LogLevel.Debug, "AdPack HalfAd has no ad");
            return false;
        }
        hasAd = false;
        lastOrientation = activity.getRequestedOrientation();

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        dialog = createAdDialog(adLoader);

        if (adInfo.isSetBackgroundAlpha) {
            // Dark backdrop with alpha 150 of 255, so the activity stays partly visible behind the
            // ad.
            ColorDrawable drawable = new ColorDrawable(0xff000000);
            drawable.setAlpha(150);

            dialog.getWindow().setBackgroundDrawable(drawable);
        }

        // The hardware-acceleration window flag is set only above API level 10.
        if (Build.VERSION.SDK_INT > 10) {
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // For a popup with options, the back key cancels the dialog only when isDisableBackKey is
        // false; otherwise the Dialog default applies.
        if(adLoader.adInfo.halfAdType.equals(HalfAdType.Popup) && adLoader.adInfo.halfAdPopupOption != null){
            Logger.writeLog(LogLevel.Debug, "AdPack HalfAd DisableBackKey : " + String.valueOf(adLoader.adInfo.halfAdPopupOption.isDisableBackKey));
            dialog.setCancelable(!adLoader.adInfo.halfAdPopupOption.isDisableBackKey);
        }

        dialog.show();

        // Cleared only after show, so a close before this point fires no onClosedAd.
        closeFired = false;

        fireEvent("onDisplayedAd", 0, null);

        // Beacons go to the first min(pageCount, inventoryCount) pages; for example, 5 pages and 3
        // web views send beacons for indices 0 to 2.
        int inventoryCount = adLoader.getWebViewCount();
        int pageCount = adLoader.getPageSize();
        for (int ii = 0; ii < pageCount; ii++) {
            if (ii == inventoryCount)
                break;

            sendBeacon(adLoader.webViewItems.get(ii).webView);
        }

        Logger.writeLog(LogLevel.Debug, "AdPack HalfAd displayed");
        return true;
    }

    void sendBeacon(WebView webView) {
        if (adLoader == null)
            return;

        adLoader.sendBeacon(webView);
    }

    void sendClose() {
        if (adLoader == null)
            return;

        int inventoryCount = adLoader.getWebViewCount();
        int pageCount = adLoader.getPageSize();
        for (int ii = 0; ii < pageCount; ii++) {
            if (ii == inventoryCount)
                break;

        }
    }

    /**
     * Does nothing if no load was started. Loader shutdown and the clearing of adLoader and
     * activity are posted to the UI thread, so adLoader stays non-null until that runnable runs.
     * The dialog's listeners are removed before dismiss so that dismissing does not call back into
     * closeDialog and stop.
     */
    void stop() {
        if (adLoader == null)
            return;

        if (activity != null) {
            // -100 marks an orientation that is not restored
            if (lastOrientation != -100) {
                // Any exception from restoring the orientation is ignored so that teardown
                // continues.
                try {
                    activity.setRequestedOrientation(lastOrientation);
                } catch (Throwable e) {
                }
            }
        }

        Logger.writeLog(LogLevel.Debug, "AdPack HalfAd stopped");

        if (activity != null) {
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
            dialog.setOnCancelListener(null);
            dialog.setOnDismissListener(null);

            dialog.dismiss();
            dialog = null;
        }

        if (showCloseCommand != null) {
            showCloseCommand.cancel();
            showCloseCommand = null;
        }

        listener = null;
        currentHalfAd = null;
    }

    @Override
    public void handleSingleEvent(int event, int arg1, int arg2, Object arg3) {
        switch (event) {
            case SEVT_ID_LOAD_COMPLETED:
                handleLoadCompleted(arg1, (String) arg3);
                break;
            case SEVT_ID_OPEN_URL:
                String jsMessage = (String) arg3;
                APConfig.openUrl(activity, jsMessage);
                fireEvent("onClickedAd", 0, null);
                break;
            case SEVT_ID_STOP_HALF_AD:
                closeDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Without a listener the result is discarded and hasAd stays false, so displayAd will return
     * false. The success event name is sent exactly as spelled here, and listeners must match it.
     */
    void handleLoadCompleted(int errorCode, String arg2) {
        if (listener == null) {
            return;
        }

        if (errorCode == APConfig.ERR_SUCCESS) {
            Logger.writeLog(LogLevel.Debug, "AdPack HalfAd received ad");
            hasAd = true;
            fireEvent("onReceviedAd", 0, null);
        } else {
            Logger.writeLog(LogLevel.Debug, "AdPack HalfAd failed to receive ad");
            fireEvent("onFailedToReceiveAd", errorCode, arg2);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Logger.writeLog(LogLevel.Debug, "AdPack HalfAd dialog canceled");
        closeDialog();
    }

    /**
     * The closeFired flag limits onClosedAd to one firing per display, while stop runs on every
     * call.
     */
    void closeDialog() {
        if (!closeFired) {
            closeFired = true;
            fireEvent("onClosedAd", 0, null);
        }
        stop();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Logger.writeLog(LogLevel.Debug, "AdPack HalfAd dialog dismissed");
        closeDialog();
    }

    /**
     * Also assigns the dialog field. The control layout sets closeButton, which only the Basic
     * layout creates. So the delayed reveal of the close button applies only to that layout, and
     * only when closeDelay is non-zero.
     */
    Dialog createAdDialog(APAdLoader adLoader) {
        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        Context context = activity.getApplicationContext();

        dialog.setOnDismissListener(this);
        dialog.setOnCancelListener(this);

        adPager = new APAdPager(context, displayFrame);
        adPager.setAdLoader(adLoader);
        ImpType impType = adLoader.getImpType();

        RelativeLayout layout = createControlLayout(impType, adPager);
        // MATCH_PARENT exists from API level 8; FILL_PARENT is its older name with the same value.
        if (Build.VERSION.SDK_INT > 7) {
            LayoutParams lps = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            dialog.setContentView(layout, lps);
        } else {
            LayoutParams lps = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            dialog.setContentView(layout, lps);
        }

        if (adInfo.closeDelay != 0 && closeButton != null) {
            closeButton.setVisibility(View.INVISIBLE);

            showCloseCommand = new DelayedCommand(adInfo.closeDelay);
            showCloseCommand.setTag(CID_SHOW_CLOSE);
            showCloseCommand.setOnCommandResult(this);
            showCloseCommand.execute();
        }

        // Sets the next button's visibility from the pager's first state.
        checkControlState();
        return dialog;
    }

    /**
     * Band and Half both pick a layout by halfAdType: Basic gets the half layout, and any other
     * type gets the popup layout. Any other ImpType returns null.
     */
    RelativeLayout createControlLayout(ImpType impType, APAdPager adPager) {
        Context context = activity.getApplicationContext();
        RelativeLayout layout = new RelativeLayout(context);
        boolean isBasicType = adPager.adLoader.adInfo.halfAdType.equals(HalfAdType.Basic);
        switch (impType) {
            case Band:
            case Half:
                if (isBasicType) {
                    makeHalfControlLayout(layout, adPager);
                } else {
                    makeHalfPopupControlLayout(layout, adPager);
                }
                return layout;
        }
        return null;
    }

    /**
     * FIT_XY stretches the logo bitmap to whatever size its layout gives it.
     */
    ImageView createTitleLogo() {
        ImageView view = new ImageView(activity.getApplicationContext());
        view.setImageBitmap(ImageResource.getTitleLogoButtonImage());
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        return view;
    }

    /**
     * isHalf picks the half-size close image. The SRC_IN filter paints the bitmap's opaque pixels
     * gray and keeps their alpha. Clicking the button closes the ad the same way the back key
     * does.
     */
    ImageButton createCloseButton(boolean isHalf) {
        ImageButton button = new ImageButton(activity.getApplicationContext());
        BitmapDrawable drawable;
        // The Resources constructor, used above API level 4, scales the bitmap to the screen
        // density.
        if (Build.VERSION.SDK_INT > 4) {
            drawable = new BitmapDrawable(activity.getApplicationContext().getResources(), (isHalf) ? ImageResource.getHalfCloseButtonImage() : ImageResource.getCloseButtonImage());
        } else {
            drawable = new BitmapDrawable((isHalf) ? ImageResource.getHalfCloseButtonImage() : ImageResource.getCloseButtonImage());
        }
        drawable.setColorFilter(Color.parseColor("#a4a4a4"), PorterDuff.Mode.SRC_IN);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setImageDrawable(drawable);
        button.setScaleType(ImageView.ScaleType.FIT_XY);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
        return button;
    }

    @SuppressLint("NewApi")
    Button createNextButton(boolean isHalf) {
        Button button = new Button(activity.getApplicationContext());
        BitmapDrawable drawable;
        if (Build.VERSION.SDK_INT > 4) {
            drawable = new BitmapDrawable(activity.getApplicationContext().getResources(), (isHalf) ? ImageResource.getHalfNextButtonImage() : ImageResource.getNextButtonImage());
        } else {
            drawable = new BitmapDrawable((isHalf) ? ImageResource.getHalfNextButtonImage() : ImageResource.getNextButtonImage());
        }

        if (Build.VERSION.SDK_INT > 15) {
            button.setBackground(drawable);
        } else {
            button.setBackgroundDrawable(drawable);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });


        return button;
    }

    /**
     * Advances the pager, then refreshes the next button, which hides on the last page.
     */
    void next() {
        adPager.next();
        checkControlState();
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when it
     * hides.
     */
    void checkControlState() {
        if (nextView != null) {
            if (adPager.canNext()) {
                nextView.setVisibility(View.VISIBLE);
            } else {
                nextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Centers a container of goodsWidth and goodsHeight scaled by ratio; for example, 300 by 250
     * at ratio 2 gives 600 by 500 px. The pager fills the container, the close button sits top
     * right, and the next button is a 126*ratio square at the bottom center, 62*ratio above the
     * bottom edge.
     */
    void makeHalfControlLayout(RelativeLayout layout, APAdPager adPager) {
        float ratio = adPager.getScaleRatio(adPager.adLoader.getImpType());

        int goodsWidth = (int) (adPager.goodsWidth * ratio);
        int goodsHeight = (int) (adPager.goodsHeight * ratio);

        RelativeLayout.LayoutParams ls;
        Context context = layout.getContext();

        RelativeLayout ll = new RelativeLayout(context);

        ls = new RelativeLayout.LayoutParams(goodsWidth, goodsHeight);
        ls.addRule(RelativeLayout.CENTER_IN_PARENT);

        layout.addView(ll, ls);

        float scaleLarge = 1;
        // Screen-size classes are ordered constants: LARGE scales controls by 1.5, any larger
        // class by 2, and all others by 1.
        if ((context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // LARGE
            scaleLarge = 1.5f;
        } else if ((context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            scaleLarge = 2f;
        }

        if (Build.VERSION.SDK_INT > 7) {
            ls = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        } else {
            ls = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        }

        ll.addView(adPager, ls);

        // 버튼 남는 부분 패딩
        int padding_left = DisplayUtil.PixelFromDP(context, (int) (15 * scaleLarge));
        int padding_right = DisplayUtil.PixelFromDP(context, (int) (5 * scaleLarge));
        int padding_top = DisplayUtil.PixelFromDP(context, (int) (5 * scaleLarge));
        int padding_bottom = DisplayUtil.PixelFromDP(context, (int) (15 * scaleLarge));

        // 버튼 사이즈
        int button_width = DisplayUtil.PixelFromDP(context, (int) (20 * scaleLarge)) + padding_left + padding_right;
        int button_height = DisplayUtil.PixelFromDP(context, (int) (20 * scaleLarge)) + padding_top + padding_bottom;

        ls = new RelativeLayout.LayoutParams(button_width, button_height);
        ls.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton = createCloseButton(false);
        closeButton.setPadding(padding_left, padding_top, padding_right, padding_bottom);
        ll.addView(closeButton, ls);

        Button button = createNextButton(false);
        ls = new RelativeLayout.LayoutParams((int) (126 * ratio), (int) (126 * ratio));
        ls.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ls.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ls.setMargins(0, 0, 0, (int) ((124 * ratio) / 2));
        ll.addView(button, ls);

        nextView = button;
    }

    /**
     * Adds a button bar below the ad, 12% of the scaled ad height but at least 55dp times the
     * screen-size scale. For example, a 400 px ad gives 48 px, which is raised to 55dp when 48 px
     * is less than that. The outer container is the ad height plus the bar.
     */
    void makeHalfPopupControlLayout(RelativeLayout layout, APAdPager adPager) {
        Logger.writeLog(LogLevel.Debug, "AdPack HalfAd Popup");
        Context context = layout.getContext();
        float ratio = adPager.getScaleRatio(adPager.adLoader.getImpType());

        int goodsWidth = (int) (adPager.goodsWidth * ratio);
        int goodsHeight = (int) (adPager.goodsHeight * ratio);
        int goodsButtonAreaHeight = (int)(goodsHeight * 0.12);

        float scaleLarge = 1;
        if ((context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // LARGE
            scaleLarge = 1.5f;
        } else if ((context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            scaleLarge = 2f;
        }

        if(DisplayUtil.DPFromPixel(context, goodsButtonAreaHeight) < 55 * scaleLarge){
            goodsButtonAreaHeight = DisplayUtil.PixelFromDP(context, 55 * scaleLarge);
        }

        RelativeLayout.LayoutParams ls;
        RelativeLayout ll = new RelativeLayout(context);

        ls = new RelativeLayout.LayoutParams(goodsWidth, goodsHeight + goodsButtonAreaHeight);
        ls.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(ll, ls);

        RelativeLayout body = new RelativeLayout(context);
        // Black at alpha 204, which is 80% opacity.
        body.setBackgroundColor(Color.argb(204, 0, 0, 0));//(int)(0.8 * 255)

        LinearLayout.LayoutParams bodyParam;
        if (Build.VERSION.SDK_INT > 7) {
            bodyParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        } else {
            bodyParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        }

        bodyParam.weight = 1;
        bodyParam.setMargins(0, 0, 0, 0);
        ll.addView(body, bodyParam);

        RelativeLayout.LayoutParams param;
        // The pager occupies the top goodsHeight pixels of the body, and the bar fills the rest
        // below it.
        param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, goodsHeight);
        body.addView(adPager, param);

        Button button = createNextButton(false);
        param = new RelativeLayout.LayoutParams((int) (126 * ratio), (int) (126 * ratio));
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The bottom margin adds the bar height, so the next button sits just as high above the
        // bar as it does above the bottom edge in the Basic layout.
        param.setMargins(0, 0, 0, (int) (goodsButtonAreaHeight + (124 * ratio) / 2));
        body.addView(button, param);

        nextView = button;

        RelativeLayout subMenuLayer = new RelativeLayout(context);
        subMenuLayer.setBackgroundColor(adPager.adLoader.adInfo.halfAdPopupOption.getButtonFrameColor());

        param = new RelativeLayout.LayoutParams(goodsWidth, goodsButtonAreaHeight);
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        param.setMargins(0, 0,0, 0);
        body.addView(subMenuLayer, param);

        // 둘 중하나만 있는경우 마진
        int singleButtonMargin = (int)(20 * ratio);
        if (!adPager.adLoader.adInfo.halfAdPopupOption.isUseRightButton) {
            singleButtonMargin = (goodsWidth + 60) / 4;
        }

        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        // The vertical padding of 20 is in raw pixels and is not scaled.
        linear.setPadding(singleButtonMargin, 20, 0, 20);
        param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        subMenuLayer.addView(linear, param);

        // 좌측 버튼
        Button leftButton = createColorButton(context, ratio, ratio, adPager.adLoader.adInfo.halfAdPopupOption.getLeftbuttonText(), adPager.adLoader.adInfo.halfAdPopupOption.getLeftButtonColor(), false);
        // Fires the side-specific event before closeDialog, so the listener receives it before
        // onClosedAd.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireEvent("onLeftButtonClicked",0,null);
                closeDialog();
            }
        });
        LinearLayout.LayoutParams buttonParam;
        // Zero width with weight 1 splits the bar's remaining width equally between the buttons.
        buttonParam = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        buttonParam.weight = 1;
        buttonParam.setMargins(0, 0, singleButtonMargin , 0);
        linear.addView(leftButton, buttonParam);

        if(adPager.adLoader.adInfo.halfAdPopupOption.isUseRightButton){
            // 우측 버튼
            Button rightButton = createColorButton(context, ratio, ratio, adPager.adLoader.adInfo.halfAdPopupOption.getRightbuttonText(), adPager.adLoader.adInfo.halfAdPopupOption.getRightButtonColor(), false);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fireEvent("onRightButtonClicked",0,null);
                    closeDialog();
                }
            });
            // The right button reuses the left button's params, so it gets the same weight and
            // right margin.
            linear.addView(rightButton, buttonParam);
        }
    }

    @SuppressLint("NewApi")
    Button createColorButton(Context context, float widthScale, float heightScale, String buttonName, int color, boolean isMiddleButton) {
        int color0 = DisplayUtil.setColorBrightness(color, 1.36f);
        int color1 = DisplayUtil.setColorBrightness(color, 0.88f);
        int colorLine = isMiddleButton ? Color.BLACK : DisplayUtil.setColorBrightness(color, 0.67f);

        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color0, color1});
        drawable.setStroke((int) (3f * widthScale), colorLine);
        drawable.setCornerRadius(6 * widthScale);

        GradientDrawable drawablePressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color1, color0});
        drawablePressed.setStroke((int) (3f * widthScale), colorLine);
        drawablePressed.setCornerRadius(6 * widthScale);

        StateListDrawable colorBackGround = new StateListDrawable();
        // The pressed state is added before WILD_CARD because a StateListDrawable uses the first
        // state that matches.
        colorBackGround.addState(new int[]{android.R.attr.state_pressed}, drawablePressed);
        colorBackGround.addState(StateSet.WILD_CARD, drawable);

        Button button = new Button(context);
        button.setText(buttonName);

        // Dark text goes on bright colors (brightness above 0.5) and white text on dark ones.
        if (DisplayUtil.getColorBrightness(color) > 0.5f) {
            button.setTextColor(Color.BLACK);
        } else {
            button.setTextColor(Color.WHITE);
        }

        button.setPadding(0, 0, 0, 0);

        float scale = 1;
        if ((context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // LARGE
            scale = 1.5f;
        } else if ((context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            scale = 2f;
        }

        // 15dip text, scaled 1.5 or 2 on large and larger screens.
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 * scale);
        button.setTypeface(Typeface.DEFAULT_BOLD);

        if (Build.VERSION.SDK_INT > 15) {
            button.setBackground(colorBackGround);
        } else {
            button.setBackgroundDrawable(colorBackGround);
        }

        return button;
    }

    @Override
    public void onCommandCompleted(Command command) {
        switch (command.getTag()) {
            case CID_SHOW_CLOSE:
                closeButton.setVisibility(View.VISIBLE);
                showCloseCommand = null;
                break;
        }
    }
}
