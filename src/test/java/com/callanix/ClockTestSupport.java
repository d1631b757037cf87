/*
 * Base class for the Robolectric tests. Before each test it resets the static state that
 * ClockServiceUtil and MainActivity keep, and it lets any sound play. Tests seed alarms through
 * store() and read them back through stored(). They register and inspect alarms through the shadow
 * AlarmManager. fire() and start() follow intents the way the manifest resolves them, so each
 * activity runs from the intent Android would really deliver. Work posted to the main looper runs
 * only when idle() or awaitInit() is called, so a test must call one of them before it reads the
 * results of that work.
 */
package com.callanix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.callanix.activities.MainActivity;
import com.callanix.util.ClockServiceUtil;
import com.callanix.util.FinalParasUtil;
import com.callanix.util.MethodUtil;

import org.junit.Assert;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/** Shared set-up: the app keeps per-process state in static fields, which each test starts anew. */
public abstract class ClockTestSupport {
	/** A one-time alarm at 07:30, open, ring and vibrate on. */
	public static final String ONCE_OPEN = "2026-12-16 07:30&1&1&0&1&1001&起床&默认铃声&null&1";
	/** A Monday, Wednesday and Friday alarm at 22:15, closed, silent, vibrate on. */
	public static final String WEEKLY_CLOSED = "2026-12-16 22:15&0&1&135&0&1002&&无声&null&0";

	protected Application app;

	@Before
	public void resetProcessState() {
		app = RuntimeEnvironment.getApplication();
		// Clearing isInit and the cached music list makes the next initialisation run again and
		// rescan the files. Without this, state left by an earlier test would leak into the next
		// one.
		ReflectionHelpers.setStaticField(ClockServiceUtil.class, "isInit", false);
		ReflectionHelpers.setStaticField(ClockServiceUtil.class, "allMusic", null);
		ClockServiceUtil.getDelaySet().clear();
		ReflectionHelpers.setStaticField(MainActivity.class, "isOpenNotification", true);
		// The host plays any sound it is given.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	protected void store(String... rows) {
		// Rows are joined with "##" under the same preference file and key the app reads, so
		// calling store() with no rows writes an empty string.
		MethodUtil.writeSharedPreference(app, "clockdata", "keydata", String.join("##", rows));
	}

	protected List<Map<String, String>> stored() {
		return MethodUtil.getClockList(app);
	}

	protected ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
	}

	/** Registers the stored open alarms as the app does at start, and returns what AlarmManager holds. */
	protected List<ShadowAlarmManager.ScheduledAlarm> registerStored() {
		ClockServiceUtil.initAllClock((AlarmManager) app.getSystemService(Application.ALARM_SERVICE), app);
		return alarms().getScheduledAlarms();
	}

	/** AlarmManager fires the alarm: its PendingIntent starts the activity that the manifest gives. */
	protected <T extends Activity> ActivityController<T> fire(ShadowAlarmManager.ScheduledAlarm alarm, Class<T> type)
			throws Exception {
		// Sending the PendingIntent only records the start request; the next started activity is
		// then read back from the application shadow.
		alarm.operation.send();
		// A copy, as Android parcels it: the PendingIntent keeps its own intent.
		return start(new Intent(shadowOf(app).getNextStartedActivity()), type);
	}

	/** Waits for the thread that initAllData starts, then delivers what it posted to the main thread. */
	protected void awaitInit() throws InterruptedException {
		// Polls up to 500 times at 10 ms intervals, about five seconds in all, then idles the main
		// looper even if the flag never turned true.
		for (int i = 0; i < 500 && !(Boolean) ReflectionHelpers.getStaticField(ClockServiceUtil.class, "isInit"); i++)
			Thread.sleep(10);
		idle();
	}

	/** Starts the activity that an intent reaches through the manifest, as Android would. */
	protected <T extends Activity> ActivityController<T> start(Intent in, Class<T> type) {
		ResolveInfo target = app.getPackageManager().resolveActivity(in, 0);
		// Fails the test if the manifest sends this intent to a different activity than the one
		// expected.
		Assert.assertEquals(type.getName(), target.activityInfo.name);
		return Robolectric.buildActivity(type, in).setup();
	}

	protected <T extends Activity> T follow(Intent in, Class<T> type) {
		return start(in, type).get();
	}

	protected ShadowNotificationManager notificationManager() {
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
	}

	/** The text of the app's one notification. */
	protected String notificationText() {
		// The app posts all its status text under the single NOTIFICATIONID, so that is the only
		// notification this method reads.
		Notification n = notificationManager().getNotification(FinalParasUtil.NOTIFICATIONID);
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	protected void idle() {
		// Runs every task queued on the main looper up to the present, including broadcasts and
		// dialog work that were posted but not yet delivered.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
