/*
 * execute() runs request() and then onReply() on a new thread and only then posts completion, so a
 * subclass can parse in onReply() without blocking the main looper. Connect and read each time out
 * after TIMEOUT_MS. On failure data keeps its previous value and errorMsg holds the status or the
 * exception text.
 */
package com.admixer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET on a background thread that completes on the main looper. The reply text is the data;
 * a network failure or an HTTP status other than 200 is a non-zero error code with a message.
 */
public class HttpCommand extends BaseCommand
{
	public static final int ERR_NETWORK = -1;
	static final int TIMEOUT_MS = 10000;

	String url;
	String errorMsg = "OK";

	public void setUrl(String url) {
		this.url = url;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void execute() {
		cancelled = false;
		new Thread(new Runnable() {
			public void run() {
				request();
				onReply();
				complete(0);
			}
		}).start();
	}

	void request() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			int status = conn.getResponseCode();
			// Any status but 200, even another 2xx, counts as failure; a 404 gives ERR_NETWORK and
			// errorMsg HTTP 404.
			if (status != HttpURLConnection.HTTP_OK) {
				errorCode = ERR_NETWORK;
				errorMsg = "HTTP " + status;
				return;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, which stops the loop; the collected bytes
			// are decoded as UTF-8.
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			in.close();
			data = out.toString("UTF-8");
		} catch (Exception e) {
			errorCode = ERR_NETWORK;
			errorMsg = e.toString();
		} finally {
			// disconnect runs on every path, including the early return for a bad status.
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Runs on the background thread after the reply is read, before completion is reported.
	 */
	void onReply() {
	}
}
