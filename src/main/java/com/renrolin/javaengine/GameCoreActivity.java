/*
 * Starts the game. onCreate registers this activity with GameApplication and sets a GameView with
 * an OpenGL ES 2 context and a GLGame renderer as its content. It creates notification channels
 * where the platform has them and starts NotificationService. While the activity is resumed, it
 * listens to the engine's service task manager and turns results that name an "_event" into game
 * events.
 */
package com.renrolin.javaengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.elravo.tribez.notif.NotificationConstants;
import com.renrolin.javaengine.gamecircle.GameCircle;
import com.renrolin.javaengine.services.IServiceCallbackListener;

/**
 * The game's start: shows the engine's GameView, driven by a GLGame renderer, and hands the
 * results of the engine's service requests on as game events.
 */
public class GameCoreActivity extends Activity implements IServiceCallbackListener {

	private GLGame mGame;
	private GameView mGameView;
	private EngineServiceTaskManager mTaskManager;
	private GameCircle mGameCircle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameApplication app = GameApplication.getInstance();
		app.setApp(this);
		mTaskManager = new EngineServiceTaskManager(getApplication());
		mGameView = new GameView(this);
		// The version 2 context is requested before the renderer is set.
		mGameView.setEGLContextClientVersion(2);
		mGame = new GLGame();
		mGameView.setRenderer(mGame);
		app.gameView = mGameView;
		setContentView(mGameView);
		// Notification channels exist from API 26 (Android O); below that, the loop is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationHelper notificationHelper = new NotificationHelper(this);
			for (String channel : NotificationConstants.NotificationChannels) {
				notificationHelper.addChannel(channel);
				notificationHelper.setNotifyChannelColor(channel, NotificationConstants.getLEDColorForChannel(channel));
				notificationHelper.createNotificationChannel(channel, channel);
			}
		}
		startService(new Intent(this, NotificationService.class));
	}

	@Override
	public void onServiceCallback(int requestId, Intent requestIntent, int resultCode, Bundle resultData) {
		// Only results that carry an "_event" name become events; a missing "_params" bundle is
		// sent as an empty one.
		if (resultData != null && resultData.getString("_event") != null) {
			Bundle params = resultData.getBundle("_params");
			GameEventHandler.getInstance().postEvent(resultData.getString("_event"), params != null ? params : new Bundle());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops service callbacks while paused; onResume adds the listener again.
		mTaskManager.removeListener(this);
		mGameCircle.onPause();
		GameApplication.getInstance().setGameState(GameApplication.GLGameState.Paused);
		mGameView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGameView.onResume();
		mTaskManager.addListener(this);
		mTaskManager.onResume();
		// A new GameCircle is created on every resume; onPause and onDestroy act on the most
		// recent one.
		mGameCircle = new GameCircle(this);
	}

	@Override
	protected void onDestroy() {
		mGame.onDestroy();
		mGameCircle.onDestroy();
		super.onDestroy();
	}
}
