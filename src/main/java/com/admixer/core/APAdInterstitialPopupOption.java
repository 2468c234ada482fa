/*
 * Holds the button labels, colors and flags for the interstitial popup, which
 * APAdInfo.setInterstitialPopupOption fills from JSON. Each getter returns the stored value, or a
 * fixed default when the field is null. Colors are parsed with Color.parseColor when read, so a
 * malformed stored color throws there. The right button color falls back to the left button's
 * resolved color.
 */
package com.admixer.core;

import android.graphics.Color;

public class APAdInterstitialPopupOption {
	boolean isDisableBackKey;
    boolean isUseRightButton;

    String leftButtonText;
    String rightButtonText;
    String leftButtonColor;
    String buttonFrameColor;
    String rightButtonColor;

    public String getLeftbuttonText() {
        if(leftButtonText ==null)
            return "광고종료";
        else
            return leftButtonText;
    }

    public String getRightbuttonText() {
        if(rightButtonText ==null)
            return "앱종료";
        else
            return rightButtonText;
    }
    public int getLeftButtonColor() {
        if(leftButtonColor==null)
            return Color.parseColor("#575757");
        else
            return Color.parseColor(leftButtonColor);
    }
    public int getRightButtonColor() {
        // An unset right color resolves through getLeftButtonColor, so it also picks up the left
        // default.
        if(rightButtonColor==null)
            return getLeftButtonColor();
        else
            return Color.parseColor(rightButtonColor);
    }

    public int getButtonFrameColor() {
        if(buttonFrameColor==null)
            return Color.parseColor("#3d3d3d");
        else
            return Color.parseColor(buttonFrameColor);
    }



}
