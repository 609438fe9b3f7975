/*
 * Builds the portal's view. The constructor makes the device id known, then adds five invisible
 * web views that fill the frame. Each one gets a controller that is bound as its "FzClient" script
 * object and as its page listener. showFunzay is the entry point: on the UI thread it loads the
 * main page, shows the loading view over it and tells observers. Work from other threads reaches
 * the UI through runOnUiThread, which posts to the main looper.
 */
package com.elravo.fzmobile.fzview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.fzview.observer.FzObservableImpl;
import com.elravo.fzmobile.webview.JSWebView;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The portal's view, for a game to add to its screen: web views for the portal's pages (main), its
 * background scripts (hidden), its loading screen, its events and its notification banners, each
 * with the controller that its scripts call as "FzClient".
 */
public class FzView extends FrameLayout {

	private static final Logger logger = Logger.getLogger("FzView");

	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private final FzObservableImpl mObservable = new FzObservableImpl();
	private final FzService mFzService;
	private final JSWebView mWebViewMain;
	private final JSWebView mWebViewNotification;
	private final MainFzViewController mControllerMain;
	private final WebViewFzViewController mControllerHidden;
	private final LoadingFzViewController mControllerLoading;
	private final EventFzViewController mControllerEvent;
	private final NotificationFzViewController mControllerNotification;

	public FzView(Context context) {
		super(context);
		// From here on, FzUDID_manager.getFzUDID returns the id instead of throwing.
		FzUDID_manager.init(context);
		// Must be set before any addWebView call, because each web view is built with
		// mFzService.getHost() as its root.
		mFzService = new FzService(context);
		mWebViewMain = addWebView();
		mControllerMain = register(new MainFzViewController(this, mWebViewMain));
		mControllerHidden = register(new WebViewFzViewController(this, addWebView()));
		mControllerLoading = register(new LoadingFzViewController(this, addWebView()));
		mControllerEvent = register(new EventFzViewController(this, addWebView()));
		// The notification web view is added before its controller, which takes no web view
		// argument, is created and registered.
		mWebViewNotification = addWebView();
		mControllerNotification = register(new NotificationFzViewController(this));
		mControllerNotification.setNotificationsAllowed(true);
	}

	/**
	 * Children of a FrameLayout are drawn in the order they were added, so each web view lies over
	 * the ones before it; the loading view therefore covers the main view.
	 */
	private JSWebView addWebView() {
		JSWebView webView = new JSWebView(getContext(), mFzService.getHost());
		webView.setVisibility(INVISIBLE);
		addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return webView;
	}

	private <T extends FzViewController> T register(T controller) {
		// Every web view's scripts see their own controller under the same name, "FzClient".
		controller.getWebView().addJavascriptInterface(controller, "FzClient");
		controller.getWebView().setListener(controller);
		return controller;
	}

	/**
	 * Shows the portal's page for the location, with the loading screen over it until the page
	 * closes it.
	 */
	public void showFunzay(final Constants.Location location, final String comeFrom) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					mControllerMain.showPage(mControllerMain.getMainViewUri(location, comeFrom));
					mControllerLoading.showWebView();
					mObservable.onShow();
				} catch (Exception ex) {
					// Failures are only logged, so the game's caller is not told that the portal
					// did not show.
					logger.log(Level.SEVERE, "Unable to show the portal at " + location, ex);
				}
			}
		});
	}

	public void runOnUiThread(Runnable action) {
		// On the main thread the action runs at once, in the caller's order; from any other thread
		// it is queued on the main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			action.run();
		} else {
			mUiHandler.post(action);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The notification controller is laid out before the frame measures its children.
		mControllerNotification.layout();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDetachedFromWindow() {
		mControllerNotification.detachedFromWindow();
		super.onDetachedFromWindow();
	}

	public JSWebView getWebViewMain() {
		return mWebViewMain;
	}

	public JSWebView getWebViewNotification() {
		return mWebViewNotification;
	}

	public MainFzViewController getControllerMain() {
		return mControllerMain;
	}

	public BaseFzViewController getControllerHidden() {
		return mControllerHidden;
	}

	public NotificationFzViewController getControllerNotification() {
		return mControllerNotification;
	}

	public LoadingFzViewController getControllerLoading() {
		return mControllerLoading;
	}

	public EventFzViewController getControllerEvent() {
		return mControllerEvent;
	}

	/**
	 * The controller that passes messages between the web views' scripts.
	 */
	public MainFzViewController getController() {
		return mControllerMain;
	}

	public FzObservableImpl getObservable() {
		return mObservable;
	}

	public int getWidthMeasured() {
		return getMeasuredWidth();
	}

	public int getHeightMeasured() {
		return getMeasuredHeight();
	}

	public FzService getFzService() {
		return mFzService;
	}

	/**
	 * Parses the host string again on every call, so a changed "fz_host" setting is picked up.
	 */
	public URI getHost() {
		return URI.create(mFzService.getHost());
	}
}
