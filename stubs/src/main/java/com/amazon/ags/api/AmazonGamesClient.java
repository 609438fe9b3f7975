/* STAND-IN for Amazon's achievements service (com.amazon.ags.api), which is not rebuilt: only what gamecircle/ calls. */
package com.amazon.ags.api;

import android.content.Context;

import com.amazon.ags.api.achievements.Achievement;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.profiles.Player;
import com.amazon.ags.api.profiles.ProfilesClient;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Answers from the player and the achievements it holds, which a run or test sets; it signs nobody
 * in, so the player is null until one is set. A status set here makes the service not ready.
 */
public class AmazonGamesClient implements AmazonGames {
	public static Player player;
	public static final List<Achievement> achievements = new ArrayList<Achievement>();
	public static AmazonGamesStatus notReadyStatus;
	public static AmazonGamesClient client;
	public static PopUpLocation popUpLocation;

	private final AchievementsClient mAchievementsClient = new AchievementsClient(achievements);
	private final ProfilesClient mProfilesClient = new ProfilesClient();

	public static void initialize(Context context, AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
		if (notReadyStatus != null) {
			callback.onServiceNotReady(notReadyStatus);
			return;
		}
		client = new AmazonGamesClient();
		callback.onServiceReady(client);
	}

	public static void release() {
		client = null;
	}

	public static void shutdown() {
		client = null;
	}

	@Override
	public AchievementsClient getAchievementsClient() {
		return mAchievementsClient;
	}

	@Override
	public ProfilesClient getProfilesClient() {
		return mProfilesClient;
	}

	@Override
	public void setPopUpLocation(PopUpLocation location) {
		popUpLocation = location;
	}

	@Override
	public void initializeJni() {
	}
}
