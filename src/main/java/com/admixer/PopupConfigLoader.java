/*
 * A single shared loader: init() must supply the context before startDownload(), since both the
 * request and the cache path need it. startDownload() resets the state, may report a cached copy
 * at once, and always starts a JSONCommand. onCommandCompleted() retries while tries remain; on
 * success it stores the body, writes the cache and tells the listeners registered for that key.
 * Listeners register per key and only hear events for the current axKey.
 */
package com.admixer;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Loads the notice popup config of an ax_key from Common.POPUP_CONFIG_URL and keeps a copy at
 * Common.getLocalPopupConfigPath, which is handed out first on the next start.
 */
public class PopupConfigLoader implements Command.OnCommandCompletedListener
{
	public interface PopupConfigListener {
		void onPopupConfigReady(boolean fromServer);
		void onPopupConfigFailed();
		void onServerConfigLoaded();
	}

	static class ListenerEntry {
		String key;
		PopupConfigListener listener;
	}

	static PopupConfigLoader instance;

	Context context;
	String axKey;
	JSONObject configData;
	boolean fromServer;
	/**
	 * Attempts still allowed after the current one; request() decrements it before each attempt.
	 */
	int triesLeft;
	/**
	 * The request in flight, or null; replies from any other command are ignored.
	 */
	JSONCommand command;
	ArrayList<ListenerEntry> listeners = new ArrayList<ListenerEntry>();

	public static PopupConfigLoader getInstance() {
		if (instance == null)
			instance = new PopupConfigLoader();
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	public JSONObject getConfigData() {
		return configData;
	}

	/**
	 * With useCache, a cached copy is taken as the config first (not from the server). The
	 * download is tried up to tryCount times before the listeners hear it failed.
	 */
	public void startDownload(String axKey, boolean useCache, int tryCount) {
		// The old request is cancelled, so its reply can no longer reach the listeners, whatever
		// key it was for.
		if (command != null)
			command.cancel();
		this.axKey = axKey;
		configData = null;
		fromServer = false;
		triesLeft = tryCount;
		// The cached copy goes out with fromServer false and the server request still follows; if
		// that request then fails, listeners hear onPopupConfigFailed although they already got
		// the cached config, which stays in configData.
		if (useCache && (configData = readCache()) != null) {
			for (ListenerEntry entry : listenersOf(axKey))
				entry.listener.onPopupConfigReady(false);
		}
		request();
	}

	void request() {
		// Trace with tryCount 3: the attempts leave triesLeft at 2, 1 and 0, and the third failure
		// reaches the listeners; a tryCount of 0 or 1 gives a single attempt.
		triesLeft--;
		command = new JSONCommand(context, Common.POPUP_CONFIG_URL + "?ax_key=" + JSONCommand.encodeUrl(axKey));
		command.setOnCommandResult(this);
		command.execute();
	}

	@Override
	public void onCommandCompleted(Command completed) {
		if (completed != command)
			return;
		JSONCommand reply = command;
		// command is cleared before listeners or a retry run, so a retry can install its own
		// command and a listener may start a new download.
		command = null;
		if (reply.getErrorCode() != Command.ERR_SUCCESS || reply.getBody() == null) {
			Logger.writeLog(Logger.LogLevel.Debug, "Popup config failed : " + reply.getErrorMsg());
			if (triesLeft > 0) {
				request();
			} else {
				for (ListenerEntry entry : listenersOf(axKey))
					entry.listener.onPopupConfigFailed();
			}
			return;
		}
		configData = reply.getBody();
		fromServer = true;
		writeCache(configData);
		// listenersOf returns a copy, so listeners may add or remove entries during these calls.
		for (ListenerEntry entry : listenersOf(axKey)) {
			entry.listener.onServerConfigLoaded();
			// A listener may remove itself while it is called; it then hears nothing more.
			if (listeners.contains(entry))
				entry.listener.onPopupConfigReady(true);
		}
	}

	/**
	 * A config already loaded for the key is handed to the new listener at once.
	 */
	public void addPopupConfigListener(String key, PopupConfigListener listener) {
		ListenerEntry entry = new ListenerEntry();
		entry.key = key;
		entry.listener = listener;
		listeners.add(entry);
		// This hands out the cached copy too, with fromServer false, while no server reply has
		// come yet.
		if (configData != null && key.equals(axKey))
			listener.onPopupConfigReady(fromServer);
	}

	/**
	 * Removes every entry of that listener object, under any key.
	 */
	public void removePopupConfigListener(PopupConfigListener listener) {
		for (int i = listeners.size() - 1; i >= 0; i--) {
			if (listeners.get(i).listener == listener)
				listeners.remove(i);
		}
	}

	ArrayList<ListenerEntry> listenersOf(String key) {
		ArrayList<ListenerEntry> ret = new ArrayList<ListenerEntry>();
		for (ListenerEntry entry : listeners) {
			if (entry.key.equals(key))
				ret.add(entry);
		}
		return ret;
	}

	JSONObject readCache() {
		// A file that cannot be read or parsed counts as no cache.
		File file = new File(Common.getLocalPopupConfigPath(context));
		if (!file.exists())
			return null;
		try {
			FileInputStream in = new FileInputStream(file);
			byte[] bytes = new byte[(int) file.length()];
			int read = 0;
			while (read < bytes.length)
				read += in.read(bytes, read, bytes.length - read);
			in.close();
			return new JSONObject(new String(bytes, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	void writeCache(JSONObject config) {
		File file = new File(Common.getLocalPopupConfigPath(context));
		try {
			// A write failure is only printed; the config already loaded is still delivered.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(config.toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
