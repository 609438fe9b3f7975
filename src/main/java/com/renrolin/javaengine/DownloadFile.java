/*
 * Downloads one URL into a local file on an AsyncTask worker thread and reports each stage as a
 * named event through the GameEventHandler singleton. doInBackground opens the connection, follows
 * one redirect and streams the body to disk. The UI-thread callbacks turn progress, completion and
 * cancellation into events. The open streams live in fields, and the volatile flags are shared
 * across threads, so interrupt() can close the streams and cancel the task from another thread
 * while the worker is blocked in a read or write.
 */
package com.renrolin.javaengine;

import android.os.AsyncTask;
import android.os.Bundle;

import com.renrolin.billing.utils.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Type parameters: no execute arguments, Integer progress values carrying the byte count of one
 * chunk, and a Boolean result meaning the whole body arrived.
 */
class DownloadFile extends AsyncTask<Void, Integer, Boolean>{
		
	/**
	 * Event activity while starting download file.
	 */
	public static final String Event_StartDownloadFile = "StartDownloadFile";
	
	/**
	 * File size defined.
	 */
	public static final String Event_SizeDefinedDownloadFile = "SizeDefinedDownloadFile";
	
	/**
	 * Receive bytes from server.
	 */
	public static final String Event_ReceivedBytesDownloadFile = "ReceivedBytesDownloadFile";
	
	/**
	 * Event activity when file download finished.
	 */
	public static final String Event_FinishedDownloadFile = "FinishedDownloadFile";
	
	/**
	 * Event activity when downloading cancelled.
	 */
	public static final String Event_CancelledDownloadFile = "CancelledDownloadFile";
	
	/**
	 * Event activity when downloading failed.
	 */
	public static final String Event_FailedDownloadFile = "FailedDownloadFile";
	
	/** source stream */
	private InputStream input = null;
	
	/** destination stream */
	private OutputStream output = null;
	
	/** url to download from */
	private String m_Url;

	/** destination path */
	private String m_DestPath;
	
	/** Total bytes downloaded. */
	private volatile int mTotal;
	
	/** Total bytes last time. */
	private volatile int mLastTotal;
	
	/** flag set when interrupted via interrupt() */
	private volatile boolean interrupted = false;
	
	/** flag set when download finished */
	private volatile boolean finished = false;
		
	/**
	 * Only stores the source and destination; nothing is fetched until the task is executed.
	 */
	public DownloadFile(String url, String destPath)
    {
		m_Url = url;
		m_DestPath = destPath;
		mTotal = 0;
		mLastTotal = 0;
		Logger.e("DownloadFile", String.format("Assets download from '%s' to '%s'", m_Url, m_DestPath));
    }

	/**
	 * Perform downloading data from url to local file. this function should be called in background worker thread
	 * @param params unused
	 * @return true if ok, false otherwise
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		// Stays false on every path except a read that reached end of stream with the byte count
		// equal to the announced length.
		boolean ret = false;
				
		try {
			// Lowering the worker's priority is best effort; a failure here is logged and the
			// download still goes ahead.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		}catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
		
		HttpURLConnection connection = null;

        int fileLength = 0;    		
		try 
		{
			// openConnection returns null when the URL is malformed or opening fails; the next
			// call then throws, the outer catch logs it, and the task returns false.
			connection = openConnection(m_Url);
				
			// At most one 301, 302 or 303 hop is followed; the second connection's body is used
			// whatever its status.
			if (isRedirect(connection.getResponseCode()))
			{
				String newUrl = connection.getHeaderField("Location");
				connection.disconnect();
				connection = openConnection(newUrl);
			}
			// This is -1 when the server sends no length, which makes the final length check fail
			// even after a full read.
			fileLength = connection.getContentLength(); 		
				
			Bundle b = new Bundle();
			b.putInt("_fileLength", fileLength);
			GameEventHandler.getInstance().postEvent(Event_SizeDefinedDownloadFile, b);

            try {
                //Delete file if it exists.
                final File file = new File(m_DestPath);
                if (file.exists()) {
                    boolean result = file.delete();
                    if (!result){
                        //Try yet one more time.
                        file.delete();
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }

			// The body is read from the connection itself, so its read and connect timeouts hold.
			input = new BufferedInputStream(connection.getInputStream());
			output = new FileOutputStream(m_DestPath);
			
	        // Each loop pass reads up to 8 KB, writes it, and publishes the size of that chunk.
	        byte data[] = new byte[8192];
	        int count = 0;
	        mTotal = 0;
	        mLastTotal = 0;
	        
	        // Cancellation is checked before the first read and after every chunk, so a cancel
	        // takes effect only after the chunk in hand has been written.
	        boolean cancelled = isCancelled();
	        
	        while( !cancelled && (count = input.read(data)) != - 1 )
	        {	                        
	            mTotal += count;
	            output.write(data, 0, count);	                       
	            publishProgress(count);
	            cancelled = isCancelled();
	        }
	                	        
	        // A cancelled download leaves no partial file behind; a failed delete is retried once
	        // and errors are only logged.
	        if (cancelled)
	        {
                try {
                    //Delete file if it has been not downloaded completely.
                    final File file = new File(m_DestPath);
                    if (file.exists()) {
                        boolean result = file.delete();
                        if (!result){
                            //Try yet one more time.
                            file.delete();
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                // Zero is never below zero, so a cancelled run always fails the success test
                // below.
                count = 0;
	        }

            // count is -1 only when read() hit end of stream; e.g. a 1000-byte body with
            // Content-Length 1000 returns true, while a body that ends at 900 bytes returns false.
            if (count < 0 && mTotal == fileLength)
	        	ret = true;
	        
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
		finally
		{
			// Fields are nulled only after a successful close, so a later interrupt() skips
			// streams already closed here.
			if (input != null)
			{
				try {
					input.close();
					input = null;
				} catch (IOException e) {
					Logger.e("DownloadFile", "Exception while closing input stream", e);
				}
			}
			if (output != null)
			{
				try {
					output.close();
					output = null;
				} catch (IOException e) {
					Logger.e("DownloadFile", "Exception while closing output stream", e);
				}
			}
			
			if (connection != null)
			{
				try{
					connection.disconnect();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Set after cleanup so interrupt() can tell a finished task from one still running when
		// cancel() fails.
		finished = true;
		return ret;	
	}	
	
    /**
     * Runs on the UI thread before doInBackground starts, so the start event always comes before
     * the size event.
     */
    @Override
	protected void onPreExecute() {
		super.onPreExecute();
		Logger.e("DownloadFile", "Assets start downloading");
		GameEventHandler.getInstance().postEvent(Event_StartDownloadFile);
	}
    
    /**
     * Runs on the UI thread and reads mTotal rather than the published chunk size. It posts only
     * after more than 512 KiB (524288 bytes) has arrived since the last post. With 8192-byte
     * chunks, 64 chunks give exactly 524288 bytes and post nothing; the 65th makes 532480 and
     * posts that amount. While the game is not Running nothing is posted and mLastTotal is kept,
     * so those bytes are added to the next event.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {    	    
    	super.onProgressUpdate(values);    	
		if (GameApplication.getInstance().getGameState() == GameApplication.GLGameState.Running)
		{
 	    	final int halfMb = (1024 * 1024) / 2;
	        final int diff = mTotal - mLastTotal;
			if (diff > halfMb)
			{
        		mLastTotal = mTotal;
				Bundle b = new Bundle();
				b.putInt("_receivedBytes", diff);
				GameEventHandler.getInstance().postEvent(Event_ReceivedBytesDownloadFile, b);
			}
		}
    	
    }

	/**
	 * AsyncTask calls this only for a task that was not cancelled. A set interrupted flag turns
	 * even a successful result into a failure event.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (interrupted)
		{
			Logger.e("DownloadFile", "download interrupted (hard)");	
			GameEventHandler.getInstance().postEvent(Event_FailedDownloadFile);
		}
		else
		{
			Logger.e("DownloadFile", "Assets finish downloading");
			if (!result)
				GameEventHandler.getInstance().postEvent(Event_FailedDownloadFile);
			else
				GameEventHandler.getInstance().postEvent(Event_FinishedDownloadFile);
		}			
	}

	
	/**
	 * AsyncTask calls this in place of onPostExecute once cancel() has succeeded; a cancel started
	 * by interrupt() is reported as a failure, not a cancellation.
	 */
	@Override
	protected void onCancelled() {
		if(interrupted)
		{
			Logger.e("DownloadFile", "download interrupted (soft)");
			GameEventHandler.getInstance().postEvent(Event_FailedDownloadFile);
		}			
		else
		{
			Logger.e("DownloadFile", "download cancelled");
			GameEventHandler.getInstance().postEvent(Event_CancelledDownloadFile);
		}

	}
	
	/**
	 * Closing the streams from the caller's thread makes a blocked read or write in doInBackground
	 * throw. The task is then cancelled softly, and with thread interruption only if that fails
	 * and the worker has not finished. cancel() returns false when the task has already completed
	 * or been cancelled.
	 */
	public void interrupt()
	{
		Logger.e("DownloadFile", "interrupt");
		interrupted = true;
		try {
			if (input != null)
				input.close();
			if (output != null)
				output.close();
		}catch(IOException ex){
			Logger.e("DownloadFile", "exception occured in close: " + ex.getMessage());
		}
		
		boolean result = cancel(false);
		if (!result && !finished)
		{
			Logger.e("DownloadFile", "soft interrupt failed");
			result = cancel(true);
			
			if (!result && !finished)
			{
				Logger.e("DownloadFile", "unable to interrupt async task!");
			}
		}
	}
	
    /**
     * True only for 302, 301 and 303.
     */
    private boolean isRedirect(int responseCode){
        return responseCode != HttpURLConnection.HTTP_OK && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER);
    }
    
    /**
     * Disables caches and sets a 30-second read timeout and a 60-second connect timeout. Any
     * exception is logged and null is returned.
     */
    private HttpURLConnection openConnection(String connectionUrl){
    	HttpURLConnection connection = null;
        try {
        	URL url = new URL(connectionUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(60000);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return connection;
    }
}
