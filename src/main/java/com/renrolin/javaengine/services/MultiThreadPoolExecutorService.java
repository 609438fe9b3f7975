/*
 * Runs the same reflection-based command dispatch as CommandExecutorService, but on a
 * ThreadPoolIntentService whose pool is set up by setupConfigurator. The action names a
 * BaseIntentHandler subclass with a public no-argument constructor. Its result goes to the
 * ResultReceiver found under the shared extra key.
 */
package com.renrolin.javaengine.services;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;

public class MultiThreadPoolExecutorService extends ThreadPoolIntentService 
{
	public static final String TAG = "QueueThreadPoolExecutorService";

	private ResultReceiver getReceiver(Intent intent) 
	{
		return intent.getParcelableExtra(BaseServiceTaskManager.EXTRA_STATUS_RECEIVER);
	}

	@Override
	protected PoolConfigurator setupConfigurator() 
	{
		// Passes 20 to the base class's asFixedThreadPool to configure the pool.
		return asFixedThreadPool(20);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Every handled intent drops its thread to background priority before the command runs.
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
				// As in CommandExecutorService, a load, construction or cast failure is rethrown
				// as a ClassCastException that names the class or the action.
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
					WeakReference<Context> wrContext = new WeakReference<Context>(context);
					commandExecutor.execute(intent, wrContext, receiver);
				}
			}
		}
	}
}
