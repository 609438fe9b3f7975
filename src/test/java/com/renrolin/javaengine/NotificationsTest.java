/*
 * Tests local notifications end to end under Robolectric: TimeAlarm.addNotify sets an exact alarm
 * carrying a marshalled NotificationData, and the test then fires that alarm's PendingIntent
 * itself to make the notification appear. Further tests cover re-arming of repeated and tutorial
 * notifications, clearing pending alarms versus cancelling shown notifications,
 * NotificationService's own repeating alarm, channel creation at game start,
 * NotificationDatabase's schema and row handling, and the NotificationData parcel format with and
 * without a channel. The alarm and notification managers are fetched from the GameApplication
 * singleton in setUp, so every helper and assertion sees the same shadows.
 */
package com.renrolin.javaengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Parcel;

import com.elravo.tribez.notif.NotificationConstants;
import com.renrolin.javaengine.util.JSONSharedPreferences;
import com.renrolin.javaengine.util.ParcelableUtil;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Does the engine's part by calling TimeAlarm and NotificationDatabase, and the alarm host's part
 * by delivering the alarms that were set.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private GameApplication app;
	/**
	 * getNextScheduledAlarm removes the alarm it returns from this shadow, while
	 * peekNextScheduledAlarm leaves it there; the tests rely on that when counting what remains.
	 */
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		app = GameApplication.getInstance();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static void addNotify(Context context, String notifyId, String caption, int icon, int picture, boolean repeated) {
		// Fixes delay 60, message "Come back" and button "Open". Alarm request code and
		// notification id are both (caption + message).hashCode(), so each caption gets its own
		// alarm and notification.
		TimeAlarm.addNotify(context, notifyId, 60, "Come back", 1, caption, icon, GameCoreActivity.class, "Open",
				repeated, 0, picture, NotificationConstants.TRIBEZ_MAIN_CHANNEL);
	}

	/** Delivers the next alarm as the alarm host would, and returns the notification it showed. */
	private Notification deliver(String caption) throws Exception {
		// Takes the alarm off the schedule and sends its PendingIntent, which runs the receiver;
		// idling the main looper lets the notification get posted before it is looked up.
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(notifications).getNotification((caption + "Come back").hashCode());
	}

	@Test
	public void addNotifySetsExactAlarmCarryingTheData() {
		// Read before the call, so the trigger time is checked to within 1000 ms.
		long now = System.currentTimeMillis();
		addNotify(app, "chest", "Chest", R.drawable.icon, R.drawable.ru_logo, false);
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.isAllowWhileIdle());
		// A delay of 60 puts the trigger 60 000 ms after now.
		assertEquals(now + 60_000, alarm.getTriggerAtMs(), 1000);
		assertEquals(("Chest" + "Come back").hashCode(), shadowOf(alarm.operation).getRequestCode());
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		// The alarm's intent holds NotificationData as a marshalled byte array under
		// paramNotificationData.
		NotificationData data = new NotificationData(ParcelableUtil.unmarshall(intent.getByteArrayExtra("paramNotificationData")));
		assertEquals("chest", data.notifyId);
		assertEquals(GameCoreActivity.class.getName(), data.app);
		assertEquals(R.drawable.ru_logo, data.picture);
		assertEquals(NotificationConstants.TRIBEZ_MAIN_CHANNEL, data.notificationChannel);

		addNotify(app, "daily", "Daily", R.drawable.icon, 0, true);
		// A repeated notification with the same delay of 60 is set 24 × 60 000 = 1 440 000 ms
		// ahead instead.
		assertEquals(now + 24 * 60_000, alarms.getNextScheduledAlarm().getTriggerAtMs(), 1000);
	}

	@Test
	public void receivedAlarmShowsNotificationInItsLayout() throws Exception {
		addNotify(app, "chest", "Chest", R.drawable.icon, R.drawable.ru_logo, false);
		// The layout is chosen from picture and icon: a picture gives BigPictureStyle, an icon
		// with no picture gives BigTextStyle with a large icon, and icon 0 with picture 0 gives no
		// template and no large icon.
		Notification big = deliver("Chest");
		assertEquals(NotificationConstants.TRIBEZ_MAIN_CHANNEL, big.getChannelId());
		assertEquals(Notification.BigPictureStyle.class.getName(), big.extras.getString(Notification.EXTRA_TEMPLATE));
		assertNotNull(big.getLargeIcon());
		// The small icon is small_icon, not the icon passed to addNotify.
		assertEquals(R.drawable.small_icon, big.getSmallIcon().getResId());
		Intent content = shadowOf(big.contentIntent).getSavedIntent();
		assertEquals(GameCoreActivity.class.getName(), content.getComponent().getClassName());
		// Tapping the notification opens GameCoreActivity with local_notification_run_game set to
		// 1 and the notifyId.
		assertEquals(1, content.getIntExtra("local_notification_run_game", 0));
		assertEquals("chest", content.getStringExtra("notify_id"));

		addNotify(app, "crystal", "Crystal", R.drawable.crystal_icon, 0, false);
		Notification iconOnly = deliver("Crystal");
		assertEquals(Notification.BigTextStyle.class.getName(), iconOnly.extras.getString(Notification.EXTRA_TEMPLATE));
		assertNotNull(iconOnly.getLargeIcon());

		addNotify(app, "plain", "Plain", 0, 0, false);
		Notification plain = deliver("Plain");
		assertNull(plain.extras.getString(Notification.EXTRA_TEMPLATE));
		assertNull(plain.getLargeIcon());

		// Each delivered notifyId is appended, in delivery order, to a JSON array in the "notify"
		// preferences.
		JSONArray received = JSONSharedPreferences.loadJSONArray(app, "notify", "notification_received");
		assertEquals("[\"chest\",\"crystal\",\"plain\"]", received.toString());
		// One-shot notifications set no new alarm once delivered.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void repeatedAndTutorialNotificationsAreSetAgain() throws Exception {
		addNotify(app, "daily", "Daily", R.drawable.icon, 0, true);
		deliver("Daily");
		// The repeated notification sets itself again after delivery; the next line removes that
		// alarm so only the tutorial one is checked below.
		assertEquals(1, alarms.getScheduledAlarms().size());
		alarms.getNextScheduledAlarm();

		long now = System.currentTimeMillis();
		// Not marked repeated, but a notifyId of Tutorial_step is still set again, 24 × 60 000 ms
		// ahead.
		addNotify(app, "Tutorial_step", "Learn", R.drawable.icon, 0, false);
		deliver("Learn");
		assertEquals(now + 24 * 60_000, alarms.getNextScheduledAlarm().getTriggerAtMs(), 1000);
	}

	@Test
	public void clearAndCancelAllNotifications() throws Exception {
		addNotify(app, "shown", "Shown", R.drawable.icon, 0, false);
		deliver("Shown");
		addNotify(app, "a", "A", R.drawable.icon, 0, false);
		addNotify(app, "b", "B", R.drawable.icon, 0, false);
		assertEquals(2, alarms.getScheduledAlarms().size());
		// clearAllNotifications drops pending alarms but leaves the one already shown, which only
		// cancelAllNotifications removes.
		TimeAlarm.clearAllNotifications(app);
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		TimeAlarm.cancelAllNotifications(app);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void notificationServiceKeepsTenMinuteAlarmWhileItRuns() {
		// create() alone is enough: onCreate sets a repeating ELAPSED_REALTIME_WAKEUP alarm every
		// 600 000 ms aimed at TimeAlarm, and destroy cancels it.
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(10 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(TimeAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		service.destroy();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void gameStartCreatesChannelsWithLedColoursAndStartsService() {
		Robolectric.buildActivity(GameCoreActivity.class).setup();
		// One expected light colour per channel, in the order of NotificationChannels; each
		// channel's name equals its id.
		int[] expected = { 0xffffffff, 0xff00ff00, 0xffffff00, 0xff0000ff, 0xffffffff };
		for (int i = 0; i < expected.length; i++) {
			NotificationChannel channel = notifications.getNotificationChannel(NotificationConstants.NotificationChannels[i]);
			assertEquals(NotificationConstants.NotificationChannels[i], channel.getName().toString());
			assertEquals(expected[i], channel.getLightColor());
		}
		// Starting the game also starts NotificationService.
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void databaseInsertsReplacesDeletesAndKeepsRows() {
		// a database left by an older version is made anew in the current schema
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("notification_db.db"), null);
		old.execSQL("CREATE TABLE notify(_id INTEGER PRIMARY KEY, delay INTEGER)");
		old.setVersion(3);
		old.close();
		NotificationDatabase db = new NotificationDatabase(app);
		db.updateNotify(1, 60, "m1", "c1", 5, GameCoreActivity.class);
		db.updateNotify(2, 90, "m2", "c2", 6, GameCoreActivity.class);
		// The same id replaces row 1 (60/m1 becomes 30/m3); with id 2 deleted, one row remains.
		db.updateNotify(1, 30, "m3", "c3", 7, GameCoreActivity.class);
		db.deleteItemById(2);
		db.close();

		// Reopened to show the rows survive close.
		db = new NotificationDatabase(app);
		Cursor cursor = db.queryAllNotifications();
		assertArrayEquals(new String[] { "_id", "delay", "message", "caption", "icon_id", "app_class" }, cursor.getColumnNames());
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals(30, cursor.getLong(1));
		assertEquals("m3", cursor.getString(2));
		// The activity is stored by its class name.
		assertEquals(GameCoreActivity.class.getName(), cursor.getString(5));
		cursor.close();
		db.deleteAll();
		cursor = db.queryAllNotifications();
		assertEquals(0, cursor.getCount());
		cursor.close();
	}

	@Test
	public void notificationDataParcelRoundTripAndOldParcelWithoutChannel() {
		NotificationData data = new NotificationData("id", 2, 60, "msg", "cap", 3, GameCoreActivity.class, "Open", true, 9, 4, 5, "TribezMinor");
		NotificationData copy = new NotificationData(ParcelableUtil.unmarshall(ParcelableUtil.marshall(data)));
		assertEquals("id", copy.notifyId);
		assertEquals(60, copy.delay);
		// The boolean isRepeated is written as the int 1.
		assertEquals(1, copy.isRepeated);
		assertEquals(5, copy.picture);
		assertEquals("TribezMinor", copy.notificationChannel);

		// Builds the older layout by hand: id, two ints, message, caption, an int, class name,
		// button text and four ints, with no trailing channel string; only the order matters, not
		// the int values.
		Parcel old = Parcel.obtain();
		old.writeString("id");
		for (int i = 0; i < 2; i++) {
			old.writeInt(i);
		}
		old.writeString("msg");
		old.writeString("cap");
		old.writeInt(3);
		old.writeString(GameCoreActivity.class.getName());
		old.writeString("Open");
		for (int i = 0; i < 4; i++) {
			old.writeInt(i);
		}
		// Rewinds so the constructor reads from the start.
		old.setDataPosition(0);
		NotificationData fromOld = new NotificationData(old);
		assertEquals("Open", fromOld.textButton);
		// With no channel left to read, notificationChannel comes back null.
		assertNull(fromOld.notificationChannel);
	}
}
