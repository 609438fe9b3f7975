/* STAND-IN for Amazon's achievements service (com.amazon.ags.api), which is not rebuilt: only what gamecircle/ calls. */
package com.amazon.ags.api;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.profiles.ProfilesClient;

public interface AmazonGames {
	AchievementsClient getAchievementsClient();

	ProfilesClient getProfilesClient();

	void setPopUpLocation(PopUpLocation location);

	void initializeJni();
}
