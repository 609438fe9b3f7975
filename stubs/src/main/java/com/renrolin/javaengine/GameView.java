package com.renrolin.javaengine;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the native game engine's view. The real GameView hands these static calls to the
 * native engine; this plain stand-in only keeps the state that the calls imply (initialised, sizes,
 * steps, exiting, the events received) so that the Java layer runs without it.
 */
public class GameView extends GLSurfaceView {

	public static volatile boolean initialized;
	public static volatile boolean exiting;
	public static volatile int appWidth;
	public static volatile int appHeight;
	public static volatile int dpi;
	public static volatile boolean resetSize;
	public static volatile String locale;
	public static volatile boolean gles20;
	public static volatile int steps;
	public static volatile int graphicsInits;
	public static volatile int uninitializations;
	/** Game events handed to the engine, as name and parameters, in order. */
	public static final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());

	public GameView(Context context) {
		super(context);
	}

	public static void Initialize(int width, int height, String loc, boolean useGles20) {
		initialized = true;
		exiting = false;
		appWidth = width;
		appHeight = height;
		locale = loc;
		gles20 = useGles20;
		steps = 0;
	}

	public static void InitGraphics() {
		graphicsInits++;
	}

	public static void AppResize(int width, int height, int newDpi, boolean reset) {
		appWidth = width;
		appHeight = height;
		dpi = newDpi;
		resetSize = reset;
	}

	public static void Step() {
		steps++;
	}

	public static boolean IsExiting() {
		return exiting;
	}

	public static int GetAppWidth() {
		return appWidth;
	}

	public static int GetAppHeight() {
		return appHeight;
	}

	public static void Uninitialize() {
		initialized = false;
		uninitializations++;
	}

	public static void OnGameEvent(String name, Bundle params) {
		events.add(new Object[] { name, params });
	}

	public static boolean detectOpenGLES20(Activity activity) {
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
	}
}
