/*
 * Runs one handler command per intent on the IntentService worker thread, one intent at a time.
 * The intent action must be the full class name of a BaseIntentHandler subclass with a public
 * no-argument constructor. That class is created by reflection and executed with the application
 * context and the ResultReceiver carried in the intent.
 */
package com.renrolin.javaengine.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.renrolin.billing.utils.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;

public class CommandExecutorService extends IntentService 
{

	public static final String TAG = "CommandExecutorService";

	public CommandExecutorService() 
	{
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null) return;

		// Drops the worker thread to background priority so commands compete less with the UI
		// thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);


		String action = intent.getAction();
		if (!TextUtils.isEmpty(action)) 
		{            
			ResultReceiver receiver = getReceiver(intent);

			BaseIntentHandler commandExecutor = null;
			Class<?> clazz = null;
			Constructor<?> c = null;
			try 
			{
				// Any failure to load, construct or cast the class is rethrown as a
				// ClassCastException that names the class, or the action string if the class never
				// loaded.
				clazz = Class.forName(action);
				c = clazz.getConstructor();
				commandExecutor = (BaseIntentHandler) c.newInstance();
			}
			catch (Exception e) 
			{
				throw new ClassCastException((clazz != null ? clazz.toString() : action) + " must implement BaseIntentHandler");
			}

			if (commandExecutor != null) 
			{
				Context context = getApplicationContext();

				if (context != null) 
				{
					// execute takes a weak reference and skips the command if the reference has
					// been cleared.
					WeakReference<Context> wrContext = new WeakReference<Context>(context);
					commandExecutor.execute(intent, wrContext, receiver);
				}
			}
		}
	}

	private ResultReceiver getReceiver(Intent intent) 
	{
		Logger.e("GameCoreActivity", "onServiceCallback" + " getReceiver EXTRA_STATUS_RECEIVER: " + BaseServiceTaskManager.EXTRA_STATUS_RECEIVER);
		return intent.getParcelableExtra(BaseServiceTaskManager.EXTRA_STATUS_RECEIVER);
	}
}
