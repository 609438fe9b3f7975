package com.elravo.giads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

//Interface for common ads operations
public interface AdsDisplayer {
	/**
	 * Bidder that supplied this ad.
	 */
	AdsBidder GetBidder();
	//Returns id of the ad
	String GetAdID();
	//Check if video is prepared and can be shown
	boolean IsVideoPrepared();
	//Check if the request is timed out
	boolean IsOutofTime();
	//Show the video if it is prepared for video playback
	void ShowVideo(GIAds giads, Activity activity, AdsDisplayListener showListener);
	//Request video for playback
	void RequestVideo(Context context, AdsRequest request);

	//Result handling in the activity
	void OnActivityResult(int requestCode, int resultCode, Intent data);
	/**
	 * Slot this ad belongs to; a bidder gets its slot when AdsSlot.AddBidder is called.
	 */
	AdsSlot GetSlot();
}
