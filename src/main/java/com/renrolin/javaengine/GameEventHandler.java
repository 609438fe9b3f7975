/*
 * Holds a thread-safe queue of game events. postEvent adds the event, then sends a broadcast to
 * GameEventReceiver. processEvents hands the queued events to GameView.OnGameEvent in the order
 * they were posted, so events can be posted from any thread. Because one processEvents call drains
 * every queued event, a later broadcast may find the queue already empty.
 */
package com.renrolin.javaengine;

import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queues game events and wakes GameEventReceiver, which hands them to the engine once the game
 * runs.
 */
public class GameEventHandler {

	private static final GameEventHandler instance = new GameEventHandler();

	private static class GameEvent {
		final String name;
		final Bundle params;

		GameEvent(String name, Bundle params) {
			this.name = name;
			this.params = params;
		}
	}

	private final ConcurrentLinkedQueue<GameEvent> mEvents = new ConcurrentLinkedQueue<GameEvent>();

	public static GameEventHandler getInstance() {
		return instance;
	}

	public void postEvent(String name) {
		postEvent(name, new Bundle());
	}

	public void postEvent(String name, EventUserData data) {
		Bundle params = new Bundle();
		// Each entry of data.Params is copied into the bundle as a string.
		for (String key : data.Params.keySet()) {
			params.putString(key, data.Params.getAsString(key));
		}
		postEvent(name, params);
	}

	public void postEvent(String name, Bundle params) {
		// The event is queued before the broadcast is sent, so the receiver's processEvents can
		// already find it.
		mEvents.add(new GameEvent(name, params));
		GameApplication app = GameApplication.getInstance();
		Intent intent = new Intent(app, GameEventReceiver.class);
		intent.setAction(GameEventReceiver.BROADCAST_GAME_EVENT_ACTION);
		app.sendBroadcast(intent);
	}

	/**
	 * Hands every queued event, in order, to the engine.
	 */
	public void processEvents() {
		GameEvent event;
		// Stops at the first empty poll; events posted during the loop are handed on too.
		while ((event = mEvents.poll()) != null) {
			GameView.OnGameEvent(event.name, event.params);
		}
	}
}
