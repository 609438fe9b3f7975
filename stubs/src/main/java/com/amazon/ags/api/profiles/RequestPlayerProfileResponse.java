/* STAND-IN for Amazon's achievements service (com.amazon.ags.api), which is not rebuilt: only what gamecircle/ calls. */
package com.amazon.ags.api.profiles;

public class RequestPlayerProfileResponse {
	private final Player mPlayer;

	public RequestPlayerProfileResponse(Player player) {
		mPlayer = player;
	}

	public Player getPlayer() {
		return mPlayer;
	}
}
