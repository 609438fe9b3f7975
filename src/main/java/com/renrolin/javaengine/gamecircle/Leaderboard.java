/*
 * Wraps the leaderboards client of an AmazonGames instance. The submit method sends a score with
 * caller-supplied data and registers a completion callback, and showOverlay opens the leaderboards
 * overlay when a client exists.
 */
package com.renrolin.javaengine.gamecircle;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;

public class Leaderboard {

	private LeaderboardsClient lbClient = null;

	/*
	 * ----------------------------------------------------------------------------
	 * Constructor
	 * ----------------------------------------------------------------------------
	 */
	public Leaderboard(AmazonGames agsClient) {
		// Obtained once here. showOverlay skips its call when this is null.
		lbClient = agsClient.getLeaderboardsClient();
	}

	/*
	 * ----------------------------------------------------------------------------
	 * Public
	 * ----------------------------------------------------------------------------
	 */
	public void submit(final String leaderBoardId, final long scoreValue, final Object userData) {
		// The request is asynchronous, so submit returns before the result arrives. userData is
		// handed to the client call as given.
		final AGResponseHandle<SubmitScoreResponse> handle = 
			lbClient.submitScore(leaderBoardId, scoreValue, userData);

		handle.setCallback(new AGResponseCallback<SubmitScoreResponse>() {
		      @Override
		      public void onComplete(final SubmitScoreResponse result) {
		        result.isError();
		      }
		    });
    }

	public void showOverlay() {
		if (null != lbClient) {
            lbClient.showLeaderboardsOverlay();
        }
	}
	
}
