/*
 * Holds one app's ad settings, keyed by the axKey passed to the constructor, which the adapter
 * code reads back through getters. Setters store values as given, apart from the timeout setters,
 * which turn seconds into milliseconds, and the ad-type setters, which ignore a null type. The
 * three dialog-text getters fall back to built-in default strings when the stored text is null or
 * empty. The ADER_ constants give a shared set of integer result codes, with success at 0 and
 * every failure code negative.
 */
package com.admixer;

public class AdInfo {
    String axKey;

    boolean isTestMode;
    /**
     * Defaults to 5 and is kept exactly as passed to setThreadPriority.
     */
    int threadPriority = 5;
    /**
     * Both timeouts are held in milliseconds and stay 0 until their setter runs.
     */
    int interstitialTimeout = 0;
    int halfTimeout = 0;
    int defaultAdTime = 0;
    Gender gender = Gender.all;
    RTBVerticalAlign rtbVerticalAlign = RTBVerticalAlign.Center;
    InterstitialAdType interstitialAdType = InterstitialAdType.Basic;
    PopupInterstitialAdOption popupAdOption;
    HalfAdType halfAdType = HalfAdType.Basic;
    PopupHalfAdOption popupHalfAdOption;
    boolean isUseBackgroundAlpha = true;

    String closeAdLeftBtn = "예";
    String closeAdRightBtn = "아니요";
    String closeAdText = "종료하시겠습니까?";

    /**
     * Starts at -1 and is replaced by whatever setMaxRetryCountInSlot receives.
     */
    int maxRetryCountInSlot = -1;

    public static final String TEST_APP_CODE = "ADMIXER";

    public enum Gender {
        all,
        male,
        female
    }

    public enum RTBVerticalAlign {
        Top,
        Center,
        Bottom
    }

    public enum InterstitialAdType {
        Basic,
        Popup
    }

    public enum HalfAdType {
        Basic,
        Popup
    }

    public AdInfo(String axKey) {
        this.axKey = axKey;
    }

    public void setBackgroundAlpha(boolean isUse) {
        isUseBackgroundAlpha = isUse;
    }

    /**
     * A null type leaves every field unchanged. The option is stored only for Popup with a
     * non-null option. Choosing Basic does not clear a popup option stored earlier, so switching
     * back to Popup with a null option reuses it.
     */
    public void setInterstitialAdType(InterstitialAdType type, PopupInterstitialAdOption option) {
        if (type == null) {
            return;
        }

        interstitialAdType = type;
        if (type.equals(InterstitialAdType.Popup)) {
            if (option != null) {
                popupAdOption = option;
            }
        }
    }

    public void setInterstitialAdType(InterstitialAdType type) {
        if (type == null) {
            return;
        }

        interstitialAdType = type;
    }

    public InterstitialAdType getInterstitialAdType() {
        return interstitialAdType;
    }

    public void setHalfAdType(HalfAdType type, PopupHalfAdOption option) {
        if (type == null) {
            return;
        }

        halfAdType = type;
        if (type.equals(HalfAdType.Popup)) {
            if (option != null) {
                popupHalfAdOption = option;
            }
        }
    }

    public void setHalfAdType(HalfAdType type) {
        if (type == null) {
            return;
        }

        halfAdType = type;
    }

    public HalfAdType getHalfAdType() {
        return halfAdType;
    }

    public void setGender(Gender g) {
        gender = g;
    }

    public Gender getGender() {
        return gender;
    }

    public void setTestMode(boolean isTest) {
        isTestMode = isTest;
    }

    public boolean isTestMode() {
        return isTestMode;
    }

    public void setThreadPriority(int priority) {
        threadPriority = priority;
    }

    public int getThreadPriority() {
        return threadPriority;
    }

    /**
     * The seconds are multiplied by 1000 before storing, so 3 becomes 3000. Values above 2147483
     * exceed the int range and wrap.
     */
    public void setInterstitialTimeout(int seconds) {
        interstitialTimeout = seconds * 1000;
    }

    public int getInterstitialTimeout() {
        return interstitialTimeout;
    }

    public void setHalfTimeout(int seconds) {
        halfTimeout = seconds * 1000;
    }

    public int getHalfTimeout() {
        return halfTimeout;
    }

    /**
     * Unlike the timeout setters, this one takes milliseconds directly with no conversion.
     */
    public void setDefaultAdTime(int ms) {
        defaultAdTime = ms;
    }

    public int getDefaultAdTime() {
        return defaultAdTime;
    }

    /**
     * Unlike the ad-type setters, a null is stored as given.
     */
    public void setRTBVerticalAlign(RTBVerticalAlign align) {
        rtbVerticalAlign = align;
    }

    public void setMaxRetryCountInSlot(int count) {
        maxRetryCountInSlot = count;
    }

    public int getMaxRetryCountInSlot() {
        return maxRetryCountInSlot;
    }

    public RTBVerticalAlign getRTBVerticalAlign() {
        return rtbVerticalAlign;
    }

    /**
     * Null or empty texts are accepted here; the getters below substitute their defaults when
     * reading.
     */
    public void setButtonText(String leftText, String rightText) {
        closeAdLeftBtn = leftText;
        closeAdRightBtn = rightText;
    }

    /**
     * An empty string counts as unset, the same as null.
     */
    public String getLeftButtonText() {
        if (closeAdLeftBtn == null || closeAdLeftBtn.length() <= 0) {
            return "예";
        }

        return closeAdLeftBtn;
    }

    public String getRightButtonText() {
        if (closeAdRightBtn == null || closeAdRightBtn.length() <= 0) {
            return "아니요";
        }

        return closeAdRightBtn;
    }

    public void setDescriptionText(String text) {
        closeAdText = text;
    }

    public String getDescriptionText() {
        if (closeAdText == null || closeAdText.length() <= 0) {
            return "종료하시겠습니까?";
        }

        return closeAdText;
    }

    /**
     * Returns true whatever has been set on this object.
     */
    public boolean getDisableBackKey() {
        return true;
    }

    /**
     * Failure codes count up from -(Integer.MAX_VALUE). TIMEOUT is -2147483647, LOAD_FAIL
     * -2147483646, NO_ADAPTER -2147483645, NO_FILL -2147483644 and CONFIG_FAIL -2147483643, so
     * none can collide with SUCCESS (0).
     */
    public static final int ADER_SUCCESS = 0;
    public static final int ADER_TIMEOUT = -(Integer.MAX_VALUE);
    public static final int ADER_LOAD_FAIL = ADER_TIMEOUT + 1;
    public static final int ADER_NO_ADAPTER = ADER_LOAD_FAIL + 1;
    public static final int ADER_NO_FILL = ADER_NO_ADAPTER + 1;
    public static final int ADER_CONFIG_FAIL = ADER_NO_FILL + 1;
}
