/* STAND-IN for Amazon's achievements service (com.amazon.ags.api), which is not rebuilt: only what gamecircle/ calls. */
package com.amazon.ags.api;

public enum AmazonGamesStatus {
	CANNOT_AUTHORIZE,
	CANNOT_BIND,
	NOT_AUTHENTICATED,
	NOT_AUTHORIZED,
	SERVICE_NOT_OPTED_IN
}
