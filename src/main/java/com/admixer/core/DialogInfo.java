/*
 * Holds one dialog definition parsed from JSON by init, which fills the public fields and reports
 * success as a boolean, while the parse helpers turn string fields into numbers and enums.
 */
package com.admixer.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import org.json.JSONObject;

public class DialogInfo {
	public String dialogId;
	public String issuePoint;
	public String issuePage;
	public int startAppVersion;
	public int endAppVersion;
	public int priority;
	public int count;
	public int color;
	public String title;
	public String content;
	public ContentFormat contentFormat;
	public DialogType dialogType;
	public String dialogLanding;
  public String marketType;
	public Activity parentActivity;
	
	/**
	 * Every key except dialog_landing is required; any failure, such as a missing key, a
	 * non-numeric count or a short color, returns false and keeps the fields filled so far.
	 * marketType and parentActivity are not set here.
	 */
	public boolean init(Context context, JSONObject dialogInfo) {
		try {
			this.dialogId = dialogInfo.getString("dialog_id");
			this.issuePoint = dialogInfo.getString("issue_point");
			this.issuePage = dialogInfo.getString("issue_page");
			
			this.startAppVersion = parseIntValue(dialogInfo.getString("start_app_version"));
			this.endAppVersion = parseIntValue(dialogInfo.getString("end_app_version"));
			this.count = parseIntValue(dialogInfo.getString("count"));
			this.priority = parseIntValue(dialogInfo.getString("priority"));
			
			this.title = dialogInfo.getString("title");
			this.content = dialogInfo.getString("content");
			this.contentFormat = parseContentFormat(dialogInfo.getString("content_format"));
			this.dialogType = parseDialogType(dialogInfo.getString("dialog_type"));
			
			// major_color is read as RRGGBB hex; for example, "0080FF" gives red 0, green 128 and
			// blue 255.
			String rs = dialogInfo.getString("major_color").substring(0, 2);
			int nRed = Integer.parseInt(rs, 16);

			String gs = dialogInfo.getString("major_color").substring(2, 4);
			int nGreen = Integer.parseInt(gs, 16);

			String bs = dialogInfo.getString("major_color").substring(4, 6);
			int nBlue = Integer.parseInt(bs, 16);

			this.color = Color.rgb(nRed, nGreen, nBlue);
			
			if (dialogInfo.has("dialog_landing")) {
				this.dialogLanding = dialogInfo.getString("dialog_landing");
			}
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public String getBaseKey() {
		return dialogId;
	}
	
	/**
	 * Null or empty gives 0; any other text goes to Integer.parseInt, whose NumberFormatException
	 * init catches.
	 */
	public int parseIntValue(String value) {
		if (value == null || value.length() == 0) {
			return 0;
		} else {
			return Integer.parseInt(value);
		}
	}
	
	public ContentFormat parseContentFormat(String contentFormat) {
		// Only an exact "html" gives Html; every other value gives Text.
		if (contentFormat.equals("html")) return ContentFormat.Html;
		else return ContentFormat.Text;
	}
	
	public DialogType parseDialogType(String dialogType) {
		// Unrecognized types fall back to Notice.
		if (dialogType.equals("update")) return DialogType.Update;
		else if (dialogType.equals("review")) return DialogType.Review;
		else if (dialogType.equals("web_landing")) return DialogType.WebLanding;
		else if (dialogType.equals("download")) return DialogType.Download;
		else return DialogType.Notice;
	}
}
