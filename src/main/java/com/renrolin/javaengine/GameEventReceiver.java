/*
 * Responds to the game-event broadcast by processing queued events once the game is running. If
 * the game is paused, resuming or only initialized, the same intent is rebroadcast after one
 * second. It keeps re-entering onReceive this way until the state becomes Running. In any other
 * state the broadcast is dropped.
 */
package com.renrolin.javaengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class GameEventReceiver extends BroadcastReceiver {
	public static final String BROADCAST_GAME_EVENT_ACTION = "com.renrolin.javaengine.gameevent";
	
	private static final long RESEND_DELAY = 1000;
	/**
	 * Bound to the looper of the thread that constructs the receiver, which is where the delayed
	 * rebroadcast runs.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if(intent != null) {
			final String actionName = intent.getAction();
			if (actionName != null && actionName.equals(BROADCAST_GAME_EVENT_ACTION)) {
				GameApplication.GLGameState state = GameApplication.getInstance().getGameState();
				try {
					if(state == GameApplication.GLGameState.Running) {
						GameEventHandler.getInstance().processEvents();	
					}
					else if(state == GameApplication.GLGameState.Paused || state == GameApplication.GLGameState.Resume
							|| state == GameApplication.GLGameState.Initialized) {
						// Game is not ready yet: resend the event later
						try {
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									context.sendBroadcast(intent);
								}
							}, RESEND_DELAY);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					// Exceptions from event processing are printed and swallowed rather than
					// propagated out of onReceive.
					e.printStackTrace();
				}
			}
		}
	}
}
