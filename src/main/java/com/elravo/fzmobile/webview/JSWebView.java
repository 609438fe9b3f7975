package com.elravo.fzmobile.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.util.Collections;

/**
 * A WebView that runs JavaScript, hands its page events to a listener and tells a load callback
 * when a page it was asked to load has finished or failed.
 */
public class JSWebView extends WebView {

	private final String mRoot;
	private JSWebViewListener mListener;
	private JSWebOnLoadCallback mLoadCallback;

	@SuppressLint("SetJavaScriptEnabled")
	public JSWebView(Context context, String root) {
		super(context);
		mRoot = root;
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (mListener != null) {
					mListener.onPageStarted(JSWebView.this, url, favicon);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (mListener != null) {
					mListener.onPageFinished(JSWebView.this, url);
				}
				JSWebOnLoadCallback callback = takeLoadCallback();
				if (callback != null) {
					callback.onLoadSuccess();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				JSWebOnLoadCallback callback = takeLoadCallback();
				if (mListener != null) {
					mListener.onErrorOccured(JSWebView.this, failingUrl, errorCode);
				}
				if (callback != null) {
					callback.onLoadFailure();
				}
			}
		});
	}

	private JSWebOnLoadCallback takeLoadCallback() {
		JSWebOnLoadCallback callback = mLoadCallback;
		mLoadCallback = null;
		return callback;
	}

	public void setListener(JSWebViewListener listener) {
		mListener = listener;
	}

	public void executeJs(String js) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			evaluateJavascript(js, null);
		} else {
			loadUrl("javascript:" + js);
		}
	}

	/**
	 * Shows the given HTML as if it came from the portal's root, so its links and scripts resolve
	 * there.
	 */
	public void loadDataWithRoot(String html) {
		loadDataWithBaseURL(mRoot, html, "text/html", "utf-8", null);
	}

	/**
	 * Loads the page as the portal's scripts request it, and tells the callback how it went.
	 */
	public void loadUrlWithAjax(URI uri, JSWebOnLoadCallback callback) {
		mLoadCallback = callback;
		loadUrl(uri.toString(), Collections.singletonMap("X-Requested-With", "XMLHttpRequest"));
	}
}
