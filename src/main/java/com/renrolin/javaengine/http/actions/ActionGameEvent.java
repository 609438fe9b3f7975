/*
 * Passes a named game event, with its parameter bundle when that bundle is non-empty, to the
 * result receiver. Delivery waits until the application reports the Running state, polling every
 * 100 ms on the handling thread.
 */
package com.renrolin.javaengine.http.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.renrolin.javaengine.GameApplication;
import com.renrolin.javaengine.services.BaseIntentHandler;

public class ActionGameEvent extends BaseIntentHandler {
	public static final String	EXTRA_NAME		= "_event";
	public static final String	EXTRA_PARAMS	= "_params";

	public ActionGameEvent() {
	}

	@Override
	public void doExecute(Intent intent, Context context, ResultReceiver receiver) {
		Bundle bundle = new Bundle();
		String eventName = intent.getStringExtra(EXTRA_NAME);
		Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
		bundle.putString(EXTRA_NAME, eventName);
		// A missing or empty params bundle is left out, so the receiver finds no EXTRA_PARAMS key.
		if (params != null && params.size() > 0) {
			bundle.putBundle(EXTRA_PARAMS, params);
		}
		// Wait until the game is running before delivering the event
		while (GameApplication.getInstance().getGameState() != GameApplication.GLGameState.Running) {
			try {
				// There is no timeout: if the game never reaches Running, this thread stays in the
				// loop until it is interrupted.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// An interrupt ends the wait, and the event is not delivered.
				Thread.currentThread().interrupt();
				return;
			}
		}
		// This is reached only after the Running state has been observed.
		sendUpdate(RESULT_SUCCESS, bundle);
	}
}
