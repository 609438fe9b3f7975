/*
 * Wraps the legacy Facebook SDK client to log a user in and expose the resulting access token.
 * authorize creates the client lazily and drops calls made within two seconds of the last accepted
 * one. It then maps the SDK's four dialog outcomes onto the callback's success or error. The
 * hosting activity must forward its results through onActivityResult so the SDK can finish the
 * login flow.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FacebookProvider2 implements FacebookProvider {

	/**
	 * Created on the first authorize call; until then onActivityResult does nothing and
	 * getAccessToken returns null.
	 */
	private volatile Facebook facebook;
	private final Logger logger = Logger.getLogger("FacebookProvider3");
	private long lastConnectTime = 0;
	
	@Override
	public void authorize(final Activity activity, final List<String> permissions, final FacebookCallback callback) {
		if (facebook == null) {
			facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		}
		// Ignore repeated requests within 2 seconds
		if (System.currentTimeMillis() - lastConnectTime >= 2000) {
			// Example: with calls at 0 ms and 1500 ms, the second is ignored; a call at 2000 ms
			// proceeds and resets the window.
			lastConnectTime = System.currentTimeMillis(); 
			Facebook.DialogListener listener = new Facebook.DialogListener() {
				@Override
				public void onError(DialogError e) {
					// Cancel, dialog errors and Facebook errors all report through onError, so
					// callers cannot tell them apart.
					callback.onError();
				}
	
				@Override
				public void onComplete(Bundle values) {
					callback.onSuccess();
				}
	
				@Override
				public void onCancel() {
					callback.onError();
				}
	
				@Override
				public void onFacebookError(FacebookError e) {
					callback.onError();
				}
				
			};
			final String[] perms = new String[permissions.size()];
			for (int i = 0; i < permissions.size(); ++ i) {
				perms[i] = permissions.get(i);
			}
			try {
				final int launchMode = activity.getPackageManager()
					.getActivityInfo(activity.getComponentName(), 0).launchMode;
	
				// A single-instance activity does not get results back from activities it starts.
				// For that launch mode the SDK is given activity code -1 instead of the default
				// overload.
				if (launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
					facebook.authorize(activity, perms, -1, listener);
				} else {
					facebook.authorize(activity, perms, listener);
				}
			} catch (PackageManager.NameNotFoundException e) {
				// If the launch mode cannot be read, the error is logged and login still proceeds
				// with the default overload.
				logger.log(Level.SEVERE, "Could not extract activity launch mode", e);
				facebook.authorize(activity, perms, listener);
			}
		}
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (facebook != null) {
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	@Override
	public String getAccessToken() {
		return (facebook == null) ? null : facebook.getAccessToken();
	}

}
