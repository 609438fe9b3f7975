package com.elravo.fzmobile.webview;

/**
 * Told whether a page that JSWebView.loadUrlWithAjax started has loaded.
 */
public interface JSWebOnLoadCallback {
	void onLoadSuccess();

	void onLoadFailure();
}
