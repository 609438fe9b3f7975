package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.view.View;

import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

/**
 * A controller of one of FzView's web views: the web view's "FzClient" and the listener of its page
 * events.
 */
public abstract class FzViewController implements JSWebViewListener {

	private final FzView mFzView;

	public FzViewController(FzView view) {
		mFzView = view;
	}

	public FzView getFzView() {
		return mFzView;
	}

	protected abstract JSWebView getWebView();

	public boolean onBackPressed() {
		return false;
	}

	public void resumeWebView() {
		getWebView().onResume();
	}

	public void pauseWebView() {
		getWebView().onPause();
	}

	/** Makes the web view visible, resuming it if it was hidden. */
	void showWebView() {
		if (getWebView().getVisibility() != View.VISIBLE) {
			getWebView().setVisibility(View.VISIBLE);
			resumeWebView();
		}
	}

	void hideWebView() {
		getWebView().setVisibility(View.INVISIBLE);
		pauseWebView();
	}

	@Override
	public void onErrorOccured(JSWebView jsWebView, String url, int errorCode) {
	}

	@Override
	public void onPageFinished(JSWebView webview, String url) {
	}

	@Override
	public void onPageStarted(JSWebView webview, String url, Bitmap favicon) {
	}
}
