package com.elravo.fzmobile.fzview;

import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.LocalizedStrings;
import com.elravo.fzmobile.webview.JSWebView;

import java.net.URI;

/**
 * Controls the main web view, which shows the portal's pages, and passes on the messages that the
 * other web views' scripts send.
 */
class MainFzViewController extends WebViewFzViewController {

	private volatile String mPageUrl;

	MainFzViewController(FzView view, JSWebView webView) {
		super(view, webView);
	}

	void showPage(URI uri) {
		mPageUrl = uri.toString();
		showWebView();
		getWebView().loadUrl(mPageUrl);
	}

	void hideFunzai() {
		hideWebView();
	}

	@Override
	@JavascriptInterface
	public void retry() {
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mPageUrl != null) {
					showPage(URI.create(mPageUrl));
				}
			}
		});
	}

	/**
	 * Hands a message from another web view's scripts to the portal's page.
	 */
	void onJsMessage(String sender, String message) {
		executeJs(";onJsMessage('" + escape(sender) + "','" + escape(message) + "');");
	}

	@Override
	public void onErrorOccured(JSWebView jsWebView, String url, int errorCode) {
		showErrorPageHtml(LocalizedStrings.get(LocalizedStrings.FUNZAY_HTTP_ERROR));
	}
}
