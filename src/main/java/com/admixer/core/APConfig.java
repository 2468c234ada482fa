package com.admixer.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.admixer.Logger;

import java.util.List;

public class APConfig {
	static public final int ERR_SUCCESS = 0;
	static public final int ERR_PACKET_ERROR = 1;
	static public final int ERR_WEBVIEW_ERROR = 2;

	public static boolean openUrl(Context context, String strLandingURL) {
		String downloadLink = strLandingURL;
		Intent intent = null;

		Logger.writeLog(Logger.LogLevel.Debug, "Opening Url : " + strLandingURL);
		if (downloadLink.contains(":") == false) downloadLink = "http://" + downloadLink;

		try {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadLink));

			// Required when context is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);

			// The first matching activity is pinned. If nothing matches, startActivity throws, the
			// exception is caught below, and the method returns false.
			if (!infos.isEmpty()) {
				intent.setClassName(infos.get(0).activityInfo.packageName, infos.get(0).activityInfo.name);
				Logger.writeLog(Logger.LogLevel.Debug, "Opening packageName :" + infos.get(0).activityInfo.packageName);
				context.startActivity(intent);
				return true;
			} else {
				context.startActivity(intent);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
