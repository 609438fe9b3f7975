/*
 * Drives the native engine, reached through GameView's static methods, from the GLSurfaceView
 * renderer callbacks. The first onDrawFrame initializes the engine and marks the game Running.
 * Later frames walk the pause/resume state and call Step. onSurfaceChanged measures DPI, display
 * size and the visible window frame, then queues the engine resize on the GL thread.
 * updateAppDimensions turns the engine size, the surface size and that measured rectangle into the
 * size, offset and scale stored in GameApplication, and it runs on every frame and after every
 * resize.
 */
package com.renrolin.javaengine;

import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.renrolin.billing.utils.Logger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLGame implements GLSurfaceView.Renderer {
	
	/**
	 * When true, the display size is measured again on every surface change; nothing in this class
	 * resets it.
	 */
	public static boolean shouldUpdateDisplaySize = false; 
	
	public long time = 0;	
	public short framerate = 0;
	public long fpsTime = 0;
	public long frameTime = 0;
	public float avgFPS = 0;	
	private Rect rectangle = new Rect();
	private Point displaySize = new Point();
	
	private int gWidth = 0;
	private int gHeight = 0;
	/**
	 * Replaced in onSurfaceChanged by 96 times the clamped density scale.
	 */
	private int gDPI = 160; // this is default DPI value for Android
	/**
	 * GameInitialized is set on the first drawn frame; GameUninitialized makes onDestroy
	 * uninitialize at most once per initialization.
	 */
	private boolean GameInitialized = false;
	private boolean GameUninitialized = false;
	
	public GLGame()
	{
		rectangle = new Rect();
		displaySize = new Point();
		// MAX_VALUE marks the display size as not yet measured.
		displaySize.x = Integer.MAX_VALUE;
		displaySize.y = Integer.MAX_VALUE;
		GameUninitialized = false;
	}
	
	/**
	 * Any exception during teardown is logged and swallowed. In window-allow mode the engine is
	 * left initialized.
	 */
	public void onDestroy()
	{
		Logger.e("GLGame", "onDestroy start");
		try {			
			if (!GameUninitialized)
			{
				GameUninitialized = true;
				
				if (!GameApplication.getInstance().IsWindowAllowMode)
				{
					// uninitialize engine only when window mode is not allowed
					GameView.Uninitialize();
				}
			}			
		}catch (Exception e) {
			e.printStackTrace();
		}
		Logger.e("GLGame", "onDestroy end");
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {		
		Logger.e("GLGame", "onSurfaceCreated");		
		// The first surface creation leaves setup to onDrawFrame; later creations only rebuild
		// graphics for an engine already running.
		if (GameInitialized)
			GameView.InitGraphics();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, final int width, final int height) {
		Logger.e("GLGame", "onSurfaceChanged");
		gWidth = width;
		gHeight = height;
		
		Display sdisplay = GameApplication.getInstance().getApp().getWindow().getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		sdisplay.getMetrics(displayMetrics);
		// The scale is densityDpi/160, at least 1, and capped at 2 above 500 dpi or 1.25
		// otherwise. Examples: 120 dpi gives 0.75, raised to 1, so gDPI is 96; 480 dpi gives 3.0,
		// capped to 1.25, so gDPI is 120; 560 dpi gives 3.5, capped to 2, so gDPI is 192.
		float aScale = displayMetrics.densityDpi / 160.0f;
		if (aScale < 1.0f) 
			aScale = 1.0f;

		
		// detect dpi range
		if (displayMetrics.densityDpi > 500) 
		{
			// very high density
			if (aScale > 2.0f) aScale = 2.0f; 
		}
		else 
		{
			// all other
			if (aScale > 1.25f) aScale = 1.25f; 
		}

		gDPI = (int)(96.0f * aScale);
    	
		Rect rectangleVisible = new Rect();
		try {
			// If this throws, rectangleVisible stays all zero and the display size is left as it
			// was.
			GameApplication.getInstance().getApp().findViewById(android.R.id.content).getWindowVisibleDisplayFrame(rectangleVisible);
			
    		try {
    			// Measured once, on the first surface change, unless shouldUpdateDisplaySize
    			// forces a new measurement.
    			if (displaySize.x == Integer.MAX_VALUE || shouldUpdateDisplaySize)
				{
    				Display display = GameApplication.getInstance().getApp().getWindow().getWindowManager().getDefaultDisplay();
					final int currentapiVersion = Build.VERSION.SDK_INT;
						
    				final boolean immersiveMode = GameApplication.getInstance().useImmersiveMode;
					// In immersive mode on KitKat or later the real size, including system bars,
					// is used; otherwise getSize, which leaves out system decorations.
					if (immersiveMode && currentapiVersion >= Build.VERSION_CODES.KITKAT)
					{
	    				display.getRealSize( displaySize );
					}
					else
					{
						if(currentapiVersion >= Build.VERSION_CODES.HONEYCOMB_MR2)
						{
		    				display.getSize( displaySize );
						}
						else
						{						
							// Below HONEYCOMB_MR2 the size is taken from the deprecated getters.
							// On API 11 and 12 the status bar height is subtracted when the system
							// defines that dimension.
							displaySize.x = display.getWidth();
		    				displaySize.y = display.getHeight();
		    				
		    				// check if it is not api 10 (Android 2.3)
		    				if( currentapiVersion > Build.VERSION_CODES.GINGERBREAD_MR1 )
		    				{
		    	    			int apiStatusBarHeight = GameApplication.getInstance().getApp().getResources().getIdentifier("status_bar_height", "dimen", "android");
		    	                if (apiStatusBarHeight > 0)
		    	                {
		    	                	displaySize.y -= GameApplication.getInstance().getApp().getResources().getDimensionPixelSize(apiStatusBarHeight);
		    	                }
		    				}
						}
					}
				}
			}catch (Exception e) {
                // If measuring fails, the right and bottom edges of the visible frame stand in for
                // the display size.
                e.printStackTrace();
                displaySize.x = rectangleVisible.right;
                displaySize.y = rectangleVisible.bottom;
            }catch (Error e) {
                e.printStackTrace();
                displaySize.x = rectangleVisible.right;
                displaySize.y = rectangleVisible.bottom;
            }
    		
		} catch (Exception e) {
			e.printStackTrace();
		}
    	   
		// In fullscreen mode the origin comes from the visible frame. In window mode it is the
		// decor size minus the surface size: a 1080x1920 decor and a 1080x1800 surface give left 0
		// and top 120.
		if (!GameApplication.getInstance().IsWindowAllowMode)
		{
	        rectangle.left = rectangleVisible.left;
	        rectangle.top = rectangleVisible.top;
		}
		else
		{
			int decorWidth = GameApplication.getInstance().getApp().getWindow().getDecorView().getWidth();
			int decorHeight = GameApplication.getInstance().getApp().getWindow().getDecorView().getHeight();
			rectangle.left = decorWidth - width;
			rectangle.top = decorHeight - height;
		}		
		
        rectangle.right = rectangleVisible.right;
        rectangle.bottom = rectangleVisible.bottom;
        						
		Logger.e("GLGame", "onSurfaceChanged - width: " + width + ", height: " + height);
		Logger.e("GLGame", "onSurfaceChanged - displaySize: " + displaySize);
		Logger.e("GLGame", "onSurfaceChanged - rectangleVisible: " + rectangleVisible);
		
		// Applied now with the new sizes, and again on the GL thread once the engine has been
		// resized.
		updateAppDimensions();	
		
		final int currentapiVersion = Build.VERSION.SDK_INT;
		final boolean resetSize; 
		// resetSize is false only in multi-window mode on Android N or later.
		if(currentapiVersion >= Build.VERSION_CODES.N){
			if(!GameApplication.getInstance().getApp().isInMultiWindowMode())
				resetSize = true;
			else
				resetSize = false;
		}
		else
			resetSize = true;
		
		// queueEvent runs the runnable on the renderer thread, after this callback returns.
		GameApplication.getInstance().gameView.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				GameView.AppResize(width, height, gDPI, resetSize);
				updateAppDimensions();	
			}
		});
	}

	@Override
	public void onDrawFrame(GL10 gl) {				
		updateAppDimensions();
		
		// Initialization waits for the first frame so that the GL context exists and the app size
		// has just been written by updateAppDimensions.
		if (!GameInitialized)
		{
			GameView.Initialize(GameApplication.getInstance().getWidth(), GameApplication.getInstance().getHeight(), GameApplication.getInstance().getLocale(), GameView.detectOpenGLES20(GameApplication.getInstance().getApp()));			
			GameInitialized = true;
			GameUninitialized = false;
			GameApplication.getInstance().setGameState(GameApplication.GLGameState.Running);
		}
		
		GameApplication.GLGameState state = GameApplication.getInstance().getGameState(); 	
		// A pause costs two frames with no Step: the Paused frame only moves to Resume and draws
		// nothing, and the Resume frame moves to Running and clears alpha. Stepping starts again
		// on the third frame.
		if(state == GameApplication.GLGameState.Paused){
			GameApplication.getInstance().setGameState(GameApplication.GLGameState.Resume);
		}
		else{
			if(state == GameApplication.GLGameState.Resume){
				GameApplication.getInstance().setGameState(GameApplication.GLGameState.Running);
			}
			
			// Once the engine reports it is exiting, no more steps run, and the activity is
			// finished on the UI thread.
			if	(GameView.IsExiting())
			{
				Logger.i("GLGame", "Uninitialize");
				Logger.i("GLGame", "App finish");
				
				GameApplication.getInstance().getApp().runOnUiThread(new Runnable(){
					public void run(){
						GameApplication.getInstance().getApp().finish();
					}
				});			
			}
			else
			{			
				if(state == GameApplication.GLGameState.Running)	
				{
					GameView.Step();
				}
				// clear only the alpha channel, keeping the color write mask as it was
				boolean prevWriteState[]={true, true, true, true};  
				GLES20.glGetBooleanv(GLES20.GL_COLOR_WRITEMASK, prevWriteState, 0);    
				GLES20.glColorMask(false, false, false, true);    
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				GLES20.glColorMask(prevWriteState[0], prevWriteState[1], prevWriteState[2], prevWriteState[3]);									
			}
		}
	}
	/**
	 * In window mode the scale is engine size over surface size, and the offsets are the negated
	 * window origin. In fullscreen mode, a visible frame that reaches the display edge divides by
	 * its right edge (width plus left); otherwise it divides by the display size. Example: engine
	 * width 1280, display 1920 and frame right 1920 give ScaleX 1280/1920, about 0.667.
	 */
	private void updateAppDimensions(){
		float ScaleX, ScaleY;
		int Width = GameView.GetAppWidth();
	    int Height = GameView.GetAppHeight();
		if (GameApplication.getInstance().IsWindowAllowMode)
		{
			ScaleX = (float)Width / (float)gWidth;
			ScaleY = (float)Height / (float)gHeight;
			
	        GameApplication.getInstance().setWidth(gWidth);
	        GameApplication.getInstance().setHeight(gHeight);
	        GameApplication.getInstance().setOffsetX(-(float)rectangle.left);
	        GameApplication.getInstance().setOffsetY(-(float)rectangle.top);
		}
		else					
		{
				 if (rectangle.right == displaySize.x)
		             ScaleX = (float)Width / (float)(rectangle.width() + rectangle.left);
		         else             
		        	 ScaleX = (float)Width / (float)displaySize.x; 
		         
		         if (rectangle.bottom == displaySize.y)
		             ScaleY = (float)Height / (float)(rectangle.height() + rectangle.top);
		         else
		        	 ScaleY = (float)Height / (float)displaySize.y;		         

		        
		         GameApplication.getInstance().setWidth(displaySize.x);
		         GameApplication.getInstance().setHeight(displaySize.y);
		}
		
        GameApplication.getInstance().setScaleX(ScaleX);  
        GameApplication.getInstance().setScaleY(ScaleY);  
	}
}
