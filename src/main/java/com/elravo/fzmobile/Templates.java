package com.elravo.fzmobile;

/**
 * Pages that the portal view shows without the portal. Words in capitals are put in by the caller.
 */
public final class Templates {

	private Templates() { }

	public static String getErrorPage() {
		return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"/></head>"
				+ "<body style=\"background:#1d2b44;color:#ffffff;font-family:sans-serif;text-align:center\">"
				+ "<p>ERROR_MESSAGE</p>"
				+ "<button style=\"background:#f0b429;color:#1d2b44\" onclick=\"FzClient.retry()\">RETRY</button> "
				+ "<button style=\"background:#ffffff;color:#1d2b44\" onclick=\"FzClient.closeFunzay()\">BACK_TO_GAME</button>"
				+ "</body></html>";
	}
}
