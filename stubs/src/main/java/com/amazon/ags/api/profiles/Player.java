/* STAND-IN for Amazon's achievements service (com.amazon.ags.api), which is not rebuilt: only what gamecircle/ calls. */
package com.amazon.ags.api.profiles;

public class Player {
	private final String mPlayerId;
	private final String mAlias;

	public Player(String playerId, String alias) {
		mPlayerId = playerId;
		mAlias = alias;
	}

	public String getPlayerId() {
		return mPlayerId;
	}

	public String getAlias() {
		return mAlias;
	}
}
