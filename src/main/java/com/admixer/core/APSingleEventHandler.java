/*
 * A base class that passes events to one listener held through a WeakReference, so the handler
 * does not keep the listener alive. Each sendSingleEvent overload fills the arguments it lacks
 * with 0 or null. An event is dropped when no listener was set or the listener has been collected.
 */
package com.admixer.core;

import java.lang.ref.WeakReference;

class APSingleEventHandler {
	protected WeakReference<APSingleEventListener> singleEventListener;

	public void setSingleEventListener(APSingleEventListener listener) {
		singleEventListener = new WeakReference<APSingleEventListener>(listener);
	}

	public void sendSingleEvent(int eventId, int errorCode, int tag, Object param) {
		if (singleEventListener == null) return;
		APSingleEventListener eventListener = singleEventListener.get();
		if (eventListener != null) eventListener.handleSingleEvent(eventId, errorCode, tag, param);
	}

	public void sendSingleEvent(int eventId, int errorCode, int tag) {
		if (singleEventListener == null) return;
		APSingleEventListener eventListener = singleEventListener.get();
		if (eventListener != null) eventListener.handleSingleEvent(eventId, errorCode, tag, null);
	}

	public void sendSingleEvent(int eventId, int errorCode) {
		if (singleEventListener == null) return;
		APSingleEventListener eventListener = singleEventListener.get();
		if (eventListener != null) eventListener.handleSingleEvent(eventId, errorCode, 0, null);
	}

	public void sendSingleEvent(int eventId) {
		if (singleEventListener == null) return;
		APSingleEventListener eventListener = singleEventListener.get();
		if (eventListener != null) eventListener.handleSingleEvent(eventId, 0, 0, null);
	}
}
