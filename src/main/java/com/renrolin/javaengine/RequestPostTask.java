/*
 * Sends one HTTP POST off the main thread with HttpURLConnection and reports the decoded UTF-8
 * body to GameEventHandler, tagged with the query id and the server and user-object values from
 * the constructor. doInBackground writes the optional body, reads either the normal or the error
 * stream depending on the status code, and returns the text or null; onPostExecute then picks the
 * event. Success depends only on whether the returned text is non-empty, not on the status code,
 * so an error page counts as success and an empty 2xx reply as failure.
 */
package com.renrolin.javaengine;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.renrolin.billing.utils.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RequestPostTask extends AsyncTask<Void, String, String> {
	
	public static final String Event_RequestTaskFail = "RequestTaskFail";
	public static final String Event_RequestTaskSuccess = "RequestTaskSuccess";
	
	private String mRequest;
	private long mPtrServer;
	private long mPtrUserObject;
	private String mQueryId;
	private String mPostContentType;
	/**
	 * This is the request body; when it is null, no body is written and Content-Length is not set
	 * here, though output stays enabled.
	 */
	private byte[] mPostData;
	
	public RequestPostTask(String queryId, String request, long server, long userObj, String contentType, byte[] data) {

		mQueryId = queryId;

		mRequest = request;
		Logger.d("RequestPostTask", "request server: " + mRequest);
		
		mPtrServer = server;
		mPtrUserObject = userObj;
		mPostContentType = contentType;
		mPostData = data;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		
		String responseString = null;
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		
		try {
			URL url = new URL(mRequest);
			urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // Waits up to 30 seconds to connect and up to 60 seconds for data while reading.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(60000);
            urlConnection.setRequestProperty("Content-Type", mPostContentType);
            
            if (mPostData != null)
            {
	            urlConnection.setRequestProperty("Content-Length", Integer.toString(mPostData.length));
	            DataOutputStream wr = null;
	            OutputStream outStream = null;
	            try
	            {
		            outStream = urlConnection.getOutputStream();
		            wr = new DataOutputStream(outStream);
					// A failed write is only logged; the task then goes on to read a response,
					// which may itself fail.
					wr.write(mPostData);
		        }
				catch (Exception e)
				{
					e.printStackTrace();
				}
				catch (Error e)
				{
					e.printStackTrace();
				}
	            finally
	            {
	            	if (outStream != null)
	            	{
		            	try {
		            		outStream.close();
		            	}
		            	catch (IOException e)
		            	{
		            		e.printStackTrace();
		            	}
	            	}
	            	if (wr != null)
	            	{
		            	try {
		            		wr.close();
		            	}
		            	catch (IOException e)
		            	{
		            		e.printStackTrace();
		            	}
	            	}
	            }
            }
            // Left at -1 when getResponseCode throws, which falls outside 2xx and so selects the
            // error stream.
            int responseCode = -1;
            try
            {
            	responseCode = urlConnection.getResponseCode();
            }
			catch (Error e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
            Logger.d("RequestPostTask", "response server responseCode: " + responseCode);

			try
            {
	            // Any code outside 2xx reads the error stream, so error bodies also become the
	            // response text.
	            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
	            	in = urlConnection.getInputStream();
	            } else {
	            	in = urlConnection.getErrorStream();
	            }
            }
			catch (Error e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
            // getErrorStream may return null, and any failure while reading here is caught, which
            // leaves responseString null so onPostExecute reports failure.
            InputStream is = null;
            try
            {
	            is = new BufferedInputStream(in);
	            final byte[] stream_as_bytes = readStream(is);
	            // The bytes are decoded as UTF-8; an empty body becomes an empty string, which is
	            // also treated as failure.
	            responseString = new String(stream_as_bytes, "UTF-8");
	        }
			catch (Error e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (is != null)
						is.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
            
            Logger.d("RequestPostTask", "response server responseString: " + responseString);

		}
		catch (final MalformedURLException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}finally {
			// Closes the raw stream and drops the connection on every path, including when an
			// earlier step threw.
			if (in != null) {
				try {
					in.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
			if( urlConnection != null )
			{
				urlConnection.disconnect();
			}
		}
        
        return responseString;
	}
	
	@Override
	protected void onPostExecute(String responseString) 
	{
		super.onPostExecute(responseString);

		// An empty or null string means failure, whatever status code the server sent; neither
		// event carries the status code.
		if(!TextUtils.isEmpty(responseString))
		{
			sendSuccessResult(responseString);
		}
		else
		{
			sendFailedResult(responseString);
		}
	}
	
	private static byte[] readStream(final InputStream is) throws IOException {
        final byte[] buf = new byte[1024];
        final ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);

        // Copies the stream in 1024-byte chunks until read returns -1, so the whole body is held
        // in memory.
        for (;;) {
            final int count = is.read(buf);
            if (count == -1) {
            	break;
            }
            bos.write(buf, 0, count);
        }
        return bos.toByteArray();
    }
	
	private void sendSuccessResult(String response)
	{
		Bundle userData = new Bundle();
		userData.putString("_queryId", mQueryId);
		// The text is turned back into bytes with the platform default charset.
		userData.putByteArray("_requestText", response.getBytes());
		userData.putLong("_ptrServer", mPtrServer);
		userData.putLong("_ptrUserObject", mPtrUserObject);

		GameEventHandler.getInstance().postEvent(Event_RequestTaskSuccess, userData);
	}
	
	private void sendFailedResult(String response)
	{
		Bundle userData = new Bundle();
		userData.putString("_queryId", mQueryId);
		
		// Both null and empty responses are sent as an empty byte array, so _requestText is always
		// present.
		if(TextUtils.isEmpty(response))
		{
			userData.putByteArray("_requestText", "".getBytes());
		}
		else
		{
			userData.putByteArray("_requestText", response.getBytes());
		}
		
		userData.putLong("_ptrServer", mPtrServer);
		userData.putLong("_ptrUserObject", mPtrUserObject);
		GameEventHandler.getInstance().postEvent(Event_RequestTaskFail, userData);
	}
	

}
