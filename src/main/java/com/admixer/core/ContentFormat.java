/*
 * Holds just two constants, with no fields or methods.
 */
package com.admixer.core;

/**
 * How a notice dialog's content is shown: as a web page or as plain text.
 */
public enum ContentFormat {
	Html,
	Text
}
