/*
 * Schedules and shows local notifications through the alarm service. addNotify packs the
 * notification fields into a NotificationData byte array on a broadcast intent aimed at this
 * receiver, then sets a wake-up alarm. When the alarm fires, onReceive unpacks that data, posts
 * the notification through showNotify and re-arms the alarm for repeating entries. The static mIds
 * list collects the request code of each alarm set, so clearAllNotifications can cancel those
 * pending broadcasts. The notifyId of each shown notification is also appended to a JSON array in
 * shared preferences.
 */
package com.renrolin.javaengine;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Parcel;
import android.support.v4.app.NotificationCompat;

import com.renrolin.javaengine.util.JSONSharedPreferences;
import com.renrolin.javaengine.util.ParcelableUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class TimeAlarm extends BroadcastReceiver {
	public static final String	DEFAULT_SMALL_ICON	= "small_icon";
	/**
	 * Request codes of alarms set in this process. Being static, it starts empty in a new process,
	 * so alarms set before a restart are not in it.
	 */
	private static List<Integer>	mIds				= new ArrayList<>();

	@Override
	public void onReceive(Context context, Intent intent) {
		if ((context == null) || (intent == null)) {
			return;
		}
		try {
			NotificationData data = null;
			// The extra name must match the one addNotify writes.
			byte[] mesData = intent.getByteArrayExtra("paramNotificationData");
			if (mesData != null) {
				try {
					// If unmarshalling fails, data stays null, so nothing is shown or re-armed.
					Parcel parcel = ParcelableUtil.unmarshall(mesData);
					data = new NotificationData(parcel);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (data != null) {
				Class<?> cls = null;
				try {
					// If the class name cannot be resolved, cls stays null and showNotify falls
					// back to an intent with no target component.
					cls = Class.forName(data.app);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				showNotify(context,
						data.notifyId,
						data.badgeNumber,
						data.delay,
						data.message,
						data.caption,
						data.iconId,
						cls,
						data.textButton,
						data.id,
						data.smallIconId,
						data.picture,
						data.notificationChannel);
				// A notifyId containing "tutorial", in any letter case, repeats even when
				// isRepeated is 0.
				boolean isRepeated = data.isRepeated == 1 || data.notifyId.toLowerCase().contains("tutorial");
				if (isRepeated) {
					// Re-arming passes isRepeated as true, so the next alarm fires delay * 24
					// seconds from now. Caption and message are unchanged, so the id is the same
					// and the existing pending broadcast is updated instead of a second one being
					// added, although mIds gains a duplicate entry.
					addNotify(context,
							data.notifyId,
							data.delay,
							data.message,
							data.badgeNumber,
							data.caption,
							data.iconId,
							cls,
							data.textButton,
							true,
							data.smallIconId,
							data.picture,
							data.notificationChannel);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showNotify(Context context,
							String notifyId,
							int badgeNumber,
							long delay,
							String message,
							String caption,
							int icon,
							Class<?> app_class,
							String textButton,
							int id,
							int smallIconId,
							int picture,
							String notificationChannel) {
		try {
			NotificationManager	notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			long when = System.currentTimeMillis();
			Intent notificationIntent = null;
			if (app_class != null) {
				notificationIntent = new Intent(context, app_class);
			} else {
				notificationIntent = new Intent();
			}
			// SINGLE_TOP reuses the activity if it is already on top. The two extras tell it that
			// it was opened from a local notification and which one.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.putExtra(NotificationHelper.LOCAL_NOTIFICATION_RUN_GAME, 1);
			notificationIntent.putExtra(NotificationHelper.PARAM_NOTIFICATION_ID, notifyId);
			// The request code id keeps the pending intents of different notifications apart.
			// FLAG_UPDATE_CURRENT overwrites the extras of an earlier intent with the same id.
			PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// decodeResource yields null when the id does not decode to a bitmap, and that null
			// chooses the layout below.
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), icon);
			Bitmap picbitmap = BitmapFactory.decodeResource(context.getResources(), picture);
			// The small icon is looked up by the drawable name DEFAULT_SMALL_ICON. getResId gives
			// 0 when no such drawable exists.
			int nIconId = TimeAlarm.getResId(DEFAULT_SMALL_ICON, context);

			Notification notification = null;
			// There are three layouts: a large icon with a big picture and an action button, a
			// circular large icon with big text, or plain text when the icon does not decode. In
			// that last case any picture is ignored.
			if (bitmap != null) {
				if (picbitmap != null) {
					notification = new NotificationCompat.Builder(context, notificationChannel)
					.setContentTitle(caption)
					.setContentText(message)
					.setSmallIcon(nIconId)
					.setLargeIcon(bitmap)
					.setStyle(new NotificationCompat.BigPictureStyle()
							.bigPicture(picbitmap)
							.setSummaryText(message))
					.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.addAction(new NotificationCompat.Action(nIconId, textButton, contentIntent))
					.setWhen(when)
					.build();
				} else {
					// getCircleBitmap recycles the original bitmap, so only the returned copy may
					// be used from here on.
					bitmap = getCircleBitmap(bitmap);
					notification = new NotificationCompat.Builder(context, notificationChannel)
					.setContentTitle(caption)
					.setContentText(message)
					.setTicker(message)
					.setStyle(new NotificationCompat.BigTextStyle().setSummaryText(message))
					.setAutoCancel(true)
					.setContentIntent(contentIntent)
					.setSmallIcon(nIconId)
					.setLargeIcon(bitmap)
					.setWhen(when)
					.build();
				}
			} else {
				notification = new NotificationCompat.Builder(context, notificationChannel)
				.setContentTitle(caption)
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setTicker(message)
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.setSmallIcon(nIconId)
				.setWhen(when)
				.build();
			}
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// Posting with an id already on screen replaces that notification.
			notificationManager.notify(id, notification);

			// Remember which notifications have been shown
			JSONArray data = JSONSharedPreferences.loadJSONArray(context, NotificationHelper.NOTIFY_PREF_NAME, NotificationHelper.NOTIFY_RECEIVED_KEY);
			// The same notifyId is appended again on each showing, including each repeat.
			data.put(notifyId);
			JSONSharedPreferences.saveJSONArray(context, NotificationHelper.NOTIFY_PREF_NAME, NotificationHelper.NOTIFY_RECEIVED_KEY, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void addNotify(Context context,
								 String notifyId,
								 int delay,
								 String message,
								 int badgeNumber,
								 String caption,
								 int icon,
								 Class<?> app_class,
								 String textButton,
								 boolean isRepeated,
								 int smallIconId,
								 int picture,
								 String notificationChannel) {
		try {
			long when = System.currentTimeMillis();
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// Equal caption and message give equal ids, so a later call replaces the earlier
			// alarm. Because the strings are joined before hashing, caption "A" with message "BC"
			// collides with caption "AB" with message "C".
			int id = (caption + message).hashCode();
			mIds.add(id);
			NotificationData data = new NotificationData(notifyId, badgeNumber, delay, message, caption, icon, app_class, textButton, isRepeated, id, smallIconId, picture, notificationChannel);
			Intent intent = new Intent(context, TimeAlarm.class);
			intent.putExtra("paramNotificationData", ParcelableUtil.marshall(data));
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// delay is in seconds. A repeating alarm uses 24 times that value, for example delay
			// 3600 gives 86400 seconds, which is one day.
			int alarmDelay = isRepeated ? delay * 24 : delay;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// The 1000L literal makes the product long, so a large delay does not overflow
				// int. On older releases, set may deliver the alarm later than requested.
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when + 1000L * alarmDelay, pendingIntent);
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, when + 1000L * alarmDelay, pendingIntent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void clearAllNotifications(Context context) {
		try {
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			if (alarmManager != null) {
				Intent intent = new Intent(context, TimeAlarm.class);
				for (int id : mIds) {
					// Alarm matching ignores extras, so an intent for this class plus the request
					// code is enough to identify each alarm.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT );
					alarmManager.cancel(pendingIntent);
					pendingIntent.cancel();
				}
				mIds.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Crops the bitmap to the oval inscribed in its bounds, which is a circle for square icons. It
     * draws an opaque oval on a transparent ARGB canvas, and SRC_IN then keeps source pixels only
     * inside that oval, so the red colour serves only as a mask. The input bitmap is recycled.
     */
    private static Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.RED);
        canvas.drawOval(rectF, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        bitmap.recycle();
        return output;
    }

	/**
	 * Removes the app's posted notifications but leaves scheduled alarms in place;
	 * clearAllNotifications cancels those.
	 */
	public static void cancelAllNotifications(Context context) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			notificationManager.cancelAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up a drawable by name in the app's own package. It returns 0 when the name is absent,
	 * and -1 only when the lookup throws.
	 */
	public static int getResId(String resName, Context c) {
		try {
			String pkgName = c.getPackageName();
			return c.getResources().getIdentifier(resName, "drawable", pkgName);

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
