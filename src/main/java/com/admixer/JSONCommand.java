/*
 * Runs onReply() on the background thread, so the reply is parsed before completion is posted and
 * the listener reads errorCode, errorMsg and getBody() directly.
 */
package com.admixer;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Reads a server reply {"error_code", "error_msg", "body"}. A non-zero error_code is a failure
 * with its message; a network or parse failure is a non-zero code too.
 */
public class JSONCommand extends HttpCommand
{
	public static final int ERR_PARSE = -2;

	JSONObject body;

	public JSONCommand(Context context, String url) {
		setUrl(url);
	}

	@Override
	void onReply() {
		// A network failure keeps its own code and message; parsing is skipped.
		if (errorCode != ERR_SUCCESS)
			return;
		try {
			JSONObject reply = new JSONObject((String) data);
			// A missing or non-numeric error_code throws and becomes ERR_PARSE; a missing body
			// leaves getBody() null.
			errorCode = reply.getInt("error_code");
			errorMsg = reply.optString("error_msg");
			body = reply.optJSONObject("body");
		} catch (Exception e) {
			errorCode = ERR_PARSE;
			errorMsg = "Invalid reply: " + e.getMessage();
		}
	}

	public JSONObject getBody() {
		return body;
	}

	public static String encodeUrl(String text) {
		try {
			// Form encoding: a space becomes + and & becomes %26, so a b&c is sent as a+b%26c.
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
}
