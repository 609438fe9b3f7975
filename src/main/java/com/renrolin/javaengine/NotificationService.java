/*
 * Runs as a started service whose only job is to schedule a repeating wakeup alarm that broadcasts
 * to TimeAlarm. Creation and every start call startService, which registers the same alarm again.
 * Destruction cancels it.
 */
package com.renrolin.javaengine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

public class NotificationService extends Service {
  private static AlarmManager alarmManager;
  /**
   * Shared by the schedule and cancel paths. The cancel matches only because both PendingIntents
   * use this code and the same TimeAlarm target.
   */
  private static int REQUEST_CODE = 0;
  // First alarm will be fired after 1 second
  public static final int FIRST_RUN = 1000;
  // Interval between alarms 600,000 milliseconds (10 minutes)
  public static final long INTERVAL = 10 * 60 * 1000;

  @Override
  public IBinder onBind(Intent intent) {
    // Not bindable; clients only start and stop it.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Start service
    this.startService();
  }

  @Override
  public void onStart(Intent intent, int startId) {
    this.startService();
  }
  
  @Override
  public void onDestroy() {
    this.stopService();
  }

  public void startService() {
	  Intent alarmIntent = new Intent(this, TimeAlarm.class);
	  alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(this, REQUEST_CODE, alarmIntent,
			  PendingIntent.FLAG_UPDATE_CURRENT);
	  alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
	  // Uses elapsed-realtime wakeup: the first alarm fires 1 s after the call, then every 600,000
	  // ms, waking the device if it is asleep. Registering the same PendingIntent again replaces
	  // the earlier alarm, so repeated starts do not stack.
	  alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + FIRST_RUN,
			  INTERVAL, alarmPendingIntent);
  }
  
  public void stopService() {
	  // Null until startService has run in this process, in which case there is nothing to cancel.
	  if (alarmManager != null) {
		  Intent alarmIntent = new Intent(this, TimeAlarm.class);
		  PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(this, REQUEST_CODE, alarmIntent,
				  PendingIntent.FLAG_UPDATE_CURRENT);
		  alarmManager.cancel(alarmPendingIntent);
	  }
  }
}
