/* STAND-IN for Amazon's achievements service (com.amazon.ags.api), which is not rebuilt: only what gamecircle/ calls. */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;

import java.util.List;

/** Answers from the achievements it holds, and keeps the progress sent to them while its client is connected. */
public class AchievementsClient {
	private final List<Achievement> mAchievements;
	public boolean overlayShown;

	public AchievementsClient(List<Achievement> achievements) {
		mAchievements = achievements;
	}

	private Achievement find(String id) {
		for (Achievement achievement : mAchievements) {
			if (achievement.getId().equals(id)) {
				return achievement;
			}
		}
		return null;
	}

	public AGResponseHandle<GetAchievementResponse> getAchievement(String id, Object... userData) {
		// Answers at once from the held list, where Amazon's service fetches asynchronously.
		return new AGResponseHandle<GetAchievementResponse>(new GetAchievementResponse(find(id)));
	}

	public AGResponseHandle<GetAchievementsResponse> getAchievements(Object... userData) {
		return new AGResponseHandle<GetAchievementsResponse>(new GetAchievementsResponse(mAchievements));
	}

	public AGResponseHandle<UpdateProgressResponse> updateProgress(String id, float percentComplete, Object... userData) {
		if (AmazonGamesClient.client == null || AmazonGamesClient.client.getAchievementsClient() != this) {
			return new AGResponseHandle<UpdateProgressResponse>(new UpdateProgressResponse("client released"));
		}
		Achievement achievement = find(id);
		if (achievement == null) {
			return new AGResponseHandle<UpdateProgressResponse>(new UpdateProgressResponse("unknown achievement " + id));
		}
		achievement.progress = Math.max(achievement.progress, percentComplete);
		return new AGResponseHandle<UpdateProgressResponse>(new UpdateProgressResponse(null));
	}

	public void showAchievementsOverlay() {
		// Only sets a flag, where Amazon's client shows its achievements overlay.
		overlayShown = true;
	}
}
