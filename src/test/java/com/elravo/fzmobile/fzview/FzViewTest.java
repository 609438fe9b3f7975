/*
 * Drives FzView's controllers the way page JavaScript would, by handing them JSON commands, and
 * checks what reaches the web views, the activity, the observer and stored values. setUp builds an
 * activity, stores the portal host property, adds a new FzView and registers a RecordingObserver,
 * so each test starts from fresh controllers bound to one host. Web view effects are read from
 * Robolectric shadows after the main looper has been idled, so work posted to it has run first.
 * Where work runs on other threads, tests poll with short sleeps. Where a page must finish
 * loading, the test calls the web view client's onPageFinished itself.
 */
package com.elravo.fzmobile.fzview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.webview.JSWebView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the page's part by calling the bridge as its JavaScript would, and the web engine's part
 * where a page must finish loading.
 */
@RunWith(RobolectricTestRunner.class)
public class FzViewTest {

	/**
	 * Expected URLs are built as HOST followed directly by the page, as in HOST + "CLANS?...", so
	 * the trailing slash is part of every such check.
	 */
	private static final String HOST = "http://127.0.0.1:8765/gic4/";

	/** An observer of the test's own: records what it is told, and gives the player it holds. */
	private static class RecordingObserver implements FzObserver {
		/**
		 * Each callback appends one string, so a test compares the whole ordered sequence of calls
		 * with a single toString.
		 */
		final List<String> calls = new ArrayList<String>();
		/**
		 * Null until a test sets it, and getPlayerInfo returns whatever it holds.
		 */
		PlayerInfo player;

		public PlayerInfo getPlayerInfo() { return player; }
		public void onUserReward(String currency, int amount) { calls.add("reward " + currency + " " + amount); }
		public void onShow() { calls.add("show"); }
		public void onHide() { calls.add("hide"); }
		public void onOfferShow() { calls.add("offerShow"); }
		public void onOfferHide() { calls.add("offerHide"); }
		public void onEventsCountChange(int count) { calls.add("events " + count); }
		public void onUserData(String data) { calls.add("data " + data); }
	}

	private Activity activity;
	private FzView view;
	private RecordingObserver observer;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Stored before new FzView, so the host is in place from the view's first use.
		IoHelper.setProperty(activity, FzService.HOST_PROPERTY, HOST);
		view = new FzView(activity);
		activity.setContentView(view);
		observer = new RecordingObserver();
		view.getObservable().addObserver(observer);
	}

	/**
	 * Sends {"method": ..., "params": [...]} as a page would through the bridge. For example,
	 * command(hidden, "showFunzay", "NEWS.INDEX", "push") sends
	 * {"method":"showFunzay","params":["NEWS.INDEX","push"]}. A JSONException becomes an
	 * AssertionError, so callers need no throws clause.
	 */
	private static void command(BaseFzViewController controller, String method, Object... params) {
		try {
			controller.command(new JSONObject().put("method", method).put("params", new JSONArray(params)).toString());
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	private static ShadowWebView web(JSWebView webView) {
		// Runs everything queued on the main looper, so loads a controller has posted are recorded
		// before the shadow is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView);
	}

	/** Does the web engine's part: the page that the web view loads has finished. */
	private static void finishLoading(JSWebView webView) {
		// Reports the last loaded URL as the finished page, so this must only be called after the
		// controller has started a load.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
	}

	private static String lastJs(BaseFzViewController controller) {
		// Gives the script last passed to evaluateJavascript on that controller's own web view,
		// after idling the looper.
		return web(controller.getWebView()).getLastEvaluatedJavascript();
	}

	@Test
	public void controllersAreTheWebViewsClients() {
		// Each controller is registered on its own web view under the name FzClient, which is the
		// name page script uses to reach it.
		assertSame(view.getControllerMain(), shadowOf(view.getWebViewMain()).getJavascriptInterface("FzClient"));
		assertSame(view.getControllerHidden(), shadowOf(view.getControllerHidden().getWebView()).getJavascriptInterface("FzClient"));
		assertSame(view.getControllerNotification(), shadowOf(view.getWebViewNotification()).getJavascriptInterface("FzClient"));
		// invalid JSON is logged, not thrown
		view.getControllerMain().command("{method:");
		// A well-formed object that has no method must not throw either.
		view.getControllerMain().command("{\"params\":[]}");
	}

	@Test
	public void showCloseRetryAndErrorPage() {
		BaseFzViewController hidden = view.getControllerHidden();
		// Although sent to the hidden controller, this shows the main web view. The second param
		// is appended to comeFrom, giving comeFrom=gamepush, and the page name goes after the #.
		command(hidden, "showFunzay", "NEWS.INDEX", "push");
		JSWebView main = view.getWebViewMain();
		assertEquals(View.VISIBLE, main.getVisibility());
		// 160 is the density of Robolectric's default screen.
		assertEquals(HOST + "?density=160&comeFrom=gamepush#NEWS.INDEX", web(main).getLastLoadedUrl());
		// The loading controller's web view is made visible along with the main one.
		assertEquals(View.VISIBLE, view.getControllerLoading().getWebView().getVisibility());

		observer.player = new PlayerInfo(7, "Ann Lee", 99);
		// With a player taken from the observer, the page comes before the query and user_id,
		// user_name and user_scores are added, with the name percent-encoded so a space becomes
		// %20.
		view.getControllerMain().showFunzay("CLANS");
		assertEquals(HOST + "CLANS?density=160&comeFrom=game&user_id=7&user_name=Ann%20Lee&user_scores=99", web(main).getLastLoadedUrl());

		command(hidden, "closeFunzay");
		assertEquals(View.INVISIBLE, main.getVisibility());
		// One show for each of the two showFunzay calls, then one hide for closeFunzay.
		assertEquals("[show, show, hide]", observer.calls.toString());

		shadowOf(main).pushEntryToHistory("about:blank");
		command(hidden, "retry");
		assertEquals(View.VISIBLE, main.getVisibility());
		// Only the ending is compared, so the prefix of the reloaded URL does not matter.
		assertTrue(web(main).getLastLoadedUrl().endsWith("CLANS?density=160&comeFrom=game&user_id=7&user_name=Ann%20Lee&user_scores=99"));

		// The message is HTML-escaped into the error page: <, > and ' become &lt;, &gt; and &#39;,
		// so the text cannot add markup.
		command(hidden, "showErrorPage", "<b>Bad 'gateway'</b>");
		String page = web(main).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("&lt;b&gt;Bad &#39;gateway&#39;&lt;/b&gt;"));
		// Button labels come from LocalizedStrings for the default locale, and the back label
		// keeps its <br/> as markup.
		assertTrue(page.contains(">retry</button>"));
		assertTrue(page.contains(">back<br/>to game</button>"));
		// The error page is loaded with the host as its base URL, so relative links in it resolve
		// against the portal.
		assertEquals(HOST, web(main).getLastLoadDataWithBaseURL().baseUrl);

		// a page that fails to load is replaced with the error page, its line break as markup
		shadowOf(main).getWebViewClient().onReceivedError(main, -2, "host lookup", HOST);
		assertTrue(web(main).getLastLoadDataWithBaseURL().data.contains("<p>The page is inaccessible.<br/>Please, check"));
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("ru"));
		try {
			// Under the ru locale the same error gives that locale's text, still with <br/> as
			// markup; finally restores the locale so later tests are unaffected.
			shadowOf(main).getWebViewClient().onReceivedError(main, -2, "host lookup", HOST);
			assertTrue(web(main).getLastLoadDataWithBaseURL().data.contains("\u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430.<br/>\u041f"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void openUrlRunAppShareAndSize() throws Exception {
		BaseFzViewController main = view.getControllerMain();
		// openURL starts an ACTION_VIEW activity whose data is the given URL.
		command(main, "openURL", "http://127.0.0.1:8765/faq");
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse("http://127.0.0.1:8765/faq"), open.getData());

		// com.elravo.tribez resolves to GameCoreActivity, while com.example.none starts no
		// activity at all.
		command(main, "runApp", "com.elravo.tribez");
		assertEquals("com.renrolin.javaengine.GameCoreActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		command(main, "runApp", "com.example.none");
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Text alone goes through a chooser titled with the localized share title, wrapping a
		// text/plain intent that carries the text.
		command(main, "shareData", "Play with me");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals("Share to\u2026", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", text.getType());
		assertEquals("Play with me", text.getStringExtra(Intent.EXTRA_TEXT));

		// A local server on a free port serves three bytes, so the shared image can be checked by
		// the length of the file it lands in.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/img.png", ex -> {
			ex.sendResponseHeaders(200, 3);
			ex.getResponseBody().write(new byte[] { 1, 2, 3 });
			ex.close();
		});
		server.start();
		try {
			// The third param is script that the test later finds evaluated in the hidden
			// controller's web view. The chooser appears only after the image has been fetched,
			// hence awaitChooser.
			command(main, "shareData", "Look", "http://127.0.0.1:" + server.getAddress().getPort() + "/img.png", "shared()");
			Intent image = awaitChooser();
			assertEquals("image/*", image.getType());
			// The stream extra points at the downloaded file, whose length matches the three bytes
			// served.
			File file = new File(image.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
			assertEquals(3, file.length());
			assertEquals("shared()", lastJs(view.getControllerHidden()));
		} finally {
			server.stop(0);
		}
		// A data: URL is written to a file named SharedImage.png, whose length is asserted as 4
		// bytes.
		command(main, "shareData", "Data", "data:image/png;base64,AQIDBA==");
		File fromData = new File(awaitChooser().<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
		assertEquals("SharedImage.png", fromData.getName());
		assertEquals(4, fromData.length());
		// A value with no scheme shares the text alone and attaches no stream.
		command(main, "shareData", "No scheme", "images/pic.png");
		Intent noScheme = awaitChooser();
		assertEquals("No scheme", noScheme.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(noScheme.getParcelableExtra(Intent.EXTRA_STREAM));

		// Exact specs of 300 by 200 make the main controller report those as its web view's size.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		assertEquals(300, main.getWebviewWidth());
		assertEquals(200, main.getWebviewHeight());
	}

	private Intent awaitChooser() throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds, idling the main looper on each pass.
		// It returns the intent inside the chooser, not the chooser itself.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			if (chooser != null) {
				return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			}
			Thread.sleep(10);
		}
		throw new AssertionError("nothing shared");
	}

	@Test
	public void bannersQueueOnTheHostAndShowOneAtATimeWhileAllowed() throws Exception {
		NotificationFzViewController banners = view.getControllerNotification();
		JSWebView webView = view.getWebViewNotification();
		// While notifications are not allowed, all three commands only queue their banners, and
		// 200 ms later nothing has been loaded.
		banners.setNotificationsAllowed(false);
		command(banners, "showNotification", "/notifications/gift");
		command(banners, "showWelcome");
		command(banners, "queueNotification", "/notifications/clan");
		Thread.sleep(200);
		assertNull(web(webView).getLastLoadedUrl());

		banners.setNotificationsAllowed(true);
		String first = awaitBanner(webView, null);
		assertEquals("http://127.0.0.1:8765/notifications/gift", first);
		// Banner pages are requested with the header X-Requested-With: XMLHttpRequest.
		assertEquals("XMLHttpRequest", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Requested-With"));
		// Reads the private queue: while the gift banner is showing, the welcome and clan entries
		// are still waiting.
		LinkedBlockingQueue<?> queued = ReflectionHelpers.getField(banners, "notifications");
		assertEquals(2, queued.size());

		// After the load finishes, one second of waiting and an idle of the looper are enough for
		// the banner to become visible.
		finishLoading(webView);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, webView.getVisibility());
		// layout is called directly, so the margin is computed from the state reached above.
		banners.layout();
		// fully shown: the banner's bottom edge sits at the top of the view
		assertEquals(-1, ((FrameLayout.LayoutParams) webView.getLayoutParams()).topMargin);

		// The next queued entry, the one from showWelcome, loads as /notifications/welcome, and
		// its showPercent starts again at 0.
		assertEquals("http://127.0.0.1:8765/notifications/welcome", awaitBanner(webView, first));
		assertEquals(0f, (float) ReflectionHelpers.getField(banners, "showPercent"), 0f);
		finishLoading(webView);

		// Replacing the content view detaches the FzView, after which the animator thread is
		// expected to end within two seconds.
		Thread animator = ReflectionHelpers.getField(banners, "animatorThread");
		activity.setContentView(new View(activity));
		animator.join(2000);
		assertFalse(animator.isAlive());
	}

	private static String awaitBanner(JSWebView webView, String previous) throws InterruptedException {
		// Polls up to 600 times at 10 ms, about six seconds, for a loaded URL that is neither the
		// previous one nor about:blank.
		for (int i = 0; i < 600; i++) {
			String url = web(webView).getLastLoadedUrl();
			if (url != null && !url.equals(previous) && !url.equals("about:blank")) {
				return url;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no banner after " + previous);
	}

	@Test
	public void rendererEventsLoadingMessagesAndScripts() {
		BaseFzViewController main = view.getControllerMain();
		// rendererVersion is a static field shared by every test; this test sets it to 1 at the
		// end.
		NativeHelper.rendererVersion = 3;
		// The version is both returned and passed to the named callback as a quoted string:
		// ";version('3');".
		assertEquals(3, main.getRendererVersion("version"));
		assertEquals(";version('3');", lastJs(main));
		// canRunNativeScript answers true while the version is 3 and false once it is 0.
		command(main, "canRunNativeScript", "can");
		assertEquals(";can(true);", lastJs(main));
		// runNativeScript records "name@param" in NativeHelper.scripts, and its callback is
		// evaluated in the event controller's web view, not the main one.
		command(main, "runNativeScript", "fireworks", "2", "done");
		assertTrue(NativeHelper.scripts.contains("fireworks@2"));
		assertEquals(";done(true);", lastJs(view.getControllerEvent()));
		NativeHelper.rendererVersion = 0;
		command(main, "canRunNativeScript", "can");
		assertEquals(";can(false);", lastJs(main));
		NativeHelper.rendererVersion = 1;

		// loadEvent resolves the path against the host root, loads it in the event web view and
		// shows that view. The callback is evaluated only once onPageFinished arrives.
		command(main, "loadEvent", "/events/summer", "eventLoaded()");
		JSWebView event = view.getControllerEvent().getWebView();
		assertEquals("http://127.0.0.1:8765/events/summer", web(event).getLastLoadedUrl());
		assertEquals(View.VISIBLE, event.getVisibility());
		finishLoading(event);
		assertEquals("eventLoaded()", lastJs(view.getControllerEvent()));

		// showFunzay makes the loading web view visible, and an onLoadingClose command hides it
		// again.
		view.showFunzay(com.elravo.fzmobile.Constants.Location.PAGE_GAMES, null);
		JSWebView loading = view.getControllerLoading().getWebView();
		assertEquals(View.VISIBLE, loading.getVisibility());
		command(view.getControllerHidden(), "onLoadingClose");
		assertEquals(View.INVISIBLE, loading.getVisibility());
		command(view.getControllerHidden(), "onJsMessage", "it's ready");
		// onJsMessage is forwarded to the main page as a call naming the controller class and the
		// message, with the apostrophe escaped as \'.
		assertEquals(";onJsMessage('" + WebViewFzViewController.class.getName() + "','it\\'s ready');", lastJs(main));

		// These two commands evaluate their script as given, without the leading semicolon or
		// callback wrapper, in the main and the hidden web view respectively.
		command(main, "executeJSInMainWebView", "a()");
		assertEquals("a()", lastJs(main));
		command(main, "executeJSInInvisibleWebView", "b()");
		assertEquals("b()", lastJs(view.getControllerHidden()));
	}

	@Test
	public void observersPlayerInfoAndInstalledApps() throws Exception {
		BaseFzViewController main = view.getControllerMain();
		// Observer calls arrive in order: getUserData passes its raw string, setResource becomes a
		// reward, and onEventsCountChange also stores the count as the property events_number,
		// held as the string "4".
		command(main, "getUserData", "{\"level\":3}");
		main.setResource("gold", 5);
		command(main, "onEventsCountChange", 4);
		assertEquals("[data {\"level\":3}, reward gold 5, events 4]", observer.calls.toString());
		assertEquals("4", IoHelper.getProperty(activity, "events_number", null));

		// While the only observer has no player, the callback gets null. Once a second observer
		// holds one, its fields are passed as a JSON object.
		command(main, "getPlayerInfo", "player");
		assertEquals(";player(null);", lastJs(main));
		RecordingObserver second = new RecordingObserver();
		second.player = new PlayerInfo(7, "Ann", 99);
		view.getObservable().addObserver(second);
		command(main, "getPlayerInfo", "player");
		assertEquals(";player({\"user_id\":7,\"user_name\":\"Ann\",\"user_scores\":99});", lastJs(main));

		// canOpenURL answers for each entry separately, and a string that is not a valid package
		// name maps to false without failing the call.
		command(main, "canOpenURL", new JSONArray().put("com.elravo.tribez").put("com.example.none").put("not a package!"), "apps");
		assertEquals(";apps({\"com.elravo.tribez\":true,\"com.example.none\":false,\"not a package!\":false});", lastJs(main));
	}

	@Test
	public void persistentStorageIsSignedAndEscaped() throws Exception {
		BaseFzViewController main = view.getControllerMain();
		// The value holds an apostrophe, a backslash, CR and LF, which the callback receives
		// escaped as \', \\, \r and \n inside a single-quoted literal.
		command(main, "persistentStorageSet", "note", "it's C:\\games\r\nnext");
		command(main, "persistentStorageGet", "note", "got");
		assertEquals(";got('it\\'s C:\\\\games\\r\\nnext');", lastJs(main));
		String udid = FzUDID_manager.getFzUDID();
		// The value is stored signed under the device id; reading it under any other id returns
		// the default given.
		assertEquals("it's C:\\games\r\nnext", new Signer().getStoredValue(udid, "note", null, activity));
		assertEquals("fallback", new Signer().getStoredValue("another device", "note", "fallback", activity));

		// set while the device id is not known yet: stored once it is
		ReflectionHelpers.setStaticField(FzUDID_manager.class, "fzUDID", null);
		// Called directly, not through command. The write completes only after init sets the id,
		// so the loop below polls for up to two seconds.
		main.persistentStorageSet("early", "bird");
		Thread.sleep(100);
		FzUDID_manager.init(activity);
		for (int i = 0; i < 100 && new Signer().getStoredValue(udid, "early", null, activity) == null; i++) {
			Thread.sleep(20);
		}
		command(main, "persistentStorageGet", "early", "got");
		assertEquals(";got('bird');", lastJs(main));

		// a value kept only as a plain property is carried into the signed store
		IoHelper.setProperty(activity, "legacy", "old");
		// The first read answers from the plain property; the copy into the signed store shows up
		// later, hence the polling.
		command(main, "persistentStorageGet", "legacy", "got");
		assertEquals(";got('old');", lastJs(main));
		for (int i = 0; i < 100 && new Signer().getStoredValue(udid, "legacy", null, activity) == null; i++) {
			Thread.sleep(20);
		}
		assertEquals("old", new Signer().getStoredValue(udid, "legacy", null, activity));
		// A missing key reaches the callback as the quoted string 'null', not as JavaScript null.
		command(main, "persistentStorageGet", "absent", "got");
		assertEquals(";got('null');", lastJs(main));

		// supportExtraGet reads the supportExtra property and escapes it the same way before
		// passing it to the callback.
		IoHelper.setProperty(activity, "supportExtra", "v'1");
		command(main, "supportExtraGet", "extra");
		assertEquals(";extra('v\\'1');", lastJs(main));
	}
}
