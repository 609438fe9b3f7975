package com.elravo.fzmobile.fzview;

import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.webview.JSWebView;

/**
 * Controls the loading web view, shown over the main one until the portal's page says it has
 * loaded.
 */
class LoadingFzViewController extends WebViewFzViewController {

	LoadingFzViewController(FzView view, JSWebView webView) {
		super(view, webView);
	}

	@Override
	@JavascriptInterface
	public void onLoadingClose() {
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideWebView();
			}
		});
	}
}
