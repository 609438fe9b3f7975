/* STAND-IN for Amazon's achievements service (com.amazon.ags.api), which is not rebuilt: only what gamecircle/ calls. */
package com.amazon.ags.api.achievements;

import java.util.ArrayList;
import java.util.List;

public class GetAchievementsResponse {
	private final List<Achievement> mAchievements;

	GetAchievementsResponse(List<Achievement> achievements) {
		mAchievements = new ArrayList<Achievement>(achievements);
	}

	public List<Achievement> getAchievementsList() {
		return mAchievements;
	}
}
