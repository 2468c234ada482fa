/*
 * Connects the ad-mixing adapter base to an RTB ad library that offers three ad objects: a banner
 * view, an interstitial and a half ad. Each load method records the activity, the layout and the
 * ad shape, then starts an ad-id lookup. When that lookup completes, onCommandCompleted builds the
 * matching ad object. The adapter configures that object and drives it only through numbered
 * commands sent by the reflective sendCommand. The library reports back through the three
 * handle…Event methods. These raise the base-class callbacks and, for interstitial and half ads
 * not in load-only mode, call show(). Shared state is hasAd, isBanner, adShape, adRequestTime and
 * the ad-id command.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.admixer.core.APAdHalf;
import com.admixer.core.APAdInterstitial;
import com.admixer.core.APAdView;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class AdPackAdapter extends BaseAdAdapter implements Command.OnCommandCompletedListener
{
    /**
     * Sent as "rtb_type" in the load configuration of all three ad objects.
     */
    static final int RTB_TYPE = 1;

    /**
     * Command codes for the banner object, passed as the first argument of sendCommand. Each
     * object family has its own numbering, so one number can mean different commands: 2 sets the
     * parent rect for the banner but starts loading for the interstitial and half ad.
     */
    static final int APB_CMD_SET_LISTENER	 	= 1;
    static final int APB_CMD_SET_PARENT_RECT 	= 2;
    static final int APB_CMD_SET_LOAD_AD 		= 3;
    static final int APB_CMD_STOP 				= 4;
    static final int APB_CMD_GET_AD_DATA 		= 5;
    static final int APB_CMD_GET_AD_REQUEST_TIME = 6;

    /**
     * Command codes understood by the interstitial object.
     */
    static final int API_CMD_SET_LISTENER	 	= 1;
    static final int API_CMD_SET_LOAD_AD 		= 2;
    static final int API_CMD_STOP 				= 3;
    static final int API_CMD_DISPLAY_AD 		= 4;
    static final int API_CMD_GET_AD_DATA 		= 5;
    static final int API_CMD_GET_AD_REQUEST_TIME = 6;

    /**
     * Command codes understood by the half-ad object; they match the interstitial numbering.
     */
    static final int APH_CMD_SET_LISTENER	 	= 1;
    static final int APH_CMD_SET_LOAD_AD		= 2;
    static final int APH_CMD_STOP 				= 3;
    static final int APH_CMD_DISPLAY_AD 		= 4;
    static final int APH_CMD_GET_AD_DATA 		= 5;
    static final int APH_CMD_GET_AD_REQUEST_TIME = 6;

    /**
     * sendCommand routes every command to the first non-null object in the order adView,
     * interstitial, halfAd, so the code passed must come from that object's family.
     */
    APAdView adView;
    APAdInterstitial interstitial;
    APAdHalf halfAd;

    /**
     * Set by the interstitial and half-ad received events and cleared by show() just before
     * display, so one received ad is displayed at most once.
     */
    boolean hasAd = false;
    Activity baseActivity;
    RelativeLayout parentAdView;
    /**
     * isBanner and adShape are written by the load methods and read later in onCommandCompleted
     * and show().
     */
    boolean isBanner;
    String adShape;

    @Override
    public String getAdapterName()
    {
        return "admixerrtb";
    }

    /**
     * The pending ad-id lookup. onCommandCompleted matches the completed command against it by
     * identity, and closeAdapter cancels it.
     */
    GetAndroidAdIdCommand adIdCommand;

    @Override
    public void initAdapter(Context context, final JSONObject parameters, AdInfo adInfo)
    {
        super.initAdapter(context, parameters, adInfo);

        // Only bannerHeight is read here; when the key is absent, the default "proportional"
        // stays.
        if (parameters.has("bannerHeight")) {
            try {
                // A getString failure is printed and the default value is kept.
                bannerHeight = parameters.getString("bannerHeight");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sent as "proportion" only when bannerHeight is non-null and proportion is above zero, so at
     * its default of 0 it is left out of the banner configuration.
     */
    int proportion;
    String bannerHeight = "proportional";

    /**
     * Looks up the public sendCommand(int, Object, Object) on the runtime class of the active ad
     * object and invokes it. Returns null when no ad object exists, when the lookup or call throws
     * (the exception is printed, not rethrown), or when the library itself returns null. Callers
     * that cast or unbox the result must therefore expect null.
     */
    Object sendCommand(int command, Object param1, Object param2)
    {
        Object obj = null;
        if (adView != null) {
            Method method;
            try {
                method = adView.getClass().getMethod("sendCommand", int.class, Object.class, Object.class);
                obj = method.invoke(adView, command, param1, param2);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (interstitial != null) {
            Method method;
            try {
                method = interstitial.getClass().getMethod("sendCommand", int.class, Object.class, Object.class);
                obj = method.invoke(interstitial, command, param1, param2);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (halfAd != null) {
            Method method;
            try {
                method = halfAd.getClass().getMethod("sendCommand", int.class, Object.class, Object.class);
                obj = method.invoke(halfAd, command, param1, param2);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    @Override
    public JSONObject getAdData()
    {
        // Each branch uses its own family's GET_AD_DATA code; all three happen to be 5.
        if (adView != null) {
            return (JSONObject) sendCommand(APB_CMD_GET_AD_DATA, null, null);
        } else if (interstitial != null) {
            return (JSONObject) sendCommand(API_CMD_GET_AD_DATA, null, null);
        } else if (halfAd != null) {
            return (JSONObject) sendCommand(APH_CMD_GET_AD_DATA, null, null);
        }
        // Reached before any ad object is created, so the configuration builders get null for
        // "ad_data" unless their object is already assigned.
        return null;
    }

    String adRequestTime = "";

    @Override
    public String getAdRequestTime()
    {
        // A cached request time is returned without asking the ad object again. A null answer is
        // asked again on the next call.
        if (adRequestTime == null || adRequestTime.isEmpty()) {
            // This catch turns a non-String answer, which would make the cast throw, into a null
            // return without caching anything.
            try {
                if (adView != null) {
                    adRequestTime = (String) sendCommand(APB_CMD_GET_AD_REQUEST_TIME, null, null);
                } else if (interstitial != null) {
                    adRequestTime = (String) sendCommand(API_CMD_GET_AD_REQUEST_TIME, null, null);
                } else if (halfAd != null) {
                    adRequestTime = (String) sendCommand(APH_CMD_GET_AD_REQUEST_TIME, null, null);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
        return adRequestTime;
    }

    @Override
    public boolean loadAd(Activity baseActivity, RelativeLayout parentAdView)
    {
        Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] start banner");
        // With no appCode, false is returned before any field changes. Otherwise true is returned
        // as soon as the lookup starts, because the banner itself is built later in
        // onCommandCompleted.
        if (appCode == null) {
            return false;
        }
        this.baseActivity = baseActivity;
        this.parentAdView = parentAdView;
        isBanner = true;
        adShape = Common.AD_SHAPE_ID_BANNER;
        // Replacing adIdCommand means that a completion from an earlier, still-running lookup no
        // longer matches in onCommandCompleted, so only the latest load builds an object.
        adIdCommand = new GetAndroidAdIdCommand(baseActivity, null, false, 0);
        adIdCommand.setOnCommandResult(this);
        adIdCommand.execute();
        return true;
    }

    @Override
    public boolean loadInterstitialAd(Activity baseActivity, RelativeLayout parentAdView)
    {
        Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] start interstitial");
        if (appCode == null) {
            return false;
        }
        this.baseActivity = baseActivity;
        this.parentAdView = parentAdView;
        // Clearing isBanner sends onCommandCompleted to the adShape check, which here selects the
        // interstitial.
        isBanner = false;
        adShape = Common.AD_SHAPE_ID_INTERSTITIAL;
        adIdCommand = new GetAndroidAdIdCommand(baseActivity, null, false, 0);
        adIdCommand.setOnCommandResult(this);
        adIdCommand.execute();
        return true;
    }

    @Override
    public boolean loadHalfAd(Activity baseActivity, RelativeLayout parentAdView) {
        Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] start halfAd");
        if (appCode == null) {
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] appcode is null");
            return false;
        }
        this.baseActivity = baseActivity;
        this.parentAdView = parentAdView;
        // Same flow as the interstitial load, but adShape selects the half ad in
        // onCommandCompleted and in show().
        isBanner = false;
        adShape = Common.AD_SHAPE_ID_HALF;
        adIdCommand = new GetAndroidAdIdCommand(baseActivity, null, false, 0);
        adIdCommand.setOnCommandResult(this);
        adIdCommand.execute();
        return true;
    }

    @Override
    public void closeAdapter()
    {
        super.closeAdapter();

        // Order matters: sendCommand routes to the first non-null object, so adView must be
        // stopped and nulled before the interstitial's STOP can reach the interstitial, and
        // likewise for halfAd. Each STOP code belongs to the family being stopped.
        if (adView != null) {
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] stop banner");
            sendCommand(APB_CMD_STOP, null, null);
            adView = null;
        }
        if (interstitial != null) {
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] stop interstitial");
            sendCommand(API_CMD_STOP, null, null);
            interstitial = null;
        }
        if (halfAd != null) {
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] stop halfAd");
            sendCommand(APH_CMD_STOP, null, null);
            halfAd = null;
        }
        // Cancelling and clearing the lookup means that a late completion no longer equals
        // adIdCommand, so no ad object is built after close.
        if (adIdCommand != null) {
            adIdCommand.cancel();
            adIdCommand = null;
        }
    }

    boolean createAdView()
    {
        adView = new APAdView(baseActivity.getApplicationContext());
        if (adView == null) {
            return false;
        }
        JSONObject apInfo = new JSONObject();
        try {
            apInfo.put("app_code", appCode);
            // The vertical-align setting and the log level are sent as enum ordinals, so their
            // order in those enums forms part of this configuration.
            apInfo.put("image_mode", adInfo.rtbVerticalAlign.ordinal());
            apInfo.put("log_level", Logger.getLogLevel().ordinal());
            // adView is already assigned, so getAdData asks the new banner object through
            // APB_CMD_GET_AD_DATA.
            apInfo.put("ad_data", getAdData());
            apInfo.put("rtb_type", RTB_TYPE);
            if (bannerHeight != null) {
                apInfo.put("banner_height", bannerHeight);
                if (proportion > 0) {
                    apInfo.put("proportion", proportion);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Wraps its content and is centred horizontally in parentAdView.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // Starts GONE so the empty view takes no layout space; the onReceivedAd event makes it
        // visible.
        adView.setVisibility(View.GONE);

        // Gets the visible rect, in screen coordinates, of the container that holds parentAdView
        // and passes it to the banner before the banner is added to the layout.
        Rect rt = new Rect();
        ((View) parentAdView.getParent()).getGlobalVisibleRect(rt);
        sendCommand(APB_CMD_SET_PARENT_RECT, rt, null);
        parentAdView.addView(adView, params);
        // The listener is registered before loading so that events raised by the load reach
        // handleAdPackBannerEvent. The configuration travels as param1.
        sendCommand(APB_CMD_SET_LISTENER, this, null);
        sendCommand(APB_CMD_SET_LOAD_AD, apInfo, null);
        return true;
    }

    boolean createInterstitialAdView()
    {
        interstitial = new APAdInterstitial();
        if (interstitial == null) {
            return false;
        }
        JSONObject apInfo = new JSONObject();
        JSONObject popupConfig = new JSONObject();
        // Popup options are built only for the Popup interstitial type with popupAdOption set.
        // Null text and colour fields are left out of popup_option.
        if (adInfo.getInterstitialAdType().equals(AdInfo.InterstitialAdType.Popup) && adInfo.popupAdOption != null) {
            try {
                popupConfig.put("disable_backKey", adInfo.popupAdOption.isDisableBackKey);
                popupConfig.put("use_right_button", adInfo.popupAdOption.isUseRightButton);
                if (adInfo.popupAdOption.leftButtonText != null) {
                    popupConfig.put("left_button_text", adInfo.popupAdOption.leftButtonText);
                }
                if (adInfo.popupAdOption.leftButtonColor != null) {
                    popupConfig.put("left_button_color", adInfo.popupAdOption.leftButtonColor);
                }
                if (adInfo.popupAdOption.rightButtonText != null) {
                    popupConfig.put("right_button_text", adInfo.popupAdOption.rightButtonText);
                }
                if (adInfo.popupAdOption.rightButtonColor != null) {
                    popupConfig.put("right_button_color", adInfo.popupAdOption.rightButtonColor);
                }
                if (adInfo.popupAdOption.buttonFrameColor != null) {
                    popupConfig.put("button_frame_color", adInfo.popupAdOption.buttonFrameColor);
                }
                // A JSONException in this block drops popup_option, but the main configuration
                // below is still built and sent.
                apInfo.put("popup_option", popupConfig);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            apInfo.put("app_code", appCode);
            // The close-button delay comes from the shared server configuration.
            apInfo.put("close_delay", ServerConfigLoader.getInstance().RTBCloseButtonDelay);
            apInfo.put("log_level", Logger.getLogLevel().ordinal());
            apInfo.put("ad_data", getAdData());
            apInfo.put("rtb_type", RTB_TYPE);
            apInfo.put("interstitial_ad_type", adInfo.getInterstitialAdType().ordinal());
            apInfo.put("use_background_alpha", adInfo.isUseBackgroundAlpha);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike the banner, the load command takes the activity as param1 and the configuration
        // as param2.
        sendCommand(API_CMD_SET_LISTENER, this, null);
        sendCommand(API_CMD_SET_LOAD_AD, baseActivity, apInfo);
        return true;
    }

    boolean createHalfAdView() {
        halfAd = new APAdHalf();
        if (halfAd == null) {
            return false;
        }
        JSONObject apInfo = new JSONObject();
        JSONObject popupConfig = new JSONObject();
        // Mirrors the interstitial builder, using popupHalfAdOption, half_ad_type and the APH
        // command codes.
        if (adInfo.getHalfAdType().equals(AdInfo.HalfAdType.Popup) && adInfo.popupHalfAdOption != null) {
            try {
                popupConfig.put("disable_backKey", adInfo.popupHalfAdOption.isDisableBackKey);
                popupConfig.put("use_right_button", adInfo.popupHalfAdOption.isUseRightButton);
                if (adInfo.popupHalfAdOption.leftButtonText != null) {
                    popupConfig.put("left_button_text", adInfo.popupHalfAdOption.leftButtonText);
                }
                if (adInfo.popupHalfAdOption.leftButtonColor != null) {
                    popupConfig.put("left_button_color", adInfo.popupHalfAdOption.leftButtonColor);
                }
                if (adInfo.popupHalfAdOption.rightButtonText != null) {
                    popupConfig.put("right_button_text", adInfo.popupHalfAdOption.rightButtonText);
                }
                if (adInfo.popupHalfAdOption.rightButtonColor != null) {
                    popupConfig.put("right_button_color", adInfo.popupHalfAdOption.rightButtonColor);
                }
                if (adInfo.popupHalfAdOption.buttonFrameColor != null) {
                    popupConfig.put("button_frame_color", adInfo.popupHalfAdOption.buttonFrameColor);
                }
                apInfo.put("popup_option", popupConfig);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            apInfo.put("app_code", appCode);
            apInfo.put("close_delay", ServerConfigLoader.getInstance().RTBCloseButtonDelay);
            apInfo.put("log_level", Logger.getLogLevel().ordinal());
            apInfo.put("ad_data", getAdData());
            apInfo.put("rtb_type", RTB_TYPE);
            apInfo.put("half_ad_type", adInfo.getHalfAdType().ordinal());
            apInfo.put("use_background_alpha", adInfo.isUseBackgroundAlpha);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The listener is set before the load, as in the other builders, so that load events are
        // not lost.
        sendCommand(APH_CMD_SET_LISTENER, this, null);
        sendCommand(APH_CMD_SET_LOAD_AD, baseActivity, apInfo);
        return true;
    }

    @Override
    public View getView()
    {
        // Only the banner has a view; for interstitial and half ads this is null.
        return adView;
    }

    @Override
    public boolean isSupportInterstitialClose()
    {
        return true;
    }

    @Override
    public boolean canLoadOnly(boolean isBanner)
    {
        // Load-only mode, where the ad is fetched without an automatic show, is offered only for
        // non-banner ads.
        if (!isBanner) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canPopupAd(boolean isBanner)
    {
        // Popup presentation is offered only for non-banner ads.
        if (!isBanner) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canHalfAd() {
        return true;
    }

    @Override
    public boolean show()
    {
        try {
            String msg = "interstitial";
            int displayCommand = API_CMD_DISPLAY_AD;
            // The half-ad shape selects the half-ad display command; any other shape uses the
            // interstitial one. If no load has set adShape, this throws and show() returns false.
            if (adShape.equals(Common.AD_SHAPE_ID_HALF)) {
                msg = "halfAd";
                displayCommand = APH_CMD_DISPLAY_AD;
            }
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] show " + msg + " called");
            // Without a received ad, false is returned and no display command is sent.
            if (hasAd == false) {
                Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] has no ad");
                return false;
            }
            // Cleared before display, so a second show() without a new received event returns
            // false, even when this display fails.
            hasAd = false;
            Object obj = sendCommand(displayCommand, null, null);
            // A null result from sendCommand makes the Boolean unboxing throw; the catch below
            // turns that into false.
            return (Boolean) obj;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Handles banner events from the library. A received ad reveals the hidden view and a failure
     * is passed on with its code. The request time is fetched after either outcome so that
     * getAdRequestTime has it cached. Clicks are only logged.
     */
    public void handleAdPackBannerEvent(Object sender, String eventName, Integer intValue, Object objectValue)
    {
        Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] handleAdPackBannerEvent - , Event : " + eventName + ", intParam : " + intValue + ", objParam : " + objectValue);
        if (eventName.equals("onReceivedAd")) {
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] received banner");
            adView.setVisibility(View.VISIBLE);
            fireOnAdReceived();
            getAdRequestTime();
        } else if (eventName.equals("onFailedToReceiveAd")) {
            // Unboxing intValue throws if the library sends a null code with this event.
            int errorCode = intValue;
            String errorMsg = (String) objectValue;
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] banner error : " + errorMsg + "(" + errorCode + ")");
            fireOnAdReceiveAdFailed(errorCode, errorMsg);
            getAdRequestTime();
        } else if (eventName.equals("onClickedAd")) {
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] banner clicked");
        }
    }

    public void handleAdPackInterstitialEvent(Object sender, String eventName, Integer intValue, Object objectValue)
    {
        Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] handleAdPackInterstitialEvent - , Event : " + eventName + ", intParam : " + intValue + ", objParam : " + objectValue);
        // Marks the ad as ready before firing onAdReceived. When loadOnly is false, the ad is
        // shown at once; otherwise the caller must call show() later.
        if (eventName.equals("onReceviedAd")) {
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] received interstitial");
            hasAd = true;
            fireOnAdReceived();
            getAdRequestTime();
            if (!loadOnly) {
                show();
            }
        } else if (eventName.equals("onFailedToReceiveAd")) {
            int errorCode = intValue;
            String errorMsg = (String) objectValue;
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] interstitial error : " + errorMsg + "(" + errorCode + ")");
            fireOnAdReceiveAdFailed(errorCode, errorMsg);
            getAdRequestTime();
        } else if (eventName.equals("onDisplayedAd")) {
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] interstitial displayed");
            fireOnInterstitialAdShown();
        } else if (eventName.equals("onClickedAd")) {
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] interstitial clicked");
            fireOnInterstitialAdClick();
        } else if (eventName.equals("onClosedAd")) {
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] interstitial closed");
            fireOnInterstitialAdClosed();
        } else if (eventName.equals("onLeftButtonClicked")) {
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] interstitial Left Button clicked");
            fireOnLeftClicked();
        } else if (eventName.equals("onRightButtonClicked")) {
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] interstitial Right Button clicked");
            fireOnRightClicked();
        }
    }

    /**
     * Same dispatch as the interstitial handler, but it fires the half-ad variants of the shown,
     * click, closed and button callbacks.
     */
    public void handleAdPackHalfAdEvent(Object sender, String eventName, Integer intValue, Object objectValue) {
        Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] handleAdPackHalfAdEvent - , Event : " + eventName + ", intParam : " + intValue + ", objParam : " + objectValue);
        if (eventName.equals("onReceviedAd")) {
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] received halfAd");
            hasAd = true;
            fireOnAdReceived();
            getAdRequestTime();
            if (!loadOnly) {
                show();
            }
        } else if (eventName.equals("onFailedToReceiveAd")) {
            int errorCode = intValue;
            String errorMsg = (String) objectValue;
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] halfAd error : " + errorMsg + "(" + errorCode + ")");
            fireOnAdReceiveAdFailed(errorCode, errorMsg);
            getAdRequestTime();
        } else if (eventName.equals("onDisplayedAd")) {
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] halfAd displayed");
            fireOnHalfAdShown();
        } else if (eventName.equals("onClickedAd")) {
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] halfAd clicked");
            fireOnHalfAdClick();
        } else if (eventName.equals("onClosedAd")) {
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] halfAd closed");
            fireOnHalfAdClosed();
        } else if (eventName.equals("onLeftButtonClicked")) {
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] halfAd Left Button clicked");
            fireOnHalfAdLeftClicked();
        } else if (eventName.equals("onRightButtonClicked")) {
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] halfAd Right Button clicked");
            fireOnHalfAdRightClicked();
        }
    }

    @Override
    public void onCommandCompleted(Command cmd) {
        // Identity comparison ignores completions from lookups that were cancelled or replaced.
        if (cmd == adIdCommand) {
            Logger.writeLog(Logger.LogLevel.Verbose, "[AdPack] GetAdId result : " + cmd.getErrorCode());
            // Cleared before building so that closeAdapter does not cancel a command that has
            // already finished.
            adIdCommand = null;
            // isBanner is checked first, then adShape picks interstitial or half ad.
            // The view is built whatever error code the ad-id lookup returned.
            if (isBanner) {
                createAdView();
            } else if (adShape.equals(Common.AD_SHAPE_ID_INTERSTITIAL)) {
                createInterstitialAdView();
            } else if (adShape.equals(Common.AD_SHAPE_ID_HALF)) {
                createHalfAdView();
            }
        }
    }
}
