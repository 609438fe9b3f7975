/*
 * Performs one HTTP request described by an intent's extras and reports the outcome through
 * sendUpdate as a Bundle tagged with an event name. doExecute reads the URI, method, "###"-joined
 * headers and payload, opens an HttpURLConnection, writes any body, and reads the response body as
 * UTF-8. sendSuccessResult or sendErrorResult then packs the status code, URI, original method and
 * the two long extras into a nested "_params" bundle. Both senders block until the game state is
 * Running before delivering. Success is decided by whether a non-empty body was read, not by the
 * status code.
 */
package com.renrolin.javaengine.http.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.renrolin.billing.utils.Logger;
import com.renrolin.javaengine.GameApplication;
import com.renrolin.javaengine.services.BaseIntentHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

public class ActionHttpRequest extends BaseIntentHandler {

	public static final String PARAM_SERVER = "param_server";
	public static final String PARAM_URI = "param_uri";
	public static final String PARAM_METHOD = "param_method";
	public static final String PARAM_HEADERS = "param_headers";
	public static final String PARAM_PAYLOAD = "param_payload";
	public static final String PARAM_USER_DATA = "param_user_data";
	public static final String PARAM_RESPONSE = "param_response";
	public static final String PARAM_RESPONSE_CODE = "param_response_code";
	/**
	 * Headers arrive as one string split on this token into alternating name and value entries,
	 * e.g. "Accept###text/plain###X-A###1" becomes Accept=text/plain and X-A=1; the token has no
	 * regex metacharacters, so split treats it literally.
	 */
	public static final String PARAM_DELIMITER = "###";
	public static String ACTION_NAME = ActionHttpRequest.class.getName();

	@Override
	public void doExecute(Intent intent, Context context, ResultReceiver receiver) {
		Logger.i(ACTION_NAME, "onServiceCallback start http request");
		String sUri = intent.getStringExtra(PARAM_URI);
		String sMethod = intent.getStringExtra(PARAM_METHOD);
		
		// DELETE requests are sent as POST
		if (sMethod.equalsIgnoreCase("delete")) {
			sMethod = "POST";
		}
		
		getMethod(sMethod);
		
		Logger.i(ACTION_NAME, "onServiceCallback do Execute sUri: " + sUri);
		Logger.i(ACTION_NAME, "onServiceCallback do Execute sMethod: " + sMethod);

		// Missing extras default to 0; both values are copied back unchanged into whichever result
		// bundle is sent.
		long ptrServer = intent.getLongExtra(PARAM_SERVER, 0);
		long ptrUserData = intent.getLongExtra(PARAM_USER_DATA, 0);
		// Without connectivity no request is attempted and the failure event carries code -1.
		if (!isInternetConnection()) {
			Logger.w(ACTION_NAME, "onServiceCallback Internet Connection not available");
			sendErrorResult(-1, sUri, intent, ptrServer, ptrUserData);
		} else {
			byte[] bPayload = null;
			String sPayload = intent.getStringExtra(PARAM_PAYLOAD);
			// An empty or absent payload string leaves bPayload null, so no body or content
			// headers are sent.
			if (!TextUtils.isEmpty(sPayload)) {
				bPayload = sPayload.getBytes(Charset.defaultCharset());
			}
			String sHeaders = intent.getStringExtra(PARAM_HEADERS);
			Logger.i(ACTION_NAME, "onServiceCallback do Execute sHeaders: " + sHeaders);
			String[] headers = null;
			if (!TextUtils.isEmpty(sHeaders)) {
				headers = sHeaders.split(PARAM_DELIMITER);
			}
			HttpURLConnection urlConnection = null;
			int responseCode = 0;
			String sResponse = null;
			InputStream inStream = null;
			try {
				// create connection
				urlConnection = (HttpURLConnection) new URL(sUri).openConnection();
				urlConnection.setRequestMethod(sMethod.toUpperCase());
				urlConnection.setUseCaches(false);
				urlConnection.setDoInput(true);
				// Every method except GET enables output, so POST requests, including rewritten
				// DELETEs, can carry a body.
				if (!sMethod.equalsIgnoreCase("get")) {
					urlConnection.setDoOutput(true);
				}
				// Timeouts are in milliseconds: 30 s to connect, 60 s to read.
				urlConnection.setConnectTimeout(30000);
				urlConnection.setReadTimeout(60000);

				// setup headers (alternating name/value pairs)
				if (headers != null && headers.length > 0) {
					// Steps by two over name/value pairs, so each header name must be followed by
					// its value in the split array.
					for (int i = 0; i < headers.length; i = i + 2) {
						urlConnection.setRequestProperty(headers[i], headers[i + 1]);
					}
				}

				// setup payload
				if (bPayload != null && bPayload.length > 0) {
					// content headers are set only when a payload is sent
					urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
					urlConnection.setRequestProperty("Content-Length", String.valueOf(bPayload.length));
					Logger.i(ACTION_NAME, "onServiceCallback do Execute sPayload: " + sPayload);
					Logger.i(ACTION_NAME, "onServiceCallback do Execute bPayload: " + bPayload);
					DataOutputStream paramsOutputStream = null;
					OutputStream outputStream = null;
					try {
						outputStream = urlConnection.getOutputStream();
						paramsOutputStream = new DataOutputStream(outputStream);
						paramsOutputStream.write(bPayload);
					} catch (Exception ex) {
						ex.printStackTrace();
					} catch (Error error) {
						error.printStackTrace();
					} finally {
						if (outputStream != null) {
							try {
								outputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (paramsOutputStream != null) {
							try {
								paramsOutputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// read connection response
				try {
					// If this throws, responseCode stays 0, which then selects the error-stream
					// branch and is reported as the code.
					responseCode = urlConnection.getResponseCode();
				} catch (Exception ex) {
					ex.printStackTrace();
				} catch (Error error) {
					error.printStackTrace();
				}
				Logger.d(ACTION_NAME, "onServiceCallback response server responseCode: " + responseCode);
				try {
					// Only status 200 reads the normal stream; any other code, such as 201 or 404,
					// reads the error stream, which HttpURLConnection returns as null when there
					// is nothing to read.
					if (responseCode == HttpURLConnection.HTTP_OK) {
						inStream = urlConnection.getInputStream();
					} else {
						inStream = urlConnection.getErrorStream();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} catch (Error error) {
					error.printStackTrace();
				}
				byte[] completeData = null;
				InputStream in = null;
				try {
					in = new BufferedInputStream(inStream);
					completeData = readStream(in);
					sResponse = new String(completeData, "UTF-8");
				} catch (Exception ex) {
					ex.printStackTrace();
				} catch (Error error) {
					error.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				Logger.d(ACTION_NAME, "onServiceCallback response server responseString: " + sResponse);
			} catch (MalformedURLException ex) {
				Logger.i(ACTION_NAME, "onServiceCallback MalformedURLException");
				ex.printStackTrace();
			} catch (IOException ex) {
				Logger.i(ACTION_NAME, "onServiceCallback IOException");
				ex.printStackTrace();
			} catch (Exception ex) {
				Logger.i(ACTION_NAME, "onServiceCallback Exception");
				ex.printStackTrace();
			} catch (Error error) {
				error.printStackTrace();
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			// A non-empty body means success regardless of status: a 404 with an error page yields
			// EVENT_HTTP_RESPONSE with code 404, while a 200 with an empty body yields
			// EVENT_HTTP_FAILED with code 200.
			if (!TextUtils.isEmpty(sResponse)) {
				sendSuccessResult(sResponse, responseCode, sUri, intent, ptrServer, ptrUserData);
			} else {
				sendErrorResult(responseCode, sUri, intent, ptrServer, ptrUserData);
			}
		}
	}

	/**
	 * Builds the failure payload with an empty response string and the given code, which is -1 for
	 * no connectivity or the HTTP status, or 0 if none was obtained.
	 */
	private void sendErrorResult(int responseCode, String sUri, Intent intent, long ptrServer, long ptrUserData) {
		Bundle resultData = new Bundle();
		Logger.e(ACTION_NAME, "onServiceCallback requestResult FAILED");
		String response = "";
		String eventName = "EVENT_HTTP_FAILED";
		Bundle params = new Bundle();
		params.putString(PARAM_RESPONSE, response);
		params.putInt(PARAM_RESPONSE_CODE, responseCode);
		Logger.d(ACTION_NAME, "onServiceCallback response server responseCode: " + responseCode);
		params.putString(PARAM_URI, sUri);
		// Reports the method as it arrived in the intent, so a request sent as POST still shows
		// its original "delete" value.
		params.putString(PARAM_METHOD, intent.getStringExtra(PARAM_METHOD));
		params.putLong(PARAM_SERVER, ptrServer);
		params.putLong(PARAM_USER_DATA, ptrUserData);

		// wait until the game is running before delivering the event
		while (GameApplication.getInstance().getGameState() != GameApplication.GLGameState.Running) {
			// Polls every 100 ms and holds the calling thread until the state is Running; an
			// interrupt is only logged and the loop keeps waiting.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		resultData.putString("_event", eventName);
		resultData.putBundle("_params", params);
		Logger.i(ACTION_NAME, "onServiceCallback finish exception http request");
		// Failures go out as RESULT_EXCEPTION and success as RESULT_SUCCESS, each tagged by the "_event" name.
		sendUpdate(RESULT_EXCEPTION, resultData);
	}

	/**
	 * Mirrors sendErrorResult but carries the decoded body and is sent as RESULT_SUCCESS;
	 * receivers tell the two apart by the "_event" name.
	 */
	private void sendSuccessResult(String sResponse, int responseCode, String sUri, Intent intent, long ptrServer, long ptrUserData) {
		Bundle resultData = new Bundle();
		Logger.e(ACTION_NAME, "onServiceCallback requestResult SUCCESS: " + sResponse);
		String eventName = "EVENT_HTTP_RESPONSE";
		Bundle params = new Bundle();
		params.putString(PARAM_RESPONSE, sResponse);
		params.putInt(PARAM_RESPONSE_CODE, responseCode);
		params.putString(PARAM_URI, sUri);
		params.putString(PARAM_METHOD, intent.getStringExtra(PARAM_METHOD));
		params.putLong(PARAM_SERVER, ptrServer);
		params.putLong(PARAM_USER_DATA, ptrUserData);

		// wait until the game is running before delivering the event
		while (GameApplication.getInstance().getGameState() != GameApplication.GLGameState.Running) {
			// Same 100 ms wait as the failure path, so no result is delivered while the game is in
			// any other state.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		resultData.putString("_event", eventName);
		resultData.putBundle("_params", params);
		Logger.d(ACTION_NAME, "onServiceCallback finish http request");
		sendUpdate(RESULT_SUCCESS, resultData);
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1 and returns everything read; an
	 * empty stream gives a zero-length array, which decodes to "" and leads to the failure event.
	 */
	private static byte[] readStream(InputStream is) throws IOException {
		int len;
		int size = 1024;
		byte[] buf = new byte[size];
		ByteArrayOutputStream bos = new ByteArrayOutputStream(size);
		while ((len = is.read(buf)) != -1)
			bos.write(buf, 0, len);

		return bos.toByteArray();
	}
}
