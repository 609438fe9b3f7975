/*
 * The game's Application object. It records itself in a static field when the system constructs
 * it, so other classes reach it through getInstance. It holds state that other classes write and
 * read: the running Activity, its GameView, the game state, and the measured sizes, offsets and
 * scales.
 */
package com.renrolin.javaengine;

import android.app.Activity;
import android.app.Application;

import java.util.Locale;

/**
 * The game's Application: holds the running Activity, its GameView, the game state and the sizes
 * and scales that GLGame measures for the engine.
 */
public class GameApplication extends Application {

	/**
	 * The states that GameCoreActivity and the engine set; GameCoreActivity sets Paused in
	 * onPause.
	 */
	public enum GLGameState {
		Initialized,
		Running,
		Paused,
		Resume
	}

	/**
	 * Null until the system constructs the Application; volatile, so other threads see the
	 * instance once it is set.
	 */
	private static volatile GameApplication instance;

	public boolean IsWindowAllowMode = false;
	public boolean useImmersiveMode = false;
	public GameView gameView;

	private Activity mApp;
	/**
	 * Volatile, because the state is set on the UI thread and may be read from other threads.
	 */
	private volatile GLGameState mGameState = GLGameState.Initialized;
	private int mWidth;
	private int mHeight;
	private float mOffsetX;
	private float mOffsetY;
	private float mScaleX;
	private float mScaleY;

	public GameApplication() {
		instance = this;
	}

	public static GameApplication getInstance() {
		return instance;
	}

	public Activity getApp() {
		return mApp;
	}

	public void setApp(Activity app) {
		mApp = app;
	}

	public GLGameState getGameState() {
		return mGameState;
	}

	public void setGameState(GLGameState state) {
		mGameState = state;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	public void setOffsetX(float offsetX) {
		mOffsetX = offsetX;
	}

	public void setOffsetY(float offsetY) {
		mOffsetY = offsetY;
	}

	public float getScaleX() {
		return mScaleX;
	}

	public void setScaleX(float scaleX) {
		mScaleX = scaleX;
	}

	public float getScaleY() {
		return mScaleY;
	}

	public void setScaleY(float scaleY) {
		mScaleY = scaleY;
	}

	/**
	 * Returns only the language code of the default locale, for example "en" for en_US.
	 */
	public String getLocale() {
		return Locale.getDefault().getLanguage();
	}
}
