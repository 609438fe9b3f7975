package com.elravo.fzmobile.fzview;

import android.view.View;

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

	void showWebView() {
		if (mWebView.getVisibility() != View.VISIBLE) {
			mWebView.setVisibility(View.VISIBLE);
			resumeWebView();
		}
	}

	void hideWebView() {
		mWebView.setVisibility(View.INVISIBLE);
		pauseWebView();
	}
}
