package com.renrolin.javaengine;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game's start: shows the engine's GameView, driven by a GLGame renderer.
 */
public class GameCoreActivity extends Activity {

	private GLGame mGame;
	private GameView mGameView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameApplication app = GameApplication.getInstance();
		app.setApp(this);
		mGameView = new GameView(this);
		mGameView.setEGLContextClientVersion(2);
		mGame = new GLGame();
		mGameView.setRenderer(mGame);
		app.gameView = mGameView;
		setContentView(mGameView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		GameApplication.getInstance().setGameState(GameApplication.GLGameState.Paused);
		mGameView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGameView.onResume();
	}

	@Override
	protected void onDestroy() {
		mGame.onDestroy();
		super.onDestroy();
	}
}
