/*
 * Starts handler commands in a service and routes each command's result back to registered
 * listeners. createIntent attaches a ResultReceiver bound to a request id. runRequest records the
 * intent as pending and starts the service. When the result arrives, the receiver passes it to
 * every listener and drops the pending entry. Results that arrive while no listener is registered
 * are queued and delivered by onResume. The constructor also sets the static extra key that the
 * services use to find the receiver, so a manager must be constructed before any service reads
 * that key.
 */
package com.renrolin.javaengine.services;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.SparseArray;

import com.renrolin.billing.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseServiceTaskManager 
{
	public static final String TAG = "BaseServiceTaskManager";
	/**
	 * Static and rewritten by each constructor: package "com.a" gives "com.a.STATUS_RECEIVER". It
	 * stays null until a manager is built with a live application.
	 */
	public static String EXTRA_STATUS_RECEIVER;

	private WeakReference<Application> mApplication;
	private ConcurrentLinkedQueue<IServiceCallbackListener> mListeners = new ConcurrentLinkedQueue<IServiceCallbackListener>();
	/**
	 * Results that arrived while no listener was registered, kept in arrival order until
	 * sendPendingActions drains them.
	 */
	private ConcurrentLinkedQueue<PendingServiceAction> mPendingServiceActions;

	/**
	 * One buffered result, holding every argument a listener callback needs.
	 */
	private static class PendingServiceAction
	{
		public int requestId;
		public Intent requestIntent;
		public int resultCode;
		public Bundle data;
	}

	public BaseServiceTaskManager(Application application) 
	{
		mApplication = new WeakReference<Application>(application);
		mPendingServiceActions = new ConcurrentLinkedQueue<PendingServiceAction>();
		if (mApplication != null && (mApplication.get() != null)) 
		{
			EXTRA_STATUS_RECEIVER = mApplication.get().getPackageName() + ".STATUS_RECEIVER";
		}
	}

	/**
	 * Adds a listener only if it is not already registered, so no listener is called twice for one
	 * result.
	 */
	public void addListener(IServiceCallbackListener listener)
	{
		if (mListeners != null) 
		{
			if (mListeners.isEmpty() || (!mListeners.contains(listener))) 
			{
				mListeners.add(listener);
			}
		}
	}

	public void removeListener(IServiceCallbackListener listener)
	{
		if (mListeners != null) 
		{
			if (!mListeners.isEmpty()) 
			{
				mListeners.remove(listener);
			}
		}
	}

	private AtomicInteger mIdCounter = new AtomicInteger();
	/**
	 * Maps request id to request intent for requests whose result has not arrived yet. The
	 * presence of an entry is what marks a request as pending.
	 */
	private SparseArray<Intent> mPendingActivities = new SparseArray<Intent>();

	public boolean isPending(int actionId) 
	{
		return (mPendingActivities.get(actionId) != null);
	}

	public void onResume()
	{
		sendPendingActions();
	}

	/**
	 * Returns without draining when no listener is registered, so queued results wait for a later
	 * onResume after a listener is added. Each polled result goes to every current listener and is
	 * then gone from the queue.
	 */
	private void sendPendingActions() 
	{
		if (mPendingServiceActions == null) return;
		if (mListeners == null) return;
		if (mListeners.isEmpty()) return;

		while (!mPendingServiceActions.isEmpty()) 
		{
			PendingServiceAction pendingServiceAction = mPendingServiceActions.poll();
			if (pendingServiceAction != null) 
			{
				Iterator<IServiceCallbackListener> lIterator = mListeners.iterator();
				while (lIterator.hasNext()) 
				{
					IServiceCallbackListener currentListener = lIterator.next();
					if (currentListener != null) 
					{
						currentListener.onServiceCallback(
								pendingServiceAction.requestId,
								pendingServiceAction.requestIntent,
								pendingServiceAction.resultCode,
								pendingServiceAction.data);
					}
				}
			}

		}
	}

	/**
	 * Ids start at 0 and rise by one per call: 0, 1, 2 and so on.
	 */
	protected int createId() 
	{
		return mIdCounter.getAndIncrement();
	}

	/**
	 * The intent is recorded before the service starts so the receiver finds it when the result
	 * comes back. If the application has been collected, the entry is still recorded but no
	 * service starts.
	 */
	protected int runRequest(final int requestId, Intent intent)
	{
		mPendingActivities.append(requestId, intent);
		if (mApplication != null) 
		{
			if (mApplication.get() != null) 
			{
				mApplication.get().startService(intent);
			}
		}
		return requestId;
	}

	protected Intent createIntent(Class<?> cls, String action, final int requestId)
	{
		Intent intent = null;
		if (mApplication == null && mApplication.get() == null)
		{
			return intent;
		}
		intent = new Intent(mApplication.get(), cls);
		intent.setAction(action);
		// The Handler binds to the calling thread's Looper, so results are delivered on that
		// thread, for example the main thread when createIntent is called from it.
		intent.putExtra(EXTRA_STATUS_RECEIVER, new ResultReceiver(new Handler()) 
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) 
			{
				Intent requestIntent = mPendingActivities.get(requestId);
				// The entry is removed before the result is delivered, so a second result for the
				// same id is ignored.
				if (isPending(requestId)) 
				{
					mPendingActivities.remove(requestId);
					// With no listeners the result is buffered, and the loop below then has no
					// listener to call.
					if (mListeners.isEmpty()) 
					{
						PendingServiceAction pendingServiceAction = new PendingServiceAction();
						pendingServiceAction.requestId = requestId;
						pendingServiceAction.requestIntent = requestIntent;
						pendingServiceAction.resultCode = resultCode;
						pendingServiceAction.data= resultData;
						mPendingServiceActions.add(pendingServiceAction);
					}
					Iterator<IServiceCallbackListener> lIterator = mListeners.iterator();
					while (lIterator.hasNext()) 
					{
						IServiceCallbackListener currentListener = lIterator.next();
						if (currentListener != null) 
						{
							Logger.e("GameCoreActivity", "onServiceCallback" + " IServiceCallbackListener" + " resultCode: " + resultCode);
							currentListener.onServiceCallback(requestId, requestIntent, resultCode, resultData);
						}
					}
				}
			}
		});
		return intent;
	}
}
