/* STAND-IN for Amazon's achievements service (com.amazon.ags.api), which is not rebuilt: only what gamecircle/ calls. */
package com.amazon.ags.api;

/** Holds a response that is already there: the callback gets it at once. */
public class AGResponseHandle<T> {
	private final T mResponse;

	public AGResponseHandle(T response) {
		mResponse = response;
	}

	public void setCallback(AGResponseCallback<T> callback) {
		callback.onComplete(mResponse);
	}
}
