package com.renrolin.javaengine.services;

import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the results that the executor services send back for a request.
 */
public interface IServiceCallbackListener {
	void onServiceCallback(int requestId, Intent requestIntent, int resultCode, Bundle resultData);
}
