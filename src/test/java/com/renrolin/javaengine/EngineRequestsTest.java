/*
 * Checks how requests made through EngineServiceTaskManager and the request tasks come back to the
 * engine as events. A local HttpServer backed by a cached thread pool serves fixed replies: an
 * echo, an empty body, a 404, a large body, a file, a redirect, a body shorter than promised and a
 * slow one. Robolectric records started services without running them, so runStartedService builds
 * and starts each one. awaitEvent idles the main looper and scans GameView.events until the named
 * event arrives. setUp sets the game to Running and clears events, since posted events wait while
 * the game is not running.
 */
package com.renrolin.javaengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.renrolin.javaengine.http.actions.ActionHttpRequest;
import com.renrolin.javaengine.services.BaseIntentHandler;
import com.renrolin.javaengine.services.CommandExecutorService;
import com.renrolin.javaengine.services.MultiThreadPoolExecutorService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Does the engine's part: calls the task manager and the request tasks, and reads the events that
 * reach the engine stand-in. HTTP is served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineRequestsTest {

	/** A request handler of the test's own: sends its params back, with the thread that ran it. */
	public static class EchoAction extends BaseIntentHandler {
		/**
		 * Copies the bundle under the extra "echo", adds the name of the thread running it, and
		 * reports both as event Echo with RESULT_SUCCESS, so a test can see the params and which
		 * executor ran the handler.
		 */
		@Override
		public void doExecute(Intent intent, Context context, ResultReceiver callback) {
			Bundle params = new Bundle(intent.getBundleExtra("echo"));
			params.putString("thread", Thread.currentThread().getName());
			Bundle result = new Bundle();
			result.putString("_event", "Echo");
			result.putBundle("_params", params);
			sendUpdate(RESULT_SUCCESS, result);
		}
	}

	/**
	 * 600 KiB, filled with the byte 7 in setUp. Being larger than 512 KiB, it lets the progress
	 * check require more than 512 KiB received.
	 */
	private static final byte[] FILE = new byte[600 * 1024];

	private HttpServer server;
	private String base;
	/**
	 * volatile because server threads write these fields and the test thread reads them.
	 */
	private volatile String lastMethod;
	private volatile String lastHeader;
	private volatile String lastBody;
	/**
	 * Counts hits on /file, so fetching the body with a second request would show up as 2.
	 */
	private final AtomicInteger fileRequests = new AtomicInteger();
	private ActivityController<GameCoreActivity> controller;
	private EngineServiceTaskManager manager;
	private GameApplication app;

	@Before
	public void setUp() throws IOException {
		Arrays.fill(FILE, (byte) 7);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			lastMethod = ex.getRequestMethod();
			lastHeader = ex.getRequestHeaders().getFirst("X-Id");
			lastBody = new String(ex.getRequestBody().readAllBytes());
			// Replies with "METHOD:body", for example "POST:a=1".
			reply(ex, 200, (lastMethod + ":" + lastBody).getBytes());
		});
		server.createContext("/empty", ex -> reply(ex, 200, new byte[0]));
		server.createContext("/missing", ex -> reply(ex, 404, "not here".getBytes()));
		server.createContext("/large", ex -> reply(ex, 200, new byte[1536 * 1024]));
		server.createContext("/file", ex -> {
			fileRequests.incrementAndGet();
			reply(ex, 200, FILE);
		});
		server.createContext("/moved", ex -> {
			// Redirects with a 302 to /file on the same server, to check that the download follows
			// it.
			ex.getResponseHeaders().add("Location", base + "/file");
			reply(ex, 302, new byte[0]);
		});
		server.createContext("/short", ex -> {
			// Announces 1000 bytes, sends only 500 and closes, so the client receives a short
			// body.
			ex.sendResponseHeaders(200, 1000);
			ex.getResponseBody().write(new byte[500]);
			ex.getResponseBody().flush();
			ex.close();
		});
		server.createContext("/slow", ex -> {
			// Promises 4 MiB and sends 8 KiB every 20 ms, about ten seconds in all. Write errors
			// after the client hangs up are ignored.
			ex.sendResponseHeaders(200, 4 * 1024 * 1024);
			try (OutputStream out = ex.getResponseBody()) {
				for (int i = 0; i < 512; i++) {
					out.write(new byte[8192]);
					out.flush();
					Thread.sleep(20);
				}
			} catch (IOException | InterruptedException closedByClient) {
			}
		});
		// A thread pool lets the slow reply run alongside the others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		controller = Robolectric.buildActivity(GameCoreActivity.class).setup();
		// Reads the activity's private task manager, so the tests can call it the way the engine
		// does.
		manager = ReflectionHelpers.getField(controller.get(), "mTaskManager");
		app = GameApplication.getInstance();
		// Clears services started during setup, so getNextStartedService returns the one each test
		// starts.
		shadowOf(app).clearStartedServices();
		app.setGameState(GameApplication.GLGameState.Running);
		GameView.events.clear();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		// A length of -1 tells HttpServer that no body follows; 0 would mean a chunked body of
		// unknown length.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Does the service host's part: runs the next service that the app started. */
	@SuppressWarnings("unchecked")
	private void runStartedService() throws Exception {
		// The service class is read from the intent's component, so one helper runs either
		// executor service.
		Intent intent = shadowOf(app).getNextStartedService();
		Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		Robolectric.buildService(cls, intent).create().startCommand(0, 1);
	}

	/** Idles the main looper until the engine has received the named event, and returns its params. */
	private Bundle awaitEvent(String name) throws InterruptedException {
		// Tries up to 1000 times at 10 ms, about ten seconds. The scan holds the lock on
		// GameView.events because events may be appended from other threads.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (GameView.events) {
				for (Object[] event : GameView.events) {
					if (name.equals(event[0])) {
						return (Bundle) event[1];
					}
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + name + " in " + GameView.events.size() + " events");
	}

	private Bundle httpRequest(String path, String method, String[] headers, byte[] payload, String event) throws Exception {
		// 11 and 22 are passed as the server and user-data values that the response must carry
		// back unchanged.
		manager.sendHttpRequest(base + path, method, headers, payload, 11L, 22L);
		runStartedService();
		return awaitEvent(event);
	}

	@Test
	public void sendHttpRequestGetAndPostComeBackAsResponses() throws Exception {
		// Headers are given as a flat array of name and value pairs.
		Bundle get = httpRequest("/echo", "GET", new String[] { "X-Id", "7" }, null, "EVENT_HTTP_RESPONSE");
		assertEquals("GET:", get.getString(ActionHttpRequest.PARAM_RESPONSE));
		assertEquals(200, get.getInt(ActionHttpRequest.PARAM_RESPONSE_CODE));
		assertEquals(base + "/echo", get.getString(ActionHttpRequest.PARAM_URI));
		assertEquals("GET", get.getString(ActionHttpRequest.PARAM_METHOD));
		assertEquals(11L, get.getLong(ActionHttpRequest.PARAM_SERVER));
		assertEquals(22L, get.getLong(ActionHttpRequest.PARAM_USER_DATA));
		assertEquals("7", lastHeader);

		GameView.events.clear();
		// The lower-case method is sent as POST but reported back exactly as given.
		Bundle post = httpRequest("/echo", "post", new String[] { "X-Id", "8" }, "a=1".getBytes(), "EVENT_HTTP_RESPONSE");
		assertEquals("POST:a=1", post.getString(ActionHttpRequest.PARAM_RESPONSE));
		assertEquals("post", post.getString(ActionHttpRequest.PARAM_METHOD));
		assertEquals("8", lastHeader);
	}

	@Test
	public void sendHttpRequestFailures() throws Exception {
		// A 200 with an empty body is reported as EVENT_HTTP_FAILED, with code 200 and an empty
		// response.
		Bundle empty = httpRequest("/empty", "GET", null, null, "EVENT_HTTP_FAILED");
		assertEquals(200, empty.getInt(ActionHttpRequest.PARAM_RESPONSE_CODE));
		assertEquals("", empty.getString(ActionHttpRequest.PARAM_RESPONSE));

		GameView.events.clear();
		lastMethod = null;
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the request fails with code -1 and never reaches the server, so
		// lastMethod stays null.
		shadowOf(cm).setActiveNetworkInfo(null);
		Bundle offline = httpRequest("/echo", "GET", null, null, "EVENT_HTTP_FAILED");
		assertEquals(-1, offline.getInt(ActionHttpRequest.PARAM_RESPONSE_CODE));
		assertNull(lastMethod);
	}

	@Test
	public void deleteIsSentAsPostAndReportedAsDelete() throws Exception {
		// The request goes out as POST but is reported back as DELETE.
		Bundle delete = httpRequest("/echo", "DELETE", null, "id=3".getBytes(), "EVENT_HTTP_RESPONSE");
		assertEquals("POST", lastMethod);
		assertEquals("DELETE", delete.getString(ActionHttpRequest.PARAM_METHOD));
	}

	@Test
	public void postEventWaitsUntilTheGameRuns() throws Exception {
		// While the game is paused the event is held: after 300 ms and an idle none has arrived,
		// and it arrives once the state is Running again.
		app.setGameState(GameApplication.GLGameState.Paused);
		Bundle params = new Bundle();
		params.putString("k", "v");
		manager.postEvent("Hello", params);
		runStartedService();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GameView.events.isEmpty());
		app.setGameState(GameApplication.GLGameState.Running);
		assertEquals("v", awaitEvent("Hello").getString("k"));
	}

	@Test
	public void commandAndMultiThreadRequestsRunTheirHandlers() throws Exception {
		Bundle params = new Bundle();
		params.putString("n", "1");
		manager.runCommandRequest(EchoAction.class.getName(), "echo", params);
		runStartedService();
		Bundle command = awaitEvent("Echo");
		assertEquals("1", command.getString("n"));
		// Command requests run on an IntentService thread named after CommandExecutorService.TAG.
		// Multi-thread requests run on an executor thread, whose default names start with "pool-".
		assertTrue(command.getString("thread").startsWith("IntentService[" + CommandExecutorService.TAG));

		GameView.events.clear();
		params.putString("n", "2");
		manager.runMultiThreadRequest(EchoAction.class.getName(), "echo", params);
		runStartedService();
		Bundle pooled = awaitEvent("Echo");
		assertEquals("2", pooled.getString("n"));
		assertTrue(pooled.getString("thread").startsWith("pool-"));
	}

	@Test
	public void resultWithoutListenerIsDeliveredOnResume() throws Exception {
		// With the activity paused the result has no listener, so the request stops being pending
		// but no event reaches the engine until resume.
		controller.pause();
		app.setGameState(GameApplication.GLGameState.Running);
		Bundle params = new Bundle();
		params.putString("n", "3");
		int id = manager.runCommandRequest(EchoAction.class.getName(), "echo", params);
		assertTrue(manager.isPending(id));
		runStartedService();
		for (int i = 0; i < 100 && manager.isPending(id); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse(manager.isPending(id));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GameView.events.isEmpty());
		controller.resume();
		app.setGameState(GameApplication.GLGameState.Running);
		assertEquals("3", awaitEvent("Echo").getString("n"));
	}

	@Test
	public void actionThatIsNoHandlerThrowsClassCastException() {
		// An action naming a class that is not a BaseIntentHandler makes either service throw
		// ClassCastException.
		Intent intent = new Intent().setAction(String.class.getName());
		for (Class<? extends Service> cls : Arrays.asList(CommandExecutorService.class, MultiThreadPoolExecutorService.class)) {
			Service service = Robolectric.buildService(cls).create().get();
			assertThrows(ClassCastException.class, () -> ReflectionHelpers.callInstanceMethod(service,
					"onHandleIntent", ClassParameter.from(Intent.class, intent)));
		}
	}

	@Test
	public void requestHttpGetPostsResponsesAndFailures() throws Exception {
		// The response bytes arrive in _responseData, along with the status code and the two
		// values passed in.
		new RequestHttpGet(base + "/echo", 5L, 6L).execute();
		Bundle ok = awaitEvent("EVENT_HTTP_RESPONSE");
		assertArrayEquals("GET:".getBytes(), ok.getByteArray("_responseData"));
		assertEquals(200, ok.getInt("_statusCode"));
		assertEquals(5L, ok.getLong("_ptrServer"));
		assertEquals(6L, ok.getLong("_ptrUserObject"));

		GameView.events.clear();
		new RequestHttpGet(base + "/missing", 5L, 6L).execute();
		// A 404 is reported as a response, not a failure, and carries its body.
		Bundle missing = awaitEvent("EVENT_HTTP_RESPONSE");
		assertEquals(404, missing.getInt("_statusCode"));
		assertArrayEquals("not here".getBytes(), missing.getByteArray("_responseData"));

		GameView.events.clear();
		// A 1.5 MiB body is not sent inline: _responseData is null and the bytes are taken from
		// ResponseData by _responseDataId.
		new RequestHttpGet(base + "/large", 5L, 6L).execute();
		Bundle large = awaitEvent("EVENT_HTTP_RESPONSE");
		assertNull(large.getByteArray("_responseData"));
		assertEquals(1536 * 1024, ResponseData.get().getLargeData(large.getInt("_responseDataId")).length);

		GameView.events.clear();
		int closedPort;
		// Opening and closing a socket yields a port with no listener, and the refused connection
		// is reported as EVENT_HTTP_FAILED with status 0.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		new RequestHttpGet("http://127.0.0.1:" + closedPort + "/", 5L, 6L).execute();
		assertEquals(0, awaitEvent("EVENT_HTTP_FAILED").getInt("_statusCode"));
	}

	@Test
	public void requestPostTaskPostsSuccessForABodyAndFailForNone() throws Exception {
		// With a body, success carries the query id and the response bytes. With a null body sent
		// to /empty, failure carries the id and an empty array.
		new RequestPostTask("q1", base + "/echo", 1L, 2L, "text/plain", "x=1".getBytes()).execute();
		Bundle success = awaitEvent(RequestPostTask.Event_RequestTaskSuccess);
		assertEquals("q1", success.getString("_queryId"));
		assertArrayEquals("POST:x=1".getBytes(), success.getByteArray("_requestText"));

		new RequestPostTask("q2", base + "/empty", 1L, 2L, "text/plain", null).execute();
		Bundle fail = awaitEvent(RequestPostTask.Event_RequestTaskFail);
		assertEquals("q2", fail.getString("_queryId"));
		assertEquals(0, fail.getByteArray("_requestText").length);
	}

	@Test
	public void downloadFileFollowsRedirectAndReportsProgress() throws Exception {
		File dest = new File(app.getFilesDir(), "asset.bin");
		// The events are awaited out of order, which works because awaitEvent scans the whole
		// list.
		new DownloadFile(base + "/moved", dest.getPath()).execute();
		awaitEvent(DownloadFile.Event_FinishedDownloadFile);
		awaitEvent(DownloadFile.Event_StartDownloadFile);
		assertEquals(FILE.length, awaitEvent(DownloadFile.Event_SizeDefinedDownloadFile).getInt("_fileLength"));
		// More than 512 KiB of the 600 KiB file must have been reported as received at some point.
		assertTrue(awaitEvent(DownloadFile.Event_ReceivedBytesDownloadFile).getInt("_receivedBytes") > 512 * 1024);
		assertArrayEquals(FILE, Files.readAllBytes(dest.toPath()));
		// the body comes through the connection opened with timeouts, not a second request
		assertEquals(1, fileRequests.get());
	}

	@Test
	public void downloadFileFailsOnShortBodyAndStopsOnCancelOrInterrupt() throws Exception {
		String dest = new File(app.getFilesDir(), "asset.bin").getPath();
		new DownloadFile(base + "/short", dest).execute();
		// The body ending 500 bytes short of its announced length is reported as a failed
		// download.
		awaitEvent(DownloadFile.Event_FailedDownloadFile);

		GameView.events.clear();
		DownloadFile cancelled = new DownloadFile(base + "/slow", dest);
		cancelled.execute();
		awaitEvent(DownloadFile.Event_SizeDefinedDownloadFile);
		// Cancelling once the size is known posts the cancelled event and leaves no file behind,
		// while interrupting posts the failed event.
		cancelled.cancel(false);
		awaitEvent(DownloadFile.Event_CancelledDownloadFile);
		assertFalse(new File(dest).exists());

		GameView.events.clear();
		DownloadFile interrupted = new DownloadFile(base + "/slow", dest);
		interrupted.execute();
		awaitEvent(DownloadFile.Event_SizeDefinedDownloadFile);
		interrupted.interrupt();
		assertNotNull(awaitEvent(DownloadFile.Event_FailedDownloadFile));
	}
}
