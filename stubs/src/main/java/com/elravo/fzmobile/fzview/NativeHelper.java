package com.elravo.fzmobile.fzview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the game's native renderer, which the portal asks for its version and hands native
 * events (scripts) to. Not rebuilt: it reports the version set here and keeps the scripts it is
 * given, as "name@version".
 */
public final class NativeHelper {

	public static volatile int rendererVersion = 1;
	public static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

	private NativeHelper() { }

	public static int getRendererVersion() {
		return rendererVersion;
	}

	public static boolean runNativeScript(String name, String version) {
		if (rendererVersion <= 0) {
			return false;
		}
		scripts.add(name + "@" + version);
		return true;
	}
}
