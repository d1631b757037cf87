/*
 * Covers the ringing screen that a fired alarm opens. ring() stores one row, registers it as the
 * app does, sends its PendingIntent, and starts ShowActivity from the resolved intent. The tests
 * check the shown text and picture, the sound source and its fallback, the vibration patterns and
 * the wake lock. They also check the one-time alarm being switched off and the weekday filter.
 * Finally they cover the ways to snooze (the next button, a hard shake, leaving the screen) and
 * the stop button that ends ringing with no snooze.
 */
package com.callanix.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.widget.TextView;

import com.callanix.ClockTestSupport;
import com.callanix.R;
import com.callanix.util.ClockServiceUtil;
import com.callanix.util.FinalParasUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ShowActivityTest extends ClockTestSupport {

	/** Today as the app writes weekdays: Monday is 1, Sunday is 7. */
	private static int today() {
		// Maps Calendar's Sunday 1 to Saturday 7 onto Monday 1 to Sunday 7. Sunday gives (1 + 5) %
		// 7 + 1 = 7, Monday gives (2 + 5) % 7 + 1 = 1, and Saturday gives (7 + 5) % 7 + 1 = 6.
		return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
	}

	private static String row(String cycle, String music, String picture, String shake) {
		// Only the cycle, music, picture and shake fields vary. Every row is open, has request
		// code 1001 and rings at 07:30.
		return "2026-12-16 07:30&1&1&" + cycle + "&1&1001&起床&" + music + "&" + picture + "&" + shake;
	}

	private ActivityController<ShowActivity> ring(String row) throws Exception {
		store(row);
		ActivityController<ShowActivity> show = fire(registerStored().get(0), ShowActivity.class);
		idle();
		return show;
	}

	private Vibrator vibrator() {
		return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	}

	private ShadowSensorManager sensors() {
		return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
	}

	private ShadowAlarmManager.ScheduledAlarm snooze(ShowActivity show) {
		// A snooze is recognised as the alarm set exactly five minutes, 300000 ms, after the
		// screen's startTime. The method returns null when no such alarm is scheduled.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
			if (a.triggerAtTime == show.startTime + 5 * 60 * 1000L)
				return a;
		return null;
	}

	@Test
	public void ringingShowsTimeMessageAndPicturePlaysVibratesAndSwitchesOffAOneTimeAlarm() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File song = new File(Environment.getExternalStorageDirectory(), "wake.mp3");
		song.createNewFile();
		Uri picture = Uri.parse("content://media/external/images/media/7");
		// The content resolver serves the launcher icon for this Uri, so the screen can decode a
		// real bitmap and use it as the text background.
		shadowOf(app.getContentResolver()).registerInputStream(picture, app.getResources().openRawResource(R.drawable.ic_launcher));

		ShowActivity show = ring(row("0", song.getAbsolutePath(), picture.toString(), "0")).get();

		TextView text = show.findViewById(R.id.tishi_value);
		assertTrue(text.getText().toString().matches("当前时间：\\d\\d:\\d\\d\n起床"));
		assertTrue(text.getBackground() instanceof BitmapDrawable);
		assertEquals(DataSource.toDataSource(song.getAbsolutePath()), shadowOf(show.mPlayer).getDataSource());
		assertTrue(show.mPlayer.isPlaying());
		// The long ringing pattern is expected here; the stop button later replaces it with a
		// short one.
		assertArrayEquals(new long[] { 1000, 2000, 3000, 4000 }, shadowOf(vibrator()).getPattern());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// A one-time alarm that has rung is stored closed and left unregistered.
		assertEquals("0", stored().get(0).get("isOpen"));
		assertEquals(0, alarms().getScheduledAlarms().size());
	}

	@Test
	public void weeklyAlarmRingsOnlyOnItsDaysWithTheDefaultSoundWhenTheFileIsMissingOrUnplayable() throws Exception {
		// today() % 7 + 1 is tomorrow's weekday, for example 7 becomes 1. An alarm for that day
		// fires today but must close the screen at once.
		ShowActivity other = ring(row("" + (today() % 7 + 1), "默认铃声", "null", "0")).get();
		assertTrue(other.isFinishing());

		ShowActivity show = ring(row("" + today(), "默认铃声", "null", "0")).get();
		assertFalse(show.isFinishing());
		// The default ringtone is played from a content Uri, not from a file path.
		assertEquals("content", shadowOf(show.mPlayer).getSourceUri().getScheme());
		assertEquals("1", stored().get(0).get("isOpen"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File broken = new File(Environment.getExternalStorageDirectory(), "broken.mp3");
		broken.createNewFile();
		// Preparing this file now throws, so the screen must fall back to the default ringtone and
		// still play it on a loop.
		ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getAbsolutePath()), new IOException("not audio"));
		ShowActivity fallback = ring(row("-1", broken.getAbsolutePath(), "null", "0")).get();
		assertTrue(fallback.mPlayer.isPlaying() && fallback.mPlayer.isLooping());
		assertEquals("content", shadowOf(fallback.mPlayer).getSourceUri().getScheme());
	}

	@Test
	public void nextButtonSnoozesFiveMinutesAndTheNotificationTapCancelsIt() throws Exception {
		ShowActivity show = ring(row("-1", "默认铃声", "null", "0")).get();
		show.findViewById(R.id.tishi_next).performClick();
		assertTrue(show.isFinishing());
		ShadowAlarmManager.ScheduledAlarm snooze = snooze(show);
		assertEquals(FinalParasUtil.SHOW_CLOCK_ACTIVITY, shadowOf(snooze.operation).getSavedIntent().getAction());
		Notification n = notificationManager().getNotification(FinalParasUtil.NOTIFICATIONID);
		// While a snooze is pending, the notification switches to the stop icon and the snooze
		// text.
		assertEquals(R.drawable.clock_logo_stop, n.icon);
		assertTrue(notificationText().startsWith("以延迟,点击关闭延迟!"));

		// Tapping the notification is expected to cancel the snooze alarm, open MainActivity and
		// restore the next-alarm text.
		n.contentIntent.send();
		idle();
		assertEquals(null, snooze(show));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(notificationText().startsWith("下次闹钟时间："));
	}

	@Test
	public void hardShakeSnoozesWhenShakeIsOnAndASmallMovementDoesNot() throws Exception {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors().addSensor(accelerometer);
		ShowActivity still = ring(row("-1", "默认铃声", "null", "0")).get();
		// With the shake field set to "0", the detector is never registered with the sensor
		// manager.
		assertFalse(sensors().hasListener(still.shake));

		ShowActivity show = ring(row("-1", "默认铃声", "null", "1")).get();
		// About 1.07 g, below the 2 g threshold. The second event, about 2.92 g, passes the
		// threshold and snoozes.
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 3f, 9.8f, 2f }).build());
		assertFalse(show.isFinishing());
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 25f, 9.8f, 10f }).build());
		assertTrue(show.isFinishing());
		assertTrue(snooze(show) != null);
		assertTrue(notificationText().startsWith("以延迟"));
	}

	@Test
	public void leavingTheScreenSnoozes() throws Exception {
		ActivityController<ShowActivity> show = ring(row("-1", "默认铃声", "null", "0"));
		// Pausing and stopping the activity while it is still ringing counts as leaving the
		// screen, and that schedules the snooze.
		show.pause().stop();
		assertTrue(snooze(show.get()) != null);
		assertTrue(show.get().isFinishing());
	}

	@Test
	public void stopButtonEndsRingingWithAShortVibrationAndNoSnooze() throws Exception {
		ActivityController<ShowActivity> controller = ring(row("-1", "默认铃声", "null", "0"));
		ShowActivity show = controller.get();
		show.findViewById(R.id.tishi_no).performClick();
		assertArrayEquals(new long[] { 10, 100, 20, 200 }, shadowOf(vibrator()).getPattern());
		// After the stop button, leaving the screen must not snooze. The player must be released
		// to END, and the delay set must stay empty.
		controller.pause().stop();
		assertTrue(show.isFinishing());
		assertEquals(null, snooze(show));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(show.mPlayer).getState());
		assertEquals(0, ClockServiceUtil.getDelaySet().size());
	}
}
