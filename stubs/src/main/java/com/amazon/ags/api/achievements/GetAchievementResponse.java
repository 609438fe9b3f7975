/* STAND-IN for Amazon's achievements service (com.amazon.ags.api), which is not rebuilt: only what gamecircle/ calls. */
package com.amazon.ags.api.achievements;

public class GetAchievementResponse {
	private final Achievement mAchievement;

	GetAchievementResponse(Achievement achievement) {
		mAchievement = achievement;
	}

	public Achievement getAchievement() {
		return mAchievement;
	}
}
