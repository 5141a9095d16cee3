/*
 * Holds one process-wide flag on a lazily created single instance; nothing in this class sets the
 * flag.
 */
package com.lanlazo.kohlrabi.util;

/**
 * Remembers, for the life of the process, that the cookie manager has been configured
 * (PageWebView sets it up once and then sets initialized).
 */
public final class CookieSetup {
	private static CookieSetup instance = null;

	/**
	 * Public and unguarded; it is false again in every new process.
	 */
	public boolean initialized = false;

	private CookieSetup() {
	}

	public static CookieSetup getInstance() {
		if (instance == null)
			instance = new CookieSetup();
		return instance;
	}
}
