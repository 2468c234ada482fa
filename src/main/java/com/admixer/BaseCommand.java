/*
 * Base for commands that run and then report once to an OnCommandCompletedListener on the main
 * looper. complete() posts the report with the command itself as the token, so cancel() can drop a
 * report still pending; the cancelled flag also stops a report posted later, such as by a thread
 * that finishes after cancel.
 */
package com.admixer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * The bookkeeping every command shares: tag, data, listener and error code. Subclasses do their
 * work and call complete(), which reports on the main looper unless the command was cancelled.
 */
abstract class BaseCommand implements Command
{
	final Handler mainHandler = new Handler(Looper.getMainLooper());

	int tag;
	Object data;
	int errorCode = ERR_SUCCESS;
	/**
	 * Written by execute() and cancel() and read in the posted runnable, so it is shared across
	 * threads.
	 */
	volatile boolean cancelled;
	OnCommandCompletedListener listener;

	public void cancel() {
		cancelled = true;
		mainHandler.removeCallbacksAndMessages(this);
	}

	public void setOnCommandResult(OnCommandCompletedListener listener) {
		this.listener = listener;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int id) {
		tag = id;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * Reports the result to the listener on the main looper after delayMs.
	 */
	void complete(long delayMs) {
		mainHandler.postAtTime(new Runnable() {
			public void run() {
				if (!cancelled && listener != null)
					listener.onCommandCompleted(BaseCommand.this);
			}
		}, this, SystemClock.uptimeMillis() + delayMs);
	}
}
