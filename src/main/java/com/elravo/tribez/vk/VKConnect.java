/*
 * Queues wall posts for VK and sends them once the stored account holds a token, then joins two
 * fixed groups in the background. vkPublish enqueues a PostData. When authenticated it sends the
 * queue through postToWall; otherwise it posts an authorize event and leaves the queue for a later
 * postToWall call. All state is static but is first set up by the constructor, which must run
 * before any static method, since isAuthenticated and postToWall dereference mAccount and posts.
 */
package com.elravo.tribez.vk;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.consts.SocialNetwork;
import com.renrolin.javaengine.GameEventHandler;
import com.renrolin.javaengine.Utils;
import com.perm.kate.api.Api;
import com.perm.kate.api.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VKConnect {

	static final String TAG = "VKConnect";
	private static Activity m_Activity;
	public static volatile Account mAccount = null;
	public static volatile Api mApi = null;
	public static volatile boolean isJoinedToGIGroup = false;
	public static ConcurrentLinkedQueue<PostData> posts;
	/**
	 * vkPublish does nothing while this is false, and the constructor resets it to false.
	 */
	public static boolean postEnabled;
	public static class PostData
	{
		public PostData(){
			ScriptUrl = "";
			Message = "";
			PictureUrl = "";
			Link = "";
			LinkName = "";
		}
		public String ScriptUrl;
		public String Message;
		public String PictureUrl;
		public String Link;
		public String LinkName;
	}
	/**
	 * Holds the value returned by the most recent createWallPost from any post thread.
	 */
	static long id = -100;
	
	public static final String Event_VKAuthotize = "VKAuthotize";
	public static final String Event_VKConnected = "VKConnected";
	public static final String Event_VKDisconnected = "VKDisconnected";
	public static final String Event_VKPostMessage = "VKPostMessage";
	
	public VKConnect(Activity activity)
	{
		m_Activity = activity;
		mAccount = new Account();
		posts = new ConcurrentLinkedQueue<PostData>();
		postEnabled = false;
		mAccount.restore(m_Activity);
		// Without a saved token, mApi keeps its previous value (null on first run), and postToWall
		// then sends nothing.
		if (mAccount.access_token!=null)
		{
			mApi = new Api(mAccount.access_token, Constants.API_ID);
		}
	}
	
	public static boolean isAuthenticated()
	{
		// Both a token and a nonzero user id are required, so a token alone does not count.
		if (mAccount.access_token != null && mAccount.user_id != 0)
			return true;
		return false;
	}
	
	public static void clearAccessToken()
	{
		if (mAccount != null)
			mAccount.clear(m_Activity);
	}
	
	public static void authorize()
	{
		if (!isAuthenticated())
		{
		    GameEventHandler.getInstance().postEvent(Event_VKAuthotize);
		    try{
		    	DevToDev.socialNetworkConnect(SocialNetwork.Vk);
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		}else
		{
			try{
				postToWall();
		    }
			catch(Exception e)
		    {
		    	e.printStackTrace();
		    }
		}
	}
	
	
	/**
	 * Returns true when the group that getGroups yields has the user as a member. A null mApi or
	 * any exception gives false.
	 */
	public static boolean isJoinedToGroup(long groupId){
		try {
			if (mApi != null){
				List<Long> vKGroupIds = new ArrayList<Long>();
				vKGroupIds.add(groupId);
				ArrayList<Group> vKGroups = mApi.getGroups(vKGroupIds, null, "description");
				if (vKGroups!=null && vKGroups.size()>0){
					return Boolean.TRUE.equals(vKGroups.get(0).is_member);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void joinGroup(boolean needAuthIfFail){
		try {
			if (!isJoinedToGIGroup) {
				Log.i(TAG, "VKConnect joinGroup start task");
				(new JoinGroupTask(mApi, needAuthIfFail)).execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static class JoinGroupTask extends AsyncTask<Void, Void, Void> {
		private Api api;
		private boolean needAuthIfFail;
		
		public JoinGroupTask(Api api, boolean needAuthIfFail){
			this.needAuthIfFail = needAuthIfFail;
			this.api = api;
		}

		protected Void doInBackground(Void... params) {
			try{
				if (api != null && !isJoinedToGIGroup){
					String response = api.joinGroup(Constants.GI_GROUP_ID, "", "");
					Log.i(TAG, "VKConnect joinGroup response: "+response);
					response = api.joinGroup(Constants.GI_GAMES_GROUP_ID, "", "");
					Log.i(TAG, "VKConnect gameinsightgames joinGroup response: "+response);
					// The flag is set only after both joins return without an exception, so a
					// failure in the second join leaves it false and the next call retries both
					// groups.
					isJoinedToGIGroup = true;
				}
			}catch(Exception e){
				// With needAuthIfFail, any failure is treated as a bad token: the token is cleared
				// and authorization is requested again.
				if (needAuthIfFail) {
					clearAccessToken();
					GameEventHandler.getInstance().postEvent(Event_VKAuthotize);
				}
				Log.e(TAG, "VKConnect joinGroup exception");
				e.printStackTrace();
			}
			return null;
		}
	}

	
    public static void postToWall()
	{
    	if (mApi != null && mAccount != null){
			// Each queued item gets its own thread, so posts are sent concurrently and in no fixed
			// order; the loop itself only drains the queue.
			while (posts.size()>0)
			{
				PostData data = posts.poll();
	    		try {
	    			(new Thread(){
	    				@Override
	    				public void run() {
	    					try
	    			    	{
	    						Collection<String> attachments = new ArrayList<String>(); 
			    		    	Bundle params = new Bundle();
			    		        params.putString("link", data.Link);
			    		        params.putString("picture", data.PictureUrl);
			    		        params.putString("caption", data.LinkName);
			    		        params.putString("description", data.Message);
			    		        // The link, picture, caption and description are URL-encoded and
			    		        // appended to ScriptUrl, forming the single attachment of the
			    		        // post.
			    		        String sParams = Utils.encodeUrl(params);
			    		        String link = data.ScriptUrl + sParams;
			    		        attachments.add(link);
			    		        id =  mApi.createWallPost(mAccount.user_id, data.Message, attachments, null, false, false, false, null, null, null, null);
			    		        // After each successful post the group join is attempted, and a
			    		        // failed join forces re-authorization.
			    		        joinGroup(true);
			    	    	}
			    	    	catch (Exception e)
			    	    	{
			    	    		e.printStackTrace();
			    	    	}
	    				};
	    			}).start();
	    		}
	    		catch (Exception e)
	    		{
	    			e.printStackTrace();
	    		}
			}
    	}
		
	}
    
    public static void vkPublish(String ScriptUrl, String PictureUrl, String Link, String LinkName, String Message){
    	if (postEnabled)
		{
    		try {
    			// With no network, or if the check throws, the post is dropped rather than queued.
    			if (!Utils.isNetworkAvailable()) {
    				return;
    			}
    		} catch (Exception e) {
				e.printStackTrace();
				return;
			}
    		
    		PostData data = new PostData();
    		data.ScriptUrl = ScriptUrl;
    		data.PictureUrl = PictureUrl;
    		data.Link = Link;
    		data.LinkName = LinkName;
    		data.Message = Message;
			// The item is queued before the authentication check so that a later postToWall can
			// send it once the account is authenticated.
			posts.add(data);
    		
			if (!isAuthenticated())
		    {
		    	authorize();
		    }else
		    {
		    	try{
					postToWall();
			    }
			    catch(Exception e)
			    {
			    	e.printStackTrace();
			    }
		    }
		}
    }
    
	public static boolean isVKConnected(){
		return isAuthenticated();
	}
}
