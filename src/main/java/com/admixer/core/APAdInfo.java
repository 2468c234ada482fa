/*
 * Carries the per-request ad settings that APAdLoader reads: app code, shape, banner sizing,
 * protocol selector, and the presentation type for interstitial and half ads with their popup
 * options. Each popup option setter builds a fresh option object from a JSON object. Only keys
 * present in the JSON are copied, so absent ones keep the option class defaults. The loader stamps
 * the start and end timestamps around its request.
 */
package com.admixer.core;

import com.admixer.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class APAdInfo {

    public enum InterstitialAdType {
        Basic,
        Popup,
    }
    /**
     * Sent to the server as interstitial_ad_type for interstitials. Popup also scales the ad down
     * by 0.85 in APAdLoader.getScaleRatio.
     */
    public InterstitialAdType interstitialAdType = InterstitialAdType.Basic;

    public APAdInterstitialPopupOption adPopupOption;


    public enum HalfAdType {
        Basic,
        Popup,
    }

    /**
     * Sent to the server as half_ad_type when the shape is half.
     */
    public HalfAdType halfAdType = HalfAdType.Basic;
    public APAdHalfPopupOption halfAdPopupOption;



    public boolean isSetBackgroundAlpha = true;
    public  int rtbType = RTB_TYPE_DEFAULT;	// Default protocol
    public  String appCode;
    public  String adShape; // "1" banner, "2" interstitial, "3" half
    public  int imageMode;
    public  boolean isBanner;
    /**
     * When adRect is set, only the value "proportional" makes the loader send the computed banner
     * size. Any other value sends a fixed 320 by 50.
     */
    public  String bannerHeight = "proportional";

    /**
     * This is a percent of the display height, raised to 50 dp if smaller. For example, 10 on a
     * 1920-pixel display gives 192 pixels.
     */
    public  int proportion = 10;	// banner height proportion
    public  int closeDelay;	// explicit close delay


    long adRequestStartTime = 0;
    long adRequestEndTime = 0;

    /**
     * Any rtbType other than RTB_TYPE_NCPI uses the default request URL.
     */
    final static int RTB_TYPE_DEFAULT = 1;
    final static int RTB_TYPE_NCPI = 2;

    public APAdInfo() {
    }

    public void setInterstitialAdType(InterstitialAdType adType) {
        // A null type is ignored and the current type is kept.
        if(adType==null) return;

        this.interstitialAdType = adType;

        Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial Ad Type Setted : " + this.interstitialAdType);

    }

    public void setInterstitialPopupOption(JSONObject popup_option) {
        // The old option object is replaced even when the JSON is null, so a null argument resets
        // every option to its default.
        adPopupOption = new APAdInterstitialPopupOption();

        if(popup_option==null) {
            return;
        }

        // A key holding a value of the wrong type throws JSONException, which stops the copy at
        // that key. Fields copied before it stay set.
        try {
            if(popup_option.has("disable_backKey"))
                adPopupOption.isDisableBackKey = popup_option.getBoolean("disable_backKey");

            if(popup_option.has("left_button_text"))
                adPopupOption.leftButtonText = popup_option.getString("left_button_text");

            if(popup_option.has("left_button_color"))
                adPopupOption.leftButtonColor = popup_option.getString("left_button_color");

            if(popup_option.has("right_button_text"))
                adPopupOption.rightButtonText = popup_option.getString("right_button_text");

            if(popup_option.has("right_button_color"))
                adPopupOption.rightButtonColor = popup_option.getString("right_button_color");

            if(popup_option.has("button_frame_color"))
                adPopupOption.buttonFrameColor = popup_option.getString("button_frame_color");

            if(popup_option.has("use_right_button"))
                adPopupOption.isUseRightButton = popup_option.getBoolean("use_right_button");


            Logger.writeLog(Logger.LogLevel.Debug, "AdPack Popup Option Setted");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setHalfAdType(HalfAdType adType) {
        if(adType==null) return;

        this.halfAdType = adType;

        Logger.writeLog(Logger.LogLevel.Debug, "AdPack Half Ad Type Setted : " + this.halfAdType);

    }

    public void setHalfAdPopupOption(JSONObject popup_option) {

        // The object is replaced before the null check, exactly as in setInterstitialPopupOption,
        // so a null JSON yields all defaults.
        halfAdPopupOption = new APAdHalfPopupOption();

        if(popup_option==null) {
            return;
        }

        try {
            if(popup_option.has("disable_backKey"))
                halfAdPopupOption.isDisableBackKey= popup_option.getBoolean("disable_backKey");

            if(popup_option.has("left_button_text"))
                halfAdPopupOption.leftButtonText = popup_option.getString("left_button_text");

            if(popup_option.has("left_button_color"))
                halfAdPopupOption.leftButtonColor = popup_option.getString("left_button_color");

            if(popup_option.has("right_button_text"))
                halfAdPopupOption.rightButtonText = popup_option.getString("right_button_text");

            if(popup_option.has("right_button_color"))
                halfAdPopupOption.rightButtonColor = popup_option.getString("right_button_color");

            if(popup_option.has("button_frame_color"))
                halfAdPopupOption.buttonFrameColor = popup_option.getString("button_frame_color");

            if(popup_option.has("use_right_button"))
                halfAdPopupOption.isUseRightButton = popup_option.getBoolean("use_right_button");


            Logger.writeLog(Logger.LogLevel.Debug, "AdPack HalfAd Popup Option Setted");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Both times are wall-clock milliseconds. The loader stamps them just before executing the
     * request and when the command completes.
     */
    public void setAdRequestStartTime() {
        this.adRequestStartTime = System.currentTimeMillis();
    }

    public void setAdRequestEndTime() {
        this.adRequestEndTime = System.currentTimeMillis();
    }
}
