/*
 * Wraps the SponsorPay rewarded-video SDK behind AbstractFreeGold. It starts the SDK once a user
 * id exists, fetches an offer intent, launches that intent on demand and reports each outcome to
 * the award listener. Three flags coordinate the asynchronous flow: a request in flight, a show
 * waiting for an intent, and whether the delayed startup request still needs to fire. showAd
 * either launches the cached intent or marks a pending show and requests offers. Each SDK callback
 * clears the in-flight flag and, if a show is waiting, calls startEngagement, which opens the
 * activity or reports failure code 1.
 */
package com.renrolin.freegold;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.renrolin.billing.utils.Logger;
import com.renrolin.javaengine.util.ConnectionDetector;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;
import com.sponsorpay.publisher.mbe.SPBrandEngageClient;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;

public class SponsorPayImpl extends AbstractFreeGold  implements SPBrandEngageRequestListener {
	/**
	 * Milliseconds for postDelayed, so the startup request fires ten seconds after start unless
	 * requestOffers or onPause has cleared mIsStartOfferRequestNeeded first.
	 */
	private static int REQUEST_OFFERS_AFTER_START_TIME_OUT = 10000;
	private boolean mIsPendingVideo = false;
	private boolean mIsPendingRequest = false;
	private boolean mIsStarted	= false;
	/**
	 * Cleared by requestOffers and onPause and never set back to true here, so once false the
	 * delayed startup runnable does nothing.
	 */
	private boolean mIsStartOfferRequestNeeded = true;
	/**
	 * Cached offer intent, with null meaning none is ready. It is single use: cleared after
	 * launch, after a failure callback and after a currency delta.
	 */
	private Intent mIntent;

	
	public SponsorPayImpl(Activity context,
            FreeGoldConfiguration freeGoldConfiguration,
            AbstractFreeGold.OnAwardListener onAwardListener) {
		super(context, freeGoldConfiguration, onAwardListener);
		init();
	}

	/**
	 * Does nothing without a user id. A RuntimeException from start is only logged and leaves
	 * mIsStarted false, so the callers that retry (onResume, startEngagement, setUserId) can try
	 * again; each successful call posts another delayed request.
	 */
	public void init() {
		if (mUserId != null){
	        try {
				Logger.i("AbstractFreeGold", "SPONSORPAY START userId: " + mUserId);
	            SponsorPay.start(mFreeGoldConfiguration.appKey, mUserId, mFreeGoldConfiguration.secretKey, mContext);
				SPBrandEngageClient.INSTANCE.setShowRewardsNotification(false); // We dont want to have a notification queued in the system tray
				mIsStarted = true;
				
				// Request offers after a delay unless something requested them earlier
		        Handler handler = new Handler();
		        handler.postDelayed(new Runnable() {
		        	@Override
		            public void run() {
		        		if(mIsStartOfferRequestNeeded)
		        			requestOffers();
		        	}
		        }, REQUEST_OFFERS_AFTER_START_TIME_OUT);
	        } catch(RuntimeException ex) {
	            Log.d("AbstractFreeGold", String.valueOf(ex.getLocalizedMessage()));
	        }
		}
	}
	
	@Override
	public void removePending(boolean isSucceed) {
		// Not needed
	}

	public void requestOffers() {
		// Cleared before the started check, so even an early return cancels the delayed startup
		// request.
		mIsStartOfferRequestNeeded = false;
		Logger.d("AbstractFreeGold", "mIsStartOfferRequestNeeded set false");
		
		Logger.d("AbstractFreeGold", "requestOffers start");
		if (!mIsStarted) {
			Logger.d("AbstractFreeGold", "requestOffers not started");
			return;
		}	
		Logger.d("AbstractFreeGold", "requestOffers mIsPendingRequest: " + mIsPendingRequest);
		// Only one intent request runs at a time; a waiting show is served by whichever callback
		// answers it.
		if (mIsPendingRequest) {
			Logger.d("AbstractFreeGold", "requestOffers Pending Request");
		} else {
			if (ConnectionDetector.checkConnectingToInternet(mContext)) {
				Logger.d("AbstractFreeGold", "requestOffers internet connected");
				SponsorPayPublisher.displayNotificationForSuccessfullCoinRequest(false);
			
				// Request an intent that can be used to open Brand Engage
				boolean result = SponsorPayPublisher.getIntentForMBEActivity(mContext, this, mVCSListener);
				Logger.d("AbstractFreeGold", "requestOffers getIntentForMBEActivity result: " + (result? "true": "false"));
				// The returned value becomes the in-flight flag, which the three
				// SPBrandEngageRequestListener callbacks clear.
				mIsPendingRequest = result;
			}
			// When no request was started, a waiting show gets its failure now.
			if (!mIsPendingRequest && mIsPendingVideo) {
				startEngagement();
			}
		}
	}

	@Override
	public void showAd() {		
		Logger.d("AbstractFreeGold", "showAd start");
		if (!mIsStarted) {
			Logger.d("AbstractFreeGold", "showAd not started");
			return;
		}	
		Logger.i("AbstractFreeGold", "showAD mIntent " + mIntent);
		// With no intent, the show is marked pending so the request's callback either launches it
		// or fails it.
		if (mIntent == null) {
			Logger.d("AbstractFreeGold", "showAd mIntent == null");
			mIsPendingVideo = true;
			requestOffers();
		} else {
			Logger.d("AbstractFreeGold", "showAd mIntent not null");
			startEngagement();
		}
	}



	@Override
	public void onSPBrandEngageOffersAvailable(Intent SPBrandEngageActivity) {
		mIsPendingRequest = false;
		Logger.d("AbstractFreeGold", "onSPBrandEngageOffersAvailable - intent available: " + SPBrandEngageActivity);
		Logger.d("AbstractFreeGold", "onSPBrandEngageOffersAvailable - intent available: " + (SPBrandEngageActivity == null ? "null" : "not null"));
		
		// This may be null; startEngagement then reports failure instead of launching.
		mIntent = SPBrandEngageActivity;
		if (mIsPendingVideo) {
			Logger.d("AbstractFreeGold", "onSPBrandEngageOffersAvailable pending video start Engagement");
			startEngagement();
		}
	}

	@Override
	public void onSPBrandEngageOffersNotAvailable() {
		mIsPendingRequest = false;
		Logger.d("AbstractFreeGold", "onSPBrandEngageOffersNotAvailable - no offers for the moment");
		mIntent = null;
		if (mIsPendingVideo) {
			Logger.d("AbstractFreeGold", "onSPBrandEngageOffersNotAvailable pending video start Engagement");
			startEngagement();
		}
	}

	@Override
	public void onSPBrandEngageError(String errorMessage) {
		mIsPendingRequest = false;
		Logger.d("AbstractFreeGold", "onSPBrandEngageError - an error occurred:\n" + errorMessage);
		mIntent = null;
		if (mIsPendingVideo) {
			Logger.d("AbstractFreeGold", "onSPBrandEngageError pending video start Engagement");
			startEngagement();
		}
	}
	
	// Receives the Virtual Currency deltas from the VCS and reports them to the award listener
	private SPCurrencyServerListener mVCSListener = new SPCurrencyServerListener() {

		@Override
		public void onSPCurrencyServerError(SPCurrencyServerErrorResponse error) {
			// An error occurred making the VCS request
			Logger.e("AbstractFreeGold", "onSPCurrencyServerError VCS error received - " + error.getErrorMessage());
			// Code 1 with zero coins signals failure to the listener.
			mOnAwardListener.onShowCompleted(SponsorPayImpl.this, 1, error.getErrorMessage(),  0);
		}

		@Override
		public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccessfulResponse response) {
			// The SponsorPay server has reported the new coins gained by the user
			Logger.d("AbstractFreeGold", "onSPCurrencyDeltaReceived");
			mIntent = null;
			// A null response counts as zero coins. The intent is dropped because its offer was
			// consumed, and a fresh one is requested.
			mOnAwardListener.onShowCompleted(SponsorPayImpl.this, 0, "",  response != null ? (int) response.getDeltaOfCoins() : 0);
			requestOffers(); //New offer
		}
	};
	
	@Override
	public void restoreNotGrantedAwards() {
		Logger.d("AbstractFreeGold", "restoreNotGrantedAwards");
	}

	public void startEngagement() {
		Logger.d("AbstractFreeGold", "startEngagement");
		// When not started, this retries init and returns without notifying the listener, leaving
		// mIsPendingVideo set.
		if (!mIsStarted) {
			Logger.d("AbstractFreeGold", "startEngagement not started");
			init();
			return;
		}	
		// Cleared before deciding, so later callbacks do not relaunch or fail this show a second
		// time.
		mIsPendingVideo = false;
		Logger.d("AbstractFreeGold", "startEngagement mIntent: " + mIntent);
		Logger.d("AbstractFreeGold", "startEngagement canStartEngagement: " + SPBrandEngageClient.INSTANCE.canStartEngagement());
		if (mIntent != null && SPBrandEngageClient.INSTANCE.canStartEngagement()) {
			mContext.startActivity(mIntent);
			mIntent = null;
		} else {
			Logger.d("AbstractFreeGold", "startEngagement onShowCompleted error");
			mOnAwardListener.onShowCompleted(this, 1, "error",  0);
		}
	}

	@Override
	public void onPause() {
		Logger.d("AbstractFreeGold", "onPause");
		// Pausing before the delayed request fires cancels it; onResume then requests offers
		// directly.
		if (mIsStarted) {
			Logger.d("AbstractFreeGold", "mIsStartOfferRequestNeeded set false");
			mIsStartOfferRequestNeeded = false;
		}
	}

	@Override
	public void onResume() {
		Logger.d("AbstractFreeGold", "onResume");
		if (!mIsStarted) {
			Logger.d("AbstractFreeGold", "onResume not started");
			init();
		} else {
			Logger.d("AbstractFreeGold", "onResume start request offers");
			requestOffers();
		}
	}

	@Override
	public void onDestroy() {
		Logger.d("AbstractFreeGold", "onDestroy");
	}

	@Override
	public boolean isHaveOffer() {
		// Reports whether the SDK started, not whether an intent is cached.
		return mIsStarted;
	}
	
	@Override
	public void setUserId(String userId) {
		super.setUserId(userId);
		Logger.d("AbstractFreeGold", "setUserId userId" + userId);
		// Reruns init with the new id, which calls start again and posts another delayed request
		// even if already started.
		init();
	}
}
