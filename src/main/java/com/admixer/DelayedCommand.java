/*
 * A reusable timer: execute() clears any earlier cancel and posts one more completion, so two
 * executes without cancel give two reports.
 */
package com.admixer;

/**
 * Completes on the main looper after the given delay; cancel() stops it.
 */
public class DelayedCommand extends BaseCommand
{
	final int delayMs;

	public DelayedCommand(int ms) {
		delayMs = ms;
	}

	public void execute() {
		cancelled = false;
		complete(delayMs);
	}
}
