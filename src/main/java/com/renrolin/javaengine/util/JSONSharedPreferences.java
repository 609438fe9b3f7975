/*
 * Stores a JSON array as its string form under a key in private shared preferences, and parses it
 * back.
 */
package com.renrolin.javaengine.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps a JSON array as a string in shared preferences.
 */
public class JSONSharedPreferences {

	public static JSONArray loadJSONArray(Context context, String prefsName, String key) throws JSONException {
		// A missing key yields "[]", so the result is an empty array; a stored string that is not
		// valid JSON throws JSONException.
		String stored = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, "[]");
		return new JSONArray(stored);
	}

	public static void saveJSONArray(Context context, String prefsName, String key, JSONArray array) {
		// commit writes synchronously on the calling thread.
		context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, array.toString()).commit();
	}
}
