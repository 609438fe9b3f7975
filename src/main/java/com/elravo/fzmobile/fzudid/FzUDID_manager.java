/*
 * Makes the device id known once init has run: the system's Android id when it has one, otherwise
 * an id kept in the "fz_udid" property, created as a random UUID on first use. Until init runs,
 * getFzUDID throws FzNotReadyException.
 */
package com.elravo.fzmobile.fzudid;

import android.content.Context;
import android.provider.Settings;

import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.helpers.IoHelper;

import java.util.UUID;

/**
 * Knows the device id once init has run: the system's Android id, or else one made once and kept.
 */
public final class FzUDID_manager {

	private static final String UDID_PROPERTY = "fz_udid";
	/**
	 * Volatile, so a thread that polls getFzUDID sees the id written by init on another thread.
	 */
	private static volatile String fzUDID;

	private FzUDID_manager() { }

	public static void init(Context context) {
		String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null or empty Android id falls back to the stored or newly created UUID.
		if (udid == null || udid.length() == 0) {
			udid = IoHelper.getProperty(context, UDID_PROPERTY, null);
			if (udid == null) {
				udid = UUID.randomUUID().toString();
				IoHelper.setProperty(context, UDID_PROPERTY, udid);
			}
		}
		fzUDID = udid;
	}

	public static String getFzUDID() throws FzNotReadyException {
		String udid = fzUDID;
		if (udid == null) {
			throw new FzNotReadyException("Device id is not known yet");
		}
		return udid;
	}
}
