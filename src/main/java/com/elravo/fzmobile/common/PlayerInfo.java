package com.elravo.fzmobile.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's player as the portal sees it.
 */
public class PlayerInfo {

	private final long mUserId;
	private final String mUsername;
	private final long mScores;

	public PlayerInfo(long userId, String username, long scores) {
		mUserId = userId;
		mUsername = username;
		mScores = scores;
	}

	public long getUserId() {
		return mUserId;
	}

	public String getUsername() {
		return mUsername;
	}

	public long getScores() {
		return mScores;
	}

	/**
	 * The JSON object that the portal's scripts receive.
	 */
	@Override
	public String toString() {
		try {
			return new JSONObject().put("user_id", mUserId).put("user_name", mUsername).put("user_scores", mScores).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
