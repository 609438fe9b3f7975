package com.renrolin.javaengine;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.renrolin.billing.utils.Logger;
import com.renrolin.javaengine.http.actions.ActionGameEvent;
import com.renrolin.javaengine.http.actions.ActionHttpRequest;
import com.renrolin.javaengine.services.BaseServiceTaskManager;
import com.renrolin.javaengine.services.CommandExecutorService;
import com.renrolin.javaengine.services.MultiThreadPoolExecutorService;

/**
 * Builds intents for the executor services. Each request gets a fresh id from createId, and
 * runRequest returns the result for that id.
 */
public class EngineServiceTaskManager extends BaseServiceTaskManager {
	
	public EngineServiceTaskManager(Application app) {
		super(app);
	}

	/**
	 * Queues an http request to the web server on the command executor service.
	 * @param uri 		Web server address.
	 * @param method 	Type of request to web server.
	 * @param headers 	Http headers. Should be even sized array eg [key0, value0, key1, value1]. Can be NULL.
	 * @param payload 	Raw data for web server. 
	 * @param ptrSender 	1-st calling client context. 
	 * @param ptrUserData 	2-nd calling client context.
	 * @return 			the value returned by runRequest.
	 */
	public int sendHttpRequest(String uri, String method, String[] headers, byte[] payload, long ptrSender, long ptrUserData){		
		int id = createId();
		Intent intent = createIntent(CommandExecutorService.class, ActionHttpRequest.class.getName(), id);
		Logger.e("GameCoreActivity", "onServiceCallback start http uri: " + uri);
		Logger.e("GameCoreActivity", "onServiceCallback start http method: " + method);
		intent.putExtra(ActionHttpRequest.PARAM_URI, uri);
		intent.putExtra(ActionHttpRequest.PARAM_METHOD, method);
		intent.putExtra(ActionHttpRequest.PARAM_SERVER, ptrSender);
		intent.putExtra(ActionHttpRequest.PARAM_USER_DATA, ptrUserData);
		String arrayHeaders = "";
		if(headers != null && headers.length > 0){
			// Flattens pairs into one "###"-joined string, e.g. ["A","1","B","2"] becomes
			// "A###1###B###2". An odd-length array throws at headers[i + 1]. A null or empty array
			// gives "".
			for (int i = 0; i < headers.length; i += 2) {
				arrayHeaders += headers[i];
				arrayHeaders += ActionHttpRequest.PARAM_DELIMITER;
				arrayHeaders += headers[i + 1];
				if(i < headers.length - 2)
					arrayHeaders += ActionHttpRequest.PARAM_DELIMITER;
			}
		}
		Logger.e("GameCoreActivity", "onServiceCallback sendHttpRequest arrayHeaders: " + arrayHeaders);
		intent.putExtra(ActionHttpRequest.PARAM_HEADERS, arrayHeaders);
		
		String arrayPayload = null;
		if(payload != null && payload.length > 0)			
			arrayPayload = new String(payload);
		// A null or empty payload becomes "", so the extra is never null.
		if(TextUtils.isEmpty(arrayPayload))
			arrayPayload = "";			
		intent.putExtra(ActionHttpRequest.PARAM_PAYLOAD, arrayPayload);
		Logger.e("GameCoreActivity", "onServiceCallback sendHttpRequest runRequest uri: " + uri);
		return runRequest(id, intent);
	}

	public int postEvent(String eventName, Bundle params){
		int id = createId();
		Intent intent = createIntent(CommandExecutorService.class, ActionGameEvent.class.getName(), id);
		intent.putExtra(ActionGameEvent.EXTRA_NAME, eventName);
		// An empty bundle is not attached, so the receiver sees no "_params" extra rather than an
		// empty one.
		if(params != null && params.size() > 0)
			intent.putExtra(ActionGameEvent.EXTRA_PARAMS, params);
		Logger.e("GameCoreActivity", "onServiceCallback postEvent eventName: " + eventName);
		return runRequest(id, intent);
	}
	
	/**
	 * Same as runCommandRequest but targets MultiThreadPoolExecutorService. bundleRequest is the
	 * extra key the params are stored under.
	 */
	public int runMultiThreadRequest(String request, String bundleRequest, Bundle params){
		int id = createId();
		Intent intent = createIntent(MultiThreadPoolExecutorService.class, request, id);
		if(params != null && params.size() > 0)			
			intent.putExtra(bundleRequest, params);
		return runRequest(id, intent);
	}
	
	public int runCommandRequest(String request, String bundleRequest, Bundle params){
		int id = createId();
		Intent intent = createIntent(CommandExecutorService.class, request, id);
		if(params != null && params.size() > 0)			
			intent.putExtra(bundleRequest, params);
		return runRequest(id, intent);
	}
	
}
