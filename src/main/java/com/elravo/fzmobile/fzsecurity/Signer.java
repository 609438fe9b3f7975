/*
 * Keeps string values in the private "signed" preferences, each next to an HMAC-SHA256 signature
 * of "name=value" keyed with the given id and stored in Base64. setStoredValue writes both
 * entries; getStoredValue signs the stored value again and compares. For example, name "coins" is
 * kept under the keys "coins" and "coins.signature".
 */
package com.elravo.fzmobile.fzsecurity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps values with a signature made with the device id; a value whose signature does not match is
 * refused.
 */
public class Signer {

	private static final String PREFERENCES_NAME = "signed";
	private static final String SIGNATURE_SUFFIX = ".signature";

	public void setStoredValue(String id, String name, String value, Context context) {
		// Both entries go in one commit, so a value is never written without its signature.
		getPreferences(context).edit().putString(name, value).putString(name + SIGNATURE_SUFFIX, sign(id, name, value)).commit();
	}

	public String getStoredValue(String id, String name, String defValue, Context context) {
		SharedPreferences preferences = getPreferences(context);
		String value = preferences.getString(name, null);
		// A missing value, a missing signature, or a value signed with another id all return
		// defValue.
		if (value == null || !sign(id, name, value).equals(preferences.getString(name + SIGNATURE_SUFFIX, null))) {
			return defValue;
		}
		return value;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private static String sign(String id, String name, String value) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			// The same id must be passed to both set and get, or every read falls back to the
			// default.
			mac.init(new SecretKeySpec(id.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] signature = mac.doFinal((name + "=" + value).getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(signature, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
