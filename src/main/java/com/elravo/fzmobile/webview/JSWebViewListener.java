/*
 * Receives a JSWebView's page events, which its WebViewClient forwards to the listener given to
 * setListener.
 */
package com.elravo.fzmobile.webview;

import android.graphics.Bitmap;

/**
 * Told of a JSWebView's page events.
 */
public interface JSWebViewListener {
	/**
	 * For a failed load, this is called before the load callback's onLoadFailure.
	 */
	void onErrorOccured(JSWebView jsWebView, String url, int errorCode);

	void onPageFinished(JSWebView webview, String url);

	void onPageStarted(JSWebView webview, String url, Bitmap favicon);
}
