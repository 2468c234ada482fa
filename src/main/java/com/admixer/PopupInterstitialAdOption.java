/*
 * Plain holder of popup bottom-bar settings, filled by setters and read within the package.
 */
package com.admixer;

/**
 * Bottom bar of a popup-type RTB ad: back key, the right button, button texts and "#RRGGBB"
 * colours. A field left null takes the core's default.
 */
public class PopupInterstitialAdOption
{
	/**
	 * The booleans start false, so the back key stays enabled and the right button unused unless
	 * set.
	 */
	boolean isDisableBackKey;
	boolean isUseRightButton;
	String leftButtonText;
	String rightButtonText;
	String leftButtonColor;
	String rightButtonColor;
	String buttonFrameColor;

	public PopupInterstitialAdOption() {
	}

	public void setDisableBackKey(boolean disable) {
		isDisableBackKey = disable;
	}

	public void setUseRightButton(boolean use) {
		isUseRightButton = use;
	}

	public void setButtonText(String leftText, String rightText) {
		leftButtonText = leftText;
		rightButtonText = rightText;
	}

	/**
	 * Colours stay strings here and are neither checked nor parsed when set.
	 */
	public void setButtonColor(String leftColor, String rightColor) {
		leftButtonColor = leftColor;
		rightButtonColor = rightColor;
	}

	public void setButtonFrameColor(String color) {
		buttonFrameColor = color;
	}
}
