/*
 * Wraps the achievements client taken from an AmazonGames instance. The update method first looks
 * up the achievement asynchronously and, once the lookup returns a non-null achievement, calls
 * submit to push the progress. The submit method sends a progress update only when isShow is true
 * and logs error responses. The showOverlay method opens the achievements overlay, and each of
 * these methods does nothing when the client is null.
 */
package com.renrolin.javaengine.gamecircle;

import android.util.Log;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.GetAchievementResponse;
import com.amazon.ags.api.achievements.UpdateProgressResponse;

public class Achievement {

	/**
	 * Taken once in the constructor. It stays null if the games client returned none, and each
	 * public method checks it before use.
	 */
	private AchievementsClient acClient = null;
	
	/*
	 * ----------------------------------------------------------------------------
	 * Constructor
	 * ----------------------------------------------------------------------------
	 */
	public Achievement(final AmazonGames agsClient) {
		this.acClient = agsClient.getAchievementsClient();
	}

	/*
	 * ----------------------------------------------------------------------------
	 * Public
	 * ----------------------------------------------------------------------------
	 */
	public void update(final String achievementId, final float scoreValue) {
		if (null != acClient) {
            // The score is passed as the second argument of the lookup. The response arrives later
            // through the callback, so update returns before anything is submitted.
            final AGResponseHandle<GetAchievementResponse> handle =
                    acClient.getAchievement(achievementId, scoreValue);
            handle.setCallback(new AGResponseCallback<GetAchievementResponse>() {

                @Override
                public void onComplete(GetAchievementResponse result) {
                                        
                    if (null == result) {
                        return;
                    }

                    // Exceptions from reading the response or from submit are printed and
                    // swallowed, so they never reach the caller of update.
                    try {
                        
                        com.amazon.ags.api.achievements.Achievement achievement = result.getAchievement();
                        if (null == achievement) {
                            return;
                        }
                        
                        // Progress is only sent after the lookup returns an achievement. A null
                        // response or a null achievement returns early with nothing sent.
                        submit(achievementId, scoreValue, true);

                    } catch (Exception ex) {
                        
                        ex.printStackTrace();
                        
                    }
                }});
        }
	}
	
	public void submit(final String achievementId, final float scoreValue, boolean isShow) {
		// With isShow false no request is made at all.
		if (null != acClient && isShow) {
            final AGResponseHandle<UpdateProgressResponse> handle = acClient
                    .updateProgress(achievementId, scoreValue, isShow);
            
            handle.setCallback(new AGResponseCallback<UpdateProgressResponse>() {

                @Override
                public void onComplete(UpdateProgressResponse result) {
                    // An error response is only logged. There is no retry and nothing is reported
                    // back to the caller.
                    if (result.isError()) {
                    	Log.e("Achievement", "updateProgress error - " + result.toString());
                    }
                }});
        }
	}

	public void showOverlay() {
		if (null != acClient) {
            acClient.showAchievementsOverlay();
        }
	}

}
