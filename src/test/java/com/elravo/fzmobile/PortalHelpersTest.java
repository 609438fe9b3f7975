/*
 * Checks two helpers with Robolectric's application context. The first is IoHelper's save, load
 * and remove of a named object. The second is LocalizedStrings' choice of text by the JVM's
 * default locale, which the test changes and restores in finally so later tests see the original.
 */
package com.elravo.fzmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elravo.fzmobile.helpers.IoHelper;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PortalHelpersTest {

	@Test
	public void ioHelperSavesAndLoadsObjects() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The second element holds a non-ASCII character, so the round trip covers more than plain
		// ASCII text.
		ArrayList<String> clans = new ArrayList<String>(Arrays.asList("Wolves", "Bears \u0439"));
		IoHelper.saveObject(context, "clans", clans);
		assertEquals(clans, IoHelper.loadObject(context, "clans"));
		IoHelper.removeObject(context, "clans");
		// Once removed, loading the same name throws FileNotFoundException rather than returning
		// null.
		assertThrows(FileNotFoundException.class, () -> IoHelper.loadObject(context, "clans"));
	}

	@Test
	public void localizedStringsFollowTheLanguage() {
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("ru"));
			assertEquals("\u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c", LocalizedStrings.get(LocalizedStrings.FUNZAY_RETRY_BUTTON));
			assertTrue(LocalizedStrings.get(LocalizedStrings.FUNZAY_HTTP_ERROR).startsWith("\u0421\u0442\u0440\u0430\u043d\u0438\u0446\u0430"));
			assertEquals("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0432\u2026", LocalizedStrings.get(LocalizedStrings.FUNZAY_SHARE_TITLE));
			// An id with no string gives the empty string, not null or an exception.
			assertEquals("", LocalizedStrings.get(99));
			// French is expected to give the same text as English.
			Locale.setDefault(Locale.FRENCH);
			assertEquals("retry", LocalizedStrings.get(LocalizedStrings.FUNZAY_RETRY_BUTTON));
			Locale.setDefault(Locale.ENGLISH);
			assertEquals("back<br/>to game", LocalizedStrings.get(LocalizedStrings.FUNZAY_BACKTOGAME_BUTTON));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
