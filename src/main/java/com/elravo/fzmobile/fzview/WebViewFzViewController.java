package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.webview.JSWebView;

/**
 * The bridge on a web view of its own; as such it serves the hidden web view.
 */
class WebViewFzViewController extends BaseFzViewController {

	private final JSWebView mWebView;

	WebViewFzViewController(FzView view, JSWebView webView) {
		super(view);
		mWebView = webView;
	}

	@Override
	protected JSWebView getWebView() {
		return mWebView;
	}
}
