/*
 * Supplies user-facing UI strings by integer key, choosing the table that matches the device's
 * default language. A static initializer fills one table per language code, "en" and "ru", each
 * with the same five keys. get looks the key up in the current language's table, then falls back
 * to English, and finally to an empty string.
 */
package com.elravo.fzmobile;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;

public final class LocalizedStrings {
	
	private LocalizedStrings() { }
	
	public static final int FUNZAY_AUTH_ERROR = 1;
	public static final int FUNZAY_HTTP_ERROR = 2;
	public static final int FUNZAY_RETRY_BUTTON = 3;
	public static final int FUNZAY_BACKTOGAME_BUTTON = 4;
	public static final int FUNZAY_SHARE_TITLE = 5;
	
	/**
	 * Keyed by the ISO language code from Locale.getLanguage(), so regional variants such as en_GB
	 * and en_US share one entry.
	 */
	private static HashMap<String, SparseArray<String>> messages = new HashMap<String, SparseArray<String>>();
	static {
		SparseArray<String> translations = new SparseArray<String>();
		// Several values use <br/> as their line break, so they hold HTML markup rather than plain
		// text.
		translations.put(FUNZAY_AUTH_ERROR, "The request requires user authentication<br/>Please login.");
		translations.put(FUNZAY_HTTP_ERROR, "The page is inaccessible.<br/>Please, check your internet " +
				"connection or try again later.");
		translations.put(FUNZAY_RETRY_BUTTON, "retry");
		translations.put(FUNZAY_BACKTOGAME_BUTTON, "back<br/>to game");
		translations.put(FUNZAY_SHARE_TITLE, "Share to\u2026");
		messages.put(Locale.ENGLISH.getLanguage(), translations);
		
		SparseArray<String> translationsRussian = new SparseArray<String>();
		translationsRussian.put(FUNZAY_AUTH_ERROR,
				"\u0417\u0430\u043f\u0440\u043e\u0441 \u0442\u0440\u0435\u0431\u0443\u0435\u0442 \u0432\u0445\u043e\u0434\u0430 \u0432 \u0441\u0438\u0441\u0442\u0435\u043c\u0443.<br/>\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0443\u0439\u0442\u0435\u0441\u044c.");
		translationsRussian.put(FUNZAY_HTTP_ERROR,
				"\u0421\u0442\u0440\u0430\u043d\u0438\u0446\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430.<br/>\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0412\u0430\u0448\u0435 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0438\u043b\u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u0437\u0430\u043f\u0440\u043e\u0441 \u043f\u043e\u0437\u0434\u043d\u0435\u0435.");
		translationsRussian.put(FUNZAY_RETRY_BUTTON, "\u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c");
		translationsRussian.put(FUNZAY_BACKTOGAME_BUTTON, "\u043d\u0430\u0437\u0430\u0434<br/>\u0432 \u0438\u0433\u0440\u0443");
		translationsRussian.put(FUNZAY_SHARE_TITLE, "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0432\u2026");
		messages.put("ru", translationsRussian);
	}
	
	/**
	 * Example: on a "ru" device get(3) returns the "ru" retry label. On a "de" device there is no
	 * table, so the English "retry" is returned. An unknown key such as 99 yields "".
	 */
	public static String get(final int message) {
		String ret;
		String lang = Locale.getDefault().getLanguage();
		if (messages.containsKey(lang)) {
			final SparseArray<String> map = messages.get(lang);
			final SparseArray<String> enMap = messages.get(Locale.ENGLISH.getLanguage());
			// The English value is used only when the current table lacks the key, so a partial
			// translation table still returns text.
			ret = map.get(message, enMap.get(message, ""));
		} else {
			ret = messages.get(Locale.ENGLISH.getLanguage()).get(message, "");
		}
		return ret;
	}

}
