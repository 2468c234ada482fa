package com.admixer;

/**
 * The same bottom bar options, for the popup-type half ad.
 */
public class PopupHalfAdOption extends PopupInterstitialAdOption
{
}
