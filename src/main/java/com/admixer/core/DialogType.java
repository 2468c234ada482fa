/*
 * Five bare constants, with no fields or methods of their own.
 */
package com.admixer.core;

/**
 * What a notice dialog's action button does; Notice has none.
 */
public enum DialogType {
	Update,
	Review,
	WebLanding,
	Download,
	Notice
}
