/*
 * Keeps a cache of Android notification channels keyed by channel id and hands them to the system
 * notification manager. Callers first call addChannel to build a channel with default settings,
 * may then change its name or light color through the setters, and finally call
 * createNotificationChannel to register it. Every method ignores an id that was never added.
 */
package com.renrolin.javaengine;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class NotificationHelper extends ContextWrapper {

	/**
	 * These string keys and names are shared with other code; this class reads none of them.
	 */
	public static final String NOTIFY_PREF_NAME = "notify";
	public static final String NOTIFY_RECEIVED_KEY = "notification_received";
	public static final String NOTIFICATIONS_ENABLED = "notifications_enabled";
	public static final String LOCAL_NOTIFICATION_RUN_GAME = "local_notification_run_game";
	public static final String REMOTE_NOTIFICATION_RUN_GAME = "remote_notification_run_game";
	public static final String PARAM_NOTIFICATION_ID = "notify_id";
	public static final String PARAM_NOTIFICATION_IDS_LENGTH = "notify_ids_length";

	public static final String NOTIFICATION_STATUS = "notification_status";
	
	private NotificationManager notificationManager = null;

	/**
	 * Holds the channels built by addChannel, keyed by id; only channels in this map can be
	 * renamed, recolored or registered.
	 */
	private Map<String, NotificationChannel> mChannels = new HashMap<String, NotificationChannel>();
	
	@TargetApi(Build.VERSION_CODES.O)
    public NotificationHelper(Context context) {
        super(context);
    }
	
	@TargetApi(Build.VERSION_CODES.O)
	public void createNotificationChannel(String channelId, String channelName)
	{
		// An id that was never passed to addChannel does nothing here, so nothing is registered
		// with the system.
		if(mChannels.containsKey(channelId))
		{
			NotificationChannel notificationChannel = mChannels.get(channelId);
			// The rename happens on the cached object before registration, so the system receives
			// channelName rather than the id used as the first name.
			setNotifyChannelName(channelId, channelName);
			getManager().createNotificationChannel(notificationChannel);
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void configChannel(NotificationChannel notificationChannel) {
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationChannel.enableLights(true);
		notificationChannel.enableVibration(true);
		notificationChannel.setShowBadge(true);
		notificationChannel.setBypassDnd(false);
	}
	
	@TargetApi(Build.VERSION_CODES.O)
	public void addChannel(String channelId)
	{
		// A repeated id keeps the existing channel and its settings untouched.
		if(!mChannels.containsKey(channelId))
		{
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// The id doubles as the visible name until setNotifyChannelName or
			// createNotificationChannel replaces it.
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, importance);
			configChannel(notificationChannel);
			mChannels.put(channelId, notificationChannel);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.O)
	public void setNotifyChannelName(String channelId, String name)
	{
		NotificationChannel channel = mChannels.get(channelId);
		if(channel != null)
		{
			channel.setName(name);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.O)
	public void setNotifyChannelColor(String channelId, int color)
	{
		NotificationChannel channel = mChannels.get(channelId);
		if (channel != null)
		{
			channel.setLightColor(color);
		}
	}

	private NotificationManager getManager() {
        // The manager is looked up once and reused for later registrations.
        if (notificationManager == null) {
        	notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }
}
