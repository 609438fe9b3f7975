/*
 * Runs one HTTP GET off the main thread, buffers the whole response body in memory, and then posts
 * the outcome to GameEventHandler as an EVENT_HTTP_RESPONSE or EVENT_HTTP_FAILED bundle.
 * doInBackground fills mResponseCode and out; onPostExecute reads them to build the event and then
 * closes and clears out. The server and user-object values given to the constructor are passed
 * back unchanged in both events.
 */
package com.renrolin.javaengine;

import android.os.AsyncTask;
import android.os.Bundle;

import com.renrolin.billing.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RequestHttpGet extends AsyncTask<Void, String, Boolean> {

	private String mRequest;
	private long mPtrServer;
	private long mPtrUserObject;
	/**
	 * Stays 0 when the request fails before a status line arrives.
	 */
	private int mResponseCode;
	private ByteArrayOutputStream out;
	
	public RequestHttpGet(String request, long server, long userObj) {
		mRequest = request;
		Logger.d("RequestHttpGet", "RequestHttpGet mRequest = " + mRequest);
		mPtrServer = server;
		mPtrUserObject = userObj;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		
		boolean isConnected = false;
		
		DefaultHttpClient httpClient = HttpClientProvider.newInstance();
		
		try {
			HttpGet httpGet = new HttpGet(mRequest);

			HttpResponse response = httpClient.execute(httpGet);
			
			StatusLine status = response.getStatusLine();
			
			// Any status, including 404 or 500, still counts as connected once the body is read;
			// the receiver tells them apart by _statusCode.
			mResponseCode = status.getStatusCode();
			
			// A response without an entity, such as 204 No Content, reads as an empty body.
			InputStream content = new ByteArrayInputStream(new byte[0]);
			if (response.getEntity() != null)
				content = response.getEntity().getContent();

			// Will contain our response
			out = new ByteArrayOutputStream();

			// Read response into the in-memory stream
			int readBytes = 0;
			byte[] sBuffer = new byte[8192];
			while ((readBytes = content.read(sBuffer)) != -1) {
				out.write(sBuffer, 0, readBytes);
			}
			// Set only after the read loop ends; an exception mid-read leaves it false while out
			// may already hold a partial body, which the failure event then carries.
			isConnected = true;
			
		
			Logger.d("RequestHttpGet", "GameSocialService get response server responseString: " + out.toString());
			
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
		}

		catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		catch (Error e) {
			e.printStackTrace();
		}
		
		// Runs whether or not the request threw, since every exception and error is caught above.
		HttpClientProvider.safeClose(httpClient);
        
        return isConnected;
	}
	
	@Override
	protected void onPostExecute(Boolean isConnected) {
		super.onPostExecute(isConnected);
		
		if(isConnected)
		{
			sendSuccessResult();
		}
		else
		{
			sendFailedResult();
		}
		
		// Closed only after the event has copied the bytes out with toByteArray.
		if(out != null)
		{
			try {
				out.close();
				out = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	private void sendSuccessResult()
	{
		Bundle userData = new Bundle();

		if (out != null)
		{
			byte[] data = out.toByteArray();
			// Responses over 1 MB are stored aside and passed by id
			int largeDataSize = data.length / 1024;
			// The check uses whole kilobytes: 1,048,576 bytes gives 1024 and is sent inline, while
			// 1,049,600 bytes gives 1025 and goes through ResponseData, so the receiver must read
			// _responseDataId instead of _responseData.
			if (largeDataSize > 1024)
			{
				int largeDataId = ResponseData.get().setLargeData(data);
				userData.putInt("_responseDataId", largeDataId);
			}
			else
			{
				userData.putByteArray("_responseData", data);
			}
		}
		else
		{
			// Gives the receiver an empty body rather than a missing key.
			userData.putByteArray("_responseData", "".getBytes());
		}
		
		userData.putLong("_ptrServer", mPtrServer);
		userData.putLong("_ptrUserObject", mPtrUserObject);
		userData.putInt("_statusCode", mResponseCode);

		GameEventHandler.getInstance().postEvent("EVENT_HTTP_RESPONSE", userData);
	}
	
	private void sendFailedResult()
	{
		Bundle userData = new Bundle();
		userData.putInt("_statusCode", mResponseCode);
		userData.putLong("_ptrServer", mPtrServer);
		userData.putLong("_ptrUserObject", mPtrUserObject);
		
		if (out != null)
		{
			byte[] data = out.toByteArray();
			int largeDataSize = data.length / 1024;
			// Uses the same size split as the success path, so a partially read body can also
			// arrive by id.
			if (largeDataSize > 1024)
			{
				int largeDataId = ResponseData.get().setLargeData(data);
				userData.putInt("_responseDataId", largeDataId);
			}
			else
			{
				userData.putByteArray("_responseData", data);
			}
		}
		else
		{
			userData.putByteArray("_responseData", "".getBytes());
		}
		
		GameEventHandler.getInstance().postEvent("EVENT_HTTP_FAILED", userData);
	}
	
	

}
