/*
 * Serves banner and interstitial ads through the core AdView and InterstitialAdView classes behind
 * the common BaseAdAdapter interface. A load call records the activity, the container layout and
 * the ad shape, then starts a GetAndroidAdIdCommand. When that command completes,
 * onCommandCompleted uses isBanner to build either the banner view or the interstitial view. Each
 * view is configured and started through reflection with adConfig and this adapter's Handler. The
 * views post EVT_ messages to that Handler, which are turned into listener callbacks, and show()
 * displays whichever view the last load created.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class AdMixerAdapter extends BaseAdAdapter implements Command.OnCommandCompletedListener {

    public static final int EVT_AD_RECEIVED = 1;
    public static final int EVT_AD_RECEIVE_FAILED = 2;

    public static final int EVT_AD_INTERSTITIAL_AD_RECEIVED = 3;
    public static final int EVT_AD_INTERSTITIAL_AD_RECEIVE_FAILED = 4;
    public static final int EVT_AD_INTERSTITIAL_AD_CLOSED = 5;
    public static final int EVT_AD_CLICKED = 6;
    public static final int EVT_AD_DISPLAYED = 7;

    RelativeLayout parentAdView;
    GetAndroidAdIdCommand adIdCommand;
    JSONObject adData = new JSONObject();

    boolean isBanner;
    String adShape;
    com.admixer.core.AdView adView;
    com.admixer.core.InterstitialAdView interstitial;
    String adapterName;
    Activity baseActivity;
    /**
     * Static, so one value is shared by every adapter instance; each EVT_AD_RECEIVED message that
     * carries a non-null network name overwrites it.
     */
    static String recentRTBNetwork;

    public boolean isSupportClickEvent() {
        return true;
    }

    @Override public boolean isSupportInterstitialClose() {
        return true;
    }

    public String getAdapterName() {
        if (adapterName != null) {
            return adapterName;
        }

        return "admixer";
    }

    @Override
    public void initAdapter(Context ctx, JSONObject info, AdInfo adInfo) {
        super.initAdapter(ctx, info, adInfo);

        try {
            adapterName = info.getString("name");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void closeAdapter() {
        super.closeAdapter();

        if (adView != null) {
            adView.stop();
        }

        if (interstitial != null) {
            interstitial.stop();
        }

        adView = null;
        interstitial = null;
    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread creating
     * the adapter, and listener callbacks run on that thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVT_AD_RECEIVED:
                    // A received message may come without a network name; the last stored name is
                    // kept in that case.
                    if (msg.obj != null) {
                        recentRTBNetwork = (String) msg.obj;
                    }
                    handleAdReceived();
                    break;
                case EVT_AD_RECEIVE_FAILED:
                    // Failure messages carry the error code in arg1 and the text in obj.
                    handleAdReceiveFailed(msg.arg1, (String) msg.obj);
                    break;
                case EVT_AD_INTERSTITIAL_AD_RECEIVED:
                    handleInterstitialAdReceived();
                    break;
                case EVT_AD_INTERSTITIAL_AD_RECEIVE_FAILED:
                    handleInterstitialAdReceiveFailed(msg.arg1, (String) msg.obj);
                    break;
                case EVT_AD_INTERSTITIAL_AD_CLOSED:
                    handleInterstitialAdClosed();
                    break;
                case EVT_AD_CLICKED:
                    handleAdClicked();
                    break;
                case EVT_AD_DISPLAYED:
                    handleAdDisplayed();
                    break;
            }
        }
    };

    /**
     * Returns false without starting anything when the inherited appCode is null. Otherwise it
     * returns true at once, before any view exists, because the view is built only when the
     * command completes.
     */
    @Override public boolean loadAd(Activity activity, RelativeLayout parentAdView) {
        if (appCode == null) {
            return false;
        }

        this.baseActivity = activity;
        this.parentAdView = parentAdView;
        isBanner = true;
        adShape = Common.AD_SHAPE_ID_BANNER;

        // The banner is not created here; onCommandCompleted builds it once this command finishes.
        adIdCommand = new GetAndroidAdIdCommand(activity, null, false, 0);
        adIdCommand.setOnCommandResult(this);
        adIdCommand.execute();

        return true;
    }

    /**
     * Returns false and clears adView if any step throws, including a missing reflected method.
     * The view is already added to parentAdView by then.
     */
    boolean createAdView() {
        try {
            // A full-width strip 50dp high; for example, on a density of 2.0 this gives 100
            // pixels.
            int h = DisplayUtil.PixelFromDP(context, 50);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);

            Method m;
            adView = new com.admixer.core.AdView(context);
            adView.setLayoutParams(lp);
            // Kept hidden here; displayAd in show() is the later step that presents it.
            adView.setVisibility(View.GONE);
            parentAdView.addView(adView);

            Class<?> clazz = adView.getClass();
            m = clazz.getMethod("setAdConfig", JSONObject.class);

            // Enums are sent as ordinals. For example, the default Center alignment sends
            // rtbVAlign 1.
            adConfig.put("log_level", Logger.getLogLevel().ordinal());
            adConfig.put("rtbVAlign", adInfo.getRTBVerticalAlign().ordinal());
            adConfig.put("adData", adData);
            m.invoke(adView, adConfig);

            m = clazz.getMethod("start", Handler.class);
            m.invoke(adView, handler);
        }
        catch (Throwable e) {
            e.printStackTrace();
            adView = null;
            return false;
        }

        return true;
    }

    boolean createInterstitialAdView() {
        // load_only is written in its own try so that a JSON failure does not stop the
        // interstitial from loading.
        try {
            adConfig.put("load_only", loadOnly);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            Method m;
            interstitial = new com.admixer.core.InterstitialAdView(context);
            if (interstitial == null) {
                return false;
            }
            parentAdView.addView(interstitial);

            Class<?> clazz = interstitial.getClass();
            m = clazz.getMethod("setAdConfig", JSONObject.class);
            m.invoke(interstitial, adConfig);

            // Loading needs baseActivity, so it must come after loadInterstitialAd has stored it.
            m = clazz.getMethod("loadInterstitialAd", Activity.class, Handler.class);
            m.invoke(interstitial, baseActivity, handler);
        }
        catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override public boolean loadInterstitialAd(Activity activity, RelativeLayout parentAdView) {
        if (appCode == null) {
            return false;
        }

        this.baseActivity = activity;
        this.parentAdView = parentAdView;
        isBanner = false;
        adShape = Common.AD_SHAPE_ID_INTERSTITIAL;

        adIdCommand = new GetAndroidAdIdCommand(activity, null, false, 0);
        adIdCommand.setOnCommandResult(this);
        adIdCommand.execute();

        return true;
    }

    void handleAdReceived() {
        if (listener != null) {
            listener.onAdReceived(adapterName);
        }
    }

    void handleAdReceiveFailed(int which, String msg) {
        if (listener != null) {
            listener.onAdReceiveAdFailed(adapterName, which, msg);
        }
    }

    /**
     * Interstitial success reports through the same onAdReceived callback that banners use.
     */
    void handleInterstitialAdReceived() {
        if (listener != null) {
            listener.onAdReceived(adapterName);
        }
    }

    void handleInterstitialAdReceiveFailed(int which, String msg) {
        if (listener != null) {
            listener.onAdReceiveAdFailed(adapterName, which, msg);
        }
    }

    void handleInterstitialAdClosed() {
        Logger.writeLog(Logger.LogLevel.Debug, "AdMixer interstitial Closed");
        if (listener != null) {
            listener.onInterstitialAdClosed(adapterName);
        }
    }

    void handleAdClicked() {
    }

    /**
     * Triggered by EVT_AD_DISPLAYED.
     */
    void handleAdDisplayed() {
        fireOnInterstitialAdShown();
    }

    /**
     * The identity check ignores completions from commands that a later load call has replaced.
     * Clearing the field stops a repeated completion from building a second view. isBanner is read
     * now, so it follows the most recent load call.
     */
    @Override public void onCommandCompleted(Command completedCommand) {
        if (completedCommand == adIdCommand) {
            adIdCommand = null;

            if (isBanner) {
                createAdView();
            }
            else {
                createInterstitialAdView();
            }
        }
    }

    /**
     * Interstitials return null because they are presented through show() rather than inserted by
     * the caller.
     */
    public View getView() {
        if (isBanner) {
            return adView;
        }
        else {
            return null;
        }
    }

    @Override public JSONObject getAdData() {
        return adData;
    }

    /**
     * Only interstitials can be loaded ahead of display; banners always report false.
     */
    @Override public boolean canLoadOnly(boolean isBanner) {
        if (isBanner) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * isBanner selects which view to display. The result stays false when that view is missing,
     * either because the ad-id command has not completed yet or because closeAdapter has cleared
     * the view.
     */
    @Override public boolean show() {
        boolean result = false;
        if (isBanner && adView != null) {
            result = adView.displayAd();
        }

        if (!isBanner && interstitial != null) {
            result = interstitial.displayAd();
        }

        return result;
    }
}
