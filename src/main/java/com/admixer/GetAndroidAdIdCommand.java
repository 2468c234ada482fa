/*
 * Runs the lookup on its own thread and reports back on the main looper through complete(0), with
 * the tag and data given at construction.
 */
package com.admixer;

import android.content.Context;

/**
 * Asks Google Play services' AdvertisingIdClient, by reflection, for the advertising id and the
 * limit-tracking flag, and stores them in Common. Without the service the command completes with
 * ERR_NO_SERVICE, the limit flag is set to limitedIfUnknown and no id is stored.
 */
public class GetAndroidAdIdCommand extends BaseCommand
{
	public static final int ERR_NO_SERVICE = -1;
	static final String CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

	final Context context;
	final boolean limitedIfUnknown;

	public GetAndroidAdIdCommand(Context context, Object data, boolean limitedIfUnknown, int tag) {
		// The application context is kept, so the background thread does not hold on to the
		// caller's activity.
		this.context = context.getApplicationContext();
		this.limitedIfUnknown = limitedIfUnknown;
		setData(data);
		setTag(tag);
	}

	public void execute() {
		cancelled = false;
		new Thread(new Runnable() {
			public void run() {
				try {
					// Reflection lets the library run without Play services: a missing class
					// throws and lands in the catch below.
					Object info = Class.forName(CLIENT_CLASS)
							.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
					Common.setAndroidAdId((String) info.getClass().getMethod("getId").invoke(info));
					Common.setAdIdLimited((Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info));
					errorCode = ERR_SUCCESS;
				} catch (Throwable e) {
					Logger.writeLog(Logger.LogLevel.Debug, "Advertising id unavailable : " + e);
					Common.setAdIdLimited(limitedIfUnknown);
					errorCode = ERR_NO_SERVICE;
				}
				complete(0);
			}
		}).start();
	}
}
