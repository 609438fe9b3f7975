package com.elravo.fzmobile.fzview;

import android.text.TextUtils;

import com.elravo.fzmobile.webview.JSWebOnLoadCallbackSuccess;
import com.elravo.fzmobile.webview.JSWebView;

import java.net.URI;

/**
 * Controls the event web view: shows an event page, or has the game's renderer run a native event,
 * and then runs the requester's callback there.
 */
class EventFzViewController extends WebViewFzViewController {

	EventFzViewController(FzView view, JSWebView webView) {
		super(view, webView);
	}

	void showEvent(final String url, final String callbackJs) {
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showWebView();
				getWebView().loadUrlWithAjax(URI.create(url), new JSWebOnLoadCallbackSuccess() {
					@Override
					public void onLoadSuccess() {
						if (!TextUtils.isEmpty(callbackJs)) {
							executeJs(callbackJs);
						}
					}
				});
			}
		});
	}

	void showNativeEvent(String name, String version, String jsCallback) {
		boolean started = NativeHelper.runNativeScript(name, version);
		if (!TextUtils.isEmpty(jsCallback)) {
			executeJs(";" + jsCallback + "(" + started + ");");
		}
	}
}
