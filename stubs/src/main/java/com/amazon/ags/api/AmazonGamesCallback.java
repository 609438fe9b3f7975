/* STAND-IN for Amazon's achievements service (com.amazon.ags.api), which is not rebuilt: only what gamecircle/ calls. */
package com.amazon.ags.api;

public interface AmazonGamesCallback {
	void onServiceReady(AmazonGamesClient client);

	void onServiceNotReady(AmazonGamesStatus reason);
}
