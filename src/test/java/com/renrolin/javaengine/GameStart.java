package com.renrolin.javaengine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the game in its host, Robolectric: launches GameCoreActivity, does the GL thread's part
 * and prints what the app and the engine stand-in then hold. Run: mvn -q test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

	@Test
	public void start() throws Exception {
		ActivityController<GameCoreActivity> controller = Robolectric.buildActivity(GameCoreActivity.class).setup();
		GLGame game = ReflectionHelpers.getField(controller.get(), "mGame");
		game.onSurfaceCreated(null, null);
		game.onSurfaceChanged(null, 320, 470);
		for (int i = 0; i < 5; i++) {
			game.onDrawFrame(null);
			Thread.sleep(20);
		}
		GameApplication app = GameApplication.getInstance();
		System.out.println("app: state=" + app.getGameState() + " size=" + app.getWidth() + "x" + app.getHeight()
				+ " scale=" + app.getScaleX() + "x" + app.getScaleY() + " locale=" + app.getLocale());
		System.out.println("engine: initialized=" + GameView.initialized + " size=" + GameView.GetAppWidth() + "x"
				+ GameView.GetAppHeight() + " dpi=" + GameView.dpi + " gles20=" + GameView.gles20 + " steps="
				+ GameView.steps + " exiting=" + GameView.IsExiting());
		controller.pause().stop().destroy();
		System.out.println("after destroy: engine initialized=" + GameView.initialized);
	}
}
