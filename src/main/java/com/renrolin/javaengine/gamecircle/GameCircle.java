/*
 * Starts the games client with the achievements feature on construction. When the service-ready
 * callback fires, it sets the popup location, initializes JNI, requests the player profile, builds
 * the Achievement wrapper and, if online, scans all achievements for one whose id ends in
 * "azcoin". Most state is static so the static entry points can be used anywhere:
 * submitAchievement hands progress to a background task, enableAmazonCoinAxeAchievement arms the
 * coin achievement and shows a dialog, and increaseAmazonCoinAxeAchieveCount counts up to a
 * maximum stored in shared preferences. Increases are ignored until enabling succeeds, which in
 * turn needs the scan to have found the coin achievement.
 */
package com.renrolin.javaengine.gamecircle;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.GetAchievementsResponse;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.profiles.RequestPlayerProfileResponse;
import com.renrolin.javaengine.GameApplication;
import com.renrolin.javaengine.util.ConnectionDetector;

import java.util.EnumSet;
import java.util.List;

public class GameCircle {

	private static final String TAG = "GameCircle";
	/**
	 * Number of increments before full progress is submitted. For example, the call that moves the
	 * stored count from 14 to 15 triggers the submission.
	 */
	private static final int AMAZON_ACHIVEMENT_MAX_COUNT = 15;
	/**
	 * Preference file name. Counts are stored inside it keyed by achievement id.
	 */
	private static final String PREFS_ACHIVEMENT = "tribez_achivement_prefs";
	/**
	 * Static, but assigned only in the constructor.
	 */
	private static SharedPreferences mAchivementPrefs;

	/**
	 * Set only by enableAmazonCoinAxeAchievement and reset by the constructor. While it is false,
	 * increase calls only log.
	 */
	private static boolean mIsEnabledAmazonCoinAchivement = false;
	/**
	 * Filled by the profile callback and cleared when the profile response is missing. It is read
	 * by isUserEnabled.
	 */
	private static String mUserAlias = null;
	private static String mPlayerId = null;
	private EnumSet<AmazonGamesFeature> agsGameFeatures = EnumSet.of(AmazonGamesFeature.Achievements);
	private AmazonGames agsGameClient;
	private Activity mContext;
	/**
	 * Declared volatile so that a write from the service-ready callback is visible to threads
	 * calling submitAchievement.
	 */
	private static volatile Achievement achievement;
	/**
	 * Null until the achievements scan finds an id ending in "azcoin".
	 */
	private static com.amazon.ags.api.achievements.Achievement mCoinAchivement = null;
	
	/*
	 * AmazonGamesCallback
	 */
	private AmazonGamesCallback agsGameCallback = new AmazonGamesCallback() {
        
        /**
         * Called when the service is ready for the client to make requests.
         */
        @Override
        public void onServiceReady(AmazonGamesClient agsClient) {
            // The client is only delivered here. Until this runs, achievement stays null and
            // submitAchievement does nothing.
            agsGameClient = agsClient;
            if (null != agsGameClient) {
            	agsGameClient.setPopUpLocation(PopUpLocation.BOTTOM_CENTER);
            	
    	   	    agsGameClient.initializeJni();
    	   	    
    	        Log.e(TAG, "GameCircle initialized");
    	        
    	      //get current user info
				try {
					// The profile request is asynchronous. Any exception while setting it up is
					// printed and ignored, so the remaining setup still runs.
					AGResponseHandle<RequestPlayerProfileResponse> responsePlayer = 
							agsGameClient.getProfilesClient().getLocalPlayerProfile();
			        responsePlayer.setCallback(new AGResponseCallback<RequestPlayerProfileResponse>() {
			            @Override
			            public void onComplete(RequestPlayerProfileResponse result) {
			            	Log.e(TAG, "GameCircle Request Player Profile complete");
			            	
			            	if (result != null && result.getPlayer() != null) {
			            		mUserAlias = result.getPlayer().getAlias();
			            		mPlayerId = result.getPlayer().getPlayerId();
			            		Log.e(TAG, "GameCircle Player Alias: " + mUserAlias);
			            		Log.e(TAG, "GameCircle Player Id: " + mPlayerId);
			            	} else {
			            		Log.e(TAG, "GameCircle Request Player Profile response is null");
			            		mUserAlias = null;
			            		mPlayerId = null;
			            	}
			            }
			        });
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Created before the connectivity check, so submissions work even when the
				// achievement list is never fetched.
				achievement = new Achievement(agsGameClient);
				
  	   	        // With no connection the list is not requested. mCoinAchivement then stays null,
  	   	        // and the coin achievement cannot be enabled for this instance.
  	   	        if (mContext != null && ConnectionDetector.isConnectingToInternet(mContext)) {
					Log.e(TAG, "GameCircle request Achievements");
					
					AGResponseHandle<GetAchievementsResponse> response = agsGameClient
			        		.getAchievementsClient().getAchievements();
					response.setCallback(new AGResponseCallback<GetAchievementsResponse>() {

						@Override
						public void onComplete(GetAchievementsResponse achievementsResponse) {
							Log.e(TAG, "GameCircle request Achievements completed");
		                    List<com.amazon.ags.api.achievements.Achievement> achievements = achievementsResponse.getAchievementsList();
		                    if (achievements == null) {
		                    	Log.e(TAG, "GameCircle AchievementsList is null");
		                    	return;
		                    }

		                    // This loop variable hides the static achievement field of the same
		                    // name inside the loop.
		                    for (com.amazon.ags.api.achievements.Achievement achievement : achievements) {
		                    	Log.e(TAG, "GameCircle Achievement: id = " + achievement.getId() 
		                    			+ " , title = " + achievement.getTitle() 
		                    			+ " , description = " + achievement.getDescription());
		                    	// String.matches must match the whole id, so "(.*)azcoin" selects
		                    	// ids ending in "azcoin". If several match, the last one in the
		                    	// list is kept.
		                    	if (achievement.getId().matches("(.*)azcoin")) {
		                    		Log.e(TAG, "GameCircle mCoinAchivement not NULL");
		                    		mCoinAchivement = achievement;
		                    	}
		                    }
						}
					});
  	   	        }
            }
        }

        /**
         * Called when the service is not ready for the client to make requests;
         * logs the reason.
         */
        @Override
        public void onServiceNotReady(AmazonGamesStatus reason) {
        	// Each known reason is only logged, and any other status falls to default without a
        	// log.
        	switch (reason) {
        	
    		case CANNOT_AUTHORIZE:
        		Log.e(TAG, "CANNOT_AUTHORIZE - The service could not authorize the client. This should only occur if the network is not available the first time the game attempts to connect.");
        		break;
        		
        	case CANNOT_BIND:
        		Log.e(TAG, "CANNOT_BIND - The service could not authorize the client. This should only ooccur if the network is not available the first time the game attempts to connect.");
        		break;
        		
        	case NOT_AUTHENTICATED:
        		Log.e(TAG, "NOT_AUTHENTICATED - The device is not registered with an account.");
        		break;

        	case NOT_AUTHORIZED:
        		Log.e(TAG, "NOT_AUTHORIZED - The game in not authorized to use the service. Check your package name and signature registered in the Developer's Portal.");
        		break;
        		
        	case SERVICE_NOT_OPTED_IN:
        		Log.e(TAG, "SERVICE_NOT_OPTED_IN - The device is not opted-in to use the service.");
        		break;

        	default:
        		break;
        	}
        }
    }; 
		
	/*
	 * ----------------------------------------------------------------------------
	 * Constructor
	 * ----------------------------------------------------------------------------
	 */
	public GameCircle(Activity context) {
		mContext = context;
		// Resets the static state on each construction, so values from an earlier instance are not
		// reused.
		mCoinAchivement = null;
		mUserAlias = null;
		achievement = null;
		mIsEnabledAmazonCoinAchivement = false;
		mAchivementPrefs = mContext.getSharedPreferences(PREFS_ACHIVEMENT, Context.MODE_PRIVATE);

		// Readiness is reported later through agsGameCallback, not before this constructor
		// returns.
		AmazonGamesClient.initialize(mContext, agsGameCallback, agsGameFeatures);
	}
	
	private static boolean isUserEnabled() {
		// A null or empty alias, or the exact alias "Hidden", counts as no usable player.
		return !TextUtils.isEmpty(mUserAlias) && !mUserAlias.equals("Hidden");
	}
	
	/*
	 * ----------------------------------------------------------------------------
	 * Public
	 * ----------------------------------------------------------------------------
	 */
	public void onPause() {
		AmazonGamesClient.release();
	}

	public void onDestroy() {
		AmazonGamesClient.shutdown();
	}
	
	/**
	 * Runs the submit through an AsyncTask and does nothing if the wrapper has not been built yet.
	 * Exceptions from starting the task are printed and swallowed.
	 */
	public static void submitAchievement(final String achievementId, final float scoreValue, boolean isShow) {
		if (null != achievement) {
			try {
				new PublishAchievementTask(achievement, achievementId, scoreValue).execute();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void increaseAmazonCoinAxeAchieveCount() {
		// The checks run in order, and only the first failing one is logged. The count changes
		// only when all of them pass.
		if (!mIsEnabledAmazonCoinAchivement) {
    		Log.e(TAG, "GameCircle Achivement is not enabled");
    	} else if (mCoinAchivement == null) {
    		Log.e(TAG, "GameCircle Achivement is not found");
    	} else if (mCoinAchivement.isUnlocked()) {
    		Log.e(TAG, "GameCircle Achivement is unlocked");
    	} else if (mCoinAchivement.isHidden()) {
    		Log.e(TAG, "GameCircle Achivement is hidden");
    	} else if (!isUserEnabled()){
    		Log.e(TAG, "GameCircle User is not available");
    	} else {
    		Log.e(TAG, "GameCircle Achivement increase");
    		// The count persists across sessions, stored under the achievement id and starting at
    		// 0 when absent.
    		int currentAchivCount = mAchivementPrefs.getInt(mCoinAchivement.getId(), 0);
    		
    		// At the maximum the count stops changing, so full progress is submitted once. For
    		// example, stored 14 becomes 15 and submits, and later calls see 15 and skip.
    		if (currentAchivCount < AMAZON_ACHIVEMENT_MAX_COUNT) {
        		currentAchivCount++;
        		SharedPreferences.Editor edit = mAchivementPrefs.edit();
        		edit.putInt(mCoinAchivement.getId(), currentAchivCount);
        		// commit writes synchronously, so the new count is saved before any submission.
        		edit.commit();
        		
        		// Submit 100% progress when user reach max value
        		if (currentAchivCount == AMAZON_ACHIVEMENT_MAX_COUNT) {
        			Log.e(TAG, "GameCircle Achivement submit");
        			// Sends 100 as the progress value once the count hits the maximum.
        			submitAchievement(mCoinAchivement.getId(), 100.0f, true);
        		}
        	}
    	}
	}
	
	public static void enableAmazonCoinAxeAchievement() {
		
		Log.e(TAG, "GameCircle call enable Amazon Coin Axe Achievement");
		
		// Returns early if already enabled, if no coin achievement was found, or if it is
		// unlocked. So the dialog appears at most once per constructed instance.
		if (mIsEnabledAmazonCoinAchivement) {
			return;
		}
		
		if (mCoinAchivement == null) {
			return;
		}
		
		if (mCoinAchivement.isUnlocked()) {
			return;
		}
		
		mIsEnabledAmazonCoinAchivement = true;
		Log.e(TAG, "GameCircle Achievement enabled");
		
		// If no app activity is available, the flag is still set but no dialog is shown.
		if (GameApplication.getInstance().getApp() != null) {
			
			// The texts are read on the calling thread. The dialog is built and shown on the UI
			// thread, which Android requires for creating and showing dialogs.
			final String achievement_desc = mCoinAchivement.getDescription();
			final String achievement_title = mCoinAchivement.getTitle();
			
			GameApplication.getInstance().getApp().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AchivementDialog dlg = new AchivementDialog(GameApplication.getInstance().getApp(), achievement_title, achievement_desc);
					dlg.show();
				}});
			
		}
	}
	
	
	/*
	 * ----------------------------------------------------------------------------
	 * Own classes("Private")
	 * ----------------------------------------------------------------------------
	 */
	private static class PublishAchievementTask extends AsyncTask<Void, Void, Void> {
		private Achievement achievement;
		private String achievementId;
		private float scoreValue;

		public PublishAchievementTask(Achievement achievement,
				String achievementId, float scoreValue) {
			super();
			this.achievement = achievement;
			this.achievementId = achievementId;
			this.scoreValue = scoreValue;
		}

		@Override
		protected Void doInBackground(Void... unused) {
			if (achievement != null) {
				achievement.submit(achievementId, scoreValue, true);
			}
			return null;
		}
	}

}
