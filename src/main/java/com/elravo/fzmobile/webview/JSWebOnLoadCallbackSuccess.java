package com.elravo.fzmobile.webview;

/**
 * A load callback that only needs the success; a failure is ignored unless overridden.
 */
public abstract class JSWebOnLoadCallbackSuccess implements JSWebOnLoadCallback {
	@Override
	public void onLoadFailure() {
	}
}
