/*
 * Lets an app follow the notice popups; AdMixerExample prints each of these calls as an EVENT
 * line.
 */
package com.admixer;

/**
 * Events of the notice popups that CustomPopup shows. The String is the dialog's issue page, or
 * "start" for the dialogs shown at start.
 */
public interface CustomPopupListener
{
	void onStartedCustomPopup();
	void onWillShowCustomPopup(String pageName);
	void onShowCustomPopup(String pageName);
	void onWillCloseCustomPopup(String pageName);
	void onCloseCustomPopup(String pageName);
	void onHasNoCustomPopup();
}
