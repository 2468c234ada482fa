/*
 * Created on the first getInstance() call; every caller shares that one object, so a value set on
 * it, as AdMixerExample does, is seen by every later reader.
 */
package com.admixer;

/**
 * Values of the dispatch config. The code that downloads that config lies outside this library;
 * until it fills them, the defaults hold.
 */
public class ServerConfigLoader
{
	static ServerConfigLoader instance;

	/**
	 * How long, in ms, an RTB ad keeps its close button hidden; 0 shows it at once.
	 */
	public int RTBCloseButtonDelay = 0;

	public static ServerConfigLoader getInstance() {
		if (instance == null)
			instance = new ServerConfigLoader();
		return instance;
	}
}
