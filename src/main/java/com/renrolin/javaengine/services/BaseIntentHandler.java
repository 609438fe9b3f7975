/*
 * Base for the command handlers that the executor services run. execute checks the context, stores
 * the callback and takes a connectivity snapshot, then calls the subclass's doExecute. Subclasses
 * report through sendUpdate, which keeps the last result code for getResult and forwards it to the
 * ResultReceiver. They can map an HTTP method name to an EMethod with getMethod.
 */
package com.renrolin.javaengine.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.renrolin.javaengine.http.RestHttpHelper;
import com.renrolin.javaengine.util.ConnectionDetector;

import java.lang.ref.WeakReference;

public abstract class BaseIntentHandler 
{
	/**
	 * Set once per execute call from ConnectionDetector and not refreshed while doExecute runs.
	 */
	protected boolean hasInternet = false;
	protected boolean isInternetConnection()
	{
		return hasInternet;
	}
	
	public final static int RESULT_SUCCESS = 0;
	public final static int RESULT_FAILURE = 1;
	public final static int RESULT_EXCEPTION = 2;

	public static final String RESPONSE_ERROR = "error";
	public static final String RESPONSE_DATA = "data";
	public static final String PARAM_RESPONSE_ERROR = "error";

	private int mResult;
	private ResultReceiver mCallback;

	/**
	 * Stores the code even when no callback was supplied, so getResult still reflects the outcome.
	 */
	protected void sendUpdate(int resultCode, Bundle resultData) 
	{
		mResult = resultCode;
		if (mCallback != null) 
		{
			mCallback.send(resultCode, resultData);
		}
	}

	/**
	 * Does nothing when the context reference is null or already cleared, so doExecute is not
	 * called and the callback is not stored. The callback is stored before doExecute so that
	 * sendUpdate, called from inside it, can reach the receiver.
	 */
	public final void execute(Intent intent, WeakReference<Context> wrContext, ResultReceiver callback)
	{
		if (wrContext != null && wrContext.get() != null) 
		{
			mCallback = callback;
			hasInternet = ConnectionDetector.isConnectingToInternet();
			doExecute(intent, wrContext.get(), callback);
		}
	}

	public abstract void doExecute(Intent intent, Context context, ResultReceiver callback);

	public int getResult() 
	{
		return mResult;
	}

	/**
	 * Matching ignores case, so "Post" gives POST. A null or empty name, or an unrecognised one
	 * such as "patch", falls back to GET.
	 */
	public RestHttpHelper.EMethod getMethod(String method) 
	{
		if (TextUtils.isEmpty(method)) 
		{
			return RestHttpHelper.EMethod.GET;
		}

		if (method.compareToIgnoreCase("post") == 0) 
		{
			return RestHttpHelper.EMethod.POST;
		}
		else 
		{
			if (method.compareToIgnoreCase("delete") == 0) 
			{
				return RestHttpHelper.EMethod.DELETE;
			}
			else 
			{
				if (method.compareToIgnoreCase("put") == 0) 
				{
					return RestHttpHelper.EMethod.PUT;
				}
			}
		}

		return RestHttpHelper.EMethod.GET;
	}
}
