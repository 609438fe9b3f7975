/*
 * Robolectric tests that play the GL thread's part by hand: they fetch the activity's GLGame, call
 * its surface and frame callbacks directly, then read static fields on GameView and the
 * GameApplication singleton. Because those fields are static and outlive each test, setUp resets
 * the two that later checks depend on, and counters are compared against a value taken at the
 * start. The tests cover first-frame engine start, dpi clamping, the two skipped frames after a
 * pause, exit, single uninitialisation on destroy, and event delivery that waits for the Running
 * state.
 */
package com.renrolin.javaengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameCoreActivityTest {

	private ActivityController<GameCoreActivity> controller;
	private GLGame game;
	private GameApplication app;

	@Before
	public void setUp() {
		// exiting is cleared so an earlier exit test cannot finish this activity, and dpi must be
		// 0 because startSurface polls until it turns non-zero.
		GameView.exiting = false;
		GameView.dpi = 0;
		controller = Robolectric.buildActivity(GameCoreActivity.class).setup();
		// mGame is private, so it is read by reflection; the test then drives its GL callbacks
		// with no real GL thread.
		game = ReflectionHelpers.getField(controller.get(), "mGame");
		app = GameApplication.getInstance();
	}

	/** Does the GL thread's part: surface created and changed, then the given number of frames. */
	private void startSurface(int width, int height, int frames) throws InterruptedException {
		// No GL context exists under Robolectric, so the GL objects are passed as null.
		game.onSurfaceCreated(null, null);
		game.onSurfaceChanged(null, width, height);
		for (int i = 0; i < frames; i++) {
			game.onDrawFrame(null);
		}
		// AppResize runs through the GameView's GL event queue
		for (int i = 0; i < 100 && GameView.dpi == 0; i++) {
			Thread.sleep(20);
		}
	}

	@Test
	public void firstFrameInitialisesEngineAndRuns() throws Exception {
		// Taken as a baseline because graphicsInits is static and keeps counts from earlier tests.
		int graphicsInits = GameView.graphicsInits;
		game.onSurfaceCreated(null, null);
		// The first surface creation must not count as a graphics init; only a recreate after
		// initialisation does, as checked at the end.
		assertEquals(graphicsInits, GameView.graphicsInits);
		game.onSurfaceChanged(null, 320, 470);
		assertEquals(GameApplication.GLGameState.Initialized, app.getGameState());
		// The first frame initialises the engine, moves the state from Initialized to Running and
		// runs one step.
		game.onDrawFrame(null);
		assertTrue(GameView.initialized);
		assertEquals(app.getWidth(), 320);
		assertEquals(app.getHeight(), 470);
		assertEquals("en", GameView.locale);
		assertEquals(GameApplication.GLGameState.Running, app.getGameState());
		assertEquals(1, GameView.steps);
		// a surface recreated after initialisation sets up the engine's graphics again
		game.onSurfaceCreated(null, null);
		assertEquals(graphicsInits + 1, GameView.graphicsInits);
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp-ldpi")
	public void dpiBelowMdpiIsRaisedTo96() throws Exception {
		startSurface(240, 352, 1);
		assertEquals(96, GameView.dpi);
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp-xxhdpi")
	public void dpiUpTo500IsCappedAt120() throws Exception {
		startSurface(960, 1410, 1);
		assertEquals(120, GameView.dpi);
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp-xxxhdpi")
	public void dpiAbove500IsCappedAt192AndScalesFollowTheEngineSize() throws Exception {
		startSurface(1280, 1880, 1);
		assertEquals(192, GameView.dpi);
		assertTrue(GameView.resetSize);
		// a smaller surface: the engine takes its size, the scale is engine size over display size
		game.onSurfaceChanged(null, 640, 940);
		// Waits, again up to about 2 s, for the resize to reach the engine's width.
		for (int i = 0; i < 100 && GameView.GetAppWidth() != 640; i++) {
			Thread.sleep(20);
		}
		game.onDrawFrame(null);
		// The app keeps the display width of 1280 while the engine takes 640, so each scale is 640
		// / 1280 = 0.5.
		assertEquals(1280, app.getWidth());
		assertEquals(0.5f, app.getScaleX(), 0.001f);
		assertEquals(0.5f, app.getScaleY(), 0.001f);
	}

	@Test
	public void pauseSkipsStepForTwoFrames() throws Exception {
		startSurface(320, 470, 1);
		assertEquals(1, GameView.steps);
		// Pausing sets Paused; the next frame moves it to Resume and the one after to Running, and
		// neither calls step, so steps only goes from 1 to 2 on the third frame.
		controller.pause();
		assertEquals(GameApplication.GLGameState.Paused, app.getGameState());
		game.onDrawFrame(null);
		assertEquals(GameApplication.GLGameState.Resume, app.getGameState());
		game.onDrawFrame(null);
		assertEquals(GameApplication.GLGameState.Running, app.getGameState());
		assertEquals(1, GameView.steps);
		game.onDrawFrame(null);
		assertEquals(2, GameView.steps);
	}

	@Test
	public void engineExitFinishesActivity() throws Exception {
		startSurface(320, 470, 1);
		// With exiting set, the next frame finishes the activity instead of stepping.
		GameView.exiting = true;
		game.onDrawFrame(null);
		assertTrue(controller.get().isFinishing());
		assertEquals(1, GameView.steps);
	}

	@Test
	public void destroyUninitialisesEngineOnce() throws Exception {
		startSurface(320, 470, 1);
		int before = GameView.uninitializations;
		controller.pause().stop().destroy();
		// onDestroy is called a second time after the activity's own destroy; the count must still
		// rise by exactly one.
		game.onDestroy();
		assertEquals(before + 1, GameView.uninitializations);
		assertFalse(GameView.initialized);
	}

	@Test
	public void postedEventReachesEngineOnlyWhileRunning() throws Exception {
		startSurface(320, 470, 1);
		// events is static and already holds events from startup, so it is cleared first.
		GameView.events.clear();
		Bundle params = new Bundle();
		params.putInt("_fileLength", 7);
		GameEventHandler.getInstance().postEvent("SizeDefinedDownloadFile", params);
		// postEvent goes through the main looper, which Robolectric only runs when told to idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, GameView.events.size());
		assertEquals("SizeDefinedDownloadFile", GameView.events.get(0)[0]);
		assertEquals(7, ((Bundle) GameView.events.get(0)[1]).getInt("_fileLength"));

		// While Paused the event is held rather than dropped: 3 s of looper time deliver nothing,
		// yet it arrives within 1 s once the state is Running again.
		app.setGameState(GameApplication.GLGameState.Paused);
		GameEventHandler.getInstance().postEvent("StartDownloadFile");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, GameView.events.size());
		app.setGameState(GameApplication.GLGameState.Running);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, GameView.events.size());
		assertEquals("StartDownloadFile", GameView.events.get(1)[0]);
	}
}
