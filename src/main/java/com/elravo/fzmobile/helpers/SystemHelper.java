/*
 * Blocks the calling thread until FzUDID_manager has a device id, checking every 50 ms; it does
 * not return while init has not run.
 */
package com.elravo.fzmobile.helpers;

import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.fzudid.FzUDID_manager;

public final class SystemHelper {

	private static final long UDID_POLL_MSEC = 50;

	private SystemHelper() { }

	/**
	 * Waits until the device id is known.
	 */
	public static String getFzUDID() {
		while (true) {
			try {
				return FzUDID_manager.getFzUDID();
			} catch (FzNotReadyException e) {
				sleep(UDID_POLL_MSEC);
			}
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// On interrupt the sleep ends early and the interrupt flag is set again so the caller
			// can see it.
			Thread.currentThread().interrupt();
		}
	}
}
