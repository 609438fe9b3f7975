package com.renrolin.javaengine.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Like IntentService, but each started intent's onHandleIntent runs on a thread pool that the
 * subclass configures, so several intents are handled at once.
 */
public abstract class ThreadPoolIntentService extends Service {

	protected static class PoolConfigurator {
		private final int mThreads;

		private PoolConfigurator(int threads) {
			mThreads = threads;
		}
	}

	private ExecutorService mExecutor;

	protected abstract PoolConfigurator setupConfigurator();

	protected abstract void onHandleIntent(Intent intent);

	protected PoolConfigurator asFixedThreadPool(int threads) {
		return new PoolConfigurator(threads);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mExecutor = Executors.newFixedThreadPool(setupConfigurator().mThreads);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					onHandleIntent(intent);
				} finally {
					stopSelf(startId);
				}
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// intents already handed to the pool still run
		mExecutor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
