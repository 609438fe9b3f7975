/* STAND-IN for Amazon's achievements service (com.amazon.ags.api), which is not rebuilt: only what gamecircle/ calls. */
package com.amazon.ags.api.profiles;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;

public class ProfilesClient {
	public AGResponseHandle<RequestPlayerProfileResponse> getLocalPlayerProfile() {
		return new AGResponseHandle<RequestPlayerProfileResponse>(new RequestPlayerProfileResponse(AmazonGamesClient.player));
	}
}
